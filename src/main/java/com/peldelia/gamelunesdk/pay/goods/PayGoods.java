/*
 * Maps eight product SKU strings to purchase amounts in three units: USD, MOLPoints and MyCard
 * points. getGoodsSKU lists the SKUs in a fixed order. Each match method walks the same SKU chain
 * and picks the constant with the same index from its own table. A caller that receives a SKU, for
 * example from a store response, can look up any of the three amounts by calling the matching
 * method with that string.
 */
package com.peldelia.gamelunesdk.pay.goods;

import java.util.ArrayList;

public class PayGoods {

	/**
	 * These constants are indexed SKU_1 to SKU_8, and the Nth constant of each amount table
	 * belongs to SKU_N; the list order and all three branch chains depend on that pairing.
	 */
	public static final String SKU_1 = "com.bestkirin.sg.coins100";
	public static final String SKU_2 = "com.bestkirin.sg.coins101";
	public static final String SKU_3 = "com.bestkirin.sg.coins1";
	public static final String SKU_4 = "com.bestkirin.sg.coins2";
	public static final String SKU_5 = "com.bestkirin.sg.coins3";
	public static final String SKU_6 = "com.bestkirin.sg.coins4";
	public static final String SKU_7 = "com.bestkirin.sg.coins5";
	public static final String SKU_8 = "com.bestkirin.sg.coins6";

	/**
	 * Amounts repeat, since SKU_1 and SKU_4 are both 5 USD, so an amount cannot be mapped back to
	 * a single SKU.
	 */
	public static final int PRODUCT_USD1 = 5;
	public static final int PRODUCT_USD2 = 15;
	public static final int PRODUCT_USD3 = 1;
	public static final int PRODUCT_USD4 = 5;
	public static final int PRODUCT_USD5 = 10;
	public static final int PRODUCT_USD6 = 20;
	public static final int PRODUCT_USD7 = 50;
	public static final int PRODUCT_USD8 = 100;
	
	/**
	 * Each MOLPoint value is exactly 100 times the USD value at the same index; for example, SKU_2
	 * is 15 USD and 1500 MOLPoints.
	 */
	public static final int PRODUCT_MOLPOINT1 = 500;
	public static final int PRODUCT_MOLPOINT2 = 1500;
	public static final int PRODUCT_MOLPOINT3 = 100;
	public static final int PRODUCT_MOLPOINT4 = 500;
	public static final int PRODUCT_MOLPOINT5 = 1000;
	public static final int PRODUCT_MOLPOINT6 = 2000;
	public static final int PRODUCT_MOLPOINT7 = 5000;
	public static final int PRODUCT_MOLPOINT8 = 10000;
	
	/**
	 * MyCard points are not a fixed multiple of USD: 1 USD maps to 50 points but 10 USD maps to
	 * 350, so add new values here by hand rather than computing them.
	 */
	public static final int PRODUCT_MYCARDPOINT1 = 150;
	public static final int PRODUCT_MYCARDPOINT2 = 450;
	public static final int PRODUCT_MYCARDPOINT3 = 50;
	public static final int PRODUCT_MYCARDPOINT4 = 150;
	public static final int PRODUCT_MYCARDPOINT5 = 350;
	public static final int PRODUCT_MYCARDPOINT6 = 650;
	public static final int PRODUCT_MYCARDPOINT7 = 1650;
	public static final int PRODUCT_MYCARDPOINT8 = 3250;

	/**
	 * Builds a new mutable list on every call, so a caller may change the result without affecting
	 * later calls.
	 */
	public static ArrayList<String> getGoodsSKU() {
		ArrayList<String> goodslist = new ArrayList<String>();
		goodslist.add(SKU_1);
		goodslist.add(SKU_2);
		goodslist.add(SKU_3);
		goodslist.add(SKU_4);
		goodslist.add(SKU_5);
		goodslist.add(SKU_6);
		goodslist.add(SKU_7);
		goodslist.add(SKU_8);

		return goodslist;
	}

	/**
	 * equals is called on the constant, so a null or unknown product falls through every branch
	 * and returns 0; for example, "com.bestkirin.sg.coins3" matches SKU_5 and returns 10.
	 */
	public static int matchProdectUSD(String product) {
		int money = 0;
		if (SKU_1.equals(product)) {
			money = PRODUCT_USD1;
		} else if (SKU_2.equals(product)) {
			money = PRODUCT_USD2;
		} else if (SKU_3.equals(product)) {
			money = PRODUCT_USD3;
		} else if (SKU_4.equals(product)) {
			money = PRODUCT_USD4;
		} else if (SKU_5.equals(product)) {
			money = PRODUCT_USD5;
		} else if (SKU_6.equals(product)) {
			money = PRODUCT_USD6;
		} else if (SKU_7.equals(product)) {
			money = PRODUCT_USD7;
		} else if (SKU_8.equals(product)) {
			money = PRODUCT_USD8;
		}
		return money;
	}
	
	/**
	 * Uses the same SKU chain as matchProdectUSD against the MOLPoint table; for example, SKU_7
	 * gives 5000, and null or unknown input gives 0.
	 */
	public static int matchProdectMolPoint(String product) {
		int money = 0;
		if (SKU_1.equals(product)) {
			money = PRODUCT_MOLPOINT1;
		} else if (SKU_2.equals(product)) {
			money = PRODUCT_MOLPOINT2;
		} else if (SKU_3.equals(product)) {
			money = PRODUCT_MOLPOINT3;
		} else if (SKU_4.equals(product)) {
			money = PRODUCT_MOLPOINT4;
		} else if (SKU_5.equals(product)) {
			money = PRODUCT_MOLPOINT5;
		} else if (SKU_6.equals(product)) {
			money = PRODUCT_MOLPOINT6;
		} else if (SKU_7.equals(product)) {
			money = PRODUCT_MOLPOINT7;
		} else if (SKU_8.equals(product)) {
			money = PRODUCT_MOLPOINT8;
		}
		return money;
	}
	
	
	/**
	 * Uses the same chain against the MyCard table; a result of 0 is the only sign that the
	 * product was not recognized, and SKU_8 gives 3250.
	 */
	public static int matchProdectMycardPoint(String product) {
		int money = 0;
		if (SKU_1.equals(product)) {
			money = PRODUCT_MYCARDPOINT1;
		} else if (SKU_2.equals(product)) {
			money = PRODUCT_MYCARDPOINT2;
		} else if (SKU_3.equals(product)) {
			money = PRODUCT_MYCARDPOINT3;
		} else if (SKU_4.equals(product)) {
			money = PRODUCT_MYCARDPOINT4;
		} else if (SKU_5.equals(product)) {
			money = PRODUCT_MYCARDPOINT5;
		} else if (SKU_6.equals(product)) {
			money = PRODUCT_MYCARDPOINT6;
		} else if (SKU_7.equals(product)) {
			money = PRODUCT_MYCARDPOINT7;
		} else if (SKU_8.equals(product)) {
			money = PRODUCT_MYCARDPOINT8;
		}
		return money;
	}
}

/*
 * Declares a public class in the pay package with no members.
 */
package com.peldelia.gamelunesdk.pay;

public class MyCardPay {

}

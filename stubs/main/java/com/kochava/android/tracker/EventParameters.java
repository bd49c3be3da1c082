/*
 * Stand-in for the Kochava tracker's standard event parameters (com.kochava.android.tracker).
 */
package com.kochava.android.tracker;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventParameters {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public EventParameters(EventType type) {
        values.put("type", type);
    }

    public void userId(String userId) {
        values.put("userId", userId);
    }

    public void currency(String currency) {
        values.put("currency", currency);
    }

    public void price(float price) {
        values.put("price", price);
    }

    public void orderId(String orderId) {
        values.put("orderId", orderId);
    }

    public void receiptId(String receiptId) {
        values.put("receiptId", receiptId);
    }

    public void referralFrom(String referralFrom) {
        values.put("referralFrom", referralFrom);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

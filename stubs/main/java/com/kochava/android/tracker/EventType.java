/*
 * Stand-in for the Kochava tracker's standard event types (com.kochava.android.tracker).
 */
package com.kochava.android.tracker;

public enum EventType {
    Purchase
}

/*
 * Stand-in for the Kochava tracker (com.kochava.android.tracker), which is not served as a
 * package. It sends nothing: each event it is given is written to the log under TAG.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Feature {
    public static final String TAG = "KochavaTracker";
    private final HashMap<String, Object> datamap;

    public Feature(Context context, HashMap<String, Object> datamap) {
        this.datamap = datamap;
        Log.i(TAG, "init " + datamap);
    }

    /** The stand-in logs every event whatever the debug settings. */
    public static void enableDebug(boolean enable) {
    }

    public static void setErrorDebug(boolean enable) {
    }

    public void event(String name, String data) {
        Log.i(TAG, "event " + name + " " + data + " app=" + datamap.get("kochava_app_id"));
    }

    public void eventStandard(EventParameters parameters) {
        Log.i(TAG, "eventStandard " + parameters);
    }
}

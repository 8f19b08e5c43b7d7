package com.baidu.mobstat;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Baidu Mobile Stats SDK, which no registry here serves; only the calls that
 * BaiduMTJModule makes. It keeps its records in memory and sends nothing: a page visit with its
 * duration, a counted event, a timed event with its duration. An end with no start records
 * nothing. While debug is on, each record is logged with its app's package name.
 */
public class StatService {
    private static final String TAG = "StatService";
    private static final Map<String, Long> pageStarts = new HashMap<>();
    private static final Map<String, Long> eventStarts = new HashMap<>();
    private static final Map<String, Integer> eventCounts = new HashMap<>();
    private static boolean debugOn;

    public static synchronized void setDebugOn(boolean on) {
        debugOn = on;
    }

    public static synchronized void onPageStart(Context context, String pageName) {
        pageStarts.put(pageName, SystemClock.elapsedRealtime());
    }

    public static synchronized void onPageEnd(Context context, String pageName) {
        Long start = pageStarts.remove(pageName);
        if (start != null) {
            record(context, "page " + pageName + " " + (SystemClock.elapsedRealtime() - start) + "ms");
        }
    }

    public static synchronized void onEvent(Context context, String eventId, String label) {
        record(context, "event " + eventId + ":" + label + " #" + count(eventId, label));
    }

    public static synchronized void onEventStart(Context context, String eventId, String label) {
        eventStarts.put(eventId + ":" + label, SystemClock.elapsedRealtime());
    }

    public static synchronized void onEventEnd(Context context, String eventId, String label) {
        Long start = eventStarts.remove(eventId + ":" + label);
        if (start != null) {
            record(context, "event " + eventId + ":" + label + " #" + count(eventId, label) + " "
                    + (SystemClock.elapsedRealtime() - start) + "ms");
        }
    }

    private static int count(String eventId, String label) {
        return eventCounts.merge(eventId + ":" + label, 1, Integer::sum);
    }

    private static void record(Context context, String record) {
        if (debugOn) {
            Log.d(TAG, context.getApplicationContext().getPackageName() + " " + record);
        }
    }
}

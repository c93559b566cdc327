/*
 * Stand-in for SALog, the logger of the maker's analytics SDK, which this library calls but which is
 * another product and is not fetched here. Only the member that the library calls is given.
 */
package com.sensorsdata.analytics.android.sdk;

import android.util.Log;

public class SALog {
    private static final String TAG = "SA.SALog";

    /**
     * Writes the exception's stack trace to the Android log.
     */
    public static void printStackTrace(Exception e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }
}

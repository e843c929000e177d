package com.bravalio.platform.android.track;

import com.bravalio.platform.android.utils.XinydUtils;

/**
 * Stand-in for the analytics upload, which has no service here: each event and its value are
 * written to the log.
 */
public class BigDataTrack {
    public static void logMinorEvent(String event, String value) {
        XinydUtils.logD("minor event " + event + " -> " + value);
    }
}

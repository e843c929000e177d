package com.bravalio.platform.android;

import android.app.Activity;

/**
 * Settings the game sets at start.
 */
public class Constant {
    public static Activity activity;
    public static String gameID;
    // Address of the age-check server.
    public static String minorUrl;
}

/*
 * Gives other classes one static place to log unexpected exceptions at error level under the tag
 * MainApplication; it only logs them.
 */
package com.ixtetra.ClientDeployment;

import android.app.Application;
import android.util.Log;

/**
 * The application; handleException is where unexpected exceptions are reported.
 */
public class MainApplication extends Application {

    private final static String TAG = "MainApplication";

    public static void handleException(Exception e) {
        Log.e(TAG, "unexpected exception", e);
    }
}

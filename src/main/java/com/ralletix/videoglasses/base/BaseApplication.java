package com.ralletix.videoglasses.base;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for code that has no Context of its own.
 */
public class BaseApplication extends Application {
    private static Context mAppContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context, so holding it statically keeps no activity alive.
        mAppContext = getApplicationContext();
    }

    public static Context getAppContext() {
        // Null until onCreate has run.
        return mAppContext;
    }
}

package com.evnerel.nuftechforms;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * Keeps the running application and its context for code that has no context of its own. Both
 * are null until onCreate has run.
 */
public class RuggedApplication extends Application {

    private static RuggedApplication instance;
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        // The code asks for WorkManager.getInstance() with no context, so it is set up here.
        WorkManager.initialize(this, new Configuration.Builder().setDefaultProcessName(getPackageName()).build());
    }

    public static RuggedApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }
}

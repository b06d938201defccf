package com.brabevia.kmlib.kmcommon.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The library's view of the running app: the main activity (setMain), the activity in front
 * (SetcurrentActivity, read back by KMWindow.getActiveActivity) and the application context.
 */
public class KMApplication {
    private static Activity mainActivity;
    private static Activity currentActivity;
    private static Application application;

    public static void setMain(Activity activity) {
        mainActivity = activity;
        application = activity.getApplication();
    }

    public static Context getMain() {
        return mainActivity != null ? mainActivity : getApplication();
    }

    public static void SetcurrentActivity(Activity activity) {
        currentActivity = activity;
        if (activity != null)
            application = activity.getApplication();
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The application set through an activity, else the one the process runs. */
    @SuppressLint("PrivateApi")
    public static Application getApplication() {
        if (application == null) {
            try {
                application = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                return null;
            }
        }
        return application;
    }

    public static String getAppName() {
        Application app = getApplication();
        if (app == null)
            return "log";
        ApplicationInfo info = app.getApplicationInfo();
        CharSequence label = info.loadLabel(app.getPackageManager());
        return label == null ? app.getPackageName() : label.toString();
    }
}

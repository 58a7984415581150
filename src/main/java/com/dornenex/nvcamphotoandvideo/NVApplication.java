/*
 * Process-wide setup and state. It keeps itself in a static field so code with no Context of its
 * own, such as FileManager, can reach resources. It readies the shared ImageLoader once. It also
 * counts resumed activities through the lifecycle callbacks it registers on itself, and
 * isAnyActivityVisible reads that count.
 */
package com.dornenex.nvcamphotoandvideo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class NVApplication extends Application implements Application.ActivityLifecycleCallbacks {
    // Local broadcasts that ask MainActivity to show an interstitial or a rewarded video.
    public static final String SHOW_AD = "com.dornenex.nvcamphotoandvideo.SHOW_AD";
    public static final String SHOW_REWARDED_VIDEO = "com.dornenex.nvcamphotoandvideo.SHOW_REWARDED_VIDEO";

    private static NVApplication instance;
    /**
     * Raised on each resume and lowered on each pause, so it equals the number of resumed
     * activities; while one activity hands over to the next it can drop to 0 between the old one's
     * pause and the new one's resume.
     */
    private int resumedActivities = 0;

    /**
     * Null until onCreate runs.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * True while at least one of the app's activities is resumed.
     */
    public static boolean isAnyActivityVisible() {
        return instance != null && instance.resumedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered here so the count starts before any activity is resumed.
        registerActivityLifecycleCallbacks(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}

/*
 * Called once per saved photo or video: it raises a counter kept in private preferences, then
 * either shows the help dialog or broadcasts SHOW_AD, never both. The dialog's buttons either set
 * the rated flag and open the store page, broadcast SHOW_REWARDED_VIDEO, or just close.
 */
package com.dornenex.nvcamphotoandvideo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.dornenex.nvcamphotoandvideo.NVApplication;

/**
 * Counts the saved photos and videos. On the 5th save and every 10th after it, until the user
 * has rated the app, it asks for help: rate, watch a video, or later. After every other save it
 * asks MainActivity for an interstitial, which decides whether one is due.
 */
public class HelpUsManager {
    private static final String PREFS = "help_us";
    private static final String KEY_SAVES = "saves";
    private static final String KEY_RATED = "rated";

    public static void checkAndShowRateDialog(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The count is stored before the check, so every call counts even when a dialog follows;
        // apply() updates the in-memory value at once, so calls made back to back read the new
        // count.
        int saves = prefs.getInt(KEY_SAVES, 0) + 1;
        prefs.edit().putInt(KEY_SAVES, saves).apply();

        // The dialog comes when saves is 5, 15, 25 and so on: at 14, (14 − 5) % 10 = 9, so an
        // interstitial is asked for instead. After a rating, every save asks for the interstitial.
        if (prefs.getBoolean(KEY_RATED, false) || saves < 5 || (saves - 5) % 10 != 0) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(NVApplication.SHOW_AD));
            return;
        }

        // Later stores nothing, so a refusal is asked again ten saves on; watching a video does
        // not count as rating either.
        new AlertDialog.Builder(activity)
                .setTitle("Help us")
                .setMessage("Do you like the app? Rate it, or watch a short video to support us.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Marked as rated before leaving for the store, whatever happens there.
                        prefs.edit().putBoolean(KEY_RATED, true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNeutralButton("Watch a video", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(NVApplication.SHOW_REWARDED_VIDEO));
                    }
                })
                .setNegativeButton("Later", null)
                .show();
    }
}

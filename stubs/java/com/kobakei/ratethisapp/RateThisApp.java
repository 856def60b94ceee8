/*
 * Keeps a launch count and an opt-out flag in its own private preferences file. Each onCreate adds
 * one to the count, and the dialog shows on every check once the count reaches 10, until Yes or No
 * sets the opt-out or Later resets the count to 0.
 */
package com.kobakei.ratethisapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the unserved rate-me prompt: onCreate counts launches, and once they reach the
 * threshold showRateDialogIfNeeded asks for a rating. Yes opens the store page and No stops the
 * asking; Later starts the count again.
 */
public class RateThisApp {

    static final int LAUNCH_THRESHOLD = 10;
    private static final String PREFS = "RateThisApp";
    private static final String KEY_LAUNCHES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";
    private static Config config = new Config();

    public static class Config {
        private int titleId, messageId, yesButtonId, noButtonId, cancelButtonId;

        public void setTitle(int stringId) {
            titleId = stringId;
        }

        public void setMessage(int stringId) {
            messageId = stringId;
        }

        public void setYesButtonText(int stringId) {
            yesButtonId = stringId;
        }

        public void setNoButtonText(int stringId) {
            noButtonId = stringId;
        }

        public void setCancelButtonText(int stringId) {
            cancelButtonId = stringId;
        }
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_LAUNCHES, prefs.getInt(KEY_LAUNCHES, 0) + 1).apply();
    }

    public static boolean showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        if (prefs.getBoolean(KEY_OPT_OUT, false) || prefs.getInt(KEY_LAUNCHES, 0) < LAUNCH_THRESHOLD) {
            return false;
        }
        new AlertDialog.Builder(context)
                .setTitle(config.titleId)
                .setMessage(config.messageId)
                .setPositiveButton(config.yesButtonId, (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                })
                .setNegativeButton(config.noButtonId, (dialog, which) ->
                        prefs.edit().putBoolean(KEY_OPT_OUT, true).apply())
                .setNeutralButton(config.cancelButtonId, (dialog, which) ->
                        prefs.edit().putInt(KEY_LAUNCHES, 0).apply())
                .show();
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

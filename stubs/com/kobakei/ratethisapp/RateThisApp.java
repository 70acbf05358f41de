// Stand-in for RateThisApp: a small working replacement. It keeps the install day and the launch count in
// SharedPreferences and shows a rate dialog once both criteria are met, until the user rates or declines.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateThisApp {
    private static final String PREFS = "RateThisApp";
    private static final String KEY_INSTALL_DATE = "install_date";
    private static final String KEY_LAUNCH_TIMES = "launch_times";
    private static final String KEY_OPT_OUT = "opt_out";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * This stays null until init is called, and showRateDialogIfNeeded reads it unchecked; the
     * library starts from a default Config instead.
     */
    private static Config config;

    public static class Config {
        private final int installDays;
        private final int launchTimes;

        public Config(int installDays, int launchTimes) {
            this.installDays = installDays;
            this.launchTimes = launchTimes;
        }
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    /** Records the install date on the first call and counts this launch. */
    public static void onCreate(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(KEY_INSTALL_DATE)) {
            editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
        }
        editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(Context context) {
        SharedPreferences prefs = prefs(context);
        // Both criteria must be met here, while the library shows the dialog once either one is.
        // For example, Config(3, 5) waits for the fifth launch and three full days (3 × 86,400,000
        // ms) since the install date.
        if (!prefs.getBoolean(KEY_OPT_OUT, false)
                && prefs.getInt(KEY_LAUNCH_TIMES, 0) >= config.launchTimes
                && System.currentTimeMillis() - prefs.getLong(KEY_INSTALL_DATE, 0) >= config.installDays * DAY_MS) {
            showRateDialog(context);
        }
    }

    private static void showRateDialog(final Context context) {
        final SharedPreferences prefs = prefs(context);
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you like this app, please rate it in the store. Thank you!")
                .setPositiveButton("Rate now", (dialog, which) -> {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                    prefs.edit().putBoolean(KEY_OPT_OUT, true).apply();
                })
                // Later: both criteria are counted afresh from now.
                .setNeutralButton("Later", (dialog, which) -> prefs.edit()
                        .putLong(KEY_INSTALL_DATE, System.currentTimeMillis()).putInt(KEY_LAUNCH_TIMES, 0).apply())
                .setNegativeButton("No, thanks", (dialog, which) -> prefs.edit().putBoolean(KEY_OPT_OUT, true).apply())
                .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

/*
 * Keeps a launch counter and a stop flag in the private preference file "apprater", and builds an
 * AlertDialog from the resource ids that setPhrases stored. setPhrases has to run before show, or
 * getString is asked for id 0. Each show call counts as one start. The three buttons only write
 * back to the same preferences, and "now" also opens the store listing of this package.
 */
package de.talvizo.dewpointandroid.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's starts and, from the fifth on, asks for a rating in the store. "Later" starts
 * the count again; "never" and "now" end the asking for good.
 */
public class AppRater {
    /**
     * Checked after the increment: stored 3 gives 4 and returns, while stored 4 gives 5 and
     * prompts. A dialog dismissed without any button leaves the count growing, so the prompt then
     * comes on every later start.
     */
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    private final Activity activity;
    private int title, explanation, now, later, never;

    public AppRater(Activity activity) {
        this.activity = activity;
    }

    /** String resource ids of the dialog's title, text and three buttons. */
    public void setPhrases(int title, int explanation, int now, int later, int never) {
        this.title = title;
        this.explanation = explanation;
        this.now = now;
        this.later = later;
        this.never = never;
    }

    public void show() {
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false))
            return;
        int launches = prefs.getInt("launch_count", 0) + 1;
        // commit writes synchronously, so the new count is stored even if the activity ends right
        // after.
        prefs.edit().putInt("launch_count", launches).commit();
        if (launches < LAUNCHES_UNTIL_PROMPT)
            return;

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(activity.getString(title));
        alertDialog.setMessage(activity.getString(explanation));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(now), (dialog, which) -> {
            prefs.edit().putBoolean("dontshowagain", true).commit();
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        });
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, activity.getString(later),
                (dialog, which) -> prefs.edit().putInt("launch_count", 0).commit());
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(never),
                (dialog, which) -> prefs.edit().putBoolean("dontshowagain", true).commit());
        alertDialog.show();
    }
}

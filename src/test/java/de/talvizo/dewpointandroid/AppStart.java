/*
 * Writes Settings fields from system properties by reflection and saves them, then starts
 * MainActivity through the package's launch intent. It waits for the progress bar to leave the
 * screen, then prints the title, the visible content tree and the latest toast. print descends
 * through visible groups until it meets a row (a TableRow or a horizontal LinearLayout) or a
 * single view. collect then flattens everything visible in that view into one output line.
 */
package de.talvizo.dewpointandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import de.talvizo.dewpointandroid.helper.Settings;

/**
 * Not a test: the README's start. Stores the settings given as -Dset.FIELD=VALUE (fields of
 * Settings), launches MainActivity by the launcher's intent, lets a weather request that the app
 * starts by itself finish, and prints what the screen shows, row by row.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Settings settings = new Settings(RuntimeEnvironment.getApplication());
        for (String name : System.getProperties().stringPropertyNames()) {
            if (!name.startsWith("set."))
                continue;
            // getField finds only public fields, and the name after "set." must match one exactly.
            // For example, -Dset.Altitude=480 sets Altitude; any other name throws
            // NoSuchFieldException and ends the run.
            Field f = Settings.class.getField(name.substring(4));
            String v = System.getProperty(name);
            Class<?> t = f.getType();
            // The value is converted by the field's declared type (int, boolean or boxed Double),
            // and any other type receives the property string as it is.
            f.set(settings, t == int.class ? Integer.valueOf(v) : t == boolean.class ? Boolean.valueOf(v)
                    : t == Double.class ? Double.valueOf(v) : v);
        }
        settings.saveSettings();

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // waitFor checks the condition before its first sleep, so a bar that is already not
        // visible ends the wait at once. Otherwise it polls every 20 ms for up to 500 rounds,
        // about ten seconds, running the main looper in between.
        AppTestSupport.waitFor(() -> a.findViewById(R.id.pgbWaitMain).getVisibility() != View.VISIBLE);

        System.out.println("==== " + a.getTitle() + " ====");
        print(a.getWindow().getDecorView().findViewById(android.R.id.content));
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("====");
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        boolean row = v instanceof TableRow || (v instanceof LinearLayout && ((LinearLayout) v).getOrientation() == LinearLayout.HORIZONTAL);
        if (v instanceof ViewGroup && !row) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
            return;
        }
        StringBuilder line = new StringBuilder();
        collect(v, line);
        if (line.length() > 0)
            System.out.println(line.toString().trim());
    }

    private static void collect(View v, StringBuilder line) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), line);
        } else if (v instanceof Button) {
            // Button is tested before TextView because it is one. Buttons print as [text],
            // non-empty texts follow two spaces and images print as (resource entry name). So a
            // row holding a label and a plus button prints as "Label [+]" after trim.
            line.append(" [").append(((Button) v).getText()).append("]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append("  ").append(((TextView) v).getText());
        } else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            int res = shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
            line.append("  (").append(v.getResources().getResourceEntryName(res)).append(")");
        }
    }
}

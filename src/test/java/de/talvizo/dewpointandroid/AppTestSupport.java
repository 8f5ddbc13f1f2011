package de.talvizo.dewpointandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import weatherstub.WeatherStubServer;

/** Shared steps of the tests: typing, reading, the +/- buttons, waiting for AsyncTasks, the stub server. */
final class AppTestSupport {
    private AppTestSupport() {
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The button beside a field in its row: offset -1 is "-", +1 is "+". */
    static void clickBeside(Activity a, int fieldId, int offset) {
        View field = a.findViewById(fieldId);
        ViewGroup row = (ViewGroup) field.getParent();
        row.getChildAt(row.indexOfChild(field) + offset).performClick();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background tasks finish and their results reach the main thread. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** Starts the stub server on port 443 with the given readings file content. */
    static WeatherStubServer startServer(Path dir, String readings) throws Exception {
        Path file = dir.resolve("readings.properties");
        Files.writeString(file, readings);
        return new WeatherStubServer(file, Paths.get(System.getProperty("test.tls.dir"), "server.p12"), null, 443);
    }
}

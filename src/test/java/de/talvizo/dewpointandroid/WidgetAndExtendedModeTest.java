/*
 * Robolectric tests that save a Settings state first and then build the screen or widget that
 * reads it. The tests cover MainActivity's extended mode, DewPointWidget as hosted by
 * ShadowAppWidgetManager, and WidgetConfigActivity. The widget test also talks to
 * WeatherStubServer over HTTPS. That server is started on the first reading() call, fed new
 * readings by rewriting its file between button presses, and stopped after each test.
 */
package de.talvizo.dewpointandroid;

import static de.talvizo.dewpointandroid.AppTestSupport.text;
import static de.talvizo.dewpointandroid.AppTestSupport.type;
import static de.talvizo.dewpointandroid.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import de.talvizo.dewpointandroid.helper.Settings;
import weatherstub.WeatherStubServer;

/** Extended mode's absolute humidity, and the widget with its configure screen and webhooks. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAndExtendedModeTest {
    /**
     * One hour in milliseconds, used as an offset from the current time for store().
     */
    private static final long HOUR = 3600 * 1000;
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never call reading(), which is why stopServer checks it.
     */
    private WeatherStubServer server;

    @After
    public void stopServer() {
        if (server != null)
            server.close();
    }

    /** Stored values: inside 20 °C / 50 %, last reading 5 °C / 80 % from Berlin. */
    private Settings store(long refreshAgo, long readingAgo) {
        // Both arguments are millisecond offsets back from now. The Settings object is returned
        // unsaved, so the caller must call saveSettings before the code under test reads it.
        Settings s = new Settings(app);
        // The station id must match the owm.2950159 keys that reading() writes, or the stub
        // answers the weather request with 404.
        s.WeatherStationId = s.LastWeatherStationId = "2950159";
        s.WeatherStationName = s.LastWeatherStationName = "Berlin";
        s.LastWeatherTemperature = 5.0;
        s.LastWeatherHumidity = 80.0;
        s.LastWeatherDataRefresh = new Date(System.currentTimeMillis() - refreshAgo);
        s.LastWeatherTime = new Date(System.currentTimeMillis() - readingAgo);
        return s;
    }

    /**
     * Temperatures are written in °C; the stub converts them to Kelvin in its JSON. The name key
     * is what makes the stub treat the id as a known station.
     */
    private void reading(double temp, int humidity) throws Exception {
        String r = "owm.2950159.name=Berlin\nowm.2950159.lat=52.52\nowm.2950159.lon=13.41\nowm.2950159.pressure=1016\n"
                + "owm.2950159.temp=" + temp + "\nowm.2950159.humidity=" + humidity + "\n";
        // Later calls overwrite the readings file in the temporary folder instead of starting a
        // second server, because the stub loads that file again on every request.
        if (server == null)
            server = AppTestSupport.startServer(dir.getRoot().toPath(), r);
        else
            Files.writeString(dir.getRoot().toPath().resolve("readings.properties"), r);
    }

    @Test
    public void extendedModeShowsAbsoluteHumidityThatFollowsTheInputsAlsoAfterStoredWeather() {
        Settings s = store(0, 0);
        s.ShowExtendedMode = true;
        s.saveSettings();
        // Settings are saved before the activity is built, so its setup already runs with extended
        // mode on.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(a, R.id.txtTemperatureIn, "20.0");
        type(a, R.id.txtHumidityIn, "50");
        type(a, R.id.txtTemperatureOut, "5.0");
        type(a, R.id.txtHumidityOut, "60");
        assertEquals(View.VISIBLE, a.findViewById(R.id.tableRow7).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tableRow11a).getVisibility());
        assertEquals("8.6 g/m³", text(a, R.id.txtAbsHummIn));
        assertEquals("7.2 g/kg", text(a, R.id.txtAbsHummIn3));
        assertEquals("4.1 g/m³", text(a, R.id.txtAbsHummOut));

        // no network: the stored reading (5 °C / 80 %) is shown, and the values still follow
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the button only shows the toast and puts the stored reading into
        // the outside fields. At 5 °C the humidity becomes 80, which gives 5.4 g/m³.
        a.findViewById(R.id.btnGetCurrentWeather).performClick();
        assertEquals(app.getString(R.string.NoNetworkAvailable), ShadowToast.getTextOfLatestToast());
        assertEquals("80", text(a, R.id.txtHumidityOut));
        assertEquals("5.4 g/m³", text(a, R.id.txtAbsHummOut));
        // Typing 60 again brings back the 4.1 g/m³ from before, so the value is recomputed from
        // the fields and not fixed by the stored reading.
        type(a, R.id.txtHumidityOut, "60");
        assertEquals("4.1 g/m³", text(a, R.id.txtAbsHummOut));
    }

    @Test
    public void widgetShowsStoredValuesAndFiresTheWebhookOnEachChange() throws Exception {
        Settings s = store(0, 0);
        s.WebhookWindowOpen = "https://localhost/auf";
        s.WebhookWindowClose = "https://localhost/zu";
        s.saveSettings();
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int id = host.createWidget(DewPointWidget.class, R.layout.dew_point_widget);
        // The widget is drawn as soon as the host creates it, from the saved settings.
        View widget = host.getViewFor(id);
        assertEquals("30% rF", text(widget, R.id.appwidget_newHumidity));
        assertEquals("20.0 °C", text(widget, R.id.appwidget_TemperatureIn));
        assertEquals(new SimpleDateFormat("HH:mm").format(s.LastWeatherTime), text(widget, R.id.appwidget_LastUpdate));

        widget.findViewById(R.id.appwidget_view).performClick();
        // A tap on the widget's body is expected to start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // stale cache, and the new reading is drier outside: OPEN
        store(2 * HOUR, 3 * HOUR).saveSettings();
        reading(5.0, 60);
        widget.findViewById(R.id.appwidget_button).performClick();
        // The fetch and the webhook run asynchronously, so the test polls. Each recorded call has
        // the form "time URI", so endsWith matches the webhook path.
        waitFor(() -> server.webhookCalls.size() == 1);
        assertTrue(server.webhookCalls.get(0).endsWith(" /auf"));
        waitFor(() -> text(host.getViewFor(id), R.id.appwidget_newHumidity).equals("22% rF"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // later, moister air: CLOSE
        store(2 * HOUR, 3 * HOUR).saveSettings();
        reading(12.0, 95);
        // The view is fetched again from the host, because the widget has been redrawn since the
        // first press.
        host.getViewFor(id).findViewById(R.id.appwidget_button).performClick();
        waitFor(() -> server.webhookCalls.size() == 2);
        assertTrue(server.webhookCalls.get(1).endsWith(" /zu"));
        // A new Settings instance reads the saved value, which confirms that the last decision was
        // stored.
        assertEquals("CLOSE", new Settings(app).LastNotificationSent);
    }

    @Test
    public void configureScreenReturnsTheWidgetIdAndDrawsTheWidget() {
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        int id = host.createWidget(DewPointWidget.class, R.layout.dew_point_widget);
        Settings s = new Settings(app);
        s.LastTemperatureIn = 22.5;
        s.saveSettings();

        // The configure intent carries the widget id that the screen must return in its result.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        ActivityController<WidgetConfigActivity> c = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.txtWidgetNoWeatherStation).getVisibility());
        c.get().findViewById(R.id.btn_widget_config_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals(id, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // After OK, the widget is redrawn from the saved LastTemperatureIn of 22.5.
        assertEquals("22.5 °C", text(host.getViewFor(id), R.id.appwidget_TemperatureIn));
        assertTrue(c.get().isFinishing());
    }
}

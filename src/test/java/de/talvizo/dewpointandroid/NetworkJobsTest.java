/*
 * Runs the activities against a local stub server that @Before and @After start and stop around
 * each test, filled with two OpenWeatherMap stations and one AWEKAS key. Most tests store Settings
 * first, because the activities read them on start. They then trigger a request and poll the main
 * looper with waitFor until the progress bar or a toast shows the result. The server also records
 * each webhook call it receives, which the webhook test reads back.
 */
package de.talvizo.dewpointandroid;

import static de.talvizo.dewpointandroid.AppTestSupport.clickBeside;
import static de.talvizo.dewpointandroid.AppTestSupport.text;
import static de.talvizo.dewpointandroid.AppTestSupport.type;
import static de.talvizo.dewpointandroid.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import de.talvizo.dewpointandroid.helper.Settings;
import weatherstub.WeatherStubServer;

/** Outdoor weather, weather station selection and webhooks, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private WeatherStubServer server;

    @Before
    public void startServer() throws Exception {
        // Readings lines take the form source.id.field. Only the AWEKAS key k1 carries indoor
        // values, and only Berlin's name contains "ber", which the search test relies on.
        server = AppTestSupport.startServer(dir.getRoot().toPath(),
                "owm.2950159.name=Berlin\nowm.2950159.lat=52.52\nowm.2950159.lon=13.41\nowm.2950159.temp=4.5\n"
                        + "owm.2950159.humidity=83\nowm.2950159.pressure=1016\n"
                        + "owm.2867714.name=München\nowm.2867714.lat=48.14\nowm.2867714.lon=11.58\nowm.2867714.temp=1\n"
                        + "owm.2867714.humidity=90\nowm.2867714.pressure=1021\n"
                        + "awekas.k1.temp=3.2\nawekas.k1.humidity=78\nawekas.k1.pressure=1012\n"
                        + "awekas.k1.temp_in=21.5\nawekas.k1.humidity_in=58\n");
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Stores the station and switches indoor updates on before the activity is built, so these
     * values are in place when MainActivity starts.
     */
    private MainActivity getWeather(int type, String id, String name) throws InterruptedException {
        Settings settings = new Settings(app);
        settings.WeatherStationType = type;
        settings.WeatherStationId = id;
        settings.WeatherStationName = name;
        settings.UpdateIndoorFromAPI = true;
        settings.saveSettings();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnGetCurrentWeather).performClick();
        // Either a bar set to GONE or any toast ends the wait, so error cases return as well.
        waitFor(() -> a.findViewById(R.id.pgbWaitMain).getVisibility() == View.GONE || ShadowToast.getLatestToast() != null);
        return a;
    }

    @Test
    public void getWeatherFromOpenWeatherMapFillsTheOutdoorFieldsInCelsius() throws Exception {
        MainActivity a = getWeather(Settings.OpenWeatherMap, "2950159", "Berlin");
        assertEquals("4.5", text(a, R.id.txtTemperatureOut));
        assertEquals("83", text(a, R.id.txtHumidityOut));
        assertTrue(text(a, R.id.txtbValuesOutside).startsWith("Berlin ("));
        assertTrue(text(a, R.id.txtbValuesOutside).endsWith("4.5 °C, 83 %"));
        // The indoor temperature stays 20.0 although UpdateIndoorFromAPI is on: only the AWEKAS
        // station in the next test also fills the indoor fields.
        assertEquals("20.0", text(a, R.id.txtTemperatureIn));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnGetCurrentWeather).getVisibility());
    }

    @Test
    public void getWeatherFromOwnAwekasStationFillsOutdoorAndIndoorFields() throws Exception {
        MainActivity a = getWeather(Settings.AWEKAS, "k1", "Eigene Station");
        assertEquals("3.2", text(a, R.id.txtTemperatureOut));
        assertEquals("78", text(a, R.id.txtHumidityOut));
        assertEquals("21.5", text(a, R.id.txtTemperatureIn));
        assertEquals("58", text(a, R.id.txtHumidityIn));
    }

    @Test
    public void unknownAwekasKeyShowsTheErrorAndNoStationAsksForOne() throws Exception {
        MainActivity a = getWeather(Settings.AWEKAS, "wrong", "Eigene Station");
        // Nothing was read, so the outdoor field keeps its 20.0.
        assertEquals("Fehler beim Abruf der Wetterdaten: invalid key", ShadowToast.getTextOfLatestToast());
        assertEquals("20.0", text(a, R.id.txtTemperatureOut));

        // An empty station id ends in the toast that asks for a station to be configured.
        getWeather(Settings.OpenWeatherMap, "", "");
        assertEquals(app.getString(R.string.mainNoWeatherStationConfigured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoRefreshOnStartReusesARecentReadingAndFetchesAStaleOne() throws Exception {
        Settings settings = new Settings(app);
        settings.AutoRefreshWeatherData = true;
        // The id and LastWeatherStationId are equal, so the stored 7.0 belongs to the chosen
        // station and must show on start without waiting for any request.
        settings.WeatherStationId = settings.LastWeatherStationId = "2950159";
        settings.LastWeatherTemperature = 7.0;
        settings.LastWeatherHumidity = 70.0;
        settings.saveSettings();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("7.0", text(a, R.id.txtTemperatureOut));

        // Two hours back makes the stored reading stale, so this start fetches, and the stub's
        // Berlin value 4.5 replaces 7.0. The same settings object still holds the earlier fields,
        // so saving again keeps them.
        settings.LastWeatherDataRefresh = new Date(System.currentTimeMillis() - 2 * 3600 * 1000);
        settings.saveSettings();
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> b.findViewById(R.id.pgbWaitMain).getVisibility() == View.GONE);
        assertEquals("4.5", text(b, R.id.txtTemperatureOut));
    }

    @Test
    public void searchListsMatchingStationsAndATapStoresOne() throws Exception {
        SelectWeatherStationActivity s = Robolectric.buildActivity(SelectWeatherStationActivity.class).setup().get();
        type(s, R.id.txtCity, "ber");
        s.findViewById(R.id.btnSearch).performClick();
        ListView list = s.findViewById(R.id.lstWeatherStations);
        // A set adapter marks the end of the search task.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Berlin", text(row, R.id.txtCitiesTitle));
        assertEquals("Temperatur: 4.5 °C Luftfeuchte: 83 %", text(row, R.id.txtCitiesDetails));
        // The row shows longitude before latitude: 13.41, then 52.52.
        assertEquals("Längengrad: 13.41  Breitengrad: 52.52", text(row, R.id.txtCitiesLatLon));

        // A tap stores the OpenWeatherMap id and type and finishes the activity; a new
        // SettingsActivity then shows the stored name.
        shadowOf(list).performItemClick(0);
        assertTrue(s.isFinishing());
        Settings stored = new Settings(app);
        assertEquals("2950159", stored.WeatherStationId);
        assertEquals(Settings.OpenWeatherMap, stored.WeatherStationType);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Berlin", text(settings, R.id.txtWeatherStation));
    }

    @Test
    public void searchWithoutMatchGivesAnEmptyListAndAnAwekasKeyIsStoredOnLeaving() throws Exception {
        ActivityController<SelectWeatherStationActivity> c = Robolectric.buildActivity(SelectWeatherStationActivity.class).setup();
        SelectWeatherStationActivity s = c.get();
        EditText city = s.findViewById(R.id.txtCity);
        city.setText("Atlantis");
        // The search key on the keyboard starts the same search as the button.
        city.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = s.findViewById(R.id.lstWeatherStations);
        waitFor(() -> list.getAdapter() != null);
        // No match still yields an adapter with zero rows, because the task hands on an empty
        // array and never null.
        assertEquals(0, list.getAdapter().getCount());

        s.findViewById(R.id.rbtnOwnStation).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.llOwnStation).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.llOpenweathermap).getVisibility());
        type(s, R.id.txtAWEKASAPIKey, "k1");
        ((CheckBox) s.findViewById(R.id.chkUpdateIndoorFromAPI)).setChecked(true);
        // No button saves here: the pause on leaving stores the type, the key and the indoor
        // switch.
        c.pause();
        Settings stored = new Settings(app);
        assertEquals(Settings.AWEKAS, stored.WeatherStationType);
        assertEquals("k1", stored.WeatherStationId);
        assertTrue(stored.UpdateIndoorFromAPI);
    }

    @Test
    public void webhookTestButtonsCallTheUrlAndShowTheResult() throws Exception {
        // Granted so that the log file under the public Documents folder can be written.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SettingsWebhooksActivity> c = Robolectric.buildActivity(SettingsWebhooksActivity.class).setup();
        SettingsWebhooksActivity w = c.get();
        type(w, R.id.txtWebhookWindowOpen, "https://localhost/fenster-auf");
        clickBeside(w, R.id.txtWebhookWindowOpen, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("OK (200)", ShadowToast.getTextOfLatestToast());
        // The stub records each webhook request. The entry ends with a space and the path, so only
        // the path is compared, not the host.
        assertEquals(1, server.webhookCalls.size());
        assertTrue(server.webhookCalls.get(0).endsWith(" /fenster-auf"));

        // empty URL, with the log switched on
        ShadowToast.reset();
        ((CheckBox) w.findViewById(R.id.chkWriteLog)).setChecked(true);
        // The close-window field was never filled, so its test call fails: the toast starts with
        // "Connection failed" and ends with the code 500.
        clickBeside(w, R.id.txtWebhookWindowClose, 1);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection failed"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(500)"));
        File log = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "dewpointlog/dewpointlog.txt");
        // The log holds exactly one line because it was switched on only after the first webhook
        // test.
        assertEquals("Webhook test\n", Files.readString(log.toPath()));

        // Pausing stores the URL and the log switch.
        c.pause();
        assertEquals("https://localhost/fenster-auf", new Settings(app).WebhookWindowOpen);
        assertTrue(new Settings(app).WriteLog);
        // Two places left of the field sits the help button, which opens help with the webhook
        // overview text as HelpID.
        clickBeside(w, R.id.txtWebhookWindowOpen, -2);
        assertEquals(R.string.help_webhook_settings_overview, shadowOf(w).getNextStartedActivity().getIntExtra("HelpID", 0));
    }
}

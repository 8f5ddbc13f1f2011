/*
 * Holds the app's user preferences and its last measured and weather values as public fields whose
 * initializers act as defaults, fills them from a private SharedPreferences file as soon as it is
 * constructed, and writes them all back when saveSettings is called. Callers read and change the
 * fields directly, so a change lasts across restarts only once saveSettings has run. Double fields
 * are stored as floats, and Date fields are stored as "yyyy-MM-dd HH:mm:ss" strings. Because of
 * this, a save and load round trip can lose precision and drops milliseconds.
 */
package de.talvizo.dewpointandroid.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Settings {
    /**
     * These are the values WeatherStationType may take; the int itself is what gets persisted, so
     * changing a constant's number makes previously stored choices no longer match it.
     */
    public static final int OpenWeatherMap = 21;
    public static final int AWEKAS = 262;

    private Context _context;

    /**
     * Field initializers run before the constructor body, so these values are the fallbacks
     * loadSettings passes for keys that were never saved.
     */
    public Double LastTemperatureIn = 20.0;
    public Double LastHumidityIn = 50.0;
    public Double TemperatureInMinimum = -5.0;
    public Double TemperatureInMaximum = 35.0;

    public Double LastTemperatureOut = 20.0;
    public Double LastHumidityOut = 50.0;
    public Double TemperatureOutMinimum = -30.0;
    public Double TemperatureOutMaximum = 50.0;

    /**
     * These bounds are final and are neither read from nor written to storage, so they stay the
     * same for every instance.
     */
    public final Double AbsoluteTemperatureMin = -100.0;
    public final Double AbsoluteTemperatureMax = 100.0;

    /**
     * By default the optimum band 40 to 60 lies inside the tolerance band 35 to 65; loading
     * restores each bound independently.
     */
    public Double HumidityInToleranceLow = 35.0;
    public Double HumidityInToleranceHigh = 65.0;
    public Double HumidityInOptimumLow = 40.0;
    public Double HumidityInOptimumHigh = 60.0;

    public Double ToleranceCalculatedHumidity = 10.0;
    public int Altitude = 0;

    public boolean ShowExtendedMode = false;
    public boolean AutoRefreshWeatherData = false;
    public boolean ShowFieldsLeft = false;
    public boolean ShowNotifications = false;
    public boolean WriteLog = false;
    public boolean UpdateIndoorFromAPI = false;

    public String LastNotificationSent = "";

    public String WeatherStationId = "";
    public String WeatherStationName = "";
    /**
     * Defaults to OpenWeatherMap until a stored type is loaded.
     */
    public int WeatherStationType = OpenWeatherMap;

    public String WebhookWindowOpen = "";
    public String WebhookWindowClose = "";

    public boolean GDPRNoAdsHintShown = false;

    /**
     * Both dates default to the construction time; when no value is stored, loadSettings formats
     * and reparses this time, which truncates it to whole seconds.
     */
    public Date LastWeatherDataRefresh = new Date();
    public Date LastWeatherTime = new Date();

    public String LastWeatherStationId = "";
    public String LastWeatherStationName = "";
    public Double LastWeatherTemperature = 0.0;
    public Double LastWeatherHumidity = 0.0;

    /**
     * Loading happens inside the constructor, so the context must already be able to open
     * SharedPreferences when the object is created.
     */
    public Settings(Context context) {
        _context = context;
        loadSettings();
    }

    private void loadSettings()
    {
        // The file name and keys must match those in saveSettings, or stored values are not found
        // and defaults apply.
        SharedPreferences settings = _context.getSharedPreferences("test1", Context.MODE_PRIVATE);
        // The double is narrowed to float for the default and widened back after reading, so 20.1
        // comes back as about 20.100000381469727.
        LastTemperatureIn = (double) settings.getFloat("LastTemperatureIn", LastTemperatureIn.floatValue());
        LastTemperatureOut = (double) settings.getFloat("LastTemperatureOut", LastTemperatureOut.floatValue());
        LastHumidityIn = (double) settings.getFloat("LastHumidityIn", LastHumidityIn.floatValue());
        LastHumidityOut = (double) settings.getFloat("LastHumidityOut", LastHumidityOut.floatValue());
        TemperatureInMinimum = (double) settings.getFloat("TemperatureInMinimum", TemperatureInMinimum.floatValue());
        TemperatureInMaximum = (double) settings.getFloat("TemperatureInMaximum", TemperatureInMaximum.floatValue());
        HumidityInToleranceLow = (double) settings.getFloat("HumidityInToleranceLow", HumidityInToleranceLow.floatValue());
        HumidityInToleranceHigh = (double) settings.getFloat("HumidityInToleranceHigh", HumidityInToleranceHigh.floatValue());
        HumidityInOptimumLow = (double) settings.getFloat("HumidityInOptimumLow", HumidityInOptimumLow.floatValue());
        HumidityInOptimumHigh = (double) settings.getFloat("HumidityInOptimumHigh", HumidityInOptimumHigh.floatValue());
        ToleranceCalculatedHumidity = (double) settings.getFloat("ToleranceCalculatedHumidity", ToleranceCalculatedHumidity.floatValue());
        // Altitude and WeatherStationType are stored as ints, so they keep their exact values.
        Altitude = settings.getInt("Altitude", Altitude);
        ShowExtendedMode = settings.getBoolean("ShowExtendedMode", ShowExtendedMode);
        AutoRefreshWeatherData = settings.getBoolean("AutoRefreshWeatherData", AutoRefreshWeatherData);
        ShowFieldsLeft = settings.getBoolean("ShowFieldsLeft", ShowFieldsLeft);
        ShowNotifications = settings.getBoolean("ShowNotifications", ShowNotifications);
        WriteLog = settings.getBoolean("WriteLog", WriteLog);
        UpdateIndoorFromAPI = settings.getBoolean("UpdateIndoorFromAPI", UpdateIndoorFromAPI);
        LastNotificationSent = settings.getString("LastNotificationSent", LastNotificationSent);
        WeatherStationType = settings.getInt("WeatherStationType", WeatherStationType);
        WeatherStationId = settings.getString("WeatherStationId", WeatherStationId);
        WeatherStationName = settings.getString("WeatherStationName", WeatherStationName);
        WebhookWindowOpen = settings.getString("WebhookWindowOpen", WebhookWindowOpen);
        WebhookWindowClose = settings.getString("WebhookWindowClose", WebhookWindowClose);
        LastWeatherTemperature = (double) settings.getFloat("LastWeatherTemperature", LastWeatherTemperature.floatValue());
        LastWeatherHumidity = (double) settings.getFloat("LastWeatherHumidity", LastWeatherHumidity.floatValue());
        LastWeatherStationId = settings.getString("LastWeatherStationId", LastWeatherStationId);
        LastWeatherStationName = settings.getString("LastWeatherStationName", LastWeatherStationName);
        GDPRNoAdsHintShown = settings.getBoolean("GDPRNoAdsHintShown", GDPRNoAdsHintShown);

        // The pattern has no zone, so parsing uses the device's current default time zone; a
        // stored time read after a zone change shifts accordingly.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Falling back to the formatted current value lets a missing key parse cleanly to the same
        // second instead of failing.
        String dateString = settings.getString("LastWeatherDataRefresh", dateTimeFormat.format(LastWeatherDataRefresh));
        try {
            LastWeatherDataRefresh = dateTimeFormat.parse(dateString);
        } catch (ParseException e) {
            // A malformed stored string leaves the field at its construction-time default; the
            // exception is only printed.
            e.printStackTrace();
        }

        dateString = settings.getString("LastWeatherTime", dateTimeFormat.format(LastWeatherTime));
        try {
            LastWeatherTime = dateTimeFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every key that loadSettings reads, using the same names and types; a key added to one
     * method must be added to the other.
     */
    public void saveSettings()
    {
        SharedPreferences settings = _context.getSharedPreferences("test1", Context.MODE_PRIVATE);

        // All puts go through one editor and take effect together at commit, so readers never see
        // half of a save.
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat("LastTemperatureIn", LastTemperatureIn.floatValue());
        editor.putFloat("LastTemperatureOut", LastTemperatureOut.floatValue());
        editor.putFloat("LastHumidityIn", LastHumidityIn.floatValue());
        editor.putFloat("LastHumidityOut", LastHumidityOut.floatValue());
        editor.putFloat("TemperatureInMinimum", TemperatureInMinimum.floatValue());
        editor.putFloat("TemperatureInMaximum", TemperatureInMaximum.floatValue());
        editor.putFloat("HumidityInToleranceLow", HumidityInToleranceLow.floatValue());
        editor.putFloat("HumidityInToleranceHigh", HumidityInToleranceHigh.floatValue());
        editor.putFloat("HumidityInOptimumLow", HumidityInOptimumLow.floatValue());
        editor.putFloat("HumidityInOptimumHigh", HumidityInOptimumHigh.floatValue());
        editor.putFloat("ToleranceCalculatedHumidity", ToleranceCalculatedHumidity.floatValue());
        editor.putInt("Altitude", Altitude);
        editor.putBoolean("ShowExtendedMode", ShowExtendedMode);
        editor.putBoolean("AutoRefreshWeatherData", AutoRefreshWeatherData);
        editor.putBoolean("ShowFieldsLeft", ShowFieldsLeft);
        editor.putBoolean("ShowNotifications", ShowNotifications);
        editor.putBoolean("WriteLog", WriteLog);
        editor.putBoolean("UpdateIndoorFromAPI", UpdateIndoorFromAPI);
        editor.putString("LastNotificationSent", LastNotificationSent);
        editor.putInt("WeatherStationType", WeatherStationType);
        editor.putString("WeatherStationId", WeatherStationId);
        editor.putString("WeatherStationName", WeatherStationName);
        editor.putFloat("LastWeatherTemperature", LastWeatherTemperature.floatValue());
        editor.putFloat("LastWeatherHumidity", LastWeatherHumidity.floatValue());
        editor.putString("LastWeatherStationId", LastWeatherStationId);
        editor.putString("LastWeatherStationName", LastWeatherStationName);
        editor.putString("WebhookWindowOpen", WebhookWindowOpen);
        editor.putString("WebhookWindowClose", WebhookWindowClose);


        // This pattern must stay identical to the one in loadSettings, or stored dates fail to
        // parse and revert to defaults.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        editor.putString("LastWeatherDataRefresh", dateTimeFormat.format(LastWeatherDataRefresh));
        editor.putString("LastWeatherTime", dateTimeFormat.format(LastWeatherTime));
        editor.putBoolean("GDPRNoAdsHintShown", GDPRNoAdsHintShown);

        // commit writes synchronously on the calling thread and blocks until the preferences are
        // stored.
        editor.commit();
    }
}

/*
 * Home-screen widget provider that shows a humidity figure, the indoor temperature and the time of
 * the last weather reading, all taken from Settings. onUpdate redraws at once from stored values.
 * Then, when a station id is set and the network is up, it either keeps that data or starts an
 * HTTP task for OpenWeatherMap or AWEKAS, depending on the station type. resultCallback stores
 * newer readings and redraws the widget, and when the humidity crosses the indoor value it posts
 * an open or close window notification and starts a webhook request. The static fields carry the
 * context, manager, widget ids and settings from onUpdate into that later callback, so onUpdate
 * has to run first.
 */
package de.talvizo.dewpointandroid;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.talvizo.dewpointandroid.helper.Calculations;
import de.talvizo.dewpointandroid.helper.CompleteListener;
import de.talvizo.dewpointandroid.helper.HTTPGetWeatherTask;
import de.talvizo.dewpointandroid.helper.HTTPGetWeatherTaskAWEKAS;
import de.talvizo.dewpointandroid.helper.HTTPRequestStatusTask;
import de.talvizo.dewpointandroid.helper.OpenWeatherStation;
import de.talvizo.dewpointandroid.helper.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implementation of App Widget functionality.
 */
public class DewPointWidget extends AppWidgetProvider implements CompleteListener {

    /**
     * Static, so shared by every instance: onUpdate sets all four, and resultCallback, appendLog
     * and isNetworkAvailable read them; appendLog returns early while _settings is still null.
     */
    private static Settings _settings;
    private static Context _context;
    private static AppWidgetManager _appWidgetManager;
    private static int[] _appWidgetIds;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        DewPointWidget._context = context;
        _appWidgetManager = appWidgetManager;
        // A new Settings object is made on each update and kept in _settings for the callback that
        // follows a fetch.
        _settings = new Settings(context.getApplicationContext());
        ComponentName thisWidget = new ComponentName(context, DewPointWidget.class);
        // The ids passed in are not used; all ids of this provider are fetched, so every placed
        // widget is redrawn and the refresh intent carries the full list.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        DewPointWidget._appWidgetIds = allWidgetIds;

        // GetHumidity receives the stored outdoor temperature, indoor temperature and outdoor
        // humidity; its result is cut to an int (47.8 becomes 47) and made into the label text.
        String weatherStationHumidity = Double.valueOf(Calculations.GetHumidity(_settings.LastWeatherTemperature, _settings.LastTemperatureIn, _settings.LastWeatherHumidity.intValue())).intValue() +
                "";
        // Drawing the stored values first means the widget shows data even when the fetch below is
        // skipped or gives no result.
        updateAppWidget(context, appWidgetManager, allWidgetIds,
                weatherStationHumidity,
                String.format("%.1f", _settings.LastTemperatureIn),
                GetFormattedTime(_settings.LastWeatherTime));

        // api call out if settings are still valid
        if(isNetworkAvailable() && _settings.WeatherStationId != null && _settings.WeatherStationId.length() != 0) {
            // last update equal or older 30 minutes -> new call out
            // but invalidate last object after 2 minutes
            Calendar lastCall = Calendar.getInstance();
            lastCall.setTime(_settings.LastWeatherDataRefresh);
            lastCall.add(Calendar.MINUTE, 30);

            Calendar lastCallInvalidate = Calendar.getInstance();
            lastCallInvalidate.setTime(_settings.LastWeatherDataRefresh);
            lastCallInvalidate.add(Calendar.MINUTE, 2);

            // invalidate weather data after 1 hour
            Calendar lastUpdateInvalidate = Calendar.getInstance();
            lastUpdateInvalidate.setTime(_settings.LastWeatherTime);
            lastUpdateInvalidate.add(Calendar.HOUR, 1);

            appendLog(Calendar.getInstance().getTime().toString() + ": LastWeatherDataRefresh: " + _settings.LastWeatherDataRefresh.toString());

            // No fetch while the last refresh is under 30 minutes old and the reading under 1 hour
            // old, or while the refresh is under 2 minutes old. Example: refresh at 10:00, reading
            // timed 9:50; at 10:20 both limits (10:30, 10:50) lie ahead, so no call; at 10:35 the
            // 30-minute limit and 10:02 have passed, so the API is called. With a reading timed
            // 9:00, a call is made from 10:02 on.
            if ((lastCall.getTime().after(Calendar.getInstance().getTime())
                && lastUpdateInvalidate.getTime().after(Calendar.getInstance().getTime()))
                    || lastCallInvalidate.getTime().after(Calendar.getInstance().getTime())) {
                // get the data only if the station is really the same
                if (_settings.WeatherStationId.equals(_settings.LastWeatherStationId)) {
                    // Redraws only when the stored data came from the station now selected; after
                    // a station change nothing is drawn here and no call is made until the time
                    // limits run out.
                    updateAppWidget(context, appWidgetManager, allWidgetIds,
                            weatherStationHumidity,
                            String.format("%.1f", _settings.LastTemperatureIn),
                            GetFormattedTime(_settings.LastWeatherTime));
                }
            } else {
                appendLog(Calendar.getInstance().getTime().toString() + ": OpenWeatherMap called");
                // Run TASK
                // support also external stations from AWEKAS
                if (_settings.WeatherStationType == Settings.OpenWeatherMap) {
                    // Both task types get this provider as listener and neither branch draws
                    // anything, so the widget changes only once resultCallback has stored the new
                    // data.
                    new HTTPGetWeatherTask(this).execute("https://api.openweathermap.org/data/2.5/weather?id=" + Uri.encode(_settings.WeatherStationId) + "&APPID=YOUR_OPENWEATHERMAP_API_KEY");
                } else {
                    new HTTPGetWeatherTaskAWEKAS(this).execute("https://api.awekas.at/current.php?key=" + _settings.WeatherStationId);
                }
            }
        } else {
            appendLog(Calendar.getInstance().getTime().toString() + ": no network available (3)");
            // Without a station id the humidity shows as 00 instead of a value from old readings;
            // with an id but no network, the stored value is shown.
            String wsh = _settings.WeatherStationId == null || _settings.WeatherStationId.length() == 0 ?"00" : weatherStationHumidity;
            updateAppWidget(context, appWidgetManager, allWidgetIds,
                    wsh,
                    String.format("%.1f", _settings.LastTemperatureIn),
                    GetFormattedTime(_settings.LastWeatherTime));

        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        ArrayList sizes = newOptions
                .getParcelableArrayList ( AppWidgetManager.OPTION_APPWIDGET_SIZES );
        if (sizes == null || sizes.isEmpty()) {
            return;
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int[] appWidgetIds, String weatherStationHumidity, String LastTemperatureIn, String LastWeatherDateTime) {


        // Construct the RemoteViews object
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.dew_point_widget);

        // Create an Intent to update Widget
        Intent refreshIntent = new Intent(context, DewPointWidget.class);
        // The click broadcast is the standard update action with all widget ids, so tapping the
        // button runs onUpdate again and may start a fetch.
        refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE );
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,appWidgetIds);
        // Create a pending intent
        PendingIntent refreshPendingIntent = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) :
                PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Attach an on-click listener to the icon
        rv.setOnClickPendingIntent(R.id.appwidget_button, refreshPendingIntent);

        // Callers pass text already formatted; only the units are added here, humidity as % rF and
        // temperature with the degree sign and C.
        rv.setTextViewText(R.id.appwidget_newHumidity, weatherStationHumidity + "% rF");

        rv.setTextViewText(R.id.appwidget_TemperatureIn, LastTemperatureIn + " \u00b0C");
        rv.setTextViewText(R.id.appwidget_LastUpdate, LastWeatherDateTime);

        try {
            // Open app
            Intent intent = new Intent(context, MainActivity.class);
            // FLAG_IMMUTABLE exists only from API 23, hence the version check; older versions pass
            // no flags.
            PendingIntent appPendingIntent = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ?
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE) :
                    PendingIntent.getActivity(context, 0, intent, 0);

            rv.setOnClickPendingIntent(R.id.appwidget_view, appPendingIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context.getApplicationContext(), "Die App konnte nicht geladen werden.", Toast.LENGTH_SHORT).show();
        }

        appWidgetManager.updateAppWidget(appWidgetIds, rv);

    }

    @Override
    public void resultCallback(OpenWeatherStation weatherStation) {
        // there was no internet during update, or the weather station isn't working correctly
        if(weatherStation == null || weatherStation.lastException != null) {
            appendLog(Calendar.getInstance().getTime().toString() + ": OpenWeatherMap NULL object recieved (callback)");
            return;
        }

        // Only a reading newer than the stored one is saved; an equal or older date skips storing,
        // but the widget is still redrawn below.
        if(weatherStation.date.after(_settings.LastWeatherTime)) {
            // LastWeatherDataRefresh is the device time of this save and drives the 30- and
            // 2-minute limits in onUpdate, while LastWeatherTime keeps the reading's own date for
            // the 1-hour limit.
            _settings.LastWeatherDataRefresh = Calendar.getInstance().getTime();
            _settings.LastWeatherHumidity = weatherStation.humidity;
            _settings.LastWeatherStationId = _settings.WeatherStationId;
            _settings.LastWeatherStationName = _settings.WeatherStationName;
            _settings.LastWeatherTemperature = weatherStation.temp;
            // Indoor values from the API replace the stored ones only when UpdateIndoorFromAPI is
            // on and the value is a number; a NaN keeps the old value.
            if(!weatherStation.temp_in.isNaN() && _settings.UpdateIndoorFromAPI == true) {
                _settings.LastTemperatureIn = weatherStation.temp_in;
            }
            if(!weatherStation.humidity_in.isNaN() && _settings.UpdateIndoorFromAPI == true) {
                _settings.LastHumidityIn = weatherStation.humidity_in;
            }
            _settings.LastWeatherTime = weatherStation.date;
            _settings.saveSettings();
        }

        Double h = Calculations.GetHumidity(_settings.LastWeatherTemperature, _settings.LastTemperatureIn, _settings.LastWeatherHumidity.intValue());
        // _context is set only by onUpdate; while it is null nothing is drawn, logged or notified
        // here.
        if(_context != null) {
            updateAppWidget(_context, _appWidgetManager, _appWidgetIds,
                    h.intValue() + "",
                    String.format("%.1f", _settings.LastTemperatureIn),
                    GetFormattedTime(_settings.LastWeatherTime));

            appendLog(Calendar.getInstance().getTime().toString() + ": new Humidity: " + h.toString() + ", last Humidity (In): " + _settings.LastHumidityIn.toString() + ", last notification: " + _settings.LastNotificationSent);

            // sendNotification posts nothing when ShowNotifications is off. A set webhook is
            // called on each change to OPEN or CLOSE either way.
            if (_settings.ShowNotifications || !_settings.WebhookWindowOpen.isEmpty() || !_settings.WebhookWindowClose.isEmpty()) {
                // Check if we need to notify
                if (h < (_settings.LastHumidityIn - _settings.ToleranceCalculatedHumidity)) {
                    // OPEN WINDOW
                    if (!_settings.LastNotificationSent.equals("OPEN")) {
                        // OPEN needs h below LastHumidityIn by more than
                        // ToleranceCalculatedHumidity, while CLOSE needs h only above it, so
                        // values in between change nothing. With an indoor value of 55 and
                        // tolerance 5: 48 gives OPEN, 52 keeps the last state, 57 gives CLOSE.
                        // LastNotificationSent blocks repeats, so each state change fires its
                        // webhook and notification once.
                        _settings.LastNotificationSent = "OPEN";
                        if (!_settings.WebhookWindowOpen.isEmpty()) new HTTPRequestStatusTask().execute(_settings.WebhookWindowOpen);
                        this.sendNotification(_context, "OPEN");
                        _settings.saveSettings();
                    }
                }

                if (h > _settings.LastHumidityIn) {
                    // CLOSE WINDOW
                    if (!_settings.LastNotificationSent.equals("CLOSE")) {
                        _settings.LastNotificationSent = "CLOSE";
                        if (!_settings.WebhookWindowClose.isEmpty()) new HTTPRequestStatusTask().execute(_settings.WebhookWindowClose);
                        this.sendNotification(_context, "CLOSE");
                        _settings.saveSettings();
                    }
                }
            }
        }
    }

    @Override
    public void resultCallback(String result) {

    }

    @Override
    public void resultCallback(OpenWeatherStation[] result) {

    }

    private void sendNotification(Context context, String type) {
        String channelName = "";
        String channelDescription = "";
        NotificationCompat.Builder mBuilder;
        int id = 1;
        if(type == "OPEN") {
            // OPEN and CLOSE use notification ids 1 and 2, so a new notice replaces the earlier
            // one of the same kind, and one of each kind can be shown at once. Any type other than
            // OPEN takes the close branch.
            id = 1;
            channelName = "Fenster " + "öffnen";
            channelDescription = "Die Außenluft ist jetzt trockener als die Innenluft.";
            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.open_notification)
                    .setContentTitle("Fenster öffnen")
                    .setContentText("Die Außenluft ist jetzt trockener als die Innenluft.");
        } else {
            id=2;
            channelName = "Fenster " + "schließen";
            channelDescription = "Die Außenluft ist jetzt feuchter als die Innenluft.";
            mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.close_notification)
                    .setContentTitle("Fenster schließen")
                    .setContentText("Die Außenluft ist jetzt feuchter als die Innenluft.");
        }

        // Checked after the builders are made, so with notifications off no channel is created and
        // nothing is posted.
        if(_settings.ShowNotifications != true) return;

        String mChannelId = "Widget";

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Both kinds share the channel id Widget, with name and
        // description taken from the kind being sent; below API 26 the builder is used without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel( mChannelId, channelName, importance);
            mChannel.setDescription(channelDescription);
            mChannel.enableLights(false);
            mNotificationManager.createNotificationChannel(mChannel);
            mBuilder.setChannelId(mChannelId);
        }


        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification opens MainActivity; request code 0 with FLAG_UPDATE_CURRENT
        // gives both kinds the same PendingIntent.
        PendingIntent pendingIntent=PendingIntent.getActivity(context,0, intent,
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        mNotificationManager.notify(id, mBuilder.build());

    }

    private String GetFormattedTime(Date date) {
        Calendar mydate = GregorianCalendar.getInstance();
        mydate.setTime(date);


        int hour = mydate.get(Calendar.HOUR_OF_DAY);
        int minute = mydate.get(Calendar.MINUTE);

        // Each part is padded by prefixing 00 and cutting off as many leading characters as the
        // number has digits: hour 7 gives "007".substring(1) = "07", hour 14 gives
        // "0014".substring(2) = "14", so the result is HH:MM.
        return "00".concat(Integer.valueOf(hour).toString()).substring(Integer.valueOf(hour).toString().length())+":"+"00".concat(Integer.valueOf(minute).toString()).substring(Integer.valueOf(minute).toString().length());
    }

    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        boolean isConnected = false;
        if(activeNetwork != null)
        {
            // A network that is still connecting counts as available, as does one in the BLOCKED
            // state.
            if(activeNetwork.isConnectedOrConnecting())
            {
                // connected to the internet
                isConnected = true;
            }
            else if(activeNetwork.getDetailedState() == NetworkInfo.DetailedState.BLOCKED)
            {
                // connected to captive portal login page
                isConnected = true;
            }
        }
        else
        {
            isConnected = false;
            appendLog(Calendar.getInstance().getTime().toString() + ": NetworkInfo is null");
        }
        return isConnected;
    }

    /**
     * Runs only when WriteLog is set. Each call creates the dewpointlog folder under the public
     * Documents directory if needed, opens dewpointlog.txt in append mode, writes the text and a
     * line break, and closes the file, so lines build up across calls; IO errors are printed and
     * that line is lost.
     */
    public void appendLog(String text) {
        if(_settings == null) return;
        if(_settings.WriteLog == true){
            final File path =
                    new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOCUMENTS), "dewpointlog");

            // Make sure the path directory exists
            boolean success = path.mkdirs();
            if(!success)
            {
                Log.e("widget log", "Directory not created");
            }

            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS) + "/dewpointlog", "dewpointlog.txt");

            if (!file.exists()) {
                try {
                    file.createNewFile();
                }catch(IOException ex){
                    ex.printStackTrace();
                }
            }

            BufferedWriter buf = null;
            try {
                buf = new BufferedWriter(new FileWriter(file, true));
                buf.append(text);
                buf.newLine();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

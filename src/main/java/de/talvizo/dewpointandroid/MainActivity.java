/*
 * Runs the main screen of a dew point calculator. Indoor and outdoor temperature and humidity are
 * each held by a text field paired with a seek bar. Listeners keep each pair in step and call
 * refreshCalculation, which fills in the new indoor humidity, the dew points, the airing hint and
 * the extended values. Outdoor values can also come from a weather station request whose result
 * comes back through resultCallback and is kept in the shared Settings object. That object is
 * saved in onPause and rebuilt in onResume. Tapping the airing time can schedule an exact alarm
 * broadcast to AlarmReceiver.
 */
package de.talvizo.dewpointandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import de.talvizo.dewpointandroid.helper.AlarmReceiver;
import de.talvizo.dewpointandroid.helper.AppRater;
import de.talvizo.dewpointandroid.helper.Calculations;
import de.talvizo.dewpointandroid.helper.CompleteListener;
import de.talvizo.dewpointandroid.helper.HTTPGetWeatherTask;
import de.talvizo.dewpointandroid.helper.HTTPGetWeatherTaskAWEKAS;
import de.talvizo.dewpointandroid.helper.OpenWeatherStation;
import de.talvizo.dewpointandroid.helper.Settings;
import de.talvizo.dewpointandroid.widgets.LSSeekBar;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements CompleteListener so the weather tasks started in GetCurrentWeather can hand their
 * parsed station back to resultCallback on this activity.
 */
public class MainActivity extends Activity implements CompleteListener {

    /**
     * Kept as a field so onDestroy can release the ad view.
     */
    private AdView adView;
    protected static int alarmRequestCode = 234024244;
    /**
     * Replaced by a new object in every onResume, so code reads it through this field each time.
     * resultCallback writes weather values into it, and onPause saves it.
     */
    private Settings settings;
    /**
     * Set by RefreshDataOutside, even to null. refreshCalculation reads its pressure and falls
     * back to a default when it is null.
     */
    private OpenWeatherStation currentStation;

    /**
     * Held as a field so the consent state obtained here can be used by the callbacks registered
     * below.
     */
    private ConsentInformation consentInformation ;

    @SuppressLint("ScheduleExactAlarm")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before setContentView because the stored side preference chooses the layout.
        settings = new Settings(getApplicationContext());

        // Both layouts must provide the same view ids, since every lookup in this class uses one
        // set of ids whichever layout was inflated.
        if (settings.ShowFieldsLeft) {
            setContentView(R.layout.activity_main_left);
        } else {
            setContentView(R.layout.activity_main);
        }

        LSSeekBar skbTemperatureIn = findViewById(R.id.skbTemperatureIn);
        // The indoor temperature range comes from the settings. The other bars use fixed ranges:
        // -30 to 50 degrees outside, and 1 to 100 percent for both humidities.
        skbTemperatureIn.setMinValue(settings.TemperatureInMinimum.intValue());
        skbTemperatureIn.setMaxValue(settings.TemperatureInMaximum.intValue());
        // Each bar and its text field are linked both ways. This bar listener writes the field,
        // and the TextChangeListener on the field moves the bar and recalculates.
        skbTemperatureIn.setOnSeekBarChangeListener(new SeekBarChangeListener(R.id.txtTemperatureIn));

        LSSeekBar skbHumidityIn = findViewById(R.id.skbHumidityIn);
        skbHumidityIn.setMinValue(1);
        skbHumidityIn.setMaxValue(100);
        skbHumidityIn.setOnSeekBarChangeListener(new SeekBarChangeListener(R.id.txtHumidityIn));

        LSSeekBar skbTemperatureOut = findViewById(R.id.skbTemperatureOut);
        skbTemperatureOut.setMinValue(-30);
        skbTemperatureOut.setMaxValue(50);
        skbTemperatureOut.setOnSeekBarChangeListener(new SeekBarChangeListener(R.id.txtTemperatureOut));

        LSSeekBar skbHumidityOut = findViewById(R.id.skbHumidityOut);
        skbHumidityOut.setMinValue(1);
        skbHumidityOut.setMaxValue(100);
        skbHumidityOut.setOnSeekBarChangeListener(new SeekBarChangeListener(R.id.txtHumidityOut));

        // The watcher is attached before setText, so restoring the saved value already moves the
        // seek bar and runs refreshCalculation. String.format and NumberFormat both use the
        // default locale, so "21,5" on a comma locale parses back as 21.5.
        EditText txt = findViewById(R.id.txtTemperatureIn);
        txt.addTextChangedListener(new TextChangeListener(txt, R.id.skbTemperatureIn));
        txt.setText(String.format("%.1f", settings.LastTemperatureIn));

        EditText txtTemperatureOut = findViewById(R.id.txtTemperatureOut);
        txtTemperatureOut.addTextChangedListener(new TextChangeListener(txtTemperatureOut, R.id.skbTemperatureOut));
        txtTemperatureOut.setText(String.format("%.1f", settings.LastTemperatureOut));

        EditText txtHumidityIn = findViewById(R.id.txtHumidityIn);
        txtHumidityIn.addTextChangedListener(new TextChangeListener(txtHumidityIn, R.id.skbHumidityIn));
        // Humidity is shown as whole percent. A saved 55.8 shows as 55 because intValue truncates.
        txtHumidityIn.setText(String.format("%d", settings.LastHumidityIn.intValue()));

        EditText txtHumidityOut = findViewById(R.id.txtHumidityOut);
        txtHumidityOut.addTextChangedListener(new TextChangeListener(txtHumidityOut, R.id.skbHumidityOut));
        txtHumidityOut.setText(String.format("%d", settings.LastHumidityOut.intValue()));

        final Button button = findViewById(R.id.btnSettings);
        button.setOnClickListener(v -> {
            // Code here executes on main thread after user presses button
            Intent i = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(i);
        });

        final Button btnHelp = findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(v -> {
            Intent i = new Intent(MainActivity.this, HelpActivity.class);
            i.putExtra("HelpID", R.string.help_App_Overview);
            startActivity(i);
        });

        final Button btnWetterAktualisieren = findViewById(R.id.btnGetCurrentWeather);
        btnWetterAktualisieren.setOnClickListener(v -> {
            // With no station id configured, only a hint is shown. Otherwise true is passed, which
            // skips the reuse of recent stored data and always asks the network.
            if ((settings.WeatherStationId == null) || (settings.WeatherStationId.length() == 0)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.mainNoWeatherStationConfigured), Toast.LENGTH_SHORT).show();
            } else {
                GetCurrentWeather(true);
            }
        });

        final TextView txbLuften = findViewById(R.id.txtMainAiringTime);
        // The airing-time text is a tap target. The alarm dialog is offered only after the
        // exact-alarm permission check passes.
        txbLuften.setOnClickListener(v -> {
            if (!check_for_alarm_permissions())
                return;

            show_alarm_popup();
        });

        TextView txtbHumidityIn = findViewById(R.id.txtbHumidityIn);
        // Each label's long press opens the help screen on its own topic. showHelp returns true so
        // the press counts as handled and no plain click follows.
        txtbHumidityIn.setOnLongClickListener(v -> showHelp(R.string.help_MainPage_Hummidity_Inside));

        TextView txtbHumidityOut = findViewById(R.id.txtbHumidityOut);
        txtbHumidityOut.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_humidity_outside));

        TextView txtbTemptIn = findViewById(R.id.txtbTemperatureIn);
        txtbTemptIn.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_temperature_inside));

        TextView txtbTempOut = findViewById(R.id.txtbTemperatureOut);
        txtbTempOut.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_temperature_outside));

        TextView txtbHumidityNew = findViewById(R.id.txtbHumidityNew);
        txtbHumidityNew.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_humidity_new_inside));

        TextView txtbDewpointIn = findViewById(R.id.txtbDewPointInside);
        txtbDewpointIn.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_dewpoint_inside));

        TextView txtbDewpointOut = findViewById(R.id.txtbDewPointOutside);
        txtbDewpointOut.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_dewpoint_outside));

        TextView txtbTemp80Percent = findViewById(R.id.txtbTemp80);
        txtbTemp80Percent.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_Temp80));

        TextView txtbAbsHumidityIn = findViewById(R.id.txtbAbsHummIn);
        txtbAbsHumidityIn.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_AbsoluteHumidityIn));

        TextView txtbAbsHumidityOut = findViewById(R.id.txtbAbsHummOut);
        txtbAbsHumidityOut.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_AbsoluteHumidityOut));

        TextView txtbAiringTime = findViewById(R.id.txtMainAiringTime);
        txtbAiringTime.setOnLongClickListener(v -> showHelp(R.string.help_mainPage_AiringTime));

        // request user consent before the AdMob initialization
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .build();
        // The consent update runs asynchronously. On success the form is loaded and shown only if
        // consent is still required, and both failure paths only log the error code and message.
        consentInformation =  UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(this,params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                    if(formError != null){
                        Log.w("usr_consent", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                }),formError -> {
                    Log.w("usr_consent", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                });

        // ADMob initialisation
        MobileAds.initialize(getApplicationContext());

        adView = findViewById(R.id.adView);
        adView.setBackgroundColor(255);
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        // Execute a non- personalized ad request.
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        adView.loadAd(adRequest);

        // On start, weather is fetched only when auto refresh is on. It passes false so stored
        // data under the freshness limits is reused instead of starting a request.
        if (settings.AutoRefreshWeatherData)
            GetCurrentWeather(false);

        // The phrases must be set before show so the rating dialog uses these string resources.
        AppRater appRater = new AppRater(this);
        appRater.setPhrases(R.string.rate_title, R.string.rate_explanation, R.string.rate_now, R.string.rate_later, R.string.rate_never);
        appRater.show();
    }

    @SuppressLint("MissingPermission")
    private boolean check_for_alarm_permissions() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // Only Android 12 and later need the explicit exact-alarm grant. Older versions return
        // true straight away.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (!alarmManager.canScheduleExactAlarms())) {
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(getString(R.string.alarmPopupTitle));
            alertDialog.setMessage(String.format(getString(R.string.alarmPopupSysPermissionsDescription)));
            // OK opens the system page for granting exact alarms to this package. Because this
            // call has already returned false, the user must tap the airing time again after
            // granting.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                    (dialog, which) -> startActivity(new Intent(
                            "android.settings.REQUEST_SCHEDULE_EXACT_ALARM",
                            Uri.parse("package:" + getPackageName())
                    )));

            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel),
                    (dialog, which) -> {
                    });

            alertDialog.setIcon(R.drawable.close_notification);
            alertDialog.show();

            return false;
        }

        return true;
    }

    private void show_alarm_popup() {
        // Parses the outdoor temperature only to put the airing minutes into the message. If the
        // field does not parse, the method returns and no dialog appears.
        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(getString(R.string.alarmPopupTitle));
        NumberFormat format = NumberFormat.getInstance();
        Double tempOut;
        EditText txtTempOut = findViewById(R.id.txtTemperatureOut);
        try {
            tempOut = format.parse(txtTempOut.getText().toString()).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        alertDialog.setMessage(String.format(getString(R.string.alarmPopupDescription), Calculations.GetAiringTime(tempOut)));
        // The OK handler parses the field again at tap time rather than reusing tempOut, then
        // schedules the alarm for that many minutes.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                (dialog, which) -> {
                    NumberFormat format1 = NumberFormat.getInstance();
                    Double temp;
                    EditText txtTemp = findViewById(R.id.txtTemperatureOut);
                    try {
                        temp = format1.parse(txtTemp.getText().toString()).doubleValue();
                        startAlarm(Calculations.GetAiringTime(temp));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.Cancel),
                (dialog, which) -> {
                });

        alertDialog.setIcon(R.drawable.close_notification);
        alertDialog.show();
    }

    @SuppressLint({"SimpleDateFormat", "MissingPermission"})
    private void startAlarm(int time) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        calendar.add(Calendar.MINUTE, 1);
        System.out.println(format.format(calendar.getTime()));
        Intent myIntent = new Intent(getApplicationContext(), AlarmReceiver.class);
        myIntent.setAction("de.talvizo.alarm_notify");
        myIntent.putExtra("title", getString(R.string.app_name));
        myIntent.putExtra("note", getString(R.string.NotificationCloseWindow));
        // Request code 1 and the fixed action make every call produce an equal PendingIntent. The
        // alarm manager cancels an alarm already set for an equal PendingIntent, so a new alarm
        // replaces a pending one, and FLAG_UPDATE_CURRENT refreshes the extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The permission is checked again because it can be revoked after
            // check_for_alarm_permissions ran. Without it, no alarm is set and no message is
            // shown.
            if (alarmManager.canScheduleExactAlarms())
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000 * time, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 6, the while-idle variant lets the alarm fire even while the device is
            // idle. Older versions use plain setExact.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000 * time, pendingIntent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60 * 1000 * time, pendingIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // save values for last session
        // A field that does not parse keeps its previous value, and the fields after it are still
        // read and saved below.
        NumberFormat format = NumberFormat.getInstance();
        EditText txbTempIn = findViewById(R.id.txtTemperatureIn);
        try { settings.LastTemperatureIn = format.parse(txbTempIn.getText().toString()).doubleValue(); } catch (Exception ignored) {}

        EditText txbTempOut = findViewById(R.id.txtTemperatureOut);
        try { settings.LastTemperatureOut = format.parse(txbTempOut.getText().toString()).doubleValue(); } catch (Exception ignored) {}

        EditText txbHumIn = findViewById(R.id.txtHumidityIn);
        try { settings.LastHumidityIn = format.parse(txbHumIn.getText().toString()).doubleValue(); } catch (Exception ignored) {}

        EditText txbHumOut = findViewById(R.id.txtHumidityOut);
        try { settings.LastHumidityOut = format.parse(txbHumOut.getText().toString()).doubleValue(); } catch (Exception ignored) {}

        // onResume replaces this object with a new Settings, so both these field values and the
        // weather values written by resultCallback only carry over if saved here.
        settings.saveSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new Settings is built on every resume, including after returning from
        // SettingsActivity. The row visibility and the thresholds passed to Calculations below
        // come from it, not from the object made in onCreate.
        settings = new Settings(getApplicationContext());

        TableRow tblRow3 = findViewById(R.id.tableRow3);
        TableRow tblRow7 = findViewById(R.id.tableRow7);
        TableRow tblRow10a = findViewById(R.id.tableRow10a);
        TableRow tblRow11a = findViewById(R.id.tableRow11a);
        TableRow tblRow12a = findViewById(R.id.tableRow12a);

        // Extended mode shows rows 3 and 7. Rows 10a, 11a and 12a are hidden in both branches.
        if (settings.ShowExtendedMode) {
            tblRow3.setVisibility(View.VISIBLE);
            tblRow7.setVisibility(View.VISIBLE);
            tblRow10a.setVisibility(View.GONE);
            tblRow11a.setVisibility(View.GONE);
            tblRow12a.setVisibility(View.GONE);
        } else {
            tblRow3.setVisibility(View.GONE);
            tblRow7.setVisibility(View.GONE);
            tblRow10a.setVisibility(View.GONE);
            tblRow11a.setVisibility(View.GONE);
            tblRow12a.setVisibility(View.GONE);
        }

        // Recalculates so the colors, icon and hints follow the settings just loaded.
        refreshCalculation();
    }

    @Override
    public void onDestroy() {
        // The ad view is released before the activity itself is torn down.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Returns true so it can serve directly as a long-click result.
     */
    private boolean showHelp(int iHelpID) {
        Intent i = new Intent(MainActivity.this, HelpActivity.class);
        i.putExtra("HelpID", iHelpID);
        startActivity(i);
        return true;
    }

    private void refreshCalculation() {
        // Any exception ends the method silently and leaves later outputs unchanged. For example,
        // an empty indoor temperature field throws at the first parse, so nothing below is
        // updated.
        try {

            NumberFormat format = NumberFormat.getInstance();
            EditText txtTempIn = findViewById(R.id.txtTemperatureIn);
            Double tempIn = format.parse(txtTempIn.getText().toString()).doubleValue();
            // Indoor temperature is held to -50..50 and outdoor to -100..100. Writing the clamped
            // text fires the text watcher, which moves the bar and runs this method again before
            // this call continues. Typing 60, for instance, becomes "50" and tempIn 50.0.
            if (tempIn < -50) {
                txtTempIn.setText("-50");
                tempIn = -50.0;
            }
            if (tempIn > 50) {
                txtTempIn.setText("50");
                tempIn = 50.0;
            }

            EditText txtTempOut = findViewById(R.id.txtTemperatureOut);
            Double tempOut = format.parse(txtTempOut.getText().toString()).doubleValue();
            if (tempOut < -100) {
                txtTempOut.setText("-100");
                tempOut = -100.0;
            }
            if (tempOut > 100) {
                txtTempOut.setText("100");
                tempOut = 100.0;
            }

            LSSeekBar skbHumidityOut = findViewById(R.id.skbHumidityOut);
            // Humidities are read from the seek bars, not the text fields. They are therefore the
            // values TextChangeListener last pushed to the bars.
            Double humOut = (double) skbHumidityOut.getActualProgress();

            LSSeekBar skbHumidityIn = findViewById(R.id.skbHumidityIn);
            Double humIn = (double) skbHumidityIn.getActualProgress();

            // The new humidity depends only on the outdoor temperature and humidity and the indoor
            // temperature. The current indoor humidity is used only in the color, icon and note
            // choices below.
            Double humNew = Calculations.GetHumidity(tempOut, tempIn, humOut);
            Double dewPointInside = Calculations.GetDewPoint(tempIn, humIn);
            Double dewPointOutside = Calculations.GetDewPoint(tempOut, humOut);

            EditText txtHumNew = findViewById(R.id.txtHumidityNew);
            // intValue truncates, so 62.9 is shown as 62.
            txtHumNew.setText(humNew.intValue() + "");
            txtHumNew.setBackgroundResource(Calculations.GetColorHumidityNew(settings, humNew, humIn));

            EditText txtHumIn = findViewById(R.id.txtHumidityIn);
            txtHumIn.setBackgroundResource(Calculations.GetColorHumidityIn(settings, humIn));

            Drawable d = ResourcesCompat.getDrawable(getResources(), Calculations.GetImageSourceNewHumidity(settings, humNew, humIn),null);
            ((ImageView) findViewById(R.id.imgSmiley)).setImageDrawable(d);

            TextView txbAiringTime = findViewById(R.id.txtMainAiringTime);
            // Returns a string resource id or -1. With -1 the gray "may open window" suggestion is
            // shown, and any other id is shown as its own text in red.
            int helpItem = Calculations.GetNoteHumidityNew(settings, humNew, humIn);

            TextView txbWindow = findViewById(R.id.txtMainWindowHint);
            if (helpItem == -1) {
                txbWindow.setText(getString(R.string.mainSuggestion_may_open_window));
                txbWindow.setTextColor(Color.LTGRAY);
            } else {
                txbWindow.setText(getString(helpItem));
                txbWindow.setTextColor(getResources().getColor(R.color.red));
            }

            // The airing time is reset to hidden, empty and red on every run. It becomes visible
            // only for the open-window note or for -1, and that is also the only state in which it
            // can be tapped to set an alarm.
            txbAiringTime.setVisibility(View.INVISIBLE);
            txbAiringTime.setText("");
            txbAiringTime.setTextColor(getResources().getColor(R.color.red));
            if ((helpItem == R.string.mainSuggestion_open_window) || (helpItem == -1)) {
                if (helpItem == -1) {
                    txbAiringTime.setTextColor(Color.LTGRAY);
                }

                txbAiringTime.setVisibility(View.VISIBLE);
                String strTxt;
                SpannableString spanString;

                // If GetAiringTime returns 10, the -1 case builds "10 min lüften" and underlines
                // up to length - 7, leaving " lüften" plain. The other case builds "(10 min)" and
                // underlines from 1 to length - 1, so the underline covers just "10 min" in both.
                if (helpItem == -1) {
                    strTxt = Calculations.GetAiringTime(tempOut) + " min lüften";
                } else {
                    strTxt = "(" + Calculations.GetAiringTime(tempOut) + " min)";
                }

                spanString = new SpannableString(strTxt);

                if (helpItem == -1) {
                    spanString.setSpan(new UnderlineSpan(), 0, strTxt.length() - 7, 0);
                } else {
                    spanString.setSpan(new UnderlineSpan(), 1, strTxt.length() - 1, 0);
                }

                txbAiringTime.setText(spanString);
            }

            EditText txtDewPointInside = findViewById(R.id.txtDewpointInside);
            EditText txtDewPointOutside = findViewById(R.id.txtDewPointOutside);

            txtDewPointInside.setText(String.format("%.1f", dewPointInside));
            txtDewPointOutside.setText(String.format("%.1f", dewPointOutside));

            // expert mode - show additional values
            Double temp80 = Calculations.Get80PercentTemp(tempIn, humIn);
            // When no station has been loaded, or the stored data has no pressure, 1.01325 is used,
            // which is standard atmospheric pressure in bar.
            Double pressure = currentStation == null || currentStation.pressure == null ? 1.01325 : currentStation.pressure;
            // Absolute humidity is computed two ways. The g/m³ values use only temperature and
            // relative humidity, while the g/kg values also take a pressure from getQFE with the
            // configured altitude.
            Double qfeIn = Calculations.getQFE(pressure, settings.Altitude, tempIn);
            Double absoluteHumidityIn = Calculations.GetAbsoluteHumidity2(tempIn, humIn);
            Double absoluteHumidityIn3 = Calculations.GetAbsoluteHumidity3(tempIn, qfeIn, humIn);
            Double qfeOut = Calculations.getQFE(pressure, settings.Altitude, tempIn);
            Double absoluteHumidityOut = Calculations.GetAbsoluteHumidity2(tempOut, humOut);
            Double absoluteHumidityOut3 = Calculations.GetAbsoluteHumidity3(tempOut, qfeOut, humOut);

            ((EditText) findViewById(R.id.txtTemp80)).setText(String.format("%.1f °C", temp80));
            ((EditText) findViewById(R.id.txtAbsHummIn)).setText(String.format("%.1f g/m³", absoluteHumidityIn));
            ((EditText) findViewById(R.id.txtAbsHummOut)).setText(String.format("%.1f g/m³", absoluteHumidityOut));
            ((EditText) findViewById(R.id.txtAbsHummIn3)).setText(String.format("%.1f g/kg", absoluteHumidityIn3));
            ((EditText) findViewById(R.id.txtAbsHummOut3)).setText(String.format("%.1f g/kg", absoluteHumidityOut3));
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows stored outdoor data instead of requesting when checkCache is false, the station id is
     * unchanged, and either both the last request and the last observation are under an hour old
     * or the last request is under five minutes old. For example, with a request 30 minutes ago
     * but an observation two hours old, a new request is made; with a request three minutes ago,
     * stored data is used.
     */
    private void GetCurrentWeather(boolean checkCache) {
        if (isNetworkAvailable() && ((settings.WeatherStationId != null) && (settings.WeatherStationId.length() != 0))) {
            Calendar nextWeatherRefresh = Calendar.getInstance();
            nextWeatherRefresh.setTime(settings.LastWeatherDataRefresh);
            nextWeatherRefresh.add(Calendar.HOUR, 1);

            Calendar minNextRefresh = Calendar.getInstance();
            minNextRefresh.setTime(settings.LastWeatherDataRefresh);
            minNextRefresh.add(Calendar.MINUTE, 5);

            Calendar nextWeatherDataInquire = Calendar.getInstance();
            nextWeatherDataInquire.setTime(settings.LastWeatherTime);
            nextWeatherDataInquire.add(Calendar.HOUR, 1);

            // All three limits are compared with the current time when this line runs, and the
            // station-id check compares against the id saved by resultCallback.
            if (((((nextWeatherRefresh.getTime().after(Calendar.getInstance().getTime())) && (nextWeatherDataInquire.getTime().after(Calendar.getInstance().getTime()))) || (minNextRefresh.getTime().after(Calendar.getInstance().getTime()))) && (settings.WeatherStationId.equals(settings.LastWeatherStationId))) && (!checkCache)) {
                // last refresh is recent enough: show the stored data instead of requesting new data
                ShowOldWeatherStationData();
            } else {
                // The refresh button stays hidden and the progress bar visible until
                // resultCallback reverses both. This also blocks a second request while one is
                // running.
                Button btnWetterAktualisieren = findViewById(R.id.btnGetCurrentWeather);
                btnWetterAktualisieren.setVisibility(View.GONE);

                ProgressBar pgb = findViewById(R.id.pgbWaitMain);
                pgb.setVisibility(View.VISIBLE);

                // The OpenWeatherMap type uses its endpoint with the station id. Any other type
                // treats the id as an AWEKAS key.
                if (settings.WeatherStationType == Settings.OpenWeatherMap) {
                    final HTTPGetWeatherTask task = new HTTPGetWeatherTask(this);
                    // Uri.encode escapes the configured id before it goes into the query string.
                    task.execute("https://api.openweathermap.org/data/2.5/weather?id=" + Uri.encode(settings.WeatherStationId) + "&APPID=YOUR_OPENWEATHERMAP_API_KEY");
                }else{
                    final HTTPGetWeatherTaskAWEKAS task = new HTTPGetWeatherTaskAWEKAS(this);
                    task.execute("https://api.awekas.at/current.php?key="+Uri.encode(settings.WeatherStationId));
                }

            }
        } else {
            // Without a network or without a station id, stored data is shown. isNetworkAvailable
            // has already shown its own message when offline.
            ShowOldWeatherStationData();
        }
    }

    /**
     * Rebuilds a station from the last stored name, id, humidity, observation time and
     * temperature. Pressure and indoor values are not assigned here.
     */
    private void ShowOldWeatherStationData() {
        OpenWeatherStation station = new OpenWeatherStation();
        station.name = settings.LastWeatherStationName;
        station.id = settings.LastWeatherStationId;
        station.humidity = settings.LastWeatherHumidity;
        station.date = settings.LastWeatherTime;
        station.temp = settings.LastWeatherTemperature;

        RefreshDataOutside(station);
    }

    private void RefreshDataOutside(OpenWeatherStation station) {
        // Assigned before the null check, so a null station also clears the pressure source that
        // refreshCalculation uses.
        currentStation = station;

        if (station == null)
            return;

        ((TextView) findViewById(R.id.txtbValuesOutside)).setText(String.format(getString(R.string.mainTextTemplateValuesOutside), settings.WeatherStationName, station.date.toLocaleString(), station.getTempFormatted(), station.getHumidityFormatted()));

        Calendar cal = Calendar.getInstance();
        cal.setTime(station.date);
        cal.add(Calendar.HOUR, 4); // data must have age of 4 hour or less
        // The summary line is always updated, but the input fields are overwritten only while the
        // observation is newer than four hours. For example, an observation at 10:00 gives 14:00:
        // it is copied at 13:30 but not at 14:30.
        if (cal.getTime().after(Calendar.getInstance().getTime())) {
            //noinspection SuspiciousNameCombination
            ((EditText) findViewById(R.id.txtTemperatureOut)).setText(String.format("%.1f", station.temp));
            ((EditText) findViewById(R.id.txtHumidityOut)).setText(String.format("%d", station.humidity.intValue()));

            // Indoor fields are only replaced when the station supplied a value, not NaN, and the
            // user enabled indoor updates from the API.
            if ((!station.temp_in.isNaN()) && (settings.UpdateIndoorFromAPI)) {
                ((EditText) findViewById(R.id.txtTemperatureIn)).setText(String.format("%.1f", station.temp_in));
            }
            if ((!station.humidity_in.isNaN()) && (settings.UpdateIndoorFromAPI)) {
                ((EditText) findViewById(R.id.txtHumidityIn)).setText(String.format("%d", station.humidity_in.intValue()));
            }
        }
    }

    @Override
    public void resultCallback(String resultString) {
    }

    @Override
    public void resultCallback(OpenWeatherStation station) {
        ProgressBar pgb = findViewById(R.id.pgbWaitMain);
        pgb.setVisibility(View.GONE);
        Button btnWetterAktualisieren = findViewById(R.id.btnGetCurrentWeather);
        btnWetterAktualisieren.setVisibility(View.VISIBLE);

        if ((station != null) && (station.lastException != null)) {
            Toast.makeText(getApplicationContext(), "Fehler beim Abruf der Wetterdaten: " + station.lastException.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            if (station != null) {
                Date now = Calendar.getInstance().getTime();
                settings.LastWeatherDataRefresh = now;
                settings.LastWeatherHumidity = station.humidity;
                // Saving the configured id as the last id is what lets GetCurrentWeather's
                // equality check reuse this data later. Changing to another station fails that
                // check and forces a request.
                settings.LastWeatherStationId = settings.WeatherStationId;
                settings.LastWeatherStationName = settings.WeatherStationName;
                settings.LastWeatherTemperature = station.temp;
                // These values live only in the settings object until onPause saves it.
                settings.LastWeatherTime = station.date;

                RefreshDataOutside(station);
            }
        }
    }

    @Override
    public void resultCallback(OpenWeatherStation[] result) {
    }

    /**
     * The step handlers take a View so they can be bound as click handlers. Each one parses the
     * field, steps it, and writes it back, which fires the watcher and recalculates. For example,
     * "21.0" becomes "21.5"; an unparsable field is left unchanged.
     */
    public void onIncreaseInTemperatureClick(View sender) {
        EditText txtTemperaturIn = findViewById(R.id.txtTemperatureIn);
        try {
            Double value = NumberFormat.getInstance().parse(txtTemperaturIn.getText().toString()).doubleValue();
            value += 0.5;
            txtTemperaturIn.setText(String.format("%.1f", value));
        } catch (Exception ignored) {
        }
    }

    public void onDecreaseInTemperatureClick(View sender) {
        EditText txtTemperaturIn = findViewById(R.id.txtTemperatureIn);
        try {
            Double value = NumberFormat.getInstance().parse(txtTemperaturIn.getText().toString()).doubleValue();
            value -= 0.5;
            txtTemperaturIn.setText(String.format("%.1f", value));
        } catch (Exception ignored) {
        }
    }

    public void onIncreaseOutTemperatureClick(View sender) {
        EditText txtTemperaturOut = findViewById(R.id.txtTemperatureOut);
        try {
            Double value = NumberFormat.getInstance().parse(txtTemperaturOut.getText().toString()).doubleValue();
            value += 0.5;
            txtTemperaturOut.setText(String.format("%.1f", value));
        } catch (Exception ignored) {
        }
    }

    public void onDecreaseOutTemperatureClick(View sender) {
        EditText txtTemperaturOut = findViewById(R.id.txtTemperatureOut);
        try {
            Double value = NumberFormat.getInstance().parse(txtTemperaturOut.getText().toString()).doubleValue();
            value -= 0.5;
            txtTemperaturOut.setText(String.format("%.1f", value));
        } catch (Exception ignored) {
        }
    }

    public void onIncreaseInHumidityClick(View sender) {
        EditText txtHumidityIn = findViewById(R.id.txtHumidityIn);
        try {
            Double value = NumberFormat.getInstance().parse(txtHumidityIn.getText().toString()).doubleValue();
            // A value of 100 is not increased, so 99 becomes 100 and stays there on later taps.
            if (value < 100)
                value++;
            txtHumidityIn.setText(String.format("%d", value.intValue()));
        } catch (Exception ignored) {
        }
    }

    public void onDecreaseInHumidityClick(View sender) {
        EditText txtHumidityIn = findViewById(R.id.txtHumidityIn);
        try {
            Double value = NumberFormat.getInstance().parse(txtHumidityIn.getText().toString()).doubleValue();
            // A value of 0 is not decreased further.
            if (value > 0)
                value--;
            txtHumidityIn.setText(String.format("%d", value.intValue()));
        } catch (Exception ignored) {
        }
    }

    public void onIncreaseOutHumidityClick(View sender) {
        EditText txtHumidityOut = findViewById(R.id.txtHumidityOut);
        try {
            Double value = NumberFormat.getInstance().parse(txtHumidityOut.getText().toString()).doubleValue();
            if (value < 100)
                value++;
            txtHumidityOut.setText(String.format("%d", value.intValue()));
        } catch (Exception ignored) {
        }
    }

    public void onDecreaseOutHumidityClick(View sender) {
        EditText txtHumidityOut = findViewById(R.id.txtHumidityOut);
        try {
            Double value = NumberFormat.getInstance().parse(txtHumidityOut.getText().toString()).doubleValue();
            if (value > 0)
                value--;
            txtHumidityOut.setText(String.format("%d", value.intValue()));
        } catch (Exception ignored) {
        }
    }

    /**
     * @return True only if a network connection is available
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.NoNetworkAvailable), Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Copies a seek bar's mapped value into its paired text field, whose watcher then does the
     * recalculation.
     */
    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private int EditTextToUpdate;

        public SeekBarChangeListener(int editTextToUpdate) {
            EditTextToUpdate = editTextToUpdate;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // getActualProgress gives the value in the bar's own min..max range rather than the
            // raw progress.
            int iProg = ((LSSeekBar) seekBar).getActualProgress();

            EditText txt = findViewById(EditTextToUpdate);
            // Only user drags write the text. The progress set from afterTextChanged would
            // otherwise write the text back, and the two listeners would keep triggering each
            // other.
            if (fromUser && txt != null)
                txt.setText(String.valueOf(iProg));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * Pushes a typed value to the paired seek bar and recalculates after each edit.
     */
    private class TextChangeListener implements TextWatcher {

        private EditText sourceEditText;
        private int seekBarToUpdate;

        public TextChangeListener(EditText sourceEditText, int seekBarToUpdate) {
            this.sourceEditText = sourceEditText;
            this.seekBarToUpdate = seekBarToUpdate;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            LSSeekBar skb = findViewById(seekBarToUpdate);
            try {
                // intValue truncates for the bar, so "21.7" moves the bar to 21 while the field
                // keeps 21.7, which refreshCalculation reads for temperatures. Empty or partial
                // input such as "-" throws and is ignored, so the bar and results keep their
                // previous state.
                int value = NumberFormat.getInstance().parse(sourceEditText.getText().toString()).intValue();
                skb.setProgress(value);
                refreshCalculation();
            } catch (Exception e) {
            }
        }
    }
}

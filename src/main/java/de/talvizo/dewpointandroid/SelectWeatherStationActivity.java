/*
 * Screen for choosing the weather source: an OpenWeatherMap station found by city search, or an
 * own station given by its AWEKAS key. The radio buttons swap which input block is visible. A
 * search starts an HTTP task whose callback fills a list, and picking an entry stores that station
 * and closes the screen. When the screen leaves the foreground, onPause writes back to Settings
 * whatever the radio buttons show, so the saved type follows the checked button.
 */
package de.talvizo.dewpointandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import de.talvizo.dewpointandroid.helper.CompleteListener;
import de.talvizo.dewpointandroid.helper.HTTPGetWeatherStationsTask;
import de.talvizo.dewpointandroid.helper.OpenWeatherStation;
import de.talvizo.dewpointandroid.helper.OpenWeatherStationsAdapter;
import de.talvizo.dewpointandroid.helper.Settings;

public class SelectWeatherStationActivity extends Activity implements CompleteListener {

    /**
     * Holds the last search result so the list click handler can map a row position back to its
     * station.
     */
    OpenWeatherStation[] _stations;
    /**
     * Loaded in onCreate; written both by the list click and by onPause, which also runs after
     * finish.
     */
    private Settings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_weather_station);
        settings = new Settings(getApplicationContext());


        Button btnSearch = findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSearch();
            }
        });


        // Searching from the keyboard is only wired when the stored type is OpenWeatherMap. The
        // search button works in every case.
        if(settings.WeatherStationType == Settings.OpenWeatherMap) {
            // The keyboard's search action runs the same doSearch as the button and reports the
            // event as handled; other actions are passed on.
            EditText txtCity = findViewById(R.id.txtCity);
            txtCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionid, KeyEvent keyEvent) {
                    boolean handled = false;
                    if (actionid == EditorInfo.IME_ACTION_SEARCH){
                        doSearch();
                        handled = true;
                    }
                    return handled;
                }
            });
            txtCity.setText(settings.WeatherStationName);
        }

        RadioButton rbtnownstation = findViewById(R.id.rbtnOwnStation);
        RadioButton rbtnopenweathermap = findViewById(R.id.rbtnOpenWeatherMap);
        // set values from settings
        if(settings.WeatherStationType == Settings.OpenWeatherMap) {
            // The handlers are called directly after checking a button, so the matching input
            // block is visible from the start; for an own station the key and the indoor option
            // are filled first.
            rbtnopenweathermap.setChecked(true);
            onSelectOpenWeatherMap(rbtnopenweathermap);
        } else {
            rbtnownstation.setChecked(true);
            ((EditText)findViewById(R.id.txtAWEKASAPIKey)).setText(settings.WeatherStationId);
            ((CheckBox)findViewById(R.id.chkUpdateIndoorFromAPI)).setChecked(settings.UpdateIndoorFromAPI);
            onSelectAWEKAS(rbtnownstation);
        }

    }

    /**
     * Without a network, the check shows a toast and no request is made. Otherwise the progress
     * bar gets its natural height and the typed city, URL-encoded, is sent to the find endpoint;
     * the answer comes back in resultCallback.
     */
    private void doSearch()
    {
        if(isNetworkAvailable())
        {
            ProgressBar pgbWait = findViewById(R.id.pgbWaitMain);
            pgbWait.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = pgbWait.getLayoutParams();
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            pgbWait.setLayoutParams(params);
            new HTTPGetWeatherStationsTask(this).execute("https://api.openweathermap." +
                    "org/data/2.5/find?q="+Uri.encode(((EditText) findViewById(R.id.txtCity)).getText().toString())+"&APPID=YOUR_OPENWEATHERMAP_API_KEY");
        }
    }

    /**
     * Stricter than the widget's check: only a network that is already connected counts, and when
     * there is none a toast is shown.
     */
    public boolean isNetworkAvailable()
    {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        boolean isConnected = true;
        if(activeNetwork == null || !activeNetwork.isConnected())
        {
            isConnected = false;
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.NoNetworkAvailable), Toast.LENGTH_SHORT).show();

        }
        return isConnected;
    }

    @Override
    public void resultCallback(OpenWeatherStation[] weatherstations) {
        this._stations = weatherstations;
        ProgressBar pgbWait = findViewById(R.id.pgbWaitMain);
        pgbWait.setVisibility(View.INVISIBLE);
        ViewGroup.LayoutParams params = pgbWait.getLayoutParams();
        // Height 0 as well as INVISIBLE, since an invisible view still takes space; this way the
        // hidden bar leaves no gap above the list.
        params.height = 0;
        pgbWait.setLayoutParams(params);

        OpenWeatherStationsAdapter adapter = new OpenWeatherStationsAdapter(
                SelectWeatherStationActivity.this,
                R.layout.listview_item_row_cities, weatherstations);

        ListView listView = findViewById(R.id.lstWeatherStations);
        listView.setAdapter(adapter);
        // The old listener is cleared and a new one set on each search; it reads _stations, which
        // now holds this result.
        listView.setOnItemClickListener(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // The id and name are stored here with the type. finish triggers onPause, which
                // keeps them because the OpenWeatherMap button is checked.
                OpenWeatherStation station = _stations[position];
                settings.WeatherStationType = Settings.OpenWeatherMap;
                settings.WeatherStationId = station.id;
                settings.WeatherStationName = station.name;
                settings.saveSettings();
                finish();
            }
        });
    }

    @Override
    public void resultCallback(String result) {

    }

    /**
     * Runs every time the activity leaves the foreground. For an own station, the key is taken
     * from the text field and the name is fixed. Otherwise the type is OpenWeatherMap, the id and
     * name from a list pick stay, and an own station's key and name, which are no OpenWeatherMap
     * id, are cleared. Exceptions while reading views are ignored, and settings are
     * saved anyway.
     */
    @Override
    protected void onPause() {
        // save settings
        super.onPause();
        // If a lookup throws part way, the fields already assigned keep their new values, and the
        // save below still runs.
        try {
            RadioButton rbtnownstation = findViewById(R.id.rbtnOwnStation);
            if (rbtnownstation.isChecked()) {
                settings.WeatherStationType = Settings.AWEKAS;
                settings.WeatherStationId = ((EditText) findViewById(R.id.txtAWEKASAPIKey)).getText().toString();
                settings.WeatherStationName = "Eigene Station";
                settings.UpdateIndoorFromAPI = ((CheckBox)findViewById(R.id.chkUpdateIndoorFromAPI)).isChecked();
            } else {
                if (settings.WeatherStationType != Settings.OpenWeatherMap) { settings.WeatherStationId = ""; settings.WeatherStationName = ""; }
                settings.WeatherStationType = Settings.OpenWeatherMap;
            }
        } catch (Exception ex) {}

        settings.saveSettings();

    }

    public void onOpenExternalAWEKASHelp(View view) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Kickstart einer externen Activity mit Hilfe
            // einer für den Action Bezeichner definierten Activity
            Uri data = Uri.parse("https://www.awekas.at/for2/index.php?thread/17080-software-api-stations-api-beschreibung/");
            intent.setData(data);
            // NEW_TASK opens the viewing app in its own task; resolveActivity checks that some app
            // can show the link, and without one the tap does nothing.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(intent.resolveActivity(getPackageManager())!= null) startActivity(intent);

    }

    /**
     * Public with a View parameter so it can serve as a click handler; it only switches
     * visibility, and the stored type changes in onPause.
     */
    public void onSelectOpenWeatherMap(View view) {
        findViewById(R.id.llOpenweathermap).setVisibility(View.VISIBLE);
        findViewById(R.id.llOwnStation).setVisibility(View.GONE);
    }

    /**
     * Counterpart of onSelectOpenWeatherMap: GONE takes the city search block out of the layout.
     */
    public void onSelectAWEKAS(View view) {
        findViewById(R.id.llOpenweathermap).setVisibility(View.GONE);
        findViewById(R.id.llOwnStation).setVisibility(View.VISIBLE);
    }

    /**
     * Single-station results are not used on this screen.
     */
    @Override
    public void resultCallback(OpenWeatherStation station) {}
}

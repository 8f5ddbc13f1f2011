package de.talvizo.dewpointandroid.helper;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the current weather of one OpenWeatherMap station (by its id) and hands it to the
 * listener. A failure is handed on as a station whose lastException is set.
 */
public class HTTPGetWeatherTask extends AsyncTask<String, String, OpenWeatherStation> {

    private CompleteListener listener;

    public HTTPGetWeatherTask(CompleteListener cl) {
        listener = cl;
    }

    @Override
    protected OpenWeatherStation doInBackground(String... url) {
        try {
            return parseStation(readJSON(url[0]));
        } catch (Exception ex) {
            ex.printStackTrace();
            OpenWeatherStation retStation = new OpenWeatherStation();
            retStation.lastException = ex;
            return retStation;
        }
    }

    @Override
    protected void onPostExecute(OpenWeatherStation result) {
        super.onPostExecute(result);
        listener.resultCallback(result);
    }

    /**
     * OpenWeatherMap answers an error (unknown id, wrong key) with its code in "cod" and the text
     * in "message", which becomes the exception's message.
     */
    static JSONObject readJSON(String url) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = urlConnection.getResponseCode();
            InputStream in = code < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                for (String line = r.readLine(); line != null; line = r.readLine()) {
                    sb.append(line);
                }
            }
            JSONObject jObj = new JSONObject(sb.toString());
            if (jObj.optInt("cod", code) != 200) {
                throw new Exception(jObj.optString("message", "HTTP " + code));
            }
            return jObj;
        } finally {
            urlConnection.disconnect();
        }
    }

    /**
     * Without a units parameter OpenWeatherMap gives the temperature in Kelvin and the pressure in
     * hPa; the station holds °C and bar.
     */
    static OpenWeatherStation parseStation(JSONObject jObj) throws JSONException {
        OpenWeatherStation station = new OpenWeatherStation();
        station.id = jObj.getString("id");
        station.name = jObj.getString("name");
        JSONObject coord = jObj.getJSONObject("coord");
        station.lat = coord.getDouble("lat");
        station.lon = coord.getDouble("lon");
        station.date = new Date(jObj.getLong("dt") * 1000);
        JSONObject main = jObj.getJSONObject("main");
        station.temp = main.getDouble("temp") - 273.15;
        station.humidity = main.getDouble("humidity");
        station.pressure = main.getDouble("pressure") / 1000;
        return station;
    }
}

package de.talvizo.dewpointandroid.helper;

import android.os.AsyncTask;

import org.json.JSONArray;

/**
 * Searches OpenWeatherMap stations by name and hands the list to the listener. No match or a
 * failure gives an empty list, never null.
 */
public class HTTPGetWeatherStationsTask extends AsyncTask<String, String, OpenWeatherStation[]> {

    private CompleteListener listener;

    public HTTPGetWeatherStationsTask(CompleteListener cl) {
        listener = cl;
    }

    @Override
    protected OpenWeatherStation[] doInBackground(String... url) {
        try {
            JSONArray list = HTTPGetWeatherTask.readJSON(url[0]).getJSONArray("list");
            OpenWeatherStation[] stations = new OpenWeatherStation[list.length()];
            for (int i = 0; i < list.length(); i++) {
                stations[i] = HTTPGetWeatherTask.parseStation(list.getJSONObject(i));
            }
            return stations;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new OpenWeatherStation[0];
        }
    }

    @Override
    protected void onPostExecute(OpenWeatherStation[] result) {
        super.onPostExecute(result);
        listener.resultCallback(result);
    }
}

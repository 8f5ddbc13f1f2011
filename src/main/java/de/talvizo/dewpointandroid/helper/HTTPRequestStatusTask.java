/*
 * Requests a URL on a background thread and reports only the HTTP status code and message to an
 * optional CompleteListenerStatus. doInBackground stores both in fields that onPostExecute then
 * reads, so the task's string result is always empty.
 */
package de.talvizo.dewpointandroid.helper;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPRequestStatusTask extends AsyncTask <String, String, String> {
    private CompleteListenerStatus listener;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * UI thread.
     */
    private int _httpResponseCode;
    private String _httpResponseMessage;

    public HTTPRequestStatusTask(CompleteListenerStatus cl) {
        listener = cl;
    }

    public HTTPRequestStatusTask() {

    }


    @Override
    protected String doInBackground(String... url) {
        HttpURLConnection urlConnection = null;
        try {
            URL urlObj = new URL(url[0]);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            _httpResponseCode = urlConnection.getResponseCode();
            _httpResponseMessage = urlConnection.getResponseMessage();


        } catch (Exception ex) {
            // A failed connection is reported as code 500 with the exception message appended.
            _httpResponseMessage = "Connection failed: " + ex.getMessage();
            _httpResponseCode = 500;
            ex.printStackTrace();
            return "";
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return "";

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (listener != null)
            listener.resultCallback(_httpResponseMessage, _httpResponseCode);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Cancellation is reported to the listener as "Cancelled" with code 500, whatever the
        // stored fields hold.
        if (listener != null)
            listener.resultCallback("Cancelled", 500);
    }

}

/*
 * Downloads the body of a URL as text on a background thread and hands it to a CompleteListener on
 * the UI thread. doInBackground opens the connection, readStream collects the lines into one
 * string, and onPostExecute delivers that string.
 */
package de.talvizo.dewpointandroid.helper;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPRequestTask extends AsyncTask <String, String, String> {
    /**
     * Called in onPostExecute without a null check, so it must be supplied.
     */
    private CompleteListener listener;

    public HTTPRequestTask(CompleteListener cl) {
        listener = cl;
    }

    @Override
    protected String doInBackground(String... url) {
        HttpURLConnection urlConnection = null;
        try {
            URL urlObj = new URL(url[0]);
            urlConnection = (HttpURLConnection) urlObj.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String text = readStream(in);
            return text;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure yields an empty string, so the listener cannot tell an error from an
            // empty body.
            return "";
        } finally {
            if (urlConnection != null) {
                // Runs on both paths, so the connection is released whether reading succeeded or
                // failed.
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        listener.resultCallback(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Concatenates lines without line breaks, e.g. "a\nb" becomes "ab"; an IOException returns the
     * text read so far, and closing the reader also closes the stream.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

}

/*
 * Fetches one weather reading over HTTPS on a background thread, parses the JSON reply into an
 * OpenWeatherStation and passes it to a CompleteListener on the UI thread. doInBackground first
 * adjusts process-wide HTTPS defaults on older platforms, then opens the URL, reads the body with
 * readStream and maps the fields under "current" onto the station. Failures inside the request are
 * not thrown but returned as a station whose lastException is set, so the listener must check that
 * field before reading any values.
 */
package de.talvizo.dewpointandroid.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class HTTPGetWeatherTaskAWEKAS extends AsyncTask<String, String, OpenWeatherStation> {

    /**
     * Called in onPostExecute without a null check, so the constructor must be given a listener.
     */
    private CompleteListener listener;

    public HTTPGetWeatherTaskAWEKAS(CompleteListener cl) {
        listener = cl;
    }

    @Override
    protected OpenWeatherStation doInBackground(String... url) {

        final int version = Build.VERSION.SDK_INT;

        // The global HTTPS defaults are only replaced below API level M (23).
        if (version < Build.VERSION_CODES.M) {
            // The replacement verifier is an anonymous class of this type, so its class name
            // starts with this prefix; the check makes the install happen once per process and
            // keeps later tasks from wrapping the wrapper again.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().getClass().getName().startsWith("de.talvizo")) {
                // the hostname verifier hands each check on to the platform's own
                final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

                SSLContext sslContext = null;
                try {
                    sslContext = SSLContext.getInstance("SSL");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                try {
                    // no trust managers given: the platform's default ones check the certificate chains
                    sslContext.init(null, null, new SecureRandom());
                } catch (KeyManagementException e) {
                    e.printStackTrace();
                }
                // Becomes the default for every HttpsURLConnection opened afterwards in the
                // process, not only for this task's connection.
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return defaultHostnameVerifier.verify(hostname, session);
                    }
                });
            }
        }

        HttpsURLConnection urlConnection = null;
        try {
            URL urlObj = new URL(url[0]);
            // The cast accepts only https URLs; a plain http URL gives a ClassCastException, which
            // the outer catch turns into lastException.
            urlConnection = (HttpsURLConnection) urlObj.openConnection();
            BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
            String returnText = readStream(in);
            JSONObject jObj;

            try {
                jObj = new JSONObject(returnText);
                try {
                    // A missing "error" key makes getString throw, which is caught below so
                    // parsing goes on; only a present value other than the text "null" ends the
                    // task early.
                    if (!jObj.getString("error").equals("null")) {
                        Exception ex = new Exception(jObj.getString("error"));
                        OpenWeatherStation retStation = new OpenWeatherStation();
                        retStation.lastException = ex;
                        return retStation;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                JSONObject current = jObj.getJSONObject("current");

                OpenWeatherStation retStation = new OpenWeatherStation();
                retStation.id = "123";
                retStation.name = "Eigene Station";
                SimpleDateFormat sdfr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdfr.setTimeZone(TimeZone.getDefault());
                // datatimestamp is in seconds; multiplying by 1000 gives the milliseconds Date
                // expects, e.g. 1600000000 becomes 1600000000000.
                long timestamp = Long.parseLong(current.getString("datatimestamp"));
                retStation.date = new Date(timestamp*1000);
                // A non-numeric value throws NumberFormatException, which is not a JSONException
                // and so reaches the outer catch.
                retStation.temp = Double.parseDouble(current.getString("temperature"));
                retStation.humidity = Double.parseDouble(current.getString("humidity"));
                // The relative pressure is divided by 1000, e.g. 1013.2 becomes 1.0132.
                retStation.pressure = Double.parseDouble(current.getString("airpress_rel")) / 1000;
                retStation.temp_in = Double.parseDouble(current.getString("indoortemperature"));
                retStation.humidity_in = Double.parseDouble(current.getString("indoorhumidity"));
                return retStation;
            } catch (JSONException e) {
                OpenWeatherStation retStation = new OpenWeatherStation();
                // Text that fails to parse but contains this exact error pair is reported as an
                // invalid key; any other parse failure keeps the JSONException itself.
                if (returnText.contains("\"error\": \"invalid key\"")) {
                    Exception ex = new Exception("Invalid API Key");
                    retStation.lastException = ex;
                } else {
                    retStation.lastException = e;
                }
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                return retStation;
            }
        } catch (Exception ex1) {
            // Any other failure, such as a malformed URL, an I/O error or an unparsable number, is
            // also returned as lastException.
            ex1.printStackTrace();
            OpenWeatherStation retStation = new OpenWeatherStation();
            retStation.lastException = ex1;
            return retStation;
        } finally {
            // Runs after each return above, so the connection is released on success and on
            // failure alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(OpenWeatherStation result) {
        super.onPostExecute(result);
        // Runs on the UI thread after doInBackground, so the listener may update views directly.
        listener.resultCallback(result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Joins all lines without separators, so "a\nb" becomes "ab", and echoes each line to standard
     * output; an IOException stops reading and returns the text read so far, and closing the
     * reader also closes the given stream.
     */
    private String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                sb.append(line);
                System.out.println(line);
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

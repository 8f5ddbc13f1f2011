/*
 * A callback that receives a finished result as a station array, a single station or a string.
 */
package de.talvizo.dewpointandroid.helper;

public interface CompleteListener {
    void resultCallback(OpenWeatherStation[] results);
    void resultCallback(OpenWeatherStation result);
    void resultCallback(String result);
}

/*
 * Holds one weather station's readings as public fields, plus an exception that marks a failed
 * fetch, and formats the values for display.
 */
package de.talvizo.dewpointandroid.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class OpenWeatherStation {
    public String id;
    public String name;
    public Double lat;
    public Double lon;
    public Date date;
    public Double temp;
    public Double humidity;
    public Double pressure;
    /**
     * NaN marks an indoor value that was never set.
     */
    public Double temp_in = Double.NaN;
    public Double humidity_in = Double.NaN;

    /**
     * Non-null when the fetch failed; the reading fields are then left unset.
     */
    public Exception lastException;

    @Override
    public String toString() {
        if (temp != null)
            return name + " " + temp.toString();
        else
            return name;
    }

    public String getTempFormatted() {
        // String.format uses the default locale, so the decimal separator may be a comma, e.g.
        // "21,5 °C".
        return String.format("%.1f", temp) + " °C";
    }
    public String getLatFormatted() {
        return String.format("%.2f", lat);
    }
    public String getLonFormatted() {
        return String.format("%.2f", lon);
    }

    public String getHumidityFormatted() {
        // Truncates rather than rounds, e.g. 65.9 gives "65 %"; humidity must be non-null because
        // it is unboxed here.
        return String.format("%d", humidity.intValue()) + " %";
    }

    private void test() {
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.set(2013, 12, 31, 14, 0, 59);
        cal.getTime().getTime();
    }
}

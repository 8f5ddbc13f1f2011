/*
 * Shows an array of OpenWeatherStation objects as list rows with the station name, temperature,
 * humidity and coordinates. getView inflates a row only when no recycled view is passed in, caches
 * its three TextViews in a StationsHolder stored as the row's tag, and then fills them from the
 * station at that position.
 */
package de.talvizo.dewpointandroid.helper;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.talvizo.dewpointandroid.R;

public class OpenWeatherStationsAdapter extends ArrayAdapter<OpenWeatherStation> {

    Context context;
    int layoutResourceId;
    /**
     * The same array given to the superclass; getView reads each position from it directly.
     */
    OpenWeatherStation data[] = null;

    public OpenWeatherStationsAdapter (Context context, int layoutResourceId, OpenWeatherStation[] data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        StationsHolder holder = null;

        if (row == null) {
            // The context must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new StationsHolder();
            holder.txtTitle = row.findViewById(R.id.txtCitiesTitle);
            holder.txtDetails = row.findViewById(R.id.txtCitiesDetails);
            holder.txtLatLon = row.findViewById(R.id.txtCitiesLatLon);
            row.setTag(holder);
        } else {
            // A recycled row already carries its holder, so the view lookups are skipped.
            holder = (StationsHolder) row.getTag();
        }

        // The station must have humidity set, since getHumidityFormatted unboxes it.
        OpenWeatherStation station = data[position];
        holder.txtTitle.setText(station.name);
        holder.txtDetails.setText(context.getString(R.string.SelectWeatherStation_Temperature) + station.getTempFormatted() + " " + context.getString(R.string.SelectWeatherStation_Humidity)
                + station.getHumidityFormatted());
        holder.txtLatLon.setText("Längengrad: " + station.getLonFormatted() + "  Breitengrad: " + station.getLatFormatted());

        return row;
    }

    /**
     * Keeps a row's views so that a reused row needs no findViewById calls.
     */
    static class StationsHolder {
        TextView txtTitle;
        TextView txtDetails;
        TextView txtLatLon;
    }
}

/*
 * Binds park locations to rows showing the park title and its distance from the position given to
 * the constructor, and opens the park detail screen on tap. The distance is computed again on each
 * bind from the stored coordinates. Rows are inflated only when no recycled view is given, and
 * their text views are cached in a ViewHolder tag.
 */
package de.zenverio.freizeitparkcheck.parks;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.park.ParkLocationContent;
import de.zenverio.freizeitparkcheck.geofencing.GeoFenceUpdateClient;

import java.util.List;
import java.util.Locale;

public class ParkNearListAdapter extends ArrayAdapter<ParkLocationContent> {

    private double lat;
    private double lng;

    public ParkNearListAdapter(Context c, int resource, List<ParkLocationContent> items, double lat, double lng) {
        super(c, resource, items);
        context = c;
        this.lat = lat;
        this.lng = lng;
    }

    private Context context;

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_nearest_parks, null);

            ViewHolder holder = new ViewHolder();
            holder.parkName = convertView.findViewById(R.id.nameTextView);
            holder.distance = convertView.findViewById(R.id.distanceTextView);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        ParkLocationContent entry = getItem(position);

        // A null item returns the row without setting its text or adding a click listener.
        if (entry == null) {
            return convertView;
        }

        holder.parkName.setText(entry.getTitle());
        // distFrom's result is divided by 1000 for kilometres; e.g. 3456.0 gives 3.456, shown as
        // "3,5 km" with the German locale.
        holder.distance.setText(String.format(Locale.GERMAN, "%.1f km", (GeoFenceUpdateClient.distFrom(lat, lng, entry.getLat(), entry.getLng()) / 1000.0)).trim());

        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ParkDetailActivity.class);
            // The detail screen receives the park's id from getParkID together with the title.
            intent.putExtra("park", entry.getParkID());
            intent.putExtra("parkName", entry.getTitle());

            context.startActivity(intent);
        });

        return convertView;
    }

    private class ViewHolder {
        TextView parkName;
        TextView distance;
    }
}

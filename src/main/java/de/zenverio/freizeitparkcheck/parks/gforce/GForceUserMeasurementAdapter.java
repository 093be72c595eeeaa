/*
 * Binds GForceContent entries to list cells for a user's measurements. getView inflates a cell
 * only when no recycled view is offered, caching its child views in a Holder stored as the view
 * tag. It then fills in the park logo, names, maximum force, date, duration and seat icons, and
 * makes the row open GForceDetailActivity for that measurement.
 */
package de.zenverio.freizeitparkcheck.parks.gforce;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceContent;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GForceUserMeasurementAdapter extends ArrayAdapter<GForceContent> {

    /**
     * Layout id inflated for each new row, taken from the constructor.
     */
    private final int resource;
    private final ImageCacheManager cacheManager;

    public GForceUserMeasurementAdapter(Context context, int resource,
                                        List<GForceContent> objects, ImageCacheManager cacheManager) {
        super(context, resource, objects);
        this.cacheManager = cacheManager;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only fresh rows are inflated and searched; recycled rows already carry their Holder in
        // the tag, which avoids repeated findViewById calls while scrolling.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the row itself; parent is passed
            // only so layout parameters are resolved.
            convertView = inflater.inflate(resource, parent, false);

            Holder holder = new Holder();
            holder.parkImageView = convertView.findViewById(R.id.park_image_view);
            holder.attractionNameLabel = convertView.findViewById(R.id.attraction_name_label);
            holder.parkNameLabel = convertView.findViewById(R.id.park_name_label);
            holder.maxForceTextView = convertView.findViewById(R.id.max_force_value_label);
            holder.dateTextView = convertView.findViewById(R.id.date_value_label);
            holder.durationTextView = convertView.findViewById(R.id.duration_value_label);
            holder.frontSeatImageView = convertView.findViewById(R.id.front_seat_image_view);
            holder.middleSeatImageView = convertView.findViewById(R.id.middle_seat_image_view);
            holder.rearSeatImageView = convertView.findViewById(R.id.rear_seat_image_view);

            convertView.setTag(holder);
        }

        Holder holder = (Holder) convertView.getTag();
        GForceContent content = getItem(position);
        // A null item returns the row as it is, so a recycled view keeps the contents of its
        // previous item.
        if (content == null) {
            return convertView;
        }

        // The logo is loaded through the shared cache into the row image, passing the view's
        // current width.
        cacheManager.load(content.getParkLogoUrl(), holder.parkImageView, holder.parkImageView.getWidth());

        holder.attractionNameLabel.setText(content.getAttractionName());
        holder.parkNameLabel.setText(content.getParkName());
        holder.maxForceTextView.setText(String.format(Locale.getDefault(), "%.4fG", content.getMax()));
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
        // Here the time is in epoch seconds, so it is multiplied by 1000 for Date; the long
        // literal makes the product 64-bit even if the getter returns an int, because epoch
        // seconds times 1000 exceed the int range.
        holder.dateTextView.setText(dateFormat.format(new Date(content.getTime() * 1000L)));
        SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Duration is formatted as mm:ss in UTC so no time-zone offset shifts it, e.g. 125 s shows
        // as 02:05.
        holder.durationTextView.setText(timeFormat.format(new Date(content.getDuration() * 1000L)));

        // Seat indexes 0, 1 and 2 mark the front, middle and rear cars; any other value leaves all
        // three unselected.
        holder.frontSeatImageView.setImageResource((content.getSeat() == 0) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
        holder.middleSeatImageView.setImageResource((content.getSeat() == 1) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
        holder.rearSeatImageView.setImageResource((content.getSeat() == 2) ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);

        // The listener is set on every bind, not only on inflation, so a recycled row opens the
        // measurement it currently shows.
        convertView.setOnClickListener((v) -> {
            Intent intent = new Intent(getContext(), GForceDetailActivity.class);
            intent.putExtra("gForceId", content.getId());
            getContext().startActivity(intent);
        });

        return convertView;
    }

    /**
     * Holds the child views found once for one inflated row.
     */
    private class Holder {
        ImageView parkImageView;
        TextView attractionNameLabel;
        TextView parkNameLabel;
        TextView maxForceTextView;
        TextView dateTextView;
        TextView durationTextView;
        ImageView frontSeatImageView;
        ImageView middleSeatImageView;
        ImageView rearSeatImageView;
    }
}

/*
 * Binds each g-force measurement to a list row showing the rider's avatar, name with optional
 * crown, peak force, date, ride duration and seat, and opens a detail screen on tap. Rows are
 * recycled: on first inflation all child views are looked up once into a Holder kept in the view's
 * tag, and later calls only rebind data. The park color set given at construction is forwarded to
 * the detail screen when it is highlighted.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GForceAttractionMeasurementAdapter extends ArrayAdapter<GForceContent> {

    /**
     * Layout inflated for each new row; it must contain every view id the Holder looks up.
     */
    private final int resource;
    private final ImageCacheManager cacheManager;

    private ParkColorSet colorSet;

    public GForceAttractionMeasurementAdapter(@NonNull Context context, int resource, @NonNull List<GForceContent> objects, ImageCacheManager cacheManager, ParkColorSet colorSet) {
        super(context, resource, objects);
        this.cacheManager = cacheManager;
        this.resource = resource;
        this.colorSet = colorSet;
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    private class Holder {
        CircleImageView avatarImageView;
        TextView usernameTextView;
        TextView maxForceTextView;
        TextView dateTextView;
        TextView durationTextView;
        ImageView frontSeatImageView;
        ImageView middleSeatImageView;
        ImageView rearSeatImageView;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A null convertView means there is no recycled row yet; otherwise its tag already holds a
        // Holder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, parent, false);

            Holder holder = new Holder();
            holder.avatarImageView = convertView.findViewById(R.id.avatar_image_view);
            holder.usernameTextView = convertView.findViewById(R.id.username_text_view);
            holder.maxForceTextView = convertView.findViewById(R.id.max_force_value_label);
            holder.dateTextView = convertView.findViewById(R.id.date_value_label);
            holder.durationTextView = convertView.findViewById(R.id.duration_value_label);
            holder.frontSeatImageView = convertView.findViewById(R.id.front_seat_image_view);
            holder.middleSeatImageView = convertView.findViewById(R.id.middle_seat_image_view);
            holder.rearSeatImageView = convertView.findViewById(R.id.rear_seat_image_view);

            convertView.setTag(holder);
        }

        Holder holder = (Holder) convertView.getTag();

        GForceContent data = getItem(position);
        // A null item leaves whatever the recycled view showed before.
        if (data == null) {
            return convertView;
        }

        holder.avatarImageView.setBorderWidth(6);
        // The border color depends on the measurement's group and is set in the load callback once
        // the avatar request finishes; the avatar's current width is passed as the target size.
        cacheManager.load(data.getAvatar(), holder.avatarImageView, (success, imageData) -> {
            holder.avatarImageView.setBorderColor(ContextCompat.getColor(getContext(), data.getColorForGroup()));
        }, holder.avatarImageView.getWidth());

        holder.usernameTextView.setText(data.getUserName());
        CrownUtil.applyCrownIfPremium(getContext(), holder.usernameTextView, data.isPremium(), 16);
        // Shows the peak with four decimals and the locale's decimal separator, e.g. 3.21 becomes
        // 3.2100G.
        holder.maxForceTextView.setText(String.format(Locale.getDefault(), "%.4fG", data.getMax()));

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
        // The time is in seconds; multiplying by 1000L yields milliseconds in long arithmetic, so
        // large second counts cannot overflow int.
        holder.dateTextView.setText(dateFormat.format(new Date(data.getTime() * 1000L)));

        SimpleDateFormat durationFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        // the duration is not a point in time, so no zone offset may be added
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The pattern holds only minutes and seconds: 95 s gives 01:35, while 3725 s gives 02:05
        // because whole hours are not shown.
        holder.durationTextView.setText(durationFormat.format(new Date(data.getDuration() * 1000L)));

        // Seat 0 highlights the front car, 1 the middle and 2 the rear; any other value leaves all
        // three unselected.
        holder.frontSeatImageView.setImageResource(data.getSeat() == 0 ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
        holder.middleSeatImageView.setImageResource(data.getSeat() == 1 ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);
        holder.rearSeatImageView.setImageResource(data.getSeat() == 2 ? R.drawable.ic_roller_coaster_car_selected : R.drawable.ic_roller_coaster_car);

        // The listener is replaced on every bind, so a recycled row opens the measurement it
        // currently shows. The color set goes under the same parkContent key that the list
        // activity reads.
        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), GForceDetailActivity.class);
            intent.putExtra("gForceId", data.getId());
            if (colorSet != null && colorSet.isHighlighted()) {
                intent.putExtra("parkContent", colorSet);
            }

            getContext().startActivity(intent);
        });

        return convertView;
    }
}

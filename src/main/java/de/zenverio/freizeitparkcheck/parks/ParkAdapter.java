/*
 * Binds park records to list rows showing logo, country flag, name, user count, open or closed
 * gate and distance, and opens the park detail screen on tap. Views are inflated only for rows
 * with no recycled view and cached in a ViewHolder tag. Images load through the shared cache. The
 * holder keeps the id of the park it shows, so a late logo callback for a row already rebound to
 * another park leaves the new park's spinner alone. Highlighted parks get their own background and
 * pass their whole record to the detail screen.
 */
package de.zenverio.freizeitparkcheck.parks;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.park.ParkContent;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.util.DisplayUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;
import java.util.Locale;

public class ParkAdapter extends ArrayAdapter<ParkContent> {

    private ImageCacheManager cacheManager;

    public ParkAdapter(Context c, int resource, List<ParkContent> items, ImageCacheManager cacheManager) {
        super(c, resource, items);
        context = c;
        this.cacheManager = cacheManager;
    }

    private Context context;

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.cell_park, null);

            ViewHolder holder = new ViewHolder();
            holder.parkLogoImageView = convertView.findViewById(R.id.parkLogo);
            holder.countryImageView = convertView.findViewById(R.id.countryLogo);
            holder.parkNameTextView = convertView.findViewById(R.id.parkName);
            holder.progressBar = convertView.findViewById(R.id.progressBar);
            holder.openImageView = convertView.findViewById(R.id.openLogo);
            holder.distanceTextView = convertView.findViewById(R.id.distanceTextView);
            holder.userInParkTextView = convertView.findViewById(R.id.parkUserCountTextView);
            holder.cell = convertView.findViewById(R.id.parkCell);

            // The spinner tint is applied only when the row is inflated, since the progress bar
            // and its drawable stay with the recycled view.
            Drawable mDrawable = holder.progressBar.getIndeterminateDrawable();
            mDrawable.setColorFilter(context.getResources().getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        ParkContent entry = getItem(position);

        // The spinner is shown on every bind because the logo callback may have hidden it while
        // this row showed an earlier park.
        holder.progressBar.setVisibility(View.VISIBLE);

        // Both branches set the background so a recycled row never keeps an earlier park's
        // highlight.
        if (entry.isHighlighted()) {
            holder.cell.setBackgroundResource(R.drawable.park_highlight);
        } else {
            holder.cell.setBackgroundResource(R.drawable.park_cell_background);
        }


        holder.parkNameTextView.setText(entry.getTitle());
        holder.userInParkTextView.setText(String.valueOf(entry.getUserCount()));

        // A zero latitude or longitude in the last known location counts as no position, and the
        // distance is shown as unknown.
        if (GeofencesService.LAST_LOCATION_LAT != 0 && GeofencesService.LAST_LOCATION_LON != 0) {
            // The distance is divided by 1000 for kilometres; e.g. 12345 gives 12.345, shown as
            // "12,3 km" with the German decimal comma.
            holder.distanceTextView.setText(String.format(Locale.GERMAN, "%.1f km", ((double) entry.getDistance() / 1000)).trim());
        } else {
            holder.distanceTextView.setText("? km");
        }

        if (entry.isOpen()) {
            holder.openImageView.setImageResource(R.drawable.ic_gate_open);
        } else {
            holder.openImageView.setImageResource(R.drawable.ic_gate_closed);
        }

        // Stored before the loads start so the logo callback can tell whether the row still shows
        // the park it was started for.
        holder.parkId = entry.getId();

        if (cacheManager != null) {
            cacheManager.load(entry.getImgUrl(), holder.parkLogoImageView, (success, imageData) -> {
                // If the row was rebound to another park before this load finished, its spinner
                // now belongs to that park and is left as it is.
                if (holder.parkId != entry.getId()) {
                    return;
                }

                holder.progressBar.setVisibility(View.GONE);
            }, DisplayUtil.dpToPx(holder.parkLogoImageView.getWidth()));
            cacheManager.load(entry.getCountry().getImg(), holder.countryImageView);
        }

        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ParkDetailActivity.class);
            intent.putExtra("park", entry.getId());
            intent.putExtra("parkName", entry.getTitle());

            // Only highlighted parks send their full serialized record; others send just id and
            // title.
            if (entry.isHighlighted()) {
                intent.putExtra("parkContent", entry);
            }

            context.startActivity(intent);
        });

        return convertView;
    }

    private class ViewHolder {
        ImageView parkLogoImageView;
        ImageView countryImageView;
        TextView parkNameTextView;
        ProgressBar progressBar;
        ImageView openImageView;
        View cell;
        TextView distanceTextView;
        TextView userInParkTextView;

        /**
         * Id of the park now bound to this row, read by the asynchronous logo callback.
         */
        long parkId;
    }
}

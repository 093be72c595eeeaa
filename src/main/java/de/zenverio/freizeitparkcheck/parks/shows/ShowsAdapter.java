/*
 * Binds park show entries to list rows that show the park logo, show title and next date text, and
 * opens ParkShowDetailActivity for a tapped row. Rows are reused through a ViewHolder kept in the
 * view tag, so child views are looked up only when a row is first inflated.
 */
package de.zenverio.freizeitparkcheck.parks.shows;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowContent;
import de.zenverio.freizeitparkcheck.util.DisplayUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;

public class ShowsAdapter extends ArrayAdapter<ParkShowContent> {
    int layout;
    private ImageCacheManager cacheManager;
    private Context context;

    public ShowsAdapter(Context context, int layout, List<ParkShowContent> showContents, ImageCacheManager cacheManager) {
        super(context, layout, showContents);
        this.context = context;
        this.layout = layout;
        this.cacheManager = cacheManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and has its child views looked up; a recycled row already
        // carries its holder in the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
            ViewHolder holder = new ViewHolder();
            holder.parkLogoImageView = convertView.findViewById(R.id.parkLogo);
            holder.titleTextView = convertView.findViewById(R.id.eventName);
            holder.nextDateTextView = convertView.findViewById(R.id.dateTextView);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        ParkShowContent show = getItem(position);
        holder.parkId = show.getParkID();

        // Without a cache manager the logo is not loaded. The size hint is the view's current
        // width passed through DisplayUtil.dpToPx.
        if (cacheManager != null) {
            cacheManager.load(show.getParkLogo(), holder.parkLogoImageView, DisplayUtil.dpToPx(holder.parkLogoImageView.getWidth()));
        }

        holder.titleTextView.setText(show.getTitle());
        holder.nextDateTextView.setText(show.getDateString(context));

        // The listener is set again on every bind, so a recycled row opens the show it now
        // displays. Only the show id and title are sent, so the detail screen starts without a
        // color set until its own fetch returns.
        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ParkShowDetailActivity.class);
            intent.putExtra("show", show.getShowID());
            intent.putExtra("showName", show.getTitle());
            context.startActivity(intent);
        });

        return convertView;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private class ViewHolder {
        long parkId;

        ImageView parkLogoImageView;
        TextView titleTextView;
        TextView nextDateTextView;
    }
}

/*
 * Binds ParkEventContent items to rows that show a park logo, a title and a date text, and
 * recycles rows through a ViewHolder kept in each row's tag. Every bind sets a click listener that
 * starts ParkEventDetailActivity with the event's id in "event" and its title in "eventName", the
 * extras that activity reads.
 */
package de.zenverio.freizeitparkcheck.parks.events;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventContent;
import de.zenverio.freizeitparkcheck.util.DisplayUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;

/**
 * Lists events with their park logo; tapping a row opens the event's detail screen.
 */
public class EventAdapter extends ArrayAdapter<ParkEventContent> {
    /**
     * Layout resource inflated for each new row.
     */
    int layout;
    /**
     * May be null; in that case no logos are loaded.
     */
    private ImageCacheManager cacheManager;
    private Context context;

    public EventAdapter(Context context, int layout, List<ParkEventContent> eventContents, ImageCacheManager cacheManager) {
        super(context, layout, eventContents);
        this.context = context;
        this.layout = layout;
        this.cacheManager = cacheManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only new rows are inflated and given a holder. Recycled rows reuse the holder in their
        // tag, which the cast below relies on.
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
        ParkEventContent event = getItem(position);

        // Logo loading is skipped when the adapter was built without a cache manager.
        if (cacheManager != null) {
            cacheManager.load(event.getParkLogo(), holder.parkLogoImageView, DisplayUtil.dpToPx(holder.parkLogoImageView.getWidth()));
        }

        holder.titleTextView.setText(event.getTitle());
        holder.nextDateTextView.setText(event.getDateString(context));

        // The listener is set again on every bind and replaces the previous one, so a recycled row
        // opens the event it now shows.
        convertView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ParkEventDetailActivity.class);
            intent.putExtra("event", event.getEventID());
            intent.putExtra("eventName", event.getTitle());
            context.startActivity(intent);
        });

        return convertView;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Keeps a row's three child views, so findViewById runs once per inflated row instead of on
     * every bind.
     */
    private class ViewHolder {
        ImageView parkLogoImageView;
        TextView titleTextView;
        TextView nextDateTextView;
    }
}

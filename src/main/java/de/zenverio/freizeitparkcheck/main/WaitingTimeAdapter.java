/*
 * Builds the same rows as TopWaitingTimeAdapter, except that the park's image fills the logo view
 * instead of the attraction's own image, and a null item is skipped. It reuses the parent's
 * ViewHolder, setContent and protected fields, so click targets and waiting-time text follow the
 * same rules.
 */
package de.zenverio.freizeitparkcheck.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;

/**
 * Customized ArrayAdapter to display attractions with their park logo and waiting time
 */
public class WaitingTimeAdapter extends TopWaitingTimeAdapter {

    public WaitingTimeAdapter(Context c, int res, List<AttractionContent> attraction, ImageCacheManager cacheManager) {
        super(c, res, attraction, cacheManager);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.cell_waiting_time, null);

            holder = new ViewHolder();
            holder.parkLogoImageView = row.findViewById(R.id.parkLogo);
            holder.attractionNameTextView = row.findViewById(R.id.attractionName);
            holder.timeTextView = row.findViewById(R.id.timeTextView);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final AttractionContent attractionContent = getItem(position);
        // A null item returns the row unbound, keeping whatever a recycled row showed before.
        if (attractionContent == null)
            return row;

        setContent(row, attractionContent, holder.timeTextView, holder.attractionNameTextView);

        if (attractionContent.getParkID() > 0 && cacheManager != null) {
            // Loads the park image where the parent class loads the attraction image; visibility
            // follows the same rule on park id and cache manager.
            cacheManager.load(attractionContent.getParkImage(), holder.parkLogoImageView);
            holder.parkLogoImageView.setVisibility(View.VISIBLE);
            holder.timeTextView.setVisibility(View.VISIBLE);
        } else {
            holder.parkLogoImageView.setVisibility(View.GONE);
            holder.timeTextView.setVisibility(View.GONE);
        }

        return row;
    }


}

/*
 * Renders attractions as cell_waiting_time rows with a title, a waiting time and an image, and
 * decides where a tap leads. getView recycles rows through a ViewHolder, binds them through
 * setContent and then shows or hides the image and time views. WaitingTimeAdapter extends this
 * class and reuses setContent, the holder and the protected fields. A tap opens the attraction
 * detail, or the waiting-time editor when the attraction has a park id, getNoWaitingTime is 0, the
 * user is in TEAM or the geofenced park matches, and the TO_WAITING_TIME setting is "true".
 */
package de.zenverio.freizeitparkcheck.main;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.parks.attractions.AttractionDetailActivity;
import de.zenverio.freizeitparkcheck.parks.waitingtimes.ParkWaitingTimeEditActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.WaitingTimeUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;
import java.util.Objects;

/*
 * Customized ArrayAdapter to display attractions with their waiting times
 */
public class TopWaitingTimeAdapter extends ArrayAdapter<AttractionContent> {

    /**
     * Protected so that WaitingTimeAdapter can inflate rows and load images with the same context,
     * list and cache manager.
     */
    protected Context context;
    protected List<AttractionContent> attraction;
    /**
     * May be null; every row then has its image and time views hidden.
     */
    protected ImageCacheManager cacheManager;

    public TopWaitingTimeAdapter(Context c, int res, List<AttractionContent> attraction, ImageCacheManager cacheManager) {
        super(c, res, attraction);
        this.context = c;
        this.attraction = attraction;
        this.cacheManager = cacheManager;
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
            // requireNonNull fails at once if the inflater service is missing.
            LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            row = inflater.inflate(R.layout.cell_waiting_time, parent, false);

            holder = new ViewHolder();
            holder.parkLogoImageView = row.findViewById(R.id.parkLogo);
            holder.attractionNameTextView = row.findViewById(R.id.attractionName);
            holder.timeTextView = row.findViewById(R.id.timeTextView);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final AttractionContent attractionContent = getItem(position);

        setContent(row, attractionContent, holder.timeTextView, holder.attractionNameTextView);

        // Attractions without a positive park id hide their logo and time views. A recycled row
        // shows them again for a later item with a park id.
        if (attractionContent.getParkID() > 0 && cacheManager != null) {
            // This class loads the attraction's own image into the logo view.
            cacheManager.load(attractionContent.getImage(), holder.parkLogoImageView);
            holder.parkLogoImageView.setVisibility(View.VISIBLE);
            holder.timeTextView.setVisibility(View.VISIBLE);
        } else {
            holder.parkLogoImageView.setVisibility(View.GONE);
            holder.timeTextView.setVisibility(View.GONE);
        }

        return row;
    }

    /**
     * Binds the title and, for attractions with a park id, sets the click target and the waiting
     * time. Rows without a park id have their click listener cleared, so a recycled row drops the
     * listener of its previous item.
     */
    protected void setContent(View v, AttractionContent attractionContent, TextView timeTextView, TextView attractionNameTextView) {
        attractionNameTextView.setText(attractionContent.getTitle());

        // Attractions with a park id of 0 or less get no click target and no waiting time written;
        // getView hides their time view.
        if (attractionContent.getParkID() > 0) {
            // Default target: the detail screen, which is given only the attraction's id and
            // title.
            v.setOnClickListener(view -> {
                Intent intent = new Intent(getContext(), AttractionDetailActivity.class);
                intent.putExtra("attraction", attractionContent.getId());
                intent.putExtra("attractionName", attractionContent.getTitle());

                getContext().startActivity(intent);
            });

            // When all three conditions hold, this second listener replaces the first. For
            // example, an attraction in park 5 while GeofencesService.PARK_ID is 5, with
            // getNoWaitingTime 0 and the setting "true", opens the editor. With the setting unset,
            // its default "false" keeps the detail screen.
            if (attractionContent.getNoWaitingTime() == 0
                    && (Settings.GROUP == UserDataResult.UserGroup.TEAM || GeofencesService.PARK_ID == attractionContent.getParkID())
                    && Objects.equals(Settings.getInstance().getSettings(context, "TO_WAITING_TIME", "false"), "true")) {
                v.setOnClickListener(view -> {
                    Intent intent = new Intent(getContext(), ParkWaitingTimeEditActivity.class);
                    // The editor receives the whole attraction object rather than its id.
                    intent.putExtra("attraction", attractionContent);
                    getContext().startActivity(intent);
                });
            }

            // The time text is written only for attractions that have a park id.
            WaitingTimeUtil.applyWaitingTime(timeTextView, attractionContent, context);
        } else {
            v.setOnClickListener(null);
        }
    }

    protected class ViewHolder {
        ImageView parkLogoImageView;
        TextView attractionNameTextView;
        TextView timeTextView;
    }
}

/*
 * Binds a park's show entries to list rows with a show image, audience and type icons, title and
 * next date text, and opens ParkShowDetailActivity for a tapped row. It recycles rows through a
 * tagged ViewHolder and handles clicks the same way ShowsAdapter does, but it loads three images
 * per row instead of only the park logo.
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

public class ShowsParkAdapter extends ArrayAdapter<ParkShowContent> {
    int layout;
    private ImageCacheManager cacheManager;
    private Context context;

    public ShowsParkAdapter(Context context, int layout, List<ParkShowContent> showContents, ImageCacheManager cacheManager) {
        super(context, layout, showContents);
        this.context = context;
        this.layout = layout;
        this.cacheManager = cacheManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holder views are looked up once, when the row is first inflated; recycled rows reuse the
        // holder from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layout, null);
            ViewHolder holder = new ViewHolder();
            holder.showImageView = convertView.findViewById(R.id.showImageView);
            holder.targetImageView = convertView.findViewById(R.id.targetImageView);
            holder.typeImageView = convertView.findViewById(R.id.typeImageView);

            holder.titleTextView = convertView.findViewById(R.id.showNameTextView);
            holder.nextDateTextView = convertView.findViewById(R.id.dateTextView);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        ParkShowContent show = getItem(position);
        holder.showId = show.getShowID();
        // Without a cache manager none of the three images is loaded. Each load gets the view's
        // current width, passed through DisplayUtil.dpToPx, as its size hint.
        if (cacheManager != null) {
            // A show without an image of its own falls back to the park logo, matching the detail
            // screen.
            if (show.getImg() == null || show.getImg().isEmpty()) {
                cacheManager.load(show.getParkLogo(), holder.showImageView, DisplayUtil.dpToPx(holder.showImageView.getWidth()));
            } else {
                cacheManager.load(show.getImg(), holder.showImageView, DisplayUtil.dpToPx(holder.showImageView.getWidth()));
            }
            cacheManager.load(show.getPublikum(), holder.targetImageView, DisplayUtil.dpToPx(holder.targetImageView.getWidth()));
            // The type icon URL is read from the show's type object, the same source the detail
            // screen uses for its kind-of-show image.
            cacheManager.load(show.getType().getImg(), holder.typeImageView, DisplayUtil.dpToPx(holder.typeImageView.getWidth()));
        }

        holder.titleTextView.setText(show.getTitle());
        holder.nextDateTextView.setText(show.getDateString(context));

        // The listener is set again on each bind, so a recycled row opens the show it now
        // displays. As in ShowsAdapter, only the id and title are passed and no color set.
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
        long showId;

        ImageView showImageView;
        ImageView targetImageView;
        ImageView typeImageView;

        TextView titleTextView;
        TextView nextDateTextView;
    }
}

/*
 * Binds each ImageContent into a cell_images row showing its thumbnail, uploader avatar, park
 * logo, username, rating and comment count. Rows are recycled through a ViewHolder kept in the
 * view's tag, and all images are fetched through the ImageCacheManager passed to the constructor.
 * A tap hands the adapter's whole image list to GalleryActivity through its static IMAGE_LIST
 * field. The tapped position goes along as an extra, so the gallery can start at that image.
 */
package de.zenverio.freizeitparkcheck.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.gallery.GalleryActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Customized ArrayAdapter used by images
 */

public class ImageAdapter extends ArrayAdapter<ImageContent> {

    private Context context;
    /**
     * The same list that is passed to the ArrayAdapter, so the gallery receives exactly the items
     * the rows show.
     */
    private List<ImageContent> images;
    private ImageCacheManager cacheManager;

    public ImageAdapter(Context c, int resource, List<ImageContent> images, ImageCacheManager imageCacheManager) {
        super(c, resource, images);
        this.context = c;
        this.images = images;
        this.cacheManager = imageCacheManager;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        final ViewHolder holder;

        // Views are looked up only when a row is first inflated; recycled rows reuse the holder
        // stored in their tag.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.cell_images, null);

            holder = new ViewHolder();
            holder.image = row.findViewById(R.id.image);
            holder.timeFormat = row.findViewById(R.id.time_format);
            holder.parkLogo = row.findViewById(R.id.park_logo);
            holder.userAvatarImageView = row.findViewById(R.id.userAvatarImageView);
            holder.usernameTextView = row.findViewById(R.id.usernameTextView);
            holder.rateImage = row.findViewById(R.id.rateImage);
            holder.rateCount = row.findViewById(R.id.rateCount);
            holder.commentImage = row.findViewById(R.id.commentImage);
            holder.commentCount = row.findViewById(R.id.commentCount);
            holder.progress = row.findViewById(R.id.progress);

            // Tints the spinner once for each inflated row; recycled rows keep that tint.
            holder.progress.getIndeterminateDrawable()
                    .setColorFilter(context.getResources().getColor(R.color.colorPrimaryDark),
                            PorterDuff.Mode.SRC_IN);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        final ImageContent imageContent = getItem(position);

        // The spinner is shown again on every bind and hidden by the thumbnail load's callback
        // whatever its success flag, so a recycled row never keeps the finished state of its
        // previous image.
        holder.progress.setVisibility(View.VISIBLE);
        holder.usernameTextView.setText(imageContent.getUserName());
        CrownUtil.applyCrownIfPremium(context, holder.usernameTextView, imageContent.isPremium(), 14);
        holder.rateCount.setText(String.valueOf(imageContent.getRating()));

        cacheManager.load(imageContent.getThumb(), holder.image, (success, imageData) -> holder.progress.setVisibility(View.GONE));
        cacheManager.load(imageContent.getUserAvatarUrl(), holder.userAvatarImageView);
        cacheManager.load(imageContent.getParkLogo(), holder.parkLogo);
        // The avatar border colour depends on the uploader's group, looked up through
        // UserDataResult.
        holder.userAvatarImageView.setBorderColor(ContextCompat.getColor(getContext(), UserDataResult.getColorForGroup(imageContent.getGroup())));

        // Both states set their icon, so a recycled row never keeps the like of its previous item.
        holder.rateImage.setImageResource(imageContent.isHasRate() ? R.drawable.full_like : R.drawable.like);

        row.setOnClickListener(v -> {
            // The static field must be set before the activity starts, because only the position
            // travels in the intent.
            GalleryActivity.IMAGE_LIST = images;

            Intent resultIntent = new Intent(context, GalleryActivity.class);
            // Index into IMAGE_LIST of the tapped image.
            resultIntent.putExtra("SELECTED_IMAGE", position);

            context.startActivity(resultIntent);
        });

        holder.commentCount.setText(String.valueOf(imageContent.getComments()));
        return row;
    }

    private class ViewHolder {
        ImageView image;
        TextView timeFormat;
        ImageView parkLogo;
        CircleImageView userAvatarImageView;
        TextView usernameTextView;
        ImageView rateImage;
        TextView rateCount;
        ImageView commentImage;
        TextView commentCount;
        ProgressBar progress;
    }
}

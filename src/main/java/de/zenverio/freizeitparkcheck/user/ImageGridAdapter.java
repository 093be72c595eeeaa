/*
 * Shows a grid of gallery thumbnails and lets the owner of an image delete it. Each cell is a
 * square about a quarter of the screen wide. getView reuses inflated cells through ViewHolder and
 * binds a tap that opens GalleryActivity at the tapped position. For images whose user id matches
 * Settings.USER_ID, it also shows an unread-likes badge and a delete button that asks for
 * confirmation before calling the gallery delete endpoint. The list given to the constructor is
 * kept as imageList, handed to ArrayAdapter, and published to GalleryActivity through its static
 * IMAGE_LIST, so in-place changes reach all three.
 */
package de.zenverio.freizeitparkcheck.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GalleryEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.gallery.GalleryActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.BlurViewUtil;
import de.zenverio.freizeitparkcheck.util.DisplayUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.Locale;

public class ImageGridAdapter extends ArrayAdapter<ImageContent> {

    List<ImageContent> imageList;
    Activity activity;

    private ParkColorSet colorSet;

    private Display display;

    private ImageCacheManager cacheManager;

    public ImageGridAdapter(@NonNull Context context, List<ImageContent> list, Activity activity, ImageCacheManager cacheManager, ParkColorSet colorSet) {
        super(context, R.layout.col_user_gallery_image, list);
        imageList = list;
        this.activity = activity;
        this.cacheManager = cacheManager;
        this.colorSet = colorSet;
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
    }

    /**
     * Clears and refills the existing list instead of swapping the reference, so the list
     * ArrayAdapter received in the constructor and any list already published to
     * GalleryActivity.IMAGE_LIST see the new entries before the grid redraws.
     */
    public void replaceList(List<ImageContent> list) {
        imageList.clear();
        imageList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ImageContent content = imageList.get(position);

        Point size = new Point();
        display.getSize(size);
        int widthScreen = size.x;
        // Four columns, each reduced by 10 px, using integer division; on a 1080 px wide screen
        // this gives 1080 / 4 - 10 = 260 px per side.
        int width = widthScreen / 4 - 10;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.col_user_gallery_image, parent, false);
            ViewHolder holder = new ViewHolder();

            RelativeLayout relativeLayout = convertView.findViewById(R.id.layout);
            // The cell is made square, but only on fresh inflation; recycled cells keep the size
            // set when they were first created.
            relativeLayout.getLayoutParams().width = width;
            relativeLayout.getLayoutParams().height = width;
            relativeLayout.requestLayout();

            holder.image = convertView.findViewById(R.id.galleryImage);
            holder.progressBar = convertView.findViewById(R.id.progressBar);
            holder.badge = convertView.findViewById(R.id.badge);
            holder.badgeText = convertView.findViewById(R.id.badgeText);
            holder.removeImage = convertView.findViewById(R.id.deleteImage);

            convertView.setTag(holder);
        }

        final ViewHolder holder = (ViewHolder) convertView.getTag();

        // The listener is set on every bind because a recycled cell may now show a different
        // position. The image list reaches GalleryActivity through its static field rather than
        // the intent, and the color set is attached only when it exists and is highlighted.
        holder.image.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), GalleryActivity.class);
            intent.putExtra("SELECTED_IMAGE", position);
            GalleryActivity.IMAGE_LIST = imageList;
            if (colorSet != null && colorSet.isHighlighted()) {
                intent.putExtra("parkContent", colorSet);
            }
            getContext().startActivity(intent);
        });

        // Both branches set badge and delete-button visibility explicitly, so a recycled cell
        // never keeps the owner controls of the image it showed before.
        if (Settings.USER_ID == content.getUserId()) {
            if (content.getUnreadLikes() == 0) {
                holder.badge.setVisibility(View.GONE);
            } else {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badgeText.setText(String.format(Locale.getDefault(), "%d", content.getUnreadLikes()));
            }
            holder.removeImage.setVisibility(View.VISIBLE);
            holder.removeImage.setOnClickListener(v -> {
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.layout_delete_image);
                dialog.findViewById(R.id.ok_button).setOnClickListener(v1 -> {
                    // The delete request is sent only after OK is pressed in the confirmation
                    // dialog; cancel just dismisses it.
                    Call<StatusResult> call = HttpClient.getHttpClient().create(GalleryEndpoint.class).deleteImage(content.getImageID());
                    call.enqueue(new Callback<StatusResult>() {
                        @Override
                        public void onResponse(@NonNull Call<StatusResult> call, @NonNull Response<StatusResult> response) {
                            dialog.dismiss();
                            // The image counts as deleted only when the response has a body
                            // reporting success. It is then removed from both the static gallery
                            // list and this adapter's list; when they are the same object, the
                            // second remove finds nothing and changes nothing.
                            if (response.body() != null && response.body().isSuccess()) {
                                GalleryActivity.IMAGE_LIST.remove(content);
                                imageList.remove(content);
                                notifyDataSetChanged();
                            } else {
                                BlurViewUtil.addBlurView(activity, R.id.error_ok_button, getContext().getResources().getText(R.string.beim_löoeschen_des_bildes_ist_ein_fehler_aufgetreten));
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<StatusResult> call, @NonNull Throwable t) {
                            // A generic blur error view is added only when
                            // SocketTimeOutView.showErrorMessage returns false; the confirmation
                            // dialog stays open on failure.
                            if (!SocketTimeOutView.showErrorMessage(activity)) {
                                BlurViewUtil.addBlurView(activity, R.id.error_ok_button);
                            }
                        }
                    });
                });
                dialog.findViewById(R.id.cancel_button).setOnClickListener(v1 -> dialog.dismiss());
                dialog.show();
            });
        } else {
            holder.badge.setVisibility(View.GONE);
            // INVISIBLE keeps the delete button's layout space, unlike GONE, so the cell layout
            // does not shift between own and foreign images.
            holder.removeImage.setVisibility(View.INVISIBLE);
        }
        // The spinner is shown before every load. The callback hides it only if the holder still
        // carries the same image id, so a late result for a recycled cell cannot hide the spinner
        // of the image now bound there.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.imageId = content.getImageID();
        cacheManager.load(content.getThumb(), holder.image, (result, data) -> {
            if (result && holder.imageId == content.getImageID()) {
                holder.progressBar.setVisibility(View.GONE);
            }
        }, DisplayUtil.dpToPx(width) / 2);
        return convertView;


    }

    private class ViewHolder {
        ImageView image;
        ImageView removeImage;
        View badge;
        TextView badgeText;
        ProgressBar progressBar;

        /**
         * Id of the image this cell was last bound to, compared in the load callback.
         */
        long imageId;

    }
}

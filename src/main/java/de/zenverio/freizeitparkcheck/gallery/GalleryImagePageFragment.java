/*
 * Shows one gallery image with its author, park logo, location, date, caption, like count and
 * comment count, and wires taps on those views to other screens or to gallery server calls.
 * newInstance hands over the image and an optional shared cache manager, and onCreateView builds
 * the page from them, restoring the image from the arguments after the fragment is recreated. An
 * unread image is marked as seen on the server, and updateImage then copies the fresh unread state
 * back into the held image. The like button toggles the rating through the server and flips the
 * local flag only after a successful response. Sharing runs through a storage permission check,
 * onRequestPermissionsResult, loadImageForShare and shareImage, which stamps a caption box onto a
 * copy of the picture, writes it as a JPEG and opens a share chooser.
 */
package de.zenverio.freizeitparkcheck.gallery;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GalleryEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.LastUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.RatingResult;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.events.OnlyCompleteListener;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.parks.map.MapsActivity;
import de.zenverio.freizeitparkcheck.push.FCMPushClientService;
import de.zenverio.freizeitparkcheck.push.PushMessageType;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.LoginUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;
import de.zenverio.freizeitparkcheck.view.TouchImageView;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.text.DateFormat;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GalleryImagePageFragment extends Fragment {

    /**
     * Arguments key for the serialized image, so the page can rebuild its content when the system
     * recreates the fragment and the plain fields are empty again.
     */
    private static final String IMAGE_CONTENT_KEY = "IMAGE_CONTENT_KEY";
    /**
     * Image shown on this page; null leaves only the spinning progress bar. Network callbacks
     * change its unread, rating and rated flags in place, so later taps read the updated state.
     */
    ImageContent image;
    /**
     * Cache shared with the caller. It is not stored in the arguments, so after recreation it is
     * null and is created lazily from the context.
     */
    private ImageCacheManager cacheManager;

    /**
     * Sets the field directly for immediate use and also puts the image in the arguments, which
     * are the only source left after recreation; the cache manager survives only as long as this
     * instance does.
     */
    public static GalleryImagePageFragment newInstance(ImageContent image, ImageCacheManager cacheManager) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(IMAGE_CONTENT_KEY, image);
        GalleryImagePageFragment imageFragment = new GalleryImagePageFragment();
        imageFragment.image = image;
        imageFragment.cacheManager = cacheManager;
        imageFragment.setArguments(arguments);
        return imageFragment;
    }

    /**
     * Fetches a fresh copy of the image and copies just the unread-like count and the unread flag
     * from the first gallery entry into the held image; other fields and network failures are
     * ignored.
     */
    private void updateImage(long pictureId) {
        HttpClient.getHttpClient().create(GalleryEndpoint.class).getImage(pictureId).enqueue(new Callback<LastUpdateResult>() {
            @Override
            public void onResponse(Call<LastUpdateResult> call, Response<LastUpdateResult> response) {
                if (image != null && response.isSuccessful() && response.body() != null && response.body().isSuccess() && response.body().getGallery().size() >= 1) {
                    ImageContent updatedImage = response.body().getGallery().get(0);
                    image.setUnreadLikes(updatedImage.getUnreadLikes());
                    image.setUnread(updatedImage.isUnread());
                }
            }

            @Override
            public void onFailure(Call<LastUpdateResult> call, Throwable t) {

            }
        });
    }

    /**
     * Skips the call when a context exists and nobody is logged in; with no context the request is
     * still sent. Any response, even an unsuccessful one, triggers updateImage so the local unread
     * state follows the server.
     */
    private void markPictureAsSeen(final long pictureId) {
        if(getContext() != null && !Settings.isLoggedIn(getContext())){
            return;
        }

        HttpClient.getHttpClient().create(GalleryEndpoint.class).markLikeAsRead(pictureId).enqueue(new Callback<StatusResult>() {
            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
                updateImage(pictureId);
            }

            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {

            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only falls back to the arguments when newInstance did not set the field, as after a
        // recreation.
        if (this.image == null && getArguments() != null) {
            this.image = (ImageContent) getArguments().getSerializable(IMAGE_CONTENT_KEY);
        }
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.gallery_pager, container, false);
        final TouchImageView imageView = rootView.findViewById(R.id.image);

        final RelativeLayout description = rootView.findViewById(R.id.imageDescription);
        final ProgressBar progressBar = rootView.findViewById(R.id.progress);
        // Stays visible until the main image load calls back, and for good when there is no image.
        progressBar.setVisibility(View.VISIBLE);
        if (this.image == null) {
            return rootView;
        }

        // Also clears pending like notifications for this image id, so opening the picture counts
        // as reading them.
        if(this.image.isUnread()){
            markPictureAsSeen(this.image.getImageID());

            if(getActivity() != null)
                FCMPushClientService.cancelNotifications(getActivity(), PushMessageType.IMAGE_LIKE, 0L, this.image.getImageID());
        }

        // Created from the context when the page was recreated without a shared cache.
        if (cacheManager == null)
            cacheManager = new ImageCacheManager(getContext());

        cacheManager.load(this.image.getUrl(),
                imageView, (success, imageData) -> {
                    // Runs whatever the outcome, so a failed load still hides the spinner and
                    // shows the description.
                    progressBar.setVisibility(View.GONE);
                    description.setVisibility(View.VISIBLE);
                });

        final TextView userNameTextView = rootView.findViewById(R.id.usernameTextView);
        userNameTextView.setText(this.image.getUserName());
        final CircleImageView userAvatarImageView = rootView.findViewById(R.id.userAvatarImageView);
        final AppCompatImageView imageShareButton = rootView.findViewById(R.id.imageShareButton);
        cacheManager.load(this.image.getUserAvatarUrl(), userAvatarImageView, (success, imageData) -> {
            // Tags, crown and group border color are applied only when the avatar loaded; a failed
            // avatar leaves the name plain.
            if (success) {
                userAvatarImageView.setTag(this.image.getUserId());
                userNameTextView.setTag(this.image.getUserId());
                CrownUtil.applyCrownIfPremium(getContext(), userNameTextView, this.image.isPremium(), 14);
                userAvatarImageView.setBorderColor(ContextCompat.getColor(inflater.getContext(), UserDataResult.getColorForGroup(this.image.getGroup())));
            }
        });

        // Without a logo URL the logo view stays untouched and gets no click listener.
        if (this.image.getParkLogo() != null && !this.image.getParkLogo().isEmpty()) {
            final ImageView parkLogoImageView = rootView.findViewById(R.id.park_logo);
            cacheManager.load(this.image.getParkLogo(), parkLogoImageView);
            parkLogoImageView.setOnClickListener(view -> {
                Intent i = new Intent(getActivity(), ParkDetailActivity.class);
                i.putExtra("park", this.image.getParkId());
                i.putExtra("parkName", this.image.getTitle());
                if(getActivity() != null)
                    getActivity().startActivity(i);
            });
        }

        ImageView placeImageView = rootView.findViewById(R.id.location);
        // A coordinate at or below zero counts as no location; for example lat 48.1 with lng -2.3
        // gets the dimmed crossed-out icon and no tap action. The next check is the exact
        // opposite, so exactly one branch applies.
        if (this.image.getLat() <= 0 || this.image.getLng() <= 0) {
            placeImageView.setImageAlpha(80);
            placeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_off_white_24dp));
        }

        if (this.image.getLat() > 0 && this.image.getLng() > 0) {
            placeImageView.setOnClickListener(v -> {
                // Anonymous users tapping the pin get no response; with no context the map still
                // opens.
                if(getContext() != null && !Settings.isLoggedIn(getContext())){
                    return;
                }

                Intent i = new Intent(getActivity(), MapsActivity.class);
                i.putExtra("lat", this.image.getLat());
                i.putExtra("lng", this.image.getLng());
                startActivity(i);
            });
        }

        final TextView imageDate = rootView.findViewById(R.id.imageDate);
        // Medium date and short time in the device's default locale.
        imageDate.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(this.image.getTime()));
        final TextView imageCaption = rootView.findViewById(R.id.imageCaption);
        imageCaption.setText(this.image.getCaption());
        final TextView rateCount = rootView.findViewById(R.id.rateCount);
        rateCount.setText(String.valueOf(this.image.getRating()));
        final ImageView rateImage = rootView.findViewById(R.id.rateImage);
        // Only the filled icon is set here; an unrated image keeps the layout's default icon.
        if (this.image.isHasRate()) {
            rateImage.setImageResource(R.drawable.full_like);
        }
        final LinearLayout rateContainer = rootView.findViewById(R.id.rateContainer);
        // The uploader's own images get no like listener, so they cannot be rated by their owner.
        if (this.image.getUserId() != Settings.USER_ID) {
            rateContainer.setOnClickListener(view -> {
                // Proceeds when there is no activity or when LoginUtil.requireLogin returns true.
                if(getActivity() == null || LoginUtil.requireLogin(getActivity())) {
                    GalleryEndpoint galleryEndpoint = HttpClient.getHttpClient().create(GalleryEndpoint.class);
                    Call<RatingResult> rate;
                    // The local flag decides the direction: a rated image sends deleteRate, an
                    // unrated one rateImage.
                    if (this.image.isHasRate()) {
                        rate = galleryEndpoint.deleteRate(this.image.getImageID());
                    } else {
                        rate = galleryEndpoint.rateImage(this.image.getImageID());
                    }
                    rate.enqueue(new Callback<RatingResult>() {
                        @Override
                        public void onResponse(Call<RatingResult> call, Response<RatingResult> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                rateCount.setText(String.valueOf(response.body().getRating()));
                                // The icon is chosen from the flag before it is flipped. Example:
                                // not yet rated and the server answers 6, so the icon becomes
                                // full_like, the flag becomes true and the rating becomes 6.
                                if (GalleryImagePageFragment.this.image.isHasRate()) {
                                    rateImage.setImageResource(R.drawable.like);
                                } else {
                                    rateImage.setImageResource(R.drawable.full_like);
                                }
                                GalleryImagePageFragment.this.image.setHasRate(!GalleryImagePageFragment.this.image.isHasRate());
                                GalleryImagePageFragment.this.image.setRating(response.body().getRating());
                            } else {
                                Toast.makeText(inflater.getContext(), R.string.error_load_top_rating, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<RatingResult> call, Throwable t) {
                            // A timeout offers a retry that replays the click, which reads the
                            // flag again and repeats the same toggle.
                            if (t instanceof SocketTimeoutException) {
                                SocketTimeOutView.showErrorMessage(inflater, rootView, new OnlyCompleteListener() {
                                    @Override
                                    public void onComplete() {
                                        rateContainer.callOnClick();
                                    }
                                });
                            } else {
                                Toast.makeText(inflater.getContext(), R.string.error_load_top_rating, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            });
        }

        // Shared by the name and avatar views; both open the uploader's profile unless a known
        // context shows no login.
        View.OnClickListener onClickListener = v -> {
            if(getContext() != null && !Settings.isLoggedIn(getContext()))
                return;

            Intent i = new Intent(getActivity(), UserProfileActivity.class);
            i.putExtra("USER_ID", this.image.getUserId());
            i.putExtra("USERNAME", this.image.getUserName());
            if(getActivity() != null)
                getActivity().startActivity(i);
        };
        userNameTextView.setOnClickListener(onClickListener);
        userAvatarImageView.setOnClickListener(onClickListener);

        imageShareButton.setOnClickListener(v -> {
            // Request code 2 links this request to onRequestPermissionsResult; on API 30 and above
            // media location access is requested along with storage. From API 33 storage write is
            // never granted and the MediaStore write below needs none, so sharing goes on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    requestPermissions(new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_MEDIA_LOCATION
                    }, 2);
                }else {
                    requestPermissions(new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 2);
                }
            } else {
                loadImageForShare();
            }
        });

        final TextView commentCount = rootView.findViewById(R.id.commentCount);
        commentCount.setText(String.valueOf(this.image.getComments()));
        final LinearLayout commentContainer = rootView.findViewById(R.id.commentContainer);
        commentContainer.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), GalleryCommentActivity.class);
            i.putExtra("IMAGE_ID", this.image.getImageID());
            if(getActivity() != null)
                getActivity().startActivity(i);
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is the storage permission in both request
        // variants; a denial does nothing and shows no message.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImageForShare();
        }
    }

    /**
     * Loads the full image without a target view just to get its bitmap; sharing happens only when
     * the load succeeds.
     */
    private void loadImageForShare(){
        if (image == null)
            return;

        if (cacheManager == null)
            cacheManager = new ImageCacheManager(getContext());

        cacheManager.load(image.getUrl(), null, ((success, imageData) -> {
            if (success) {
                shareImage(imageData);
            }
        }));
    }

    private void shareImage(Bitmap bitmap) {
        if (image == null || bitmap == null)
            return;

        // Text size is one thirtieth of the height and padding one percent of the smaller side.
        // Example: a 3000 by 2000 bitmap gives text size about 66.7 and padding 20.
        double textHeightDouble = bitmap.getHeight() / 30.0;
        double textPadding = Math.min(bitmap.getHeight()/100.0, bitmap.getWidth()/100.0);
        String caption = image.getCaption();
        String author = "© " + image.getUserName() + " @ " + getText(R.string.app_name);

        Uri path = null;
        try {
            // Canvas needs a mutable bitmap, so drawing goes onto an ARGB_8888 copy while the
            // cached bitmap stays unchanged.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setTextSize((float) textHeightDouble);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawBitmap(bitmap, 0, 0, paint);
            // Translucent white with alpha 0xAF, so the picture shows faintly behind the text.
            paint.setColor(0xAFFFFFFF);

            // Draw a box with caption and author in the lower left corner
            Rect textBounds = new Rect();
            int captionWidth = 0;
            int captionHeight = 0;
            // An empty caption adds no width or height, so the box only has to fit the author
            // line.
            if(caption.length() > 0){
                paint.getTextBounds(caption, 0, caption.length(), textBounds);
                captionWidth = textBounds.width();
                captionHeight = textBounds.height();
            }
            paint.getTextBounds(author, 0, author.length(), textBounds);
            int textWidth = Math.max(textBounds.width(), captionWidth);
            // Box height adds the caption height to the larger of the author height and the
            // nominal text size.
            int textHeight = (int) (captionHeight + Math.max(textBounds.height(), textHeightDouble));

            RectF rectF = new RectF((float) (textPadding),
                    (float) (bitmap.getHeight() - textPadding - textHeight - 15),
                    (float) (textWidth + textPadding + 15),
                    (float) (bitmap.getHeight() - textPadding));
            canvas.drawRoundRect(rectF, 10, 10, paint);
            paint.setColor(0xFF23282D);

            // Baselines lie 5 pixels above twice the padding from the bottom: for height 2000 the
            // author sits at 1955 and the caption one text size higher, near 1888.
            canvas.drawText(caption, rectF.left + 5, (float) (bitmap.getHeight() - (2 * textPadding) - textHeightDouble - 5), paint);
            canvas.drawText(author, rectF.left + 5, (float) (bitmap.getHeight() - (2 * textPadding) - 5), paint);
            // On API 30 and above the picture goes through MediaStore into Pictures, and each
            // share inserts a new row whose content Uri is what gets shared.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){

                ContentResolver resolver = getContext().getContentResolver();
                ContentValues contentValues = new ContentValues();

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "freizeitparkcheck.shared_image.jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                path = imageUri;

                OutputStream outputStream = resolver.openOutputStream(imageUri);

                // JPEG quality 85 trims the file size while keeping the stamped text readable.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);

                outputStream.close();
            }else {
                // Older versions write a fixed file name in the public Pictures folder,
                // overwriting the last shared image, and share it through FileProvider with this
                // authority.
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File file = new File(dir, "freizeitparkcheck.shared_image.jpg");

                path = FileProvider.getUriForFile(getContext(), "de.zenverio.freizeitparkcheck.fileprovider", file);


                FileOutputStream fOut = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.close();
            }
        } catch (IOException e) {
            // Any write failure ends the method after a toast, so the chooser never opens with a
            // missing file.
            e.printStackTrace();
            // Nothing is shared when the image could not be written.
            Toast.makeText(getContext(), R.string.unknown_error, Toast.LENGTH_LONG).show();
            return;
        }

        // The caption goes along as text beside the JPEG stream, and the read-grant flag lets the
        // chosen app open the Uri.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT,caption);
        sharingIntent.putExtra(Intent.EXTRA_STREAM, path);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sharingIntent.setType("image/jpeg");
        Intent sharingChooser = Intent.createChooser(sharingIntent, "Share File");
        // Every package that resolves the chooser intent is given explicit read and write access
        // to the Uri before the chooser starts.
        List<ResolveInfo> resInfoList = getContext().getPackageManager().queryIntentActivities(sharingChooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            getContext().grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(sharingChooser);
    }
}

/*
 * Shows images in a grid through ImageGridAdapter and uploads new ones from the camera or from a
 * picked file. Input comes from the static IMAGE_LIST and USER_PROFILE fields and from intent
 * extras. onCreate copies the list and fetches the gallery from GalleryEndpoint when required.
 * Picked or captured images come back through onActivityResult into uploadImage, which scales,
 * compresses and uploads them in two requests, then reloads the gallery. onDestroy resets both
 * static fields once the activity is really finishing.
 */
package de.zenverio.freizeitparkcheck.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GalleryEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.message.UploadTokenMessage;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.ImageUploadResult;
import de.zenverio.freizeitparkcheck.api.result.ImageUploadTokenResult;
import de.zenverio.freizeitparkcheck.api.result.LastUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.ImageUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Grid of images. The callers hand the images over in IMAGE_LIST; with a "USER_ID" extra (or
 * without a list) the user's gallery is loaded. With USER_PROFILE set the own images can be
 * uploaded, and "showCamera" opens the camera right away.
 */
public class UserGalleryActivity extends AppCompatActivity {

    /**
     * Static, so callers can hand a list over without an extra; it is read only in onCreate, where
     * it is copied.
     */
    public static List<ImageContent> IMAGE_LIST = null;
    /**
     * Controls whether the upload button is visible.
     */
    public static boolean USER_PROFILE = false;

    /**
     * Request codes that tell the camera result and the file-picker result apart in
     * onActivityResult.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_FOLDER = 1;

    private ImageGridAdapter adapter;
    /**
     * Loading dialog shown during an upload; removeDialog dismisses it and clears the field.
     */
    private Dialog dialog;
    /**
     * The user whose gallery loadImages fetches.
     */
    private long userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_gallery);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.galerie);

        Bundle extras = getIntent().getExtras();
        ParkColorSet colorSet = null;
        if (extras != null && extras.getSerializable("parkContent") != null) {
            colorSet = (ParkColorSet) extras.getSerializable("parkContent");
            DesignUtil.applyDesign(this, colorSet);
        }
        // Settings.USER_ID applies when there are no extras or no "USER_ID" extra.
        userID = extras != null ? extras.getLong("USER_ID", Settings.USER_ID) : Settings.USER_ID;

        // A copy, so deleting or reloading does not change the caller's list.
        List<ImageContent> images = new ArrayList<>();
        if (IMAGE_LIST != null) {
            images.addAll(IMAGE_LIST);
        }

        GridView grid = findViewById(R.id.galleryGrid);
        // colorSet stays null when no "parkContent" extra was given.
        adapter = new ImageGridAdapter(this, images, this, new ImageCacheManager(this), colorSet);
        grid.setAdapter(adapter);

        View uploadButton = findViewById(R.id.uploadButton);
        uploadButton.setVisibility(USER_PROFILE ? View.VISIBLE : View.GONE);
        uploadButton.setOnClickListener(v -> chooseImage());

        // Loads when no list was handed over, or when a "USER_ID" extra is given even alongside a
        // list. For example, a list without "USER_ID" is shown as is, without any request.
        if (IMAGE_LIST == null || (extras != null && extras.containsKey("USER_ID"))) {
            loadImages();
        }

        // "showCamera" goes straight into the camera path, including the permission check.
        if (extras != null && extras.getBoolean("showCamera", false)) {
            cameraClick();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Images deleted in the pager are gone from the shared list on return.
        adapter.notifyDataSetChanged();
    }

    private void loadImages() {
        HttpClient.getHttpClient().create(GalleryEndpoint.class).getUserGallery(userID).enqueue(new Callback<LastUpdateResult>() {
            @Override
            public void onResponse(@NonNull Call<LastUpdateResult> call, @NonNull Response<LastUpdateResult> response) {
                // Ignores responses without a body and responses that arrive after the activity
                // started finishing.
                if (response.body() == null || isFinishing()) {
                    return;
                }
                adapter.replaceList(response.body().getGallery());
            }

            @Override
            public void onFailure(@NonNull Call<LastUpdateResult> call, @NonNull Throwable t) {
                showErrorMessage();
            }
        });
    }

    private void chooseImage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.user_gallery_upload);
        // Item 0 opens the camera and any other index opens the file picker, following the order
        // of the array above.
        builder.setItems(new CharSequence[]{getString(R.string.user_profile_take_picture), getString(R.string.galerie)}, (d, which) -> {
            if (which == 0) {
                cameraClick();
            } else {
                showFolder();
            }
            d.dismiss();
        });
        builder.show();
    }

    private void cameraClick() {
        // Without the camera permission, the request's result comes back in
        // onRequestPermissionsResult under PERMISSIONS_REQUEST_CAMERA.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, UserProfileActivity.PERMISSIONS_REQUEST_CAMERA);
        } else {
            showCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a granted camera request goes on to the camera; a denial or an empty result array
        // does nothing.
        if (requestCode == UserProfileActivity.PERMISSIONS_REQUEST_CAMERA
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showCamera();
        }
    }

    private void showCamera() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
    }

    private void showFolder() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_FOLDER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without result data there is nothing to upload.
        if (data == null) return;

        if (requestCode == REQUEST_FOLDER) {
            if (data.getData() == null) return;
            try {
                // If decoding the picked image throws an IOException, the error is shown instead
                // of uploading.
                uploadImage(ImageUtil.getBitmapFromUri(this, data.getData()));
            } catch (IOException e) {
                showErrorMessage();
            }
        } else if (requestCode == REQUEST_CAMERA) {
            // The camera without an output URI returns only a small image in the "data" extra.
            if (data.getExtras() == null || data.getExtras().get("data") == null) return;
            uploadImage((Bitmap) data.getExtras().get("data"));
        }
    }

    /**
     * Uploads in two steps: the hash of the JPEG bytes gets a token, then the bytes are put with
     * that token. Afterwards the own gallery is reloaded.
     */
    private void uploadImage(Bitmap image) {
        // Shown before any work starts and closed through removeDialog on every callback path
        // below.
        dialog = new Dialog(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.loading_layout);
        dialog.show();

        // Only the longer side is compared with ImageUtil.MAX_IMAGE; smaller images are left
        // unscaled.
        if (Math.max(image.getWidth(), image.getHeight()) > ImageUtil.MAX_IMAGE) {
            image = ImageUtil.scaleImage(ImageUtil.MAX_IMAGE, image);
        }
        // The same bytes are hashed for the token request and sent in the second request, so both
        // requests describe the same image.
        final byte[] bytes = ImageUtil.compressImage(image);
        final GalleryEndpoint endpoint = HttpClient.getHttpClient().create(GalleryEndpoint.class);

        endpoint.uploadImage(new UploadTokenMessage(ImageUtil.hashImage(bytes))).enqueue(new Callback<ImageUploadTokenResult>() {
            @Override
            public void onResponse(@NonNull Call<ImageUploadTokenResult> call, @NonNull Response<ImageUploadTokenResult> response) {
                // A missing body, a false success flag or a missing token ends the upload here,
                // with the loading dialog closed and DialogUtil's dialog shown.
                if (response.body() == null || !response.body().isSuccess() || response.body().getToken() == null) {
                    removeDialog();
                    DialogUtil.createDialog(UserGalleryActivity.this);
                    return;
                }

                // Second step: the JPEG bytes are sent as an image/jpeg body together with the
                // token.
                endpoint.putUploadImage(response.body().getToken(), RequestBody.create(MediaType.parse("image/jpeg"), bytes)).enqueue(new Callback<ImageUploadResult>() {
                    @Override
                    public void onResponse(@NonNull Call<ImageUploadResult> call, @NonNull Response<ImageUploadResult> response) {
                        removeDialog();
                        if (response.body() == null || !response.body().isSuccess()) {
                            DialogUtil.createDialog(UserGalleryActivity.this);
                            return;
                        }
                        // Fetches the gallery of userID again so the new image appears in the
                        // grid.
                        loadImages();
                    }

                    @Override
                    public void onFailure(@NonNull Call<ImageUploadResult> call, @NonNull Throwable t) {
                        removeDialog();
                        showErrorMessage();
                    }
                });
            }

            @Override
            public void onFailure(@NonNull Call<ImageUploadTokenResult> call, @NonNull Throwable t) {
                removeDialog();
                showErrorMessage();
            }
        });
    }

    /**
     * Calling it again after a dismissal does nothing, because the field is cleared.
     */
    private void removeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void showErrorMessage() {
        // When SocketTimeOutView.showErrorMessage returns false, DialogUtil's generic dialog is
        // shown instead.
        if (!SocketTimeOutView.showErrorMessage(this)) {
            DialogUtil.createDialog(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The callers set these before every start; a closed gallery leaves none behind.
        if (isFinishing()) {
            // isFinishing() is false when the activity is destroyed for a configuration change, so
            // the fields survive for the onCreate that follows.
            IMAGE_LIST = null;
            USER_PROFILE = false;
        }
        super.onDestroy();
    }
}

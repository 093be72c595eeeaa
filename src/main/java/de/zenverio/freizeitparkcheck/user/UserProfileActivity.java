/*
 * Shows a user profile. It shows the signed-in user when started without extras and another user
 * when USER_ID and USERNAME extras are given. onCreate starts two Retrofit requests. One fetches
 * the gallery list into images, and the other fetches user data into the counters, title, blurred
 * background and group-coloured avatar. On the own profile, tapping the avatar starts this chain:
 * camera or gallery choice, permission request, activity result, crop overlay, JPEG upload, and a
 * reload of the profile data. Buttons open the check-in, attraction, g-force and gallery screens
 * for the same userID.
 */
package de.zenverio.freizeitparkcheck.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.theartofdev.edmodo.cropper.CropImageView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GalleryEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.LastUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.UserAvatarResult;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.events.CompleteListener;
import de.zenverio.freizeitparkcheck.events.OnlyCompleteListener;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceUserListActivity;
import de.zenverio.freizeitparkcheck.settings.DownloadSettings;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.AnimationType;
import de.zenverio.freizeitparkcheck.util.AnimationUtil;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.ImageUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;
import de.hdodenhof.circleimageview.CircleImageView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The OnClickListener is registered only on avatarCircle, and only for the own profile, so onClick
 * always means "change avatar".
 */
public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener{

    ImageView background;
    BlurView blurViewAvatar;
    CircleImageView avatarCircle;
    Dialog dialog;
    CropImageView cropImageView;
    RelativeLayout cropLayout;
    /**
     * Stays null until a gallery request returns a body. onGalleryClick uses null to decide
     * whether to fetch before opening the gallery.
     */
    List<ImageContent> images = null;

    /**
     * Set to true when an upload starts and reset to false in removeDialog.
     */
    boolean uploadImage = false;
    /**
     * Blur radius handed to BlurView once the background avatar has loaded.
     */
    float radius = 24f;
    /**
     * A value of 0 stands for the signed-in user. loadData then calls the parameterless getUser(),
     * and loadImages substitutes Settings.USER_ID.
     */
    private long userID = 0;
    private UserDataResult userData;
    private ImageCacheManager cacheManager;

    /**
     * The request codes come back in onRequestPermissionsResult, where they select which validate
     * method runs.
     */
    public static final int PERMISSIONS_REQUEST_CAMERA = 812;
    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 819;
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 818;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Later code calls getSupportActionBar() unguarded, so without an action bar the screen is
        // left at once.
        if(getSupportActionBar() == null){
            onBackPressed();
            return;
        }

        cacheManager = new ImageCacheManager(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        String username = Settings.USERNAME;
        Bundle extras = getIntent().getExtras();
        // With extras, both values are read from them. A missing USER_ID makes getLong return 0,
        // which loadData and loadImages treat as the own profile. A null username is replaced by
        // the loaded name at the later setTitle call.
        if(extras != null && !extras.isEmpty()){
            userID = extras.getLong("USER_ID");
            username = extras.getString("USERNAME");
        }else {
            userID = Settings.USER_ID;
        }

        getSupportActionBar().setTitle(username);

        // Does not touch views, so it can run before the findViewById calls below. onResume also
        // calls it, so a first start issues two gallery requests.
        loadImages(null);


        background = findViewById(R.id.profileBackground);
        blurViewAvatar = findViewById(R.id.blurViewAvatar);
        avatarCircle = findViewById(R.id.userAvatarImageView);

        // Only the own profile makes the avatar tappable for changing it. This is the case when
        // userID is 0 or equals Settings.USER_ID.
        if(userID == 0 || userID == Settings.USER_ID){
             avatarCircle.setOnClickListener(this);
        }

        // Must come after background is assigned, because loadData reads background.getParent()
        // synchronously.
        loadData();
    }

    /**
     * The listener runs only after a non-empty response has stored the list. Passing null just
     * refreshes images.
     */
    private void loadImages(CompleteListener completeListener){
        GalleryEndpoint endpoint = HttpClient.getHttpClient().create(GalleryEndpoint.class);
        long id = userID == 0 ? Settings.USER_ID : userID;
        Call<LastUpdateResult> call =  endpoint.getUserGallery(id);
        call.enqueue(new Callback<LastUpdateResult>() {
            @Override
            public void onResponse(Call<LastUpdateResult> call, Response<LastUpdateResult> response) {
                // An empty body leaves images unchanged and skips the listener, so a gallery click
                // that is waiting on this request does nothing.
                if(response.body() == null){
                    return;
                }
                images = response.body().getGallery();
                if(completeListener != null){
                    completeListener.onComplete();
                }
            }

            @Override
            public void onFailure(Call<LastUpdateResult> call, Throwable t) {
                // The generic error dialog appears only when SocketTimeOutView.showErrorMessage
                // returns false.
                if(!SocketTimeOutView.showErrorMessage(UserProfileActivity.this)) {
                    showErrorMessage();
                }
            }
        });
    }

    private void loadData(){
        TextView username = findViewById(R.id.username);
        TextView points = findViewById(R.id.points_count);
        TextView likes = findViewById(R.id.like_count);

        Button buttonParkCheckins = findViewById(R.id.buttonVisitedParks);
        Button buttonAttCheckins = findViewById(R.id.buttonVisitedAtts);
        Button buttonGForce = findViewById(R.id.buttonGForce);

        UserEndpoint endpoint = HttpClient.getHttpClient().create(UserEndpoint.class);
        // userID 0 selects the endpoint overload without an ID. Any other value fetches that user.
        Call<UserDataResult> call = userID == 0 ? endpoint.getUser() : endpoint.getUser(userID);

        // Captured before the request so the callback can pass this view as the blur source for
        // blurViewAvatar.
        ViewGroup rootView = (ViewGroup) background.getParent();

        call.enqueue(new Callback<UserDataResult>() {
            @Override
            public void onResponse(Call<UserDataResult> call, Response<UserDataResult> response) {
                // A missing body or an unsuccessful result closes the profile instead of showing
                // empty fields.
                if (response.body() == null || !response.body().isSuccess()) {
                    onBackPressed();
                    return;
                } else {
                    userData = response.body();

                    if(userData == null){
                        return;
                    }

                    username.setText(userData.getUsername());
                    CrownUtil.applyCrownIfPremium(UserProfileActivity.this, username, userData.isPremium(), 20);

                    points.setText(String.valueOf(userData.getCoins()));
                    likes.setText(String.valueOf(userData.getRatings()));


                    // Each label is followed by three spaces and the count, for example "<visited
                    // parks label>:   12" for 12 park check-ins.
                    buttonParkCheckins.setText(getString(R.string.besuchte_parks) + ":   " + String.valueOf(userData.getParkCheckIns()));
                    buttonAttCheckins.setText(getString(R.string.gefahrene_attraktionen) + ":   " + String.valueOf(userData.getAttractionCheckIns()));
                    buttonGForce.setText(getString(R.string.g_kraft_messungen) + ":   " + String.valueOf(userData.getForces()));

                    // Replaces the provisional title from onCreate with the name from the server.
                    Objects.requireNonNull(getSupportActionBar()).setTitle(userData.getUsername());

                    // The same avatar URL is loaded twice. Here it fills the background, and only
                    // on success does the blur get set up with the loaded bitmap as its
                    // frame-clear drawable.
                    cacheManager.load(userData.getAvatar(), background, (success, imageData) -> {
                        if(success) {
                            blurViewAvatar
                                    .setupWith(rootView)
                                    .setFrameClearDrawable(new BitmapDrawable(getResources(), imageData))
                                    .setBlurAlgorithm(new RenderScriptBlur(UserProfileActivity.this))
                                    .setBlurRadius(radius);
                        }
                    });
                    // The border colour is derived from the user's group and is set whether or not
                    // the avatar load succeeded.
                    cacheManager.load(userData.getAvatar(), avatarCircle, (success, imageData) -> {
                        avatarCircle.setBorderColor(ContextCompat.getColor(getBaseContext(), UserDataResult.getColorForGroup(userData.getGroup())));
                    });
                }

            }

            @Override
            public void onFailure(Call<UserDataResult> call, Throwable t) {
                if(!SocketTimeOutView.showErrorMessage(UserProfileActivity.this)) {
                    showErrorMessage();
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button finishes this activity. The item is still passed to the
        // superclass afterwards.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or camera delivers no Intent, so nothing happens.
        if (data == null) return;

        // 1: image picked from the device, 0: image taken with the camera
        if (requestCode == 1) {
            try {
                // ACTION_GET_CONTENT returns the chosen image as a content Uri. That Uri is
                // decoded into a Bitmap before cropping, and a decode failure shows the error
                // dialog.
                if(data.getData() == null) return;
                showCropImage(ImageUtil.getBitmapFromUri(this, data.getData()));
            } catch (IOException e) {
                showErrorMessage();
            }
        } else if(requestCode == 0) {
            if(data.getExtras() == null) return;
            if(data.getExtras().get("data") == null) return;
            // ACTION_IMAGE_CAPTURE without an output Uri returns a small thumbnail Bitmap under
            // the "data" extra.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if(photo == null) return;
            showCropImage(photo);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera and read-storage codes are handled. Each one reruns the matching action
        // once the permission is granted.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CAMERA:
                validateCameraPermissions(permissions, grantResults);
                break;
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                validateStoragePermissions(permissions, grantResults);
                break;
        }
    }

    private void validateStoragePermissions(String[] permissions, int[] grantResults) {
        // permissions and grantResults are parallel arrays. If the request is interrupted they are
        // empty, and the loop does nothing.
        for(int i = 0; i < permissions.length; i++){
            String permission = permissions[i];
            int result = grantResults[i];
            if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) && result == PackageManager.PERMISSION_GRANTED){
                showFolder();
            }
        }
    }

    private void validateCameraPermissions(String[] permissions, int[] grantResults) {
        for(int i = 0; i < permissions.length; i++){
            String permission = permissions[i];
            int result = grantResults[i];
            if(permission.equals(Manifest.permission.CAMERA) && result == PackageManager.PERMISSION_GRANTED){
                showCamera();
            }
        }
    }

    /**
     * Lets the gallery open even if the list was not yet loaded, by fetching it first and
     * continuing from the completion callback.
     */
    public void onGalleryClick(View view){
        if(images == null){
            loadImages(new OnlyCompleteListener() {
                @Override
                public void onComplete() {
                    startGallery();
                }
            });
        }else {
            startGallery();
        }
    }

    private void startGallery(){
        // Guards the case where the callback path ran without a list, so the gallery is never
        // opened with null.
        if(images == null) return;
        Intent gallery = new Intent(this, UserGalleryActivity.class);
        // The list is handed over through a static field instead of the Intent, so it must be set
        // before startActivity.
        UserGalleryActivity.IMAGE_LIST = images;
        if(userID == 0 || userID == Settings.USER_ID) UserGalleryActivity.USER_PROFILE = true;
        startActivity(gallery);
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.user_profile_change_avatar);
        // The which index follows the order of the array: 0 means camera and 1 means device
        // gallery.
        builder.setItems(new CharSequence[]{getString(R.string.user_profile_take_picture), getString(R.string.galerie)}, (dialog, which) -> {
            if(which == 0){
                cameraClick();
            }else if(which == 1){
                findImageOnDevice();
            }
            dialog.dismiss();
        });
        builder.show();
    }

    public void findImageOnDevice(){
        // Without storage permission the picker opens only after the user grants it, through
        // onRequestPermissionsResult.
        if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, UserProfileActivity.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            showFolder();
        }
    }

    public void cameraClick(){
        if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.CAMERA}, UserProfileActivity.PERMISSIONS_REQUEST_CAMERA);
        } else {
            showCamera();
        }
    }

    public void showFolder() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Request code 1 is what onActivityResult treats as "picked from device".
        startActivityForResult(intent, 1);
    }

    public void showCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Request code 0 is what onActivityResult treats as "taken with camera".
        startActivityForResult(intent, 0);
    }

    protected void showCropImage(Bitmap image){
        LayoutInflater inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
        // Inflated without a parent and then added on top of the content through addContentView.
        // It starts invisible and fades in over 500 ms below.
        cropLayout = (RelativeLayout) inflater.inflate(R.layout.activity_image_crop, null, true);
        cropLayout.setVisibility(View.INVISIBLE);
        addContentView(cropLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cropImageView = ImageUtil.createScaleView(cropLayout, image, false);

        View left = cropLayout.findViewById(R.id.crop_image_menu_rotate_left);
        // The rotate buttons turn the crop image by 90 degrees, counter-clockwise for left and
        // clockwise for right.
        left.setOnClickListener(view -> cropImageView.rotateImage(-90));

        View right = cropLayout.findViewById(R.id.crop_image_menu_rotate_right);
        right.setOnClickListener(view -> cropImageView.rotateImage(90));

        View crop = cropLayout.findViewById(R.id.crop_image_menu_crop);
        // Only the crop button continues the flow. It passes the cropped bitmap to the upload.
        crop.setOnClickListener(view -> uploadImage(cropImageView.getCroppedImage()));

        AnimationUtil.animateObject(cropLayout, AnimationType.SHOW, this, 500);
    }

    protected void uploadImage(Bitmap image){
        // Removes the crop overlay before uploading so the loading dialog is not covered.
        if(cropLayout != null){
            ViewGroup parent = ((ViewGroup) cropLayout.getParent());
            if(parent != null) {
                parent.removeView(cropLayout);
            }
        }

        uploadImage = true;

        dialog = new Dialog(this);
        // The dialog cannot be dismissed by touching outside it. It stays until a callback calls
        // removeDialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.loading_layout);
        dialog.show();

        UserEndpoint endpoint = HttpClient.getHttpClient().create(UserEndpoint.class);
        // The image is first scaled down to ImageUtil.MAX_AVATAR and then compressed. The bytes
        // are sent as an image/jpeg request body.
        image = ImageUtil.scaleImage(ImageUtil.MAX_AVATAR, image);
        byte[] array = ImageUtil.compressImage(image);
        Call<UserAvatarResult> call = endpoint.uploadAvatar(RequestBody.create(MediaType.parse("image/jpeg"), array));
        call.enqueue(new Callback<UserAvatarResult>() {
            @Override
            public void onResponse(Call<UserAvatarResult> call, final Response<UserAvatarResult> response) {
                // On a failed or empty response the loading dialog is removed and the error shown.
                if(response.body() == null || !response.body().isSuccess()){
                    removeDialog();
                    showErrorMessage();
                    return;
                }
                // On success, the DownloadSettings cache is cleared before loadData reruns the
                // profile request and both avatar loads.
                DownloadSettings.getInstance().clearCache();
                removeDialog();
                loadData();
            }

            @Override
            public void onFailure(Call<UserAvatarResult> call, Throwable t) {
                removeDialog();
                if(!SocketTimeOutView.showErrorMessage(UserProfileActivity.this)) {
                    showErrorMessage();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes images each time the screen returns to the foreground. For example, after
        // coming back from UserGalleryActivity the next gallery click uses the refreshed list.
        loadImages(null);
    }

    public void showErrorMessage(){
        DialogUtil.createDialog(this);
    }

    public void removeDialog(){
        // Nulling dialog makes repeated calls harmless, since a second call finds null and
        // returns.
        if(dialog != null){
            if(uploadImage){
                uploadImage = false;
            }
            dialog.dismiss();
            dialog = null;
        }
    }

    public void goToParkCheckIn(View view){
        Intent intent = new Intent(this, UserParkCheckInActivity.class);
        // userID may still be 0 here and is passed on unchanged as the own-profile value.
        intent.putExtra("USER_ID", userID);
        startActivity(intent);
    }

    public void onAttractionClick(View view){
        Intent intent = new Intent(this, UserAttractionCheckInActivity.class);
        intent.putExtra("USER_ID", userID);
        startActivity(intent);
    }

    public void onGForceClick(View view){
        Intent intent = new Intent(this, GForceUserListActivity.class);
        // The g-force screen takes the ID under the key "userId", unlike the "USER_ID" key used by
        // the two check-in screens.
        intent.putExtra("userId", userID);
        startActivity(intent);
    }

}

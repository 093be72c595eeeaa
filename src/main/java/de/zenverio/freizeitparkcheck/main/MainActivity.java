/*
 * Runs the app's main screen: a navigation drawer, one content container whose fragment is
 * swapped, a banner area, and a drawer header showing the user. onCreate first checks the stored
 * credentials. That check leads to setup, to login, or to init, which loads ads and the avatar and
 * starts the geofencing service or asks for location access. A drawer choice is stored as a
 * pending fragment or intent and applied only once the drawer has closed. Deep links are read once
 * in onCreate, while push payloads are read on every resume and skipped when repeated, through a
 * static hash.
 */
package de.zenverio.freizeitparkcheck.main;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import org.jetbrains.annotations.NotNull;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.activity.LoginActivity;
import de.zenverio.freizeitparkcheck.ads.AdsTimerTask;
import de.zenverio.freizeitparkcheck.api.AdminMessageEndpoint;
import de.zenverio.freizeitparkcheck.api.AdsEndpoint;
import de.zenverio.freizeitparkcheck.api.FlyerEndpoint;
import de.zenverio.freizeitparkcheck.api.GalleryEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.UserCheckEndpoint;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.result.AdminMessageResult;
import de.zenverio.freizeitparkcheck.api.result.BannerResult;
import de.zenverio.freizeitparkcheck.api.result.HighscoreContent;
import de.zenverio.freizeitparkcheck.api.result.LastUpdateResult;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.api.result.UserStatusResult;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyerContent;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyerResult;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyersResult;
import de.zenverio.freizeitparkcheck.chat.ChatActivity;
import de.zenverio.freizeitparkcheck.events.CompleteListener;
import de.zenverio.freizeitparkcheck.flyer.FlyerOverlayActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryCommentActivity;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.highscore.HighscoreAdapter;
import de.zenverio.freizeitparkcheck.livenews.LiveNewsActivity;
import de.zenverio.freizeitparkcheck.livenews.LiveNewsDetailActivity;
import de.zenverio.freizeitparkcheck.main.fragments.MainBoardFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainCommunityFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainFlyerFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainHighscoreFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainMembersFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainParkEventsFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainParkShowsFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainParksFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainRadioFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainSettingsFragment;
import de.zenverio.freizeitparkcheck.main.fragments.PlusOverviewFragment;
import de.zenverio.freizeitparkcheck.main.fragments.main.MainFragment;
import de.zenverio.freizeitparkcheck.main.fragments.main.MainHeaderFragment;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.AttractionDetailActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.ParkAttractionsListActivity;
import de.zenverio.freizeitparkcheck.parks.map.MapsActivity;
import de.zenverio.freizeitparkcheck.push.FCMPushClientService;
import de.zenverio.freizeitparkcheck.push.PushMessage;
import de.zenverio.freizeitparkcheck.push.activity.UserActivityActivity;
import de.zenverio.freizeitparkcheck.settings.DownloadSettings;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.setup.SetupActivity;
import de.zenverio.freizeitparkcheck.user.UserGalleryActivity;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.BlurViewUtil;
import de.zenverio.freizeitparkcheck.util.CrownUtil;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.KeyboardUtil;
import de.zenverio.freizeitparkcheck.util.LoginUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Objects;
import java.util.Timer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the drawer listener so that taps on drawer items arrive at onNavigationItemSelected,
 * which setCheckedItem and onCreate register.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Loads the header avatar into its image view; logout also clears its disk cache.
     */
    protected ImageCacheManager cacheManager;
    private CircleImageView avatarImageView;
    private TextView usernameTextView;
    /**
     * Set once the avatar and name have been shown, from the cache or from the server, so later
     * calls to loadAvatar from drawer selections do nothing.
     */
    private boolean loadAvatar = false;
    /**
     * Pending drawer target. onDrawerClosed consumes it and resets it to null, so the screen
     * changes only after the drawer has closed.
     */
    private Fragment inFlightFragment;
    private Intent inFlightIntent;
    private NavigationView navigationView;
    /**
     * Drawer item whose screen is currently shown. onNavigationItemSelected compares against it to
     * ignore a repeated tap, and onResume re-checks it in the drawer.
     */
    private MenuItem lastMenu;

    /**
     * Rotates the server banners; it is created in loadAds' response and cancelled in onDestroy,
     * or on resume for premium users.
     */
    private Timer adsTimer;
    private AdsTimerTask adsTimerTask;

    /**
     * Static, so it survives new instances of this activity. It holds the hash of the last push
     * message handled, which handlePush compares to skip a payload it already acted on. It starts
     * at 0, so a message whose hashCode is 0 would be skipped.
     */
    private static int lastBundleHash = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Cloud. FCM
        if (Settings.isLoggedIn(this)) {
            // Only logged-in users register for push messages.
            FCMPushClientService.fetchTokenAndRegister();
        }

        cacheManager = new ImageCacheManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);


        // The toggle links the toolbar's drawer icon to the drawer; syncState makes the icon match
        // whether the drawer is open right now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_home);
        navigationView.setNavigationItemSelectedListener(this);

        // The avatar and name views live in the first header view; loadAvatar or loadNewData fills
        // them in later.
        View header = navigationView.getHeaderView(0);
        avatarImageView = header.findViewById(R.id.userAvatarImageView);
        usernameTextView = header.findViewById(R.id.username);

        // Starts an asynchronous credential check. init, and with it ads and the avatar, runs only
        // from its callbacks, or at once for logged-out users who have finished setup. The content
        // below is built in the meantime.
        checkUserData();

        // Check for new flyers send as default flyer
        if (Settings.getInstance().getSettings(MainActivity.this, "RUN_COUNT_210", 0L) > 3) {
            loadFlyer();
        }

        Fragment mainFragment = null;
        // loadDeepLink may itself start a detail activity. Long.parseLong throws
        // NumberFormatException when the piece after the prefix starts with a non-digit:
        // "park/x12" splits into "" and "12", and parsing "" fails. The catch keeps onCreate going
        // with the main fragment.
        try {
            mainFragment = loadDeepLink();
        } catch (NumberFormatException e) { }
        if (mainFragment == null) {
            mainFragment = new MainFragment();
        }
        else {
            lastMenu = navigationView.getMenu().getItem(4);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // This first fragment is not added to the back stack. Back on it therefore falls through
        // to the default handling, while fragments opened later via startFragment are stacked.
        fragmentTransaction.replace(R.id.scrollViewHomeContent, mainFragment);
        fragmentTransaction.commit();
        // Adds the listener that applies pending drawer choices; it is in place before the user
        // can open the drawer.
        setupDrawer();

        // Show Review Dialog On 20 Start
        if (Settings.getInstance().getSettings(MainActivity.this, "RUN_COUNT_210", 0L) == 20) {
            askForReview();
        }
    }

    /**
     * Show a rating popup after 20 App starts if the user wants to rate the app or not.
     */
    private void askForReview() {
        // The review flow is launched only after the info request succeeds; a failed request
        // silently skips the prompt.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                showReviewOverlay(manager, reviewInfo);
            }
        });
    }

    /**
     * Show the default rating popup launched by the Review API.
     * @param reviewManager The Manager retrieved from the Review API
     * @param reviewInfo The response of the Info Request
     */
    private void showReviewOverlay(ReviewManager reviewManager, ReviewInfo reviewInfo) {
        Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
        flow.addOnCompleteListener(task -> {
            // The flow has finished. The API does not indicate whether the user
            // reviewed or not, or even whether the review dialog was shown. Thus, no
            // matter the result, we continue our app flow.
        });
    }

    /**
     * Load a flyer form the server
     */
    private void loadFlyer() {
        // Asks the server for the default flyer. It is shown full screen only when the body and
        // its data exist; a failure is ignored so startup continues.
        Call<FlyerResult> flyerCall = HttpClient.getHttpClient().create(FlyerEndpoint.class).getDefaultFlyer();
        flyerCall.enqueue(new Callback<FlyerResult>() {
            @Override
            public void onResponse(Call<FlyerResult> call, Response<FlyerResult> response) {
                if (response.body() != null && response.body().getData() != null) {
                    Intent intent = new Intent(MainActivity.this, FlyerOverlayActivity.class);
                    intent.putExtra("FLYER", response.body().getData());
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<FlyerResult> call, Throwable t) {

            }
        });
    }

    /**
     * Load a DeepLink based on the Intent URL String and open the matching screen
     * @return the fragment to show instead of the main fragment, or null
     */
    private Fragment loadDeepLink() {
        // The route is the query string of the launch URI: a URI ending in "?park/42" gives the
        // route "park/42". Each known prefix opens a detail activity above this one. The method
        // then returns null, so the main fragment still loads underneath.
        Uri data = this.getIntent().getData();
        if (data != null) {
            String route = data.getQuery();
            if (route != null) {
                if (route.startsWith("park/")) {
                    // Open Park
                    Intent intent = new Intent(this, ParkDetailActivity.class);
                    // Cuts off the 5-character prefix "park/" and splits on runs of non-digits, so
                    // the id is the leading digits: "park/42-name" gives "42". A route without
                    // digits, such as "park/abc", yields an empty array and opens nothing.
                    String[] split = route.substring(5).split("[^0-9]+");
                    if (split.length > 0) {
                        intent.putExtra("park", Long.parseLong(split[0]));
                        startActivity(intent);
                    }
                } else if (route.startsWith("park-attraction/")) {
                    //Open Attraction Details Screen
                    Intent intent = new Intent(this, AttractionDetailActivity.class);
                    // Same parsing after the 16-character prefix "park-attraction/"; the id goes
                    // into the extra "attraction".
                    String[] split = route.substring(16).split("[^0-9]+");
                    if (split.length > 0) {
                        intent.putExtra("attraction", Long.parseLong(split[0]));
                        startActivity(intent);
                    }
                } else if (route.startsWith("park-attraction-list/")) {
                    //Open Park Attraction List
                    Intent intent = new Intent(this, ParkAttractionsListActivity.class);
                    // Same parsing after the 21-character prefix; this screen takes the id as
                    // "parkId", not "park".
                    String[] split = route.substring(21).split("[^0-9]+");
                    if (split.length > 0) {
                        intent.putExtra("parkId", Long.parseLong(split[0]));
                        startActivity(intent);
                    }
                } else if (route.startsWith("attraction-time/")) {
                    //Open Attraction Time Screen
                    Intent intent = new Intent(this, AttractionsListActivity.class);
                    startActivity(intent);
                }
            }

        }
        return null;
    }

    /**
     * Init processes that take place after we are sure to have correct
     * credentials.
     */
    private void init() {
        // Both the avatar and the name open the profile, behind the login check in clickOnAvatar.
        avatarImageView.setOnClickListener(this::clickOnAvatar);
        usernameTextView.setOnClickListener(this::clickOnAvatar);

        loadAds();
        loadAvatar();

        // Register GeofencesService
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startService(new Intent(this, GeofencesService.class));
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        1);
            }
        } else {
            // Before Android 10, both coarse and fine location must be granted for the service to
            // start.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startService(new Intent(this, GeofencesService.class));
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        }
        // Non-null only if a banner task has already been created; it is enabled once the user
        // setup is known to be valid.
        if (adsTimerTask != null) {
            adsTimerTask.enable();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both flags are ints used as booleans (0 or 1).
        int hasGranted = 0; // Set when at least one permission was granted
        int deniedBackground = 0; // Track if background grant was denied
        // Only results for request code 1 are scanned. The button update below runs for every
        // request code, with both flags still 0 when nothing was scanned.
        if (requestCode == 1 && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    hasGranted = 1;
                } else {
                    // Marks a denied background permission. The comparison uses the full
                    // permission name string as the platform reports it.
                    if (permissions[i].equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        deniedBackground = 1;
                    }
                    // The rationale flag is true when the user denied the permission but may still
                    // be asked again. Each denied entry with a rationale clears the flag, so with
                    // several denials the order decides: background denied without a rationale,
                    // then fine location denied with one, ends at 0.
                    boolean showRationale = this.shouldShowRequestPermissionRationale( permissions[i] );
                    if (showRationale) {
                        deniedBackground = 0; // Only track if not in rationale
                    }
                }
            }
            // If at least one permission was granted, the header's GPS handler is called with a
            // null view, so it can pick up the current park now that location is allowed.
            if (hasGranted == 1) {
                MainHeaderFragment mainHeaderFragment = (MainHeaderFragment) getSupportFragmentManager().findFragmentById(R.id.MainHeaderFragment);
                if (mainHeaderFragment != null) {
                    mainHeaderFragment.currentParkGpsImageViewClick(null);
                }
            }
        }
        // The button exists only while the current layout contains it; without it there is nothing
        // to update.
        Button backgroundLocalisationButton = this.findViewById(R.id.backgroundLocalisation);
        if (backgroundLocalisationButton == null) {
            return;
        }
        // Shown from Android 10 on while background location is still missing. It is hidden when
        // background was denied and no rationale can be shown, or when the permission is already
        // granted.
        if (deniedBackground == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            backgroundLocalisationButton.setVisibility(View.VISIBLE);
        }
        else {
            backgroundLocalisationButton.setVisibility(View.GONE);
        }
    }

    /**
     * Check if the login data is still correct and continue init processes
     */
    private void checkUserData() {
        // Logged out users that already finished the setup skip the credential check
        if (!Settings.isLoggedIn(this) && Settings.getInstance().getSettings(MainActivity.this, "RUN_SETUP", 1L) != 1L) {
            init();
            return;
        }
        // Attaches the stored credentials to the shared client before building the endpoint, so
        // the check request carries them.
        HttpClient.addBasicAuth(Settings.getInstance().getCredentials(this));
        HttpClient.getHttpClient().create(UserCheckEndpoint.class).checkCredentials().enqueue(new Callback<UserStatusResult>() {
            @Override
            public void onResponse(@Nullable Call<UserStatusResult> call, @Nullable Response<UserStatusResult> response) {
                // Only a body marked as success leads to the user data download. Any other
                // response, including an error status with no body, sends the user to login and
                // finishes this activity.
                if (response.body() != null && response.body().isSuccess()) {
                    DownloadSettings.getInstance().downloadUserData(new CompleteListener() {
                        @Override
                        public void onComplete() {
                            // After the download, an unfinished setup replaces this activity with
                            // SetupActivity. Otherwise the geofence service is started directly
                            // and init runs.
                            if (Settings.getInstance().getSettings(MainActivity.this, "RUN_SETUP", 1L) == 1L){
                                Intent intent = new Intent(MainActivity.this, SetupActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            else {
                                Intent intent = new Intent(MainActivity.this, GeofencesService.class);
                                startService(intent);
                                //Load ads and so on
                                init();
                            }
                        }
                        @Override
                        public void onError(Throwable t) {
                            // Skips the message if the activity is already closing. runOnUiThread
                            // shows the view on the main thread, whatever thread DownloadSettings
                            // calls back on.
                            if (isFinishing()) return;
                            runOnUiThread(() -> SocketTimeOutView.showErrorMessage(MainActivity.this));
                        }
                    });
                } else {
                    // Move to the Login
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Call<UserStatusResult> call, Throwable t) {
                // On a network failure only the error view is shown; init does not run and no
                // retry is made here.
                SocketTimeOutView.showErrorMessage(MainActivity.this);
            }
        });
	}

    /**
     * Load banner ads from the server
     */
    private void loadAds() {
        // Premium users make no request at all, and both the ad view and its container collapse.
        if (Settings.isPremium()) {
            // No ads for premium user
            AdView ad = findViewById(R.id.adView);
            ad.removeAllViews();
            ad.setVisibility(View.GONE);
            findViewById(R.id.adsContainer).setVisibility(View.GONE);
            return;
        }
        HttpClient.getHttpClient().create(AdsEndpoint.class).getBanner().enqueue(new Callback<BannerResult>() {
            @Override
            public void onResponse(Call<BannerResult> call, Response<BannerResult> response) {
                BannerResult adsImages = response.body();
                // An error status, a missing body or an empty banner list falls back to Google ads.
                if (adsImages != null && adsImages.getBanner().size() > 0) {
                    AdView ad = findViewById(R.id.adView);
                    ad.removeAllViews();
                    ad.setVisibility(View.GONE);
                    ImageView adsImageView = findViewById(R.id.adsImageView);
                    adsImageView.setVisibility(View.VISIBLE);
                    adsTimerTask = new AdsTimerTask(adsImageView, adsImages.getBanner(), MainActivity.this);
                    adsTimer = new Timer();
                    adsTimer.schedule(adsTimerTask, 10, 20000);
                } else {
                    loadGoogleAds();
                }
            }

            @Override
            public void onFailure(Call<BannerResult> call, Throwable t) {
                loadGoogleAds();
            }
        });
    }

    private void loadGoogleAds() {
        AdView ads = findViewById(R.id.adView);
        // The global configuration is set before initialize, so the request built in the callback
        // uses it. Loading waits until SDK initialization has completed.
        RequestConfiguration requestConfiguration = MobileAds.getRequestConfiguration()
                .toBuilder()
                .setTagForUnderAgeOfConsent(1)
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);
        MobileAds.initialize(getApplicationContext(), initializationStatus -> {
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            // Start loading the ad.
            ads.loadAd(adRequest);
        });
    }

    @Override
    public void onBackPressed() {
        // If there is a sub fragment we give the fragment the option to consume the pressed back button
        invalidateOptionsMenu();
        // Only a MainBoardFragment gets this tag, in startFragment. If its onBackPressed returns
        // true, the press is consumed. invalidateOptionsMenu runs first so the menu items are
        // re-evaluated for whatever screen remains.
        MainBoardFragment boardFragment = (MainBoardFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_HANDLES_BACK_PRESS");
        if (boardFragment != null && boardFragment.onBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops the banner rotation, which would otherwise keep running on the timer's thread
        // after the activity is gone.
        if (adsTimer != null)
            adsTimer.cancel();
        super.onDestroy();
    }

    /**
     * Handles the push message and switches to the corresponding content. For example to the next chat message
     *
     * @param msg the incoming cloud message
     */
    private void handlePush(PushMessage msg){
        // Works only as well as PushMessage's hashCode: two different messages with equal hashes
        // count as one.
        if (msg.hashCode() == lastBundleHash) {
            return; // Second Worker triggers Second Event
        }
        lastBundleHash = msg.hashCode();
        Log.d("MAIN_ACTIVITY", String.format("Handling Push Notification %s", msg.getTitle()));

        // Each handled type opens a matching screen; any type not listed here does nothing.
        switch (msg.getType()) {
            case CHAT: {
                // Chat needs no server call; the object id is passed straight to the chat screen.
                Intent chatIntent = new Intent(getApplicationContext(), ChatActivity.class);
                chatIntent.putExtra("CHAT_MSG", msg.getObjectId());
                startActivity(chatIntent);
                break;
            }
            case FLYER: {
                Intent flyerIntent = new Intent(getApplicationContext(), FlyerOverlayActivity.class);
                // The flyer is fetched by object id and the overlay opens only when exactly one
                // flyer comes back. The intent is built first and started from the callback.
                Call<FlyersResult> call = HttpClient.getHttpClient().create(FlyerEndpoint.class).getFlyer(msg.getObjectId());
                call.enqueue(new Callback<FlyersResult>() {
                    @Override
                    public void onResponse(@NotNull Call<FlyersResult> call, @NotNull Response<FlyersResult> response) {
                        if (response.body() != null && response.body().isSuccess() && response.body().getFlyers().size() == 1) {
                            FlyerContent flyerContent = response.body().getFlyers().get(0);
                            flyerIntent.putExtra("FLYER", flyerContent);
                            startActivity(flyerIntent);
                        }
                    }

                    @Override
                    public void onFailure(Call<FlyersResult> call, Throwable t) {

                    }
                });
                break;
            }
            case IMAGE_COMMENT_ANSWER:
            case IMAGE_COMMENT: {
                // Both comment types open the comment screen for the image given by the container
                // id.
                Intent intent = new Intent(this, GalleryCommentActivity.class);
                intent.putExtra("IMAGE_ID", msg.getContainerId());
                startActivity(intent);
                break;
            }
            case IMAGE_LIKE: {
                // Loads the current user's gallery and looks for the liked image by container id,
                // with -1 meaning it was not found. The list reaches GalleryActivity through the
                // static IMAGE_LIST, not the intent, so it is set before startActivity.
                Call<LastUpdateResult> call = HttpClient.getHttpClient().create(GalleryEndpoint.class).getUserGallery(Settings.USER_ID);
                call.enqueue(new Callback<LastUpdateResult>() {
                    @Override
                    public void onResponse(@NotNull Call<LastUpdateResult> call, @NotNull Response<LastUpdateResult> response) {
                        if (response.body() == null || !response.body().isSuccess()) return;
                        int position = -1;
                        for (int i = 0; i < response.body().getGallery().size(); i++) {
                            if (response.body().getGallery().get(i).getImageID() == msg.getContainerId()) {
                                position = i;
                                break;
                            }
                        }
                        Intent intent = new Intent(MainActivity.this, GalleryActivity.class);
                        intent.putExtra("SELECTED_IMAGE", position);
                        GalleryActivity.IMAGE_LIST = response.body().getGallery(); // Link to new activity
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Call<LastUpdateResult> call, Throwable t) {

                    }
                });
                break;
            }
            case ADMIN_MESSAGE: {
                // The news detail opens only when the response holds exactly one message; anything
                // else is dropped.
                Call<AdminMessageResult> call = HttpClient.getHttpClient().create(AdminMessageEndpoint.class).getAdminMessage(msg.getObjectId());
                call.enqueue(new Callback<AdminMessageResult>() {
                    @Override
                    public void onResponse(@NotNull Call<AdminMessageResult> call, @NotNull Response<AdminMessageResult> response) {
                        if (response.body() == null || !response.body().isSuccess() || response.body().getMessages().size() != 1)
                            return;
                        Intent adminMessage = new Intent(MainActivity.this, LiveNewsDetailActivity.class);
                        adminMessage.putExtra("NEWS", response.body().getMessages().get(0));
                        startActivity(adminMessage);
                    }

                    @Override
                    public void onFailure(@NotNull Call<AdminMessageResult> call, @NotNull Throwable t) {

                    }
                });
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Premium status may have changed while the screen was away. So on every resume, premium
        // cancels the banner timer and destroys and hides the Google ad view.
        if (Settings.isPremium()) {
            if (adsTimer != null) adsTimer.cancel();
            AdView ad = findViewById(R.id.adView);
            ad.removeAllViews();
            ad.destroy();
            ad.setVisibility(View.GONE);
        }
        // On the first resume lastMenu is still null, so it defaults to the first drawer item.
        if (lastMenu == null) lastMenu = navigationView.getMenu().getItem(0);
        navigationView.setCheckedItem(lastMenu.getItemId());

        // Google Firebase Cloud Push client code
        if ("PUSH_MSG".equalsIgnoreCase(getIntent().getAction())) {
            if (getIntent().hasExtra("PUSH_DATA")) {
                PushMessage msg = (PushMessage) Objects.requireNonNull(getIntent().getExtras()).getSerializable("PUSH_DATA");
                handlePush(msg);
            }
        }
    }

    /**
     * Show avatar and username in the navigation header, from the cached user data or the server
     */
    protected void loadAvatar() {
        // Logged-out users get the app logo. The loadAvatar flag stays false, so a later call
        // checks again.
        if (!Settings.isLoggedIn(this)) {
            avatarImageView.setImageResource(R.drawable.fpc);
            return;
        }
        // Prefers the user data cached by DownloadSettings and fetches from the server only when
        // no UserDataResult is stored. The border colour for the user's group is applied only
        // after the image has loaded.
        if (!loadAvatar && (avatarImageView != null || usernameTextView != null)) {
            Object object = DownloadSettings.getInstance().get("userDataResult");
            if (object instanceof UserDataResult) {
                UserDataResult userData = (UserDataResult) object;
                if (avatarImageView != null) {
                    this.cacheManager.load(userData.getAvatar128(), avatarImageView, (success, imageData) -> {
                        if (success) {
                            avatarImageView.setBorderColor(ContextCompat.getColor(getBaseContext(), userData.getColorForGroup()));
                        }
                    });
                }
                if (usernameTextView != null) {
                    usernameTextView.setText(userData.getUsername());
                    // The premium crown is added only on this cached path; loadNewData sets the
                    // plain name.
                    CrownUtil.applyCrownIfPremium(this, usernameTextView, Settings.isPremium(), 18);
                }
                this.loadAvatar = true;
            }
            else {
                loadNewData();
            }
        }
    }

    /**
     * Fetches the user from the server and sets the loadAvatar flag. An unsuccessful body returns
     * early and leaves the flag false, so the next drawer selection tries again.
     */
    protected void loadNewData() {
        HttpClient.getHttpClient().create(UserEndpoint.class).getUser().enqueue(new Callback<UserDataResult>() {
            @Override
            public void onResponse(Call<UserDataResult> call, Response<UserDataResult> response) {
                if (response.body() == null || !response.body().isSuccess()) return;
                if (avatarImageView != null) {
                    cacheManager.load(Objects.requireNonNull(response.body()).getAvatar128(), avatarImageView, (success, imageData) -> {
                        if (success) {
                            avatarImageView.setBorderColor(ContextCompat.getColor(getBaseContext(), response.body().getColorForGroup()));
                        }
                    });
                }
                if (usernameTextView != null && response.body() != null) {
                    usernameTextView.setText(response.body().getUsername());
                }
                loadAvatar = true;
            }

            @Override
            public void onFailure(Call<UserDataResult> call, Throwable t) {
                // The timeout view is tried first; when it reports that it showed nothing, the
                // generic error dialog appears instead.
                if (!SocketTimeOutView.showErrorMessage(MainActivity.this)) {
                    showErrorMessage();
                }
            }
        });
    }

    public void clickOnAvatar(View view) {
        // If requireLogin returns false, the profile is not opened.
        if (!LoginUtil.requireLogin(this)) return;
        Intent intent = new Intent(this, UserProfileActivity.class);
        startActivity(intent);
    }

    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(MenuItem item) {
        // onResume has set lastMenu before the drawer can be used. Tapping the current item
        // returns true and leaves the drawer open with nothing reloaded.
        if (lastMenu.equals(item)) return true;
        loadAvatar();

        // Handle navigation view item clicks here.
        if ((item.getItemId() == R.id.nav_gallery || item.getItemId() == R.id.nav_chat
                || item.getItemId() == R.id.nav_members || item.getItemId() == R.id.nav_highscore
                || item.getItemId() == R.id.nav_activity) && !LoginUtil.requireLogin(this)) return false;

        // Login-gated items whose check fails have already returned false, so they never become
        // lastMenu. Items that open an activity (live news, gallery, chat, activity, waiting time)
        // are not stored either, so onResume re-checks the fragment screen still underneath. Map
        // and logout are stored.
        if (item.getItemId() != R.id.nav_livenews && item.getItemId() != R.id.nav_gallery
                && item.getItemId() != R.id.nav_chat && item.getItemId() != R.id.nav_activity
                && item.getItemId() != R.id.nav_waiting_time) lastMenu = item;

        Fragment fragment = null;
        // Drops an intent left from an earlier selection that was never applied.
        inFlightIntent = null;

        // Logout acts at once instead of waiting for the drawer to close.
        if (item.getItemId() == R.id.nav_logout) {
            this.logout();
        } else if (item.getItemId() == R.id.nav_settings) {
            fragment = new MainSettingsFragment();
        } else if (item.getItemId() == R.id.nav_community) {
            fragment = new MainCommunityFragment();
        } else if (item.getItemId() == R.id.nav_radio) {
            fragment = new MainRadioFragment();
        } else if (item.getItemId() == R.id.nav_parks) {
            fragment = new MainParksFragment();
        } else if (item.getItemId() == R.id.nav_events) {
            fragment = new MainParkEventsFragment();
        } else if (item.getItemId() == R.id.nav_shows) {
            fragment = new MainParkShowsFragment();
        } else if (item.getItemId() == R.id.nav_home) {
            fragment = new MainFragment();
        } else if (item.getItemId() == R.id.nav_members) {
            fragment = new MainMembersFragment();
        } else if (item.getItemId() == R.id.nav_flyer) {
            fragment = new MainFlyerFragment();
        } else if (item.getItemId() == R.id.nav_plus) {
            fragment = new PlusOverviewFragment();
        } else if (item.getItemId() == R.id.nav_highscore) {
            fragment = new MainHighscoreFragment();
        } else if (item.getItemId() == R.id.nav_gallery) {
            navigationView.setCheckedItem(R.id.nav_home);
            // The static flag is set before the gallery starts, alongside the user id extra.
            UserGalleryActivity.USER_PROFILE = true;
            inFlightIntent = new Intent(this, UserGalleryActivity.class);
            inFlightIntent.putExtra("USER_ID", Settings.USER_ID);
        } else if (item.getItemId() == R.id.nav_chat) {
            navigationView.setCheckedItem(R.id.nav_home);
            inFlightIntent = new Intent(this, ChatActivity.class);
        } else if (item.getItemId() == R.id.nav_map) {
            navigationView.setCheckedItem(R.id.nav_map);
            inFlightIntent = new Intent(this, MapsActivity.class);
        } else if (item.getItemId() == R.id.nav_waiting_time) {
            navigationView.setCheckedItem(R.id.nav_home);
            inFlightIntent = new Intent(this, AttractionsListActivity.class);
        } else if (item.getItemId() == R.id.nav_livenews) {
            navigationView.setCheckedItem(R.id.nav_home);
            inFlightIntent = new Intent(this, LiveNewsActivity.class);
        } else if (item.getItemId() == R.id.nav_activity) {
            navigationView.setCheckedItem(R.id.nav_home);
            inFlightIntent = new Intent(this, UserActivityActivity.class);
        }

        KeyboardUtil.hideKeyboard(this);

        // Only a built fragment is stored; the drawer-closed listener starts it.
        if (fragment != null) {
            inFlightFragment = fragment;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void setupDrawer() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {}

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // The fragment goes before the intent, and each is reset after use, so a later
                // close without a new selection changes nothing. invalidateOptionsMenu lets
                // onPrepareOptionsMenu look at the new content.
                if (inFlightFragment != null) {
                    startFragment(inFlightFragment);
                    inFlightFragment = null;
                }
                if (inFlightIntent != null) {
                    startActivity(inFlightIntent);
                    inFlightIntent = null;
                }
                MainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {}
        });
    }

    /**
     * Replaces the content container and adds the change to the back stack under the fragment's
     * class name, so back returns to the previous screen. Only a MainBoardFragment gets the tag
     * that onBackPressed looks up. A null fragment is ignored.
     */
    public void startFragment(Fragment fragment) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            if (fragment instanceof MainBoardFragment) {
                fragmentTransaction.replace(R.id.scrollViewHomeContent, fragment, "FRAGMENT_HANDLES_BACK_PRESS");
            } else {
                fragmentTransaction.replace(R.id.scrollViewHomeContent, fragment );
            }
            fragmentTransaction.addToBackStack(fragment.getClass().getName());
            fragmentTransaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The position button runs showMyPosition. For the filter, the first parks, events or
        // shows fragment found among the manager's fragments opens its filter; if none is found,
        // the default handling runs.
        if (item.getItemId() == R.id.myPositionButton) {
            this.showMyPosition();
            return true;
        }
        else if (item.getItemId() == R.id.filterMenu) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof MainParksFragment) {
                    ((MainParksFragment) fragment).openFilter();
                    return true;
                }
                else if (fragment instanceof MainParkEventsFragment) {
                    ((MainParkEventsFragment) fragment).openFilter();
                    return true;
                }
                else if (fragment instanceof MainParkShowsFragment) {
                    ((MainParkShowsFragment) fragment).openFilter();
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void showErrorMessage() {
        // The flag is shared through DialogUtil, so only one error dialog is open at a time.
        // showBlurView sets it and the dialog's dismiss clears it.
        if (DialogUtil.dialogShown) return;
        Dialog dialog = BlurViewUtil.showBlurView(this, R.layout.error_layout);
        // A null result means no dialog is open, so there is no button to wire up.
        if (dialog == null) return;
        Button okButton = dialog.findViewById(R.id.error_ok_button);
        okButton.setOnClickListener(view -> {
            dialog.dismiss();
            DialogUtil.dialogShown = false;
        });
    }

    public void logout() {
        // Clears stored settings, cached downloads, the geofence service's static park state and
        // the image disk cache. It then opens login and finishes, so back cannot return here.
        Settings.getInstance().clear(this);
        DownloadSettings.getInstance().clearCache();
        GeofencesService.IN_PARK = false;
        GeofencesService.PARK_ID = -1;
        cacheManager.clearDiskCache();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility depends on which views the current fragment has put inside the content
        // container. The position button needs the highscore TabHost, and the filter needs the
        // park grid or the events or shows list. This runs again whenever invalidateOptionsMenu is
        // called.
        View view = findViewById(R.id.scrollViewHomeContent);
        menu.findItem(R.id.myPositionButton).setVisible(view.findViewById(R.id.highscoreTab) != null);
        menu.findItem(R.id.filterMenu).setVisible(view.findViewById(R.id.parkGridView) != null
                || view.findViewById(R.id.eventsListView) != null || view.findViewById(R.id.showsListView) != null);
        return super.onPrepareOptionsMenu(menu);
    }

    private void showMyPosition() {
        // Check for highscore tabs
        TabHost tabHost = findViewById(R.id.highscoreTab);
        if (tabHost == null) return;
        final int currentTab = tabHost.getCurrentTab();
        ListView listView;
        if (currentTab != 0) {
            listView = findViewById(R.id.tab_attraction_container);
        }
        else {
            listView = findViewById(R.id.tab_park_container);
        }
        if (listView == null || listView.getAdapter() == null) return;
        @SuppressWarnings("unchecked")
        List<HighscoreContent> highscoreList = ((HighscoreAdapter) listView.getAdapter()).getData();
        if (highscoreList == null) return;
        // The search runs on a new thread; the scroll changes are posted back to the list view.
        Thread thread = new Thread(() -> {
            int searchPosition = 0;
            // A linear search for the current user. When the user is not in the list,
            // searchPosition ends equal to the list size.
            while (searchPosition < highscoreList.size() && highscoreList.get(searchPosition).getUserID() != Settings.USER_ID) {
                searchPosition++;
            }
            int targetPosition = -1;
            // Scroll search position to user if needed
            if (Math.abs(listView.getFirstVisiblePosition() - searchPosition) > 20) {
                if (listView.getFirstVisiblePosition() > searchPosition) {
                    targetPosition = searchPosition + 20;
                } else {
                    targetPosition = searchPosition - 20;
                }
            }
            // Clamps the jump to the last index; for example, 120 becomes 99 in a list of 100
            // rows.
            if (targetPosition >= highscoreList.size()) targetPosition = highscoreList.size() - 1;
            // If the user switched tabs in the meantime, the search result belongs to the other
            // list, so nothing is scrolled.
            if (tabHost.getCurrentTab() != currentTab) return;
            // A target of -1 (no jump needed) or 0 skips setSelection.
            if (targetPosition > 0) {
                int finalTargetPosition = targetPosition;
                listView.post(() -> listView.setSelection(finalTargetPosition));
            }
            int finalRealPosition = searchPosition;
            // The smooth scroll always runs, from wherever the list now is, to the user's row.
            listView.post(() -> listView.smoothScrollToPosition(finalRealPosition));
        });
        thread.start();
    }

}

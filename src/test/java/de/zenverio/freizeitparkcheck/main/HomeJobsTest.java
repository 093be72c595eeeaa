/*
 * Robolectric tests that drive MainActivity's home screen against a test server started once for
 * the class. They check that the feeds fill and their rows open the right activities, and that
 * recycled adapter rows show their own item. They also cover how the location header reacts to
 * fixes, disabled providers and geofence transitions, and how deep links route through
 * MainActivity. Finally they check that launch counts trigger the review request and the flyer,
 * and that server banners replace or yield to the ad view. Settings, premium flags and geofence
 * flags are static, so reset clears them before every test. The helpers log in a fresh user, build
 * the activity, wait for its loading overlay to close and consume started intents from
 * Robolectric's shadows.
 */
package de.zenverio.freizeitparkcheck.main;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import de.zenverio.freizeitparkcheck.Freizeitparkcheck;
import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.ads.AdsTimerTask;
import de.zenverio.freizeitparkcheck.api.AdsEndpoint;
import de.zenverio.freizeitparkcheck.api.HomeEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.LoginEndpoint;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.RegisterEndpoint;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.message.LoginMessage;
import de.zenverio.freizeitparkcheck.api.message.RegisterMessage;
import de.zenverio.freizeitparkcheck.api.result.ApiKeyContent;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.api.result.UserLocationContent;
import de.zenverio.freizeitparkcheck.flyer.FlyerOverlayActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryActivity;
import de.zenverio.freizeitparkcheck.geofencing.GeoFenceTransitionIntentService;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.main.fragments.MainHighscoreFragment;
import de.zenverio.freizeitparkcheck.main.fragments.main.MainFragment;
import de.zenverio.freizeitparkcheck.members.MembersListActivity;
import de.zenverio.freizeitparkcheck.parks.NearParkActivity;
import de.zenverio.freizeitparkcheck.parks.ParkDetailActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.AttractionDetailActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.ParkAttractionsListActivity;
import de.zenverio.freizeitparkcheck.server.StandInServer;
import de.zenverio.freizeitparkcheck.settings.DownloadSettings;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserGalleryActivity;
import de.zenverio.freizeitparkcheck.util.DialogUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import retrofit2.Retrofit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen: feeds, header, deep links, launch extras, ads. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Action of the service intent that reviewAsked looks for among the services the app has
     * started.
     */
    private static final String REVIEW = "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE";
    /**
     * Prefix of the app's share links; tests append a path such as "park/1", and
     * deepLinkIdsAndHosts shows that another host does not resolve.
     */
    private static final String LINK = "https://themeparks.example/park/index.php?";

    /**
     * Taken afresh in reset for each test.
     */
    private Application app;

    @BeforeClass
    public static void server() {
        // Runs once before any test; bannerErrorFallsBackToAdMob and premiumSeesNoAds call start()
        // again to get the server's URL and controls.
        TestServer.start();
    }

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // Without stored keys the user is a guest; guestHomeHidesHighscores builds home right
        // after this and depends on it.
        Settings.getInstance().clear(app);
        // Static flags survive between tests in one JVM, so each is reset by hand.
        Settings.PREMIUM = false;
        Settings.PREMIUM_LIFETIME = false;
        Settings.USER_ID = 0;
        DownloadSettings.getInstance().clearCache();
        // IN_PARK false with PARK_ID -1 means the header starts outside every park.
        GeofencesService.IN_PARK = false;
        GeofencesService.PARK_ID = -1;
        // Cleared so that a dialog shown in an earlier test does not carry its flag into this one.
        DialogUtil.dialogShown = false;
        // Saved after clear, so every test starts MainActivity with the same RUN_SETUP value.
        Settings.getInstance().saveSettings(app, Settings.RUN_SETUP, 0L);
    }

    /** A logged-in user's home lists each feed with several items, and each row opens its screen. */
    @Test
    public void homeFeedsOpenTheirScreens() throws Exception {
        // The returned name is looked up in the highscore list further down.
        String me = logInNewUser("feeds");
        // Marks the user in park 1 and checks them in, so the park user list and the highscore
        // both include this user.
        HttpClient.getHttpClient().create(UserEndpoint.class).setInPark(1).execute();
        HttpClient.getHttpClient().create(ParkEndpoint.class).checkInPark(1).execute();
        MainActivity main = home();

        // The server's random attractions fill five pager pages.
        assertEquals(5, ((AutoScrollViewPager) main.findViewById(R.id.randomAttraction)).getAdapter().getCount());
        for (Fragment page : content(main).getChildFragmentManager().getFragments()) {
            // Only the resumed page is clicked, because the pager also keeps neighbouring pages as
            // fragments that are not resumed.
            if (page instanceof RandomAttractionPageFragment && page.isResumed()) page.getView().performClick();
        }
        assertNotNull(started(main, AttractionDetailActivity.class));

        LinearLayout users = main.findViewById(R.id.parkUserList);
        assertEquals("Sonnental Erlebnispark", text(users.getChildAt(0), R.id.parkName));
        // Captured so the refresh below can be detected as a change in either the name or the
        // count.
        String inPark = text(users.getChildAt(0), R.id.userCount);
        users.getChildAt(0).performClick();
        // The first row is park 1, passed as a long extra named "park".
        assertEquals(1L, started(main, ParkDetailActivity.class).getLongExtra("park", 0));

        LinearLayout waits = main.findViewById(R.id.topWaitingTime);
        assertTrue(waits.getChildCount() >= 3);
        assertTrue(text(waits.getChildAt(0), R.id.timeTextView).endsWith(" Min."));
        waits.getChildAt(0).performClick();
        // The attraction name passed to the detail screen must be the one shown in the clicked
        // row.
        assertEquals(text(waits.getChildAt(0), R.id.attractionName),
                started(main, AttractionDetailActivity.class).getStringExtra("attractionName"));

        LinearLayout images = main.findViewById(R.id.parkImageList);
        // Three or four image cells are accepted, as the server's image feed may fill either.
        assertTrue(images.getChildCount() >= 3 && images.getChildCount() <= 4);
        images.getChildAt(1).performClick();
        // The clicked index, 1, is passed as SELECTED_IMAGE.
        assertEquals(1, started(main, GalleryActivity.class).getIntExtra("SELECTED_IMAGE", -1));
        main.findViewById(R.id.goToGallery).performClick();
        assertNotNull(started(main, UserGalleryActivity.class));
        // The gallery receives its images through the static IMAGE_LIST, not through the intent.
        assertTrue(UserGalleryActivity.IMAGE_LIST.size() >= 3);

        assertTrue(Screen.texts(main.findViewById(R.id.top5ParkChecker)).contains(me));

        // pull to refresh shows that the user left the park
        HttpClient.getHttpClient().create(UserEndpoint.class).removeFromParks().execute();
        ((MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.scrollViewHomeContent)).onRefresh();
        // After the user leaves and the fragment refreshes, the first row must differ in park or
        // count; waitFor polls until it does or times out.
        assertTrue(Screen.waitFor(() -> !(text(users.getChildAt(0), R.id.parkName).equals("Sonnental Erlebnispark")
                && text(users.getChildAt(0), R.id.userCount).equals(inPark))));

        main.findViewById(R.id.goToHighScoreParks).performClick();
        // The settle gives the fragment transaction time to commit before the slot is read.
        Screen.settle(200);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.scrollViewHomeContent);
        assertTrue(shown instanceof MainHighscoreFragment);
        // The highscore fragment receives "parks" as its active tab.
        assertEquals("parks", shown.getArguments().getString("activeTab"));
    }

    /** A recycled row shows its own item: like icon, user count and click, logo, time and click. */
    @Test
    public void recycledRowsShowTheirOwnItem() throws Exception {
        MainActivity main = home();
        // Throwaway parent passed to getView, so rows are inflated with layout params.
        LinearLayout parent = new LinearLayout(main);
        List<ImageContent> images = HttpClient.getHttpClient().create(HomeEndpoint.class).getParkImages().execute().body().getData();
        images.get(0).setHasRate(true);
        images.get(1).setHasRate(false);
        ImageAdapter likes = new ImageAdapter(main, R.layout.cell_images, images, new ImageCacheManager(main));
        // Item 0 is rated and item 1 is not; the row built for item 0 is reused for item 1 and
        // must then show R.drawable.like instead of keeping item 0's state.
        ImageView like = likes.getView(1, likes.getView(0, null, parent), parent).findViewById(R.id.rateImage);
        assertEquals(R.drawable.like, shadowOf(like.getDrawable()).getCreatedFromResId());

        // Park 2 with 3 users, then park 0 with 0 users.
        ParkUserAdapter users = new ParkUserAdapter(main, R.layout.cell_park_user, List.of(location(2, 3), location(0, 0)));
        View row = users.getView(1, users.getView(0, null, parent), parent);
        // A reused row for park 0 must open no park screen, so its click does not keep park 2's
        // target.
        row.performClick();
        assertNull(opened(main, ParkDetailActivity.class));
        // Reusing the row again for item 0 must restore the count "3".
        assertTrue(Screen.texts(users.getView(0, row, parent)).contains("3"));

        List<AttractionContent> waits = HttpClient.getHttpClient().create(HomeEndpoint.class).getTopWaitingTime().execute().body().getData();
        // A blank attraction is inserted at index 0, so real item 1 is the first server
        // attraction.
        waits.add(0, new AttractionContent());
        // WaitingTimeAdapter is assignable to TopWaitingTimeAdapter, so one loop checks both with
        // the same data.
        for (TopWaitingTimeAdapter times : List.of(new TopWaitingTimeAdapter(main, R.layout.cell_waiting_time, waits, new ImageCacheManager(main)),
                new WaitingTimeAdapter(main, R.layout.cell_waiting_time, waits, new ImageCacheManager(main)))) {
            // Row built for real item 1, then reused for the blank item 0; clicking it must open
            // no detail screen.
            row = times.getView(0, times.getView(1, null, parent), parent);
            row.performClick();
            assertNull(opened(main, AttractionDetailActivity.class));
            row = times.getView(1, row, parent);
            // Reused back for item 1, the second text in the row is the waiting time again and the
            // logo is visible.
            assertTrue(Screen.texts(row).get(1).endsWith(" Min."));
            assertEquals(View.VISIBLE, row.findViewById(R.id.parkLogo).getVisibility());
        }
    }

    /** The attraction pages belong to home: once another screen replaces home, none stays resumed. */
    @Test
    public void attractionPagesStopWithHome() {
        MainActivity main = home();
        assertEquals(5, ((AutoScrollViewPager) main.findViewById(R.id.randomAttraction)).getAdapter().getCount());
        main.findViewById(R.id.goToHighScoreParks).performClick();
        Screen.settle(300);
        assertTrue(content(main) instanceof MainHighscoreFragment);
        // Checks the activity's fragment manager after home's fragment has been replaced.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            assertFalse(page instanceof RandomAttractionPageFragment && page.isResumed());
        }
    }

    /** Guests get no highscore block. */
    @Test
    public void guestHomeHidesHighscores() {
        MainActivity main = home();
        assertEquals(View.GONE, main.findViewById(R.id.highscoreBlock).getVisibility());
        // The highscore list also stays empty, not just hidden.
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.top5ParkChecker)).getChildCount());
    }

    /** Outside a park the header lists the nearest parks from a location fix; inside one it shows the park. */
    @Test
    public void headerShowsNearestParksThenTheParkEntered() throws Exception {
        logInNewUser("header");
        // Grants location permissions before the activity exists, so the header can ask for fixes
        // from the start.
        MainActivity main = homeWithLocation();
        // Baseline fence count; the geofence client registering its fences is detected by growth
        // from here.
        int fences = LocationServices.GeofencingApi.getGeofences().size();
        // Fix delivered on both providers; the park named first is the nearest to these
        // coordinates in the server's data.
        fix(50.11, 8.68);
        TextView next = main.findViewById(R.id.nextParkNameTextView);
        assertTrue(Screen.waitFor(() -> "Sonnental Erlebnispark".equals(next.getText().toString())));
        // Distance is shown in kilometres.
        assertTrue(((TextView) main.findViewById(R.id.nextParkDistanceTextView)).getText().toString().endsWith(" km"));
        LinearLayout near = main.findViewById(R.id.nearestParksLayout);
        // Four rows: three parks plus, at index 3, a row that opens the near-park list.
        assertEquals(4, near.getChildCount());
        assertEquals("Rheinufer Wasserwelt", text(near.getChildAt(0), R.id.nameTextView));
        near.getChildAt(0).performClick();
        // The first nearby row opens park 5.
        assertEquals(5L, started(main, ParkDetailActivity.class).getLongExtra("park", 0));
        near.getChildAt(3).performClick();
        // The near-park list receives the fix's latitude, 50.11.
        assertEquals(50.11, started(main, NearParkActivity.class).getDoubleExtra("lat", 0), 1e-9);
        main.findViewById(R.id.currentParkLayout).performClick();
        // With a fix, tapping the current-park area opens the nearest park, 1.
        assertEquals(1L, started(main, ParkDetailActivity.class).getLongExtra("park", 0));
        // The geofence client has handled the fix (outside every park) and registered its fences before the park is entered.
        assertTrue(Screen.waitFor(() -> LocationServices.GeofencingApi.getGeofences().size() > fences));

        // Enter transition for fence id "name;id"; transition blocks until IN_PARK turns true.
        transition(main, 1, "Sonnental Erlebnispark;1");
        TextView title = main.findViewById(R.id.currentParkTitleText);
        assertTrue(Screen.waitFor(() -> "Sonnental Erlebnispark".equals(title.getText().toString())));
        // Inside a park the subtitle shows the entry time.
        assertTrue(((TextView) main.findViewById(R.id.currentParkSubTitleText)).getText().toString().startsWith("Betreten um "));
        main.findViewById(R.id.currentParkUsersImageView).performClick();
        assertNotNull(started(main, MembersListActivity.class));
        main.findViewById(R.id.currentParkAttractionImageView).performClick();
        assertEquals(1L, started(main, ParkAttractionsListActivity.class).getLongExtra("parkId", 0));
        // Exit transition leaves IN_PARK false again.
        transition(main, 2, "Sonnental Erlebnispark;1");
    }

    /** A header made inside a park shows the nearest parks again once the park is left. */
    @Test
    public void headerMadeInsideAParkSeesItLeft() throws Exception {
        logInNewUser("inside");
        // Server state and static flags both place the user in park 1 before home is built, so the
        // header starts in park mode.
        HttpClient.getHttpClient().create(UserEndpoint.class).setInPark(1).execute();
        GeofencesService.IN_PARK = true;
        GeofencesService.PARK_ID = 1;
        MainActivity main = home();
        TextView title = main.findViewById(R.id.currentParkTitleText);
        assertTrue(Screen.waitFor(() -> "Sonnental Erlebnispark".equals(title.getText().toString())));
        transition(main, 2, "Sonnental Erlebnispark;1");
        // After the exit the title falls back to the no-park text.
        assertTrue(Screen.waitFor(() -> main.getString(R.string.mainheader_no_park_detected).equals(title.getText().toString())));
    }

    /** Background location granted from the header's button starts the geofence service. */
    @Test
    public void backgroundLocationGrantStartsGeofences() throws Exception {
        logInNewUser("background");
        MainActivity main = homeWithLocation();
        while (shadowOf(app).getNextStartedService() != null) ;
        main.findViewById(R.id.backgroundLocalisation).performClick();
        // The permission request issued by the button click; its code and permissions are fed back
        // below.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(app).getNextStartedService();
        // Compares class names, with null standing for no service started.
        assertEquals(GeofencesService.class.getName(), started == null ? null : started.getComponent().getClassName());
    }

    /** No header target before a fix, a lost provider shows the failure. */
    @Test
    public void headerShowsLocationFailure() throws Exception {
        logInNewUser("leave");
        MainActivity main = homeWithLocation();
        // No fix yet, so tapping the header opens nothing.
        main.findViewById(R.id.currentParkLayout).performClick();
        assertNull(shadowOf(main).peekNextStartedActivity());

        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Disabling both providers makes the header show its failure text.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TextView next = main.findViewById(R.id.nextParkNameTextView);
        assertTrue(Screen.waitFor(() -> "Ortung fehlgeschlagen".equals(next.getText().toString())));
    }

    /** The app's share links open MainActivity, which opens the linked screen. */
    @Test
    public void deepLinksOpenTheirScreens() {
        assertEquals(1L, link(LINK + "park/1", ParkDetailActivity.class).getLongExtra("park", 0));
        // A second host is also routed to MainActivity and opens attraction 101.
        assertEquals(101L, link("https://ride-ratings.example/park/index.php?park-attraction/101", AttractionDetailActivity.class)
                .getLongExtra("attraction", 0));
        assertEquals(2L, link(LINK + "park-attraction-list/2", ParkAttractionsListActivity.class).getLongExtra("parkId", 0));
        // attraction-time needs no id and opens the full attractions list.
        assertNotNull(link(LINK + "attraction-time/", AttractionsListActivity.class));
    }

    /** A link without an id stays on home; other hosts are not ours. */
    @Test
    public void deepLinkIdsAndHosts() {
        // Non-numeric id "abc" in a park link.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "park/abc"))).setup().get();
        // Gives MainActivity time to act on the link before asserting that nothing was opened.
        Screen.settle(500);
        assertNull(opened(main, ParkDetailActivity.class));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.scrollViewHomeContent) instanceof MainFragment);
        // Null means no activity the package manager knows handles that host.
        assertNull(app.getPackageManager().resolveActivity(view("https://other.example/park/index.php?park/1"), 0));
    }

    /** At the 20th launch the app asks Play for the review and the default flyer pops up. */
    @Test
    public void twentiethLaunchAsksForReviewAndShowsFlyer() throws Exception {
        logInNewUser("launch");
        // launch(20) stores 19 and the Application's onCreate raises it to 20.
        MainActivity main = launch(20);
        assertTrue(Screen.waitFor(() -> reviewAsked()));
        // The flyer overlay receives a serializable FLYER extra.
        assertNotNull(started(main, FlyerOverlayActivity.class).getSerializableExtra("FLYER"));
    }

    /** No flyer up to the third launch, and the review only at exactly the 20th. */
    @Test
    public void launchExtrasOnlyAtTheirCounts() throws Exception {
        logInNewUser("counts");
        MainActivity third = launch(3);
        Screen.settle(1500);
        // After 1.5 seconds still no flyer at the third launch.
        assertNull(opened(third, FlyerOverlayActivity.class));
        // Launches 19 and 21 follow; reviewAsked then scans every service started in this test,
        // launch 3 included.
        launch(19);
        launch(21);
        Screen.settle(1000);
        assertFalse(reviewAsked());
    }

    /** A non-premium user sees the server's banner in place of AdMob; a tap opens its link. */
    @Test
    public void nonPremiumUserSeesServerBanners() throws Exception {
        logInNewUser("ads");
        MainActivity main = home();
        ImageView banner = main.findViewById(R.id.adsImageView);
        // A click listener on the banner signals that the server's banner has been applied.
        assertTrue(Screen.waitFor(banner::hasOnClickListeners));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        banner.performClick();
        // started with null matches the ACTION_VIEW intent whose data is the banner's link.
        assertEquals("https://sonnental.example/", started(main, null).getDataString());
    }

    /** A banner request answered with an error status falls back to AdMob. */
    @Test
    public void bannerErrorFallsBackToAdMob() {
        // Keeps the working client so it can be restored.
        Retrofit served = HttpClient.getHttpClient();
        // Rebases the API under "gone/", so the banner request is answered with an error status.
        HttpClient.retrofit = served.newBuilder().baseUrl(TestServer.start().apiUrl() + "gone/").build();
        try {
            MainActivity main = Screen.home();
            assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
            assertFalse(main.findViewById(R.id.adsImageView).hasOnClickListeners());
        } finally {
            // Restored in finally; otherwise every later test would talk to the failing base URL.
            HttpClient.retrofit = served;
        }
    }

    /** The banner task shows the banners in a ring, one per tick. */
    @Test
    public void bannersRotateInARing() throws Exception {
        MainActivity main = home();
        ImageView banner = main.findViewById(R.id.adsImageView);
        // Built directly with the server's banner list, so ticks can be driven by hand.
        AdsTimerTask task = new AdsTimerTask(banner,
                HttpClient.getHttpClient().create(AdsEndpoint.class).getBanner().execute().body().getBanner(), main);
        List<String> links = new ArrayList<>();
        for (int tick = 0; tick < 3; tick++) {
            task.run();
            // Lets the new image and click listener be applied before the click.
            Screen.settle(50);
            banner.performClick();
            links.add(started(main, null).getDataString());
        }
        // Two banners in a ring: the third tick wraps back to the first.
        assertEquals(List.of("https://sonnental.example/", "https://nordsee-abenteuer.example/", "https://sonnental.example/"), links);
    }

    /** A premium user sees no ads at all. */
    @Test
    public void premiumSeesNoAds() throws Exception {
        StandInServer server = TestServer.start();
        String premium = logInNewUser("premium");
        // The server marks this user premium; the app learns it only from its own requests.
        server.setPremium(premium, true);
        MainActivity main = home();
        // Waits until the app has fetched the premium state.
        assertTrue(Screen.waitFor(Settings::isPremium));
        // Extra time for the ad views to react to the new state.
        Screen.settle(500);
        assertEquals(View.GONE, main.findViewById(R.id.adsContainer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.adsImageView).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /** Registers a new account, then stores its keys as LoginActivity does; returns the name. */
    private String logInNewUser(String prefix) throws Exception {
        // nanoTime keeps names unique across tests that share one server.
        String name = prefix + System.nanoTime();
        RegisterMessage message = new RegisterMessage();
        message.setUsername(name);
        message.setEmail(name + "@example.org");
        // Password derived from the name, so the login below can rebuild it.
        message.setPassword("secret-" + name);
        // The register response is not checked; a failed registration shows up as a failed login.
        HttpClient.getHttpClient().create(RegisterEndpoint.class).register(message).execute();
        ApiKeyContent key = HttpClient.getHttpClient().create(LoginEndpoint.class)
                .login(new LoginMessage(name, "secret-" + name)).execute().body();
        // From here on HttpClient requests carry this user's keys.
        Settings.getInstance().create(app, key.getSecurityToken(), key.getApiKey());
        return name;
    }

    /** Starts the launcher and waits until all home feeds have answered. */
    private MainActivity home() {
        // visible() attaches the window, so views are laid out and clicks reach them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The overlay can be null before the layout is inflated, so both conditions are checked.
        assertTrue(Screen.waitFor(() -> main.findViewById(R.id.loadingOverlay) != null
                && main.findViewById(R.id.loadingOverlay).getVisibility() == View.GONE));
        return main;
    }

    /**
     * Grants coarse and fine location, then builds home, so the header starts with location
     * access.
     */
    private MainActivity homeWithLocation() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        return home();
    }

    /** A location fix from the providers the header and geofence client asked. */
    private void fix(double lat, double lng) {
        // Each provider gets the same fix, since the header and the geofence client may listen on
        // different providers.
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Delivers a geofence event (1 enter, 2 exit) to the app's transition service while home is on top. */
    private void transition(MainActivity main, int type, String fence) {
        // Fakes the running-task list with MainActivity on top, so the service sees home as the
        // top activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Transition type and the fence id travel as the extras GeofencingEvent reads.
        Intent event = new Intent(app, GeoFenceTransitionIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, type)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[]{fence});
        // Creates the service and delivers the intent with start id 1.
        Robolectric.buildService(GeoFenceTransitionIntentService.class, event).create().startCommand(0, 1);
        // Waits until IN_PARK matches the transition: true for 1, false for 2.
        assertTrue(Screen.waitFor(() -> GeofencesService.IN_PARK == (type == 1)));
    }

    /** Counts process starts up to the given launch (the Application counts) and opens the launcher. */
    private MainActivity launch(int count) {
        // Stores count - 1, because the Application's onCreate adds the current launch.
        Settings.getInstance().saveSettings(app, Settings.RUN_COUNT, (long) count - 1);
        ((Freizeitparkcheck) app).onCreate();
        // Unlike home(), the activity is not made visible and the test does not wait for its
        // feeds.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Consumes started services up to the first match, so a later call only sees services started
     * after it.
     */
    private boolean reviewAsked() {
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (REVIEW.equals(service.getAction())) return true;
        }
        return false;
    }

    private Intent view(String link) {
        // BROWSABLE is added as a browser would, so only browsable intent filters match.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** Opens a link as the system does (resolved through the manifest) and returns the screen it opened. */
    private Intent link(String link, Class<?> screen) {
        // Checks first that the manifest routes the link to MainActivity, then builds MainActivity
        // with it.
        Intent intent = view(link);
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return started(Robolectric.buildActivity(MainActivity.class, intent).setup().get(), screen);
    }

    /** The activity of the given class (null: a browser intent) the screen has started, or null. */
    private static Intent opened(Activity from, Class<?> screen) {
        // Each call removes the intent from the queue; non-matching intents are dropped for good.
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
            // A null screen matches any ACTION_VIEW intent; otherwise the component must be set
            // and match by class name.
            if (screen == null ? Intent.ACTION_VIEW.equals(next.getAction())
                    : next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    /** Waits for the screen to start an activity of the given class (null: a browser intent). */
    private static Intent started(Activity from, Class<?> screen) {
        // One-element array, because the lambda can only assign to an effectively final holder.
        Intent[] found = new Intent[1];
        // The result of waitFor is ignored; on timeout null is returned and the caller's assertion
        // or extra lookup fails.
        Screen.waitFor(() -> (found[0] = opened(from, screen)) != null);
        return found[0];
    }

    /**
     * The fragment currently in home's content slot, which the highscore button replaces.
     */
    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.scrollViewHomeContent);
    }

    /**
     * Row item for park ids and counts; the title is "Park " followed by the id.
     */
    private static UserLocationContent location(long park, long users) {
        UserLocationContent location = new UserLocationContent();
        location.setParkID(park);
        location.setCount(users);
        location.setTitle("Park " + park);
        return location;
    }

    /**
     * Text of a child view of a row, looked up by id.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

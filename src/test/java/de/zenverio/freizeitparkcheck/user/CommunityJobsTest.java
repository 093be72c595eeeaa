/*
 * Robolectric tests drive the community screens of the app against a local test server that is
 * started once for the class, and check both what the screens show and what the server stored
 * afterwards. Most tests first set up data through the API endpoints: they create accounts, check
 * in, post chat messages or upload images. They then open a screen from the home drawer or build
 * its activity directly, and click through it. Static helpers wait for lists and delayed
 * deliveries, build single row views, write a test picture and answer the picture picker. Static
 * flags of the app are cleared before each test, because they keep their values from one test to
 * the next.
 */
package de.zenverio.freizeitparkcheck.user;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.theartofdev.edmodo.cropper.CropImageView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.api.ChatEndpoint;
import de.zenverio.freizeitparkcheck.api.CheckInEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.LoginEndpoint;
import de.zenverio.freizeitparkcheck.api.PushEndpoint;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.message.ChatMessage;
import de.zenverio.freizeitparkcheck.api.message.LoginMessage;
import de.zenverio.freizeitparkcheck.api.result.ApiKeyContent;
import de.zenverio.freizeitparkcheck.api.result.HighscoreContent;
import de.zenverio.freizeitparkcheck.api.result.push.UserActivityContent;
import de.zenverio.freizeitparkcheck.chat.ChatActivity;
import de.zenverio.freizeitparkcheck.flyer.FlyerOverlayActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryCommentActivity;
import de.zenverio.freizeitparkcheck.highscore.HighscoreAdapter;
import de.zenverio.freizeitparkcheck.livenews.LiveNewsActivity;
import de.zenverio.freizeitparkcheck.livenews.LiveNewsDetailActivity;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.main.fragments.MainFlyerFragment;
import de.zenverio.freizeitparkcheck.main.fragments.main.MainFragment;
import de.zenverio.freizeitparkcheck.push.PushMessageType;
import de.zenverio.freizeitparkcheck.push.activity.UserActivityActivity;
import de.zenverio.freizeitparkcheck.settings.Credentials;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static de.zenverio.freizeitparkcheck.Screen.account;
import static de.zenverio.freizeitparkcheck.Screen.drawer;
import static de.zenverio.freizeitparkcheck.Screen.home;
import static de.zenverio.freizeitparkcheck.Screen.login;
import static de.zenverio.freizeitparkcheck.Screen.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Community: members, profile, highscores, chat, flyers, board, news, activity feed. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {

    /**
     * Runs once for the whole class, so every test talks to the same server and sees the data that
     * earlier tests left on it.
     */
    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    /**
     * Static fields keep their values across tests run in the same class loader, so the dialog
     * flag and the user gallery flag and list are reset to their starting values before each test.
     */
    @Before
    public void reset() {
        DialogUtil.dialogShown = false;
        UserGalleryActivity.USER_PROFILE = false;
        UserGalleryActivity.IMAGE_LIST = null;
    }

    /** Idles the main looper while moving the clock on, until the condition holds (for delayed deliveries). */
    public static boolean advance(BooleanSupplier condition) throws InterruptedException {
        // Makes at most 300 passes; each one moves the main looper's clock on by 50 ms and runs
        // what falls due, then sleeps 20 ms of real time so background network threads can answer.
        // That gives at most 15 s of simulated time before the loop gives up.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Evaluates the condition once more and returns it rather than asserting, so a caller that
        // gives up after the 300 passes receives false and wraps the call in assertTrue itself.
        return condition.getAsBoolean();
    }

    /**
     * Waits until the list has an adapter holding at least the given number of rows. With rows set
     * to 0 it only waits for an adapter to be attached.
     */
    public static ListView filled(Activity activity, int id, int rows) {
        ListView list = activity.findViewById(id);
        // The lambda reads the list found once before the wait, so the view with that id must
        // already exist when this helper is called.
        assertTrue(Screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows));
        return list;
    }

    /**
     * Builds a fresh row view with no view to recycle, and does not attach it to the list. A click
     * on it therefore works only through click listeners the adapter set on the row itself, not
     * through the list's item click handling.
     */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A picture file the picker hands back, left half red, right half blue. */
    public static Uri picture(String name, int width, int height) throws Exception {
        // Writes into the app's cache directory as name plus ".png" and overwrites any earlier
        // file of that name, so tests that reuse a name get a fresh picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns with x below width / 2 are red. For width 300, columns 0 to 149 are red
                // and columns 150 to 299 are blue; for an odd width the blue half is one column
                // wider.
                image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        // The test JVM has java.awt and ImageIO, so the PNG is encoded on the desktop JVM rather
        // than through Android's bitmap classes.
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /** Chooses the second entry (the device's pictures) of the open choice dialog and returns the picker's result. */
    public static void pickPicture(Activity activity, Uri picture) {
        // Precondition: the most recently shown dialog must be the AlertDialog with the source
        // list, otherwise the cast fails or the wrong list is clicked.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Hands the file Uri back through the activity's result callback as a successful pick,
        // just as the system picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }

    private static boolean crowned(CharSequence text) {
        // Only a Spanned text can carry spans, so a plain String always counts as not crowned.
        // Exactly one ImageSpan across the whole text is required; a name with no icon or with two
        // icons both give false.
        return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length == 1;
    }

    /** The member list from the drawer, searched by name; a row opens that member's profile. */
    @Test
    public void membersAreSearchedAndOpenTheProfile() throws Exception {
        login("anna", "anna-secret");
        MainActivity main = home();
        drawer(main, R.id.nav_members);
        ListView list = filled(main, R.id.membersList, 3);

        ((SearchView) main.findViewById(R.id.searchView)).setQuery("BE", false);
        Screen.settle(600);
        assertTrue(list.getAdapter().getCount() >= 3);
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("ben", false);
        // The three-letter query narrows the list to exactly one row, and the test waits for that
        // because filtering finishes some time after the query changes.
        assertTrue(Screen.waitFor(() -> list.getAdapter().getCount() == 1));

        row(list, 0).performClick();
        UserProfileActivity profile = opened(main, UserProfileActivity.class);
        assertTrue(Screen.waitFor(() -> "ben".equals(((TextView) profile.findViewById(R.id.username)).getText().toString())));
        // The default of 0 makes a missing extra fail the assertion, since the expected id is 2.
        assertEquals(2L, profile.getIntent().getLongExtra("USER_ID", 0));
    }

    /** A search typed just before leaving the members is dropped, and home stays. */
    @Test
    public void membersSearchLeftWithinTheDebounce() throws Exception {
        login("anna", "anna-secret");
        MainActivity main = home();
        drawer(main, R.id.nav_members);
        filled(main, R.id.membersList, 3);
        Throwable[] fatal = {null};
        // A crash in a callback that fires after the members screen is gone would reach this
        // thread's handler, so the handler records it and the test can fail with a clear assertion
        // instead of losing the error.
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> fatal[0] = e);
        try {
            ((SearchView) main.findViewById(R.id.searchView)).setQuery("ben", false);
            back(main);
            Screen.settle(600);
        } finally {
            // Restored in finally so that later tests on the same thread do not keep a handler
            // that swallows their errors.
            Thread.currentThread().setUncaughtExceptionHandler(null);
        }
        assertNull(fatal[0]);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.scrollViewHomeContent) instanceof MainFragment);
    }

    /** The own profile shows the stats and opens the check-in, g-force and gallery lists with the own id. */
    @Test
    public void ownProfileShowsStatsAndOpensItsLists() throws Exception {
        account();
        // Two park check-ins and one attraction check-in are made through the API before home
        // opens, so the profile has counts to show: 2 parks, 1 attraction.
        CheckInEndpoint checkIn = HttpClient.getHttpClient().create(CheckInEndpoint.class);
        checkIn.checkInPark(1).execute();
        checkIn.checkInPark(2).execute();
        checkIn.checkInAttraction(101).execute();
        MainActivity main = home();
        main.clickOnAvatar(null);
        UserProfileActivity profile = opened(main, UserProfileActivity.class);
        Button parks = profile.findViewById(R.id.buttonVisitedParks);
        // The parks button text ends with " 2", matching the two park check-ins made above.
        assertTrue(Screen.waitFor(() -> parks.getText().toString().endsWith(" 2")));

        parks.performClick();
        Activity parkList = opened(profile, UserParkCheckInActivity.class);
        assertTrue(Screen.waitFor(() -> Screen.texts(parkList.findViewById(R.id.parkCheckInList)).contains("Deutschland (2)")));
        profile.findViewById(R.id.buttonVisitedAtts).performClick();
        Activity attractions = opened(profile, UserAttractionCheckInActivity.class);
        assertTrue(Screen.waitFor(() -> Screen.texts(attractions.findViewById(R.id.parkCheckInList)).contains("Sonnental Erlebnispark (1)")));
        profile.findViewById(R.id.buttonGForce).performClick();
        // A default of -1 cannot equal a real user id, so if the extra is missing the assertion
        // fails instead of passing by chance.
        assertEquals(Settings.USER_ID, shadowOf(profile).getNextStartedActivity().getLongExtra("userId", -1));

        profile.onGalleryClick(null);
        UserGalleryActivity gallery = opened(profile, UserGalleryActivity.class);
        // The upload button is visible because this is the account's own gallery.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.uploadButton).getVisibility());
    }

    /** The own avatar is picked, rotated both ways and cropped in the cropper, then uploaded. */
    @Test
    public void avatarIsCroppedRotatedAndUploaded() throws Exception {
        UserProfileActivity profile = avatarPicked();

        CropImageView cropper = profile.findViewById(R.id.cropImageView);
        assertNotNull(cropper);
        // Rotating left and then right turns the picture back to its first orientation before the
        // crop.
        profile.findViewById(R.id.crop_image_menu_rotate_left).performClick();
        profile.findViewById(R.id.crop_image_menu_rotate_right).performClick();
        profile.findViewById(R.id.crop_image_menu_crop).performClick();
        // Cropping first shows a progress dialog, which must then close once the upload has
        // finished.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Screen.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // Once the upload is done the cropper view is gone from the profile.
        assertTrue(profile.findViewById(R.id.cropImageView) == null);

        // Reads the avatar through the API, so the check is made on what the server stored rather
        // than on what the screen shows.
        String avatar = HttpClient.getHttpClient().create(UserEndpoint.class).getUser().execute().body().getAvatar();
        assertTrue(avatar, avatar.contains("/avatar/"));
        java.awt.image.BufferedImage uploaded = ImageIO.read(new java.net.URL(avatar));
        // The source picture is 300 by 200, so a longest side of at most 200 shows the upload was
        // scaled down or cropped.
        assertTrue(Math.max(uploaded.getWidth(), uploaded.getHeight()) <= 200);
    }

    /** An avatar upload the server refuses (a session it no longer knows gives its 401) ends the spinner with the error dialog. */
    @Test
    public void refusedAvatarUploadShowsTheError() throws Exception {
        UserProfileActivity profile = avatarPicked();
        // Switches the shared client to credentials the server does not know, after the cropper is
        // already open, so only the upload itself is refused.
        HttpClient.addBasicAuth(new Credentials("stale-key", "stale-token"));
        profile.findViewById(R.id.crop_image_menu_crop).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(Screen.waitFor(() -> !loading.isShowing()));
        // The error must be a different dialog from the progress dialog captured above, and it
        // must be showing.
        assertTrue(ShadowDialog.getLatestDialog() != loading && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the own profile as a new account and picks a picture for the avatar, which opens the cropper. */
    private static UserProfileActivity avatarPicked() throws Exception {
        account();
        // Grants storage reading up front, so tapping the avatar goes straight to the source
        // choice instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Built directly without an extra, unlike profiles opened from home; this profile must
        // then offer the avatar for editing.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().visible().get();
        Screen.settle(500);
        profile.findViewById(R.id.userAvatarImageView).performClick();
        // A 300 by 200 picture, wider than it is tall, so the cropper has a non-square source.
        pickPicture(profile, picture("avatar", 300, 200));
        return profile;
    }

    /** Highscore tabs from the drawer; "my position" scrolls the park list to the own row. */
    @Test
    public void highscoresJumpToTheOwnRow() throws Exception {
        account();
        // A park check-in gives the new account a row in the park highscore.
        HttpClient.getHttpClient().create(CheckInEndpoint.class).checkInPark(3).execute();
        MainActivity main = home();
        drawer(main, R.id.nav_highscore);
        ListView parks = filled(main, R.id.tab_park_container, 1);
        // A minimum of 0 only waits for the attraction tab's adapter to exist, because this
        // account has no attraction check-ins.
        filled(main, R.id.tab_attraction_container, 0);
        List<HighscoreContent> rows = ((HighscoreAdapter) parks.getAdapter()).getData();
        int own = 0;
        // Finds the index of the own row. If that row is missing, get throws once the index passes
        // the end of the list.
        while (rows.get(own).getUserID() != Settings.USER_ID) {
            own++;
        }

        shadowOf(main).clickMenuItem(R.id.myPositionButton);
        // The loop changes own, so a lambda cannot read it; it reads this copy, which does not
        // change.
        int expected = own;
        assertTrue(Screen.waitFor(() -> shadowOf(parks).getSmoothScrolledPosition() == expected));
    }

    /** The chat from the drawer sends a message and reloads on a chat push; empty text is refused. */
    @Test
    public void chatSendsAndRefreshesOnPush() throws Exception {
        // The first account's name is kept so the test can later log in as it and post a reply
        // from the other side.
        String other = account();
        account();
        MainActivity main = home();
        drawer(main, R.id.nav_chat);
        ChatActivity chat = opened(main, ChatActivity.class);
        ListView list = filled(chat, R.id.chat, 2);
        // The chat scrolls smoothly to new messages; frames then advance only when a test moves the clock.
        ShadowChoreographer.setPaused(true);
        int before = list.getAdapter().getCount();
        // Looks up the message field inside the send button's parent, so the field found is the
        // one next to that button.
        EditText text = (EditText) ((ViewGroup) chat.findViewById(R.id.button2).getParent()).findViewById(R.id.message);

        chat.findViewById(R.id.button2).performClick();
        // Sending with no text posts nothing and only shows the empty-field toast.
        assertEquals(chat.getString(R.string.empty_filed), ShadowToast.getTextOfLatestToast());
        text.setText("Hallo zusammen");
        chat.findViewById(R.id.button2).performClick();
        assertTrue(Screen.waitFor(() -> list.getAdapter().getCount() == before + 1));
        // After a successful post the message field is cleared.
        assertEquals("", text.getText().toString());

        // Logs in as the other account using the same password for both, and uses a separate raw
        // HTTP call so that the shared client keeps the credentials the chat screen uses.
        ApiKeyContent key = HttpClient.getHttpClient().create(LoginEndpoint.class).login(new LoginMessage(other, "secret1")).execute().body();
        new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(System.getProperty("api.url") + "chat.php")
                .header("Authorization", okhttp3.Credentials.basic(key.getApiKey(), key.getSecurityToken()))
                .post(okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json"), "{\"message\":\"Antwort\"}")).build()).execute().close();
        // Broadcasts the chat push intent the app listens for, which should make the chat reload
        // and show the reply.
        chat.sendBroadcast(new Intent(PushMessageType.CHAT.getIntent()));
        // Uses advance rather than waitFor, because frames are paused and the reload only arrives
        // once the clock is moved on.
        assertTrue(advance(() -> list.getAdapter().getCount() == before + 2));
    }

    /** A post the server refuses (a blank text gives its 400) keeps the typed text and the list, and says so. */
    @Test
    public void refusedChatPostKeepsTextAndList() throws Exception {
        ShadowChoreographer.setPaused(true);
        account();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().visible().get();
        ListView list = chat.findViewById(R.id.chat);
        assertTrue(advance(() -> list.getAdapter().getCount() > 0));
        int before = list.getAdapter().getCount();
        EditText text = (EditText) ((ViewGroup) chat.findViewById(R.id.button2).getParent()).findViewById(R.id.message);
        // Whitespace only; this still reaches the server, which answers with its 400.
        text.setText("   ");
        chat.findViewById(R.id.button2).performClick();
        // The refusal is shown as the generic unknown-error toast.
        assertTrue(advance(() -> chat.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("   ", text.getText().toString());
        assertEquals(before, list.getAdapter().getCount());
    }

    /** The chat shows a premium sender's name with the crown. */
    @Test
    public void chatCrownsPremiumSenders() throws Exception {
        ShadowChoreographer.setPaused(true);
        String premium = account();
        // start returns the server here as well, so the test can mark the first account as
        // premium.
        TestServer.start().setPremium(premium, true);
        // Posts as the premium account before the next account is created, so the chat holds at
        // least one message from that account.
        HttpClient.getHttpClient().create(ChatEndpoint.class).postMessage(new ChatMessage("Mit Krone")).execute();
        account();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().visible().get();
        ListView list = chat.findViewById(R.id.chat);
        // At least three rows are awaited so that the premium message is present.
        assertTrue(advance(() -> list.getAdapter().getCount() >= 3));
        boolean premiumCrowned = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = row(list, i).findViewById(R.id.username);
            // Rows are matched by a username that starts with the premium account's name. Every
            // other name must not carry the crown; rows without a username view are skipped.
            if (name != null && name.getText().toString().startsWith(premium)) {
                premiumCrowned = crowned(name.getText());
            } else if (name != null) {
                assertFalse(crowned(name.getText()));
            }
        }
        assertTrue(premiumCrowned);
    }

    /** Flyers from the drawer; a flyer opens, links to its page and is no longer new. */
    @Test
    public void flyerOpensAndIsSeen() throws Exception {
        account();
        MainActivity main = home();
        drawer(main, R.id.nav_flyer);
        ListView list = filled(main, R.id.flyerList, 2);
        // Before it has been opened, the first flyer is marked as new.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.newLabel).getVisibility());

        row(list, 0).performClick();
        FlyerOverlayActivity flyer = opened(main, FlyerOverlayActivity.class);
        flyer.findViewById(R.id.flyerImageView).performClick();
        Intent web = shadowOf(flyer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Tapping the flyer image opens its page in a browser through a VIEW intent with an https
        // address.
        assertTrue(web.getDataString().startsWith("https://"));
        // Gives the request that marks the flyer as seen time to finish before the list is loaded
        // again.
        Screen.settle(500);

        // Going home and then back to flyers builds the list again from fresh data.
        drawer(main, R.id.nav_home);
        drawer(main, R.id.nav_flyer);
        ListView again = filled(main, R.id.flyerList, 2);
        assertTrue(Screen.waitFor(() -> row(again, 0).findViewById(R.id.newLabel).getVisibility() != View.VISIBLE));
        // Only the flyer that was opened loses its new label; the second one stays new.
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.newLabel).getVisibility());
    }

    /** Flyers left before their list arrives leave home standing. */
    @Test
    public void flyersLeftBeforeTheirListArrives() throws Exception {
        account();
        MainActivity main = home();
        // The pending transaction is run at once, so the flyer fragment is attached and has asked
        // for its list before back is pressed.
        main.startFragment(new MainFlyerFragment());
        main.getSupportFragmentManager().executePendingTransactions();
        back(main);
        // Waits 1000 ms so the list answer arrives after the fragment has already been left.
        Screen.settle(1000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.scrollViewHomeContent) instanceof MainFragment);
    }

    /** Presses back on home's screen stack at once, before any answer pending is handled. */
    private static void back(MainActivity main) {
        main.onBackPressed();
        // Runs the back stack pop at once, so home is showing again before any answer still in
        // flight comes back.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Community links open outside; the forum entry opens the board logged in automatically. */
    @Test
    public void communityLinksAndBoardLogIn() throws Exception {
        account();
        MainActivity main = home();
        drawer(main, R.id.nav_community);
        // The community list needs at least nine rows before its entries are used by position.
        ListView list = filled(main, R.id.communityList, 9);
        row(list, 1).performClick();
        // The second entry opens an email link outside the app.
        assertEquals("mailto", shadowOf(main).getNextStartedActivity().getData().getScheme());

        row(list, 0).performClick();
        // The web view is waited for because the board page is loaded only after the login details
        // are fetched.
        assertTrue(Screen.waitFor(() -> main.findViewById(R.id.webView) != null
                && shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl() != null));
        String url = shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
        // The board address must carry the API key and must end with the own user id.
        assertTrue(url, url.contains("apiKey=") && url.endsWith("userID=" + Settings.USER_ID));
    }

    /** The board shows the plain portal page to a guest. */
    @Test
    public void boardIsPlainForGuests() {
        // Clears every stored setting, which also drops the logged-in account, so home opens as a
        // guest.
        Settings.getInstance().clear(RuntimeEnvironment.getApplication());
        Settings.getInstance().saveSettings(RuntimeEnvironment.getApplication(), Settings.RUN_SETUP, 0L);
        MainActivity main = home();
        drawer(main, R.id.nav_community);
        row(filled(main, R.id.communityList, 9), 0).performClick();
        assertTrue(Screen.waitFor(() -> main.findViewById(R.id.webView) != null
                && shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl() != null));
        // A guest gets the portal's start page without any login parameters.
        assertEquals("https://www.parkportal.example/", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** Live news from the drawer; a message opens in full and is marked read. */
    @Test
    public void liveNewsOpensAndIsRead() throws Exception {
        account();
        MainActivity main = home();
        drawer(main, R.id.nav_livenews);
        LiveNewsActivity news = opened(main, LiveNewsActivity.class);
        ViewGroup rows = news.findViewById(R.id.newsContainer);
        // The news rows are added as child views once the news list has loaded, so the test waits
        // for at least one.
        assertTrue(Screen.waitFor(() -> rows.getChildCount() > 0));

        rows.getChildAt(0).performClick();
        LiveNewsDetailActivity detail = opened(news, LiveNewsDetailActivity.class);
        assertTrue(Screen.texts(detail.getWindow().getDecorView()).contains("Die Parks starten in die neue Saison."));
        // Polls the server's activity feed until no admin entry is unread, because marking as read
        // happens after the detail opens.
        assertTrue(Screen.waitFor(() -> !feed().stream().anyMatch(a -> "admin".equals(a.getType()) && a.isUnread())));
    }

    /**
     * Reads the first page of the activity feed with the client's current credentials.
     */
    private static List<UserActivityContent> feed() {
        try {
            return HttpClient.getHttpClient().create(PushEndpoint.class).getActivity(0).execute().body().getMessages();
        } catch (java.io.IOException e) {
            // A BooleanSupplier cannot throw a checked exception, so the IOException is wrapped
            // for use inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first position whose entry has the given type. If no entry has it, the test
     * fails with the type as the message.
     */
    private static int position(ListView list, String type) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (type.equals(((UserActivityContent) list.getAdapter().getItem(i)).getType())) {
                return i;
            }
        }
        throw new AssertionError(type);
    }

    /** The activity feed lists a like and a comment on the own image; rows open them; all are marked read. */
    @Test
    public void activityFeedOpensContentAndMarksAllRead() throws Exception {
        String owner = account();
        // The owner uploads an image; a second account then likes and comments on it, so the
        // owner's feed gets one entry of each kind.
        long image = de.zenverio.freizeitparkcheck.gallery.GalleryJobsTest.upload();
        account();
        de.zenverio.freizeitparkcheck.gallery.GalleryJobsTest.likeAndComment(image);
        // Logs back in as the image owner with the same password the accounts use, so the feed
        // shown is the owner's.
        login(owner, "secret1");
        MainActivity main = home();
        drawer(main, R.id.nav_activity);
        UserActivityActivity activity = opened(main, UserActivityActivity.class);
        // Five rows are awaited before positions are looked up, so the like and comment entries
        // are present.
        ListView list = filled(activity, R.id.newsList, 5);
        List<String> texts = Screen.texts(activity.findViewById(R.id.newsList));
        assertTrue(texts.toString(), texts.contains("Schönes Bild!"));

        row(list, position(list, "commentImage")).performClick();
        // The comment row opens the comments for the uploaded image's id.
        assertEquals(image, opened(activity, GalleryCommentActivity.class).getIntent().getLongExtra("IMAGE_ID", 0));
        row(list, position(list, "likeImage")).performClick();
        opened(activity, GalleryActivity.class);
        // The like row opens the gallery with a static image list whose first entry is the liked
        // image.
        assertEquals(image, GalleryActivity.IMAGE_LIST.get(0).getImageID());

        shadowOf(activity).clickMenuItem(R.id.clearAll);
        // Clearing all is checked on the server's feed, where no entry may stay unread.
        assertTrue(Screen.waitFor(() -> feed().stream().noneMatch(UserActivityContent::isUnread)));
    }
}

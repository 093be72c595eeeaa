/*
 * Robolectric tests for the settings screen, the Plus subscription, the web radio service, login
 * switching and push handling, run against the test server and the billing stub reset by
 * TestServer.billing. Each test starts logged out with settings cleared. show builds MainActivity
 * and swaps in a drawer fragment. The push tests feed FCMPushClientService data maps built by push
 * and read the posted notifications through the NotificationManager shadow, then open each
 * notification's intent in a fresh MainActivity to see which screen it starts.
 */
package de.zenverio.freizeitparkcheck.settings;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.activity.AboutActivity;
import de.zenverio.freizeitparkcheck.activity.Privacy2Activity;
import de.zenverio.freizeitparkcheck.activity.Terms2Activity;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.LoginEndpoint;
import de.zenverio.freizeitparkcheck.api.PushEndpoint;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.api.message.LoginMessage;
import de.zenverio.freizeitparkcheck.api.result.ApiKeyContent;
import de.zenverio.freizeitparkcheck.api.result.RadioContent;
import de.zenverio.freizeitparkcheck.api.result.push.PushSettingsResult;
import de.zenverio.freizeitparkcheck.chat.ChatActivity;
import de.zenverio.freizeitparkcheck.flyer.FlyerOverlayActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryActivity;
import de.zenverio.freizeitparkcheck.gallery.GalleryCommentActivity;
import de.zenverio.freizeitparkcheck.livenews.LiveNewsDetailActivity;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.main.fragments.MainRadioFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainSettingsFragment;
import de.zenverio.freizeitparkcheck.plus.PlusSubscribeActivity;
import de.zenverio.freizeitparkcheck.plus.ServerPurchaseVerifier;
import de.zenverio.freizeitparkcheck.push.FCMPushClientService;
import de.zenverio.freizeitparkcheck.push.settings.PushSettingsActivity;
import de.zenverio.freizeitparkcheck.radio.WebRadioService;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.solovyev.android.checkout.EmptyRequestListener;
import org.solovyev.android.checkout.Purchase;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, Plus, web radio and push. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {

    /**
     * The application context, set before each test and used for settings and system services.
     */
    private Context ctx;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void loggedOut() {
        ctx = RuntimeEnvironment.getApplication();
        // The billing stub is reset before each test, so purchase tests start from a known store
        // state.
        TestServer.billing();
        Settings.getInstance().clear(ctx);
        DialogUtil.dialogShown = false;
    }

    /** Starts MainActivity and shows a drawer screen through its startFragment, as the drawer does. */
    static MainActivity show(Fragment fragment) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The long pause lets the main screen finish its startup work before the fragment replaces
        // what it shows; the shorter one lets the new fragment load.
        Screen.settle(1500);
        main.startFragment(fragment);
        Screen.settle(500);
        return main;
    }

    /** The settings switches are stored, status, push settings and the info screens open. */
    @Test
    public void settingsJob() throws Exception {
        Screen.login("anna", "anna-secret");
        MainActivity main = show(new MainSettingsFragment());
        Switch gps = main.findViewById(R.id.switch_no_gps);
        Switch fence = main.findViewById(R.id.switch_no_geofence);
        // Both location switches start on for a fresh login.
        assertTrue(gps.isChecked() && fence.isChecked());
        // Turning GPS off stores "false" for both GPS and geofences and disables the geofence
        // switch. The "?" default only appears if a key was never written.
        gps.performClick();
        assertEquals("false", Settings.getInstance().getSettings(ctx, Settings.ENABLE_GPS, "?"));
        assertEquals("false", Settings.getInstance().getSettings(ctx, Settings.ENABLE_GEOFENCES, "?"));
        assertFalse(fence.isEnabled());
        main.findViewById(R.id.switch_to_waiting_time).performClick();
        assertEquals("true", Settings.getInstance().getSettings(ctx, Settings.TO_WAITING_TIME, "?"));

        main.findViewById(R.id.statusButton).performClick();
        Activity status = Screen.follow(main);
        // The status screen shows the planned events the server reports.
        assertTrue(Screen.waitFor(() -> Screen.texts(status.findViewById(R.id.plannedEventsList)).contains("Wartungsarbeiten")));

        main.findViewById(R.id.pushButton).performClick();
        Activity push = Screen.follow(main);
        Switch chat = push.findViewById(R.id.chatSwitch);
        // The chat switch starts disabled until the push settings load, then shows on.
        assertTrue(Screen.waitFor(() -> chat.isEnabled() && chat.isChecked()));
        chat.performClick();
        // After the tap the switch is disabled while the change is saved. Waiting for it to be
        // enabled again means the server call has ended.
        assertTrue(Screen.waitFor(chat::isEnabled));
        // The server now reports chat pushes as off.
        assertFalse(HttpClient.getHttpClient().create(PushEndpoint.class).getSettings().execute().body()
                .getSettings().get(PushSettingsResult.PushType.CHAT));

        // The two arrays pair up by index: each button must open the screen at the same position.
        int[] buttons = {R.id.darkModeButton, R.id.aboutButton, R.id.licenseButton, R.id.privacyButton, R.id.termsButton};
        Class<?>[] screens = {DarkModeSettingsActivity.class, AboutActivity.class, LicenseActivity.class, Privacy2Activity.class, Terms2Activity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], Screen.follow(main).getClass());
        }
        main.findViewById(R.id.faqButton).performClick();
        // FAQ opens an ACTION_VIEW intent instead of an app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** Logged out: no logout button, push settings ask for the login first. */
    @Test
    public void settingsLoggedOutAskForLogin() {
        // Setup is skipped without any login, so the screen runs logged out.
        Settings.getInstance().saveSettings(ctx, Settings.RUN_SETUP, 0L);
        MainActivity main = show(new MainSettingsFragment());
        assertEquals(View.GONE, main.findViewById(R.id.logout).getVisibility());
        main.findViewById(R.id.pushButton).performClick();
        // Push settings open a login prompt with a yes button.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_yes));
        // Every queued start is drained, and none may target PushSettingsActivity; intents without
        // a component are allowed.
        for (Intent next = shadowOf(main).getNextStartedActivity(); next != null; next = shadowOf(main).getNextStartedActivity()) {
            assertTrue(next.getComponent() == null || !PushSettingsActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    /** The Plus screen lists the trial and the store's products; the trial is refused, a purchase ends unpaid, verification refuses. */
    @Test
    public void plusJob() throws Exception {
        Screen.login("carla", "carla-secret");
        MainActivity main = Screen.home();
        Screen.drawer(main, R.id.nav_plus);
        assertTrue(Screen.waitFor(() -> main.findViewById(R.id.plusStatusTextView) != null));
        // A fresh account is shown as a standard member.
        assertTrue(Screen.texts(main.findViewById(R.id.plusStatusTextView)).contains("Standard-Mitglied"));
        main.findViewById(R.id.plusSubscribeButton).performClick();
        Activity plus = Screen.opened(main, PlusSubscribeActivity.class);
        LinearLayout products = plus.findViewById(R.id.products_container);
        // Three product rows: the trial and two store products, each shown as a title and a price.
        assertTrue(Screen.waitFor(() -> products.getChildCount() == 3));
        assertEquals(List.of("3 Tage kostenlos testen", "Kostenlos", "Plus für einen Monat", "2.99 EUR", "Plus für ein Jahr", "19.99 EUR"),
                Screen.texts(products));

        // The trial tap is refused: after a pause and a reload, the user is still not premium.
        products.getChildAt(0).performClick();
        Screen.settle(1000);
        Screen.reload();
        assertFalse(Settings.isPremium());
        // A store purchase ends in the purchase error dialog and leaves the status unchanged.
        products.getChildAt(1).performClick();
        assertTrue(Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && plus.getString(R.string.plus_purchase_error).equals(Screen.dialogMessage())));
        Screen.reload();
        assertFalse(Settings.isPremium());
        assertTrue(Screen.texts(plus.findViewById(R.id.status_value_label)).contains("Standard-Mitglied"));
        // fromJson is private and static in the checkout library, so it is called through
        // reflection to build a Purchase without a store.
        Method fromJson = Purchase.class.getDeclaredMethod("fromJson", String.class, String.class);
        fromJson.setAccessible(true);
        Purchase p = (Purchase) fromJson.invoke(null, "{\"productId\":\"plus_1_month\",\"purchaseToken\":\"t1\",\"orderId\":\"o1\",\"purchaseTime\":1,\"purchaseState\":0}", "");
        // The server verifier refuses one unpaid purchase and refuses more than one purchase with
        // a separate message.
        assertEquals("Purchase Invalid", verify(Collections.singletonList(p)));
        assertEquals("Only one Product allowed.", verify(Arrays.asList(p, p)));
    }

    private static String verify(List<Purchase> purchases) {
        // A one-slot array lets the anonymous listener hand its outcome back to this method.
        String[] got = new String[1];
        new ServerPurchaseVerifier().verify(purchases, new EmptyRequestListener<List<Purchase>>() {
            @Override public void onSuccess(List<Purchase> r) { got[0] = "ok"; }
            @Override public void onError(int code, Exception e) { got[0] = e.getMessage(); }
        });
        // The wait's result is ignored. If the listener never fires, null comes back and the
        // caller's assertEquals fails.
        Screen.waitFor(() -> got[0] != null);
        return got[0];
    }

    /** The radio schedule is listed with its lengths; play starts the stream service, stop ends it. */
    @Test
    public void radioJob() {
        // Every data source reports a duration of 3,600,000 ms, one hour, and no preparation
        // delay, so the player can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        MainActivity main = show(new MainRadioFragment());
        ListView list = main.findViewById(R.id.radioScheduleList);
        assertTrue(Screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
        Screen.settle(200);
        List<String> rows = Screen.texts(list);
        // The schedule rows show a name and two lengths, "04:00" and "02:00".
        assertTrue(rows.contains("Parkmusik am Morgen") && rows.contains("04:00") && rows.contains("02:00"));

        TextView state = main.findViewById(R.id.RadioStatusText);
        main.findViewById(R.id.playPauseButton).performClick();
        // The service is built from the intent the play button queued; startCommand runs with
        // flags 0 and start id 1.
        ServiceController<WebRadioService> radio = Robolectric.buildService(WebRadioService.class,
                shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
        Screen.settle(200);
        assertEquals(main.getString(R.string.radioStatusAktiv), state.getText().toString());
        // The service's private mediaPlayer is read by reflection to check that it plays.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(radio.get(), "mediaPlayer")).isPlaying());

        main.findViewById(R.id.playPauseButton).performClick();
        // The second tap asks to stop the service. destroy is then called by hand so the service's
        // teardown runs and clears serviceIsRunning.
        assertEquals(WebRadioService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        radio.destroy();
        assertFalse(WebRadioService.serviceIsRunning);
        assertEquals(main.getString(R.string.radioStatusGetrennt), state.getText().toString());
    }

    /** An unreachable stream plays nothing and crashes nothing; a schedule entry without name and day still parses. */
    @Test
    public void radioWithoutStreamOrFullEntry() throws Exception {
        // Setting the stream's data source now throws an IOException, as if the stream were
        // unreachable.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://webradio.stream.example/live"), new IOException("unreachable"));
        ServiceController<WebRadioService> radio = Robolectric.buildService(WebRadioService.class).create().startCommand(0, 1);
        Screen.settle(200);
        // The service survives the failure, and its player does not play.
        assertFalse(((MediaPlayer) ReflectionHelpers.getField(radio.get(), "mediaPlayer")).isPlaying());
        radio.destroy();

        RadioContent entry = new RadioContent();
        entry.setData(new JSONObject("{\"hour\":8}"));
        // An entry with only an hour must not render missing fields as "null".
        assertFalse(entry.getTime().contains("null"));
    }

    /** A new login over stored credentials authenticates as the new user. */
    @Test
    public void newLoginReplacesStoredCredentials() throws Exception {
        Screen.login("anna", "anna-secret");
        // A second user logs in through the API directly, and create stores its token and key over
        // the first user's.
        ApiKeyContent ben = HttpClient.getHttpClient().create(LoginEndpoint.class).login(new LoginMessage("ben", "ben-secret")).execute().body();
        Settings.getInstance().create(ctx, ben.getSecurityToken(), ben.getApiKey());
        // The next call authenticates as the second user, so the client reads the stored
        // credentials fresh.
        assertEquals("ben", HttpClient.getHttpClient().create(UserEndpoint.class).getUser().execute().body().getUsername());
    }

    /**
     * Builds an FCM data map. For example, push("chat", 5, 0, "T chat") gives customProperties
     * {"type":"chat","objectID":5,"containerID":0}, along with a message, a title and playSound.
     */
    private static Map<String, String> push(String type, long object, long container, String title) {
        Map<String, String> data = new HashMap<>();
        data.put("message", "Text " + title);
        data.put("notificationTitle", title);
        data.put("playSound", "true");
        data.put("customProperties", "{\"type\":\"" + type + "\",\"objectID\":" + object + ",\"containerID\":" + container + "}");
        return data;
    }

    private List<Notification> notifications() {
        // All notifications posted so far, read through the NotificationManager shadow.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Each routed push type becomes a notification whose intent MainActivity opens at its content. */
    @Test
    public void pushJob() throws Exception {
        Screen.login("anna", "anna-secret");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        FCMPushClientService service = Robolectric.buildService(FCMPushClientService.class).create().get();
        // The columns are: push type, objectID, containerID, expected activity, expected extra
        // key, and expected extra value, or null to check only that the key is present. The like
        // case expects an Integer 0 where the others expect Longs, and assertEquals on objects
        // compares the boxed types too.
        Object[][] cases = {{"chat", 5, 0, ChatActivity.class, "CHAT_MSG", 5L}, {"deal", 1, 0, FlyerOverlayActivity.class, "FLYER", null},
                {"commentImage", 7, 1, GalleryCommentActivity.class, "IMAGE_ID", 1L}, {"likeImage", 9, 1, GalleryActivity.class, "SELECTED_IMAGE", 0},
                {"admin", 1, 0, LiveNewsDetailActivity.class, "NEWS", null}};
        for (Object[] c : cases) {
            service.onMessageReceived(new RemoteMessage(push((String) c[0], (Integer) c[1], (Integer) c[2], "T " + c[0])));
            // Each case is found by its own title, "T " plus the type, because notifications from
            // earlier cases stay posted.
            Notification n = notifications().stream().filter(x -> ("T " + c[0]).equals(x.extras.getString(Notification.EXTRA_TITLE)))
                    .findFirst().get();
            // The last saved intent is the one that ends up on top, and MainActivity is built with
            // it.
            Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intents[intents.length - 1]).setup().get();
            // MainActivity forwards the push to the content screen, so its next started activity
            // is checked.
            assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(((Class<?>) c[3]).getName(), next.getComponent().getClassName());
            assertTrue(next.hasExtra((String) c[4]));
            if (c[5] != null) assertEquals(c[5], next.getExtras().get((String) c[4]));
        }
        // Five broadcasts carry a "message" extra, matching the five cases.
        assertEquals(5, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> i.hasExtra("message")).count());
    }

    /** Logged out, silent, pure data and unknown-type pushes show nothing; chat pushes merge into one notification with a count. */
    @Test
    public void pushRules() throws Exception {
        FCMPushClientService service = Robolectric.buildService(FCMPushClientService.class).create().get();
        // Without a login, a push posts nothing.
        service.onMessageReceived(new RemoteMessage(push("chat", 1, 0, "logged out")));
        assertEquals(0, notifications().size());

        Screen.login("ben", "ben-secret");
        // An empty message with playSound off is a silent push.
        Map<String, String> silent = push("chat", 1, 0, "");
        silent.put("message", "");
        silent.put("playSound", "false");
        service.onMessageReceived(new RemoteMessage(silent));
        // With only customProperties left, the push is pure data.
        Map<String, String> data = push("chat", 1, 0, "");
        data.remove("message");
        data.remove("notificationTitle");
        data.remove("playSound");
        service.onMessageReceived(new RemoteMessage(data));
        service.onMessageReceived(new RemoteMessage(push("unknownType", 1, 0, "Neu")));
        // None of the silent, data-only or unknown-type pushes posted a notification.
        assertEquals(0, notifications().size());

        service.onMessageReceived(new RemoteMessage(push("chat", 1, 0, "Chat")));
        service.onMessageReceived(new RemoteMessage(push("chat", 2, 0, "Chat")));
        List<Notification> shown = notifications();
        // Two chat pushes for different objects merge into one notification, and the count goes
        // into its title.
        assertEquals(1, shown.size());
        assertEquals("Chat (2)", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // cancelChatNotifications removes the merged notification.
        FCMPushClientService.cancelChatNotifications(ctx);
        assertEquals(0, notifications().size());
    }
}

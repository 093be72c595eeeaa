/*
 * Robolectric tests for the start and account flows, against the local test server. Before each
 * test the settings, the premium flag, the download cache, the dialog flag and the static park
 * fields are reset, so every test starts from a fresh install. Activities are built directly and
 * their started intents are read from the shadows; next consumes the queue until it finds an
 * activity intent with a component. The helpers logIn, type, register and pick encode the waits
 * the screens need, such as the registration form fading out and back in, and the drawer having to
 * finish closing.
 */
package de.zenverio.freizeitparkcheck.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.activity.LoginActivity;
import de.zenverio.freizeitparkcheck.activity.Privacy2Activity;
import de.zenverio.freizeitparkcheck.activity.RegisterActivity;
import de.zenverio.freizeitparkcheck.activity.Terms2Activity;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.main.fragments.MainParksFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainSettingsFragment;
import de.zenverio.freizeitparkcheck.main.fragments.main.MainFragment;
import de.zenverio.freizeitparkcheck.parks.map.MapsActivity;
import de.zenverio.freizeitparkcheck.settings.DownloadSettings;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.setup.SetupActivity;
import de.zenverio.freizeitparkcheck.user.UserProfileActivity;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and account: first run, login, registration, guest access, setup, logout and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The server is started once for the class; drawerNavigatesForLoggedInUser calls start again
     * to reach the same server and change a user's premium flag.
     */
    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void reset() {
        // Clearing the settings removes the credentials and RUN_SETUP, so without a stored value
        // setup counts as not done.
        Settings.getInstance().clear(RuntimeEnvironment.getApplication());
        Settings.PREMIUM = false;
        DownloadSettings.getInstance().clearCache();
        DialogUtil.dialogShown = false;
        GeofencesService.IN_PARK = false;
        GeofencesService.PARK_ID = -1;
    }

    /** A new install is checked against the server and routed to the login screen. */
    @Test
    public void newInstallEndsOnLogin() {
        // With nothing stored, MainActivity checks with the server and then hands off to another
        // screen.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        // follow builds the activity from the intent the given activity started.
        Activity next = Screen.follow(main);
        assertEquals(LoginActivity.class, next.getClass());
        assertTrue(main.isFinishing());
    }

    /** Logging in stores the credentials, loads the user, starts park detection and opens setup. */
    @Test
    public void loginStoresCredentialsAndOpensSetup() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        type(login, "anna", "anna-secret");
        assertTrue(Screen.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        // RUN_SETUP was cleared, so a fresh login goes to setup rather than home.
        assertEquals(SetupActivity.class.getName(), next(login));
        // Logging in starts park detection as a service, which the shadow records apart from the
        // activity starts.
        assertEquals(GeofencesService.class.getName(), shadowOf(login).getNextStartedService().getComponent().getClassName());
        assertTrue(Settings.isLoggedIn(login));
        assertEquals("anna", Settings.USERNAME);
    }

    /** Empty fields and a wrong password put the server's message on the field; nothing opens. */
    @Test
    public void loginShowsFieldErrors() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        // Empty fields are sent to the server as well; its reply sets the username field's error.
        type(login, "", "");
        assertTrue(Screen.waitFor(() -> username.getError() != null));
        type(login, "anna", "wrong");
        assertTrue(Screen.waitFor(() -> password.getError() != null));
        // The message is the server's own text, shown as it arrives.
        assertEquals("Falsches Passwort", password.getError().toString());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(Settings.isLoggedIn(login));
    }

    /** Stored credentials the server's user check refuses (401) give the message and bring the form back. */
    @Test
    public void refusedUserCheckShowsTheForm() {
        // Stores credentials the server does not know, so the login screen's automatic user check
        // gets refused.
        Settings.getInstance().create(RuntimeEnvironment.getApplication(), "stale-token", "stale-key");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        assertTrue(Screen.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(login.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // After the refusal the login button is visible again, so the user can sign in by hand.
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login).getVisibility());
    }

    /** Registering shows the activation note, OK goes to login; the links open privacy and terms. */
    @Test
    public void registerShowsActivationAndReturnsToLogin() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().visible().get();
        // The remainder keeps six digits, for example nanoTime 123456789012 gives "reg789012",
        // which keeps names from clashing with accounts left by earlier runs.
        String name = "reg" + System.nanoTime() % 1000000;
        register(register, name, name + "@example.org", "secret99");
        assertTrue(Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Screen.texts(dialog.getWindow().getDecorView()).contains("Registrierung erfolgreich. Du kannst dich jetzt anmelden."));
        dialog.findViewById(R.id.ok_button).performClick();
        assertEquals(LoginActivity.class.getName(), next(register));
        // The link handlers are called directly with a null view.
        register.privacyOnClick(null);
        assertEquals(Privacy2Activity.class.getName(), next(register));
        register.termsOnClick(null);
        assertEquals(Terms2Activity.class.getName(), next(register));
    }

    /** The server's field errors land on their fields: short name, bad e-mail, short password. */
    @Test
    public void registerShowsFieldErrors() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().visible().get();
        register(register, "x", "x@example.org", "secret99");
        assertEquals("Benutzername zu kurz", errorOf(register, R.id.username));
        // Each call uses a new name so that only the field under test is wrong.
        register(register, "fresh" + System.nanoTime() % 1000000, "bad", "secret99");
        assertEquals("E-Mail ungültig", errorOf(register, R.id.email));
        // Both the name and the e-mail address are made unique, so the short password "123" is the
        // only error left.
        register(register, "fresh" + System.nanoTime() % 1000000, "f" + System.nanoTime() + "@example.org", "123");
        assertEquals("Passwort zu kurz", errorOf(register, R.id.password));
        // No dialog means no registration succeeded.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Tapping "password lost" shows the portal page under a toolbar; home brings the form back. */
    @Test
    public void lostPasswordShowsPortalPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        login.findViewById(R.id.password_lost_message).performClick();
        assertEquals(login.getString(R.string.password_lost), login.getSupportActionBar().getTitle().toString());
        WebView web = login.findViewById(R.id.webView);
        // The page is loaded into the WebView of the login screen itself, not into a separate
        // browser.
        assertEquals("https://www.parkportal.example/cms/index.php?lost-password/", shadowOf(web).getLastLoadedUrl());
        shadowOf(login).clickMenuItem(android.R.id.home);
        Screen.settle(300);
        // After home, the login text is on screen again, so the form is back.
        assertTrue(Screen.texts(login.getWindow().getDecorView()).contains(login.getString(R.string.anmelden)));
    }

    /** A guest skips login into setup, or straight home once setup is done. */
    @Test
    public void guestSkipsToSetupThenHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        login.findViewById(R.id.skipLogin).performClick();
        assertEquals(SetupActivity.class.getName(), next(login));
        // RUN_SETUP 0 marks setup as done, so a second skip from a new login screen goes straight
        // home.
        Settings.getInstance().saveSettings(login, Settings.RUN_SETUP, 0L);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        again.findViewById(R.id.skipLogin).performClick();
        assertEquals(MainActivity.class.getName(), next(again));
        assertFalse(Settings.isLoggedIn(again));
    }

    /** Three setup pages (page 2 asks for location first), then setup is stored as done and home opens. */
    @Test
    public void setupRunsThreePagesThenHome() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().visible().get();
        // The first next moves from page 1 to page 2.
        nextButton(setup).performClick();
        // The tap on page 2 starts the system permission request instead of turning the page.
        nextButton(setup).performClick();
        Intent ask = shadowOf(setup).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
        // Only the next tap moves on, to the third page, whose index is 2.
        nextButton(setup).performClick();
        assertEquals(2, ((androidx.viewpager.widget.ViewPager) setup.findViewById(R.id.pager)).getCurrentItem());
        nextButton(setup).performClick();
        assertEquals(MainActivity.class.getName(), next(setup));
        // The default 1 is passed so a value that was never stored would fail the assert.
        assertEquals(0L, (long) Settings.getInstance().getSettings(setup, Settings.RUN_SETUP, 1L));
        assertTrue(setup.isFinishing());
    }

    /** Logging out from the drawer clears credentials and park state and returns to login. */
    @Test
    public void logoutClearsStateAndReturnsToLogin() {
        MainActivity main = logIn("carla");
        // Sets a park state so the test can check that logout clears it.
        GeofencesService.IN_PARK = true;
        GeofencesService.PARK_ID = 1;
        pick(main, R.id.nav_logout);
        assertEquals(LoginActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());
        assertFalse(Settings.isLoggedIn(main));
        assertFalse(GeofencesService.IN_PARK);
        assertEquals(-1, GeofencesService.PARK_ID);
        // The cached user data is dropped along with the credentials.
        assertNull(DownloadSettings.getInstance().get("userDataResult"));
    }

    /** The drawer shows name and crown, opens the profile, fragments and activities; settings can log out. */
    @Test
    public void drawerNavigatesForLoggedInUser() {
        // Makes ben premium on the server for this test; the finally block resets it even when an
        // assert fails, so other tests see ben as a regular user.
        TestServer.start().setPremium("ben", true);
        try {
            MainActivity main = logIn("ben");
            TextView name = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.username);
            // startsWith is used because the crown is appended to the name as an image span.
            assertTrue(name.getText().toString().startsWith("ben"));
            // Exactly one ImageSpan is the crown shown for a premium user.
            assertEquals(1, ((Spanned) name.getText()).getSpans(0, name.length(), ImageSpan.class).length);
            name.performClick();
            assertEquals(UserProfileActivity.class.getName(), next(main));
            pick(main, R.id.nav_parks);
            assertTrue(content(main) instanceof MainParksFragment);
            pick(main, R.id.nav_map);
            assertEquals(MapsActivity.class.getName(), next(main));
            pick(main, R.id.nav_settings);
            assertTrue(content(main) instanceof MainSettingsFragment);
            // The settings fragment's logout button must lead back to login just like the drawer
            // entry does.
            content(main).getView().findViewById(R.id.logout).performClick();
            assertEquals(LoginActivity.class.getName(), next(main));
            assertFalse(Settings.isLoggedIn(main));
        } finally {
            TestServer.start().setPremium("ben", false);
        }
    }

    /** A guest's login-only entries ask to log in (again after "no"); an error dialog does not block them. */
    @Test
    public void guestDrawerAsksToLogIn() {
        // Setup is marked done so MainActivity opens home for a guest instead of routing away.
        Settings.getInstance().saveSettings(RuntimeEnvironment.getApplication(), Settings.RUN_SETUP, 0L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // An error dialog is opened first to check that it does not keep the login prompts from
        // appearing.
        main.showErrorMessage();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        error.findViewById(R.id.error_ok_button).performClick();
        pick(main, R.id.nav_members);
        Dialog ask = ShadowDialog.getLatestDialog();
        // The prompt must be a new dialog, not the dismissed error dialog.
        assertTrue(ask != error && ask.isShowing());
        ask.findViewById(R.id.button_no).performClick();
        assertFalse(ask.isShowing());
        // Answering no leaves the guest on the home fragment.
        assertTrue(content(main) instanceof MainFragment);
        pick(main, R.id.nav_chat);
        Dialog again = ShadowDialog.getLatestDialog();
        // A second login-only entry asks again, even after the earlier "no".
        assertTrue(again != ask && again.isShowing());
        again.findViewById(R.id.button_yes).performClick();
        assertEquals(LoginActivity.class.getName(), next(main));
        assertTrue(main.isFinishing());
    }

    /** Logs in through LoginActivity with setup already done and returns the home screen it opens. */
    private static MainActivity logIn(String user) {
        // Stored before login so the login leads home instead of to setup.
        Settings.getInstance().saveSettings(RuntimeEnvironment.getApplication(), Settings.RUN_SETUP, 0L);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        // Test accounts use the password name plus "-secret", for example carla and carla-secret.
        type(login, user, user + "-secret");
        assertTrue(Screen.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        MainActivity main = Screen.follow(login);
        TextView name = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.username);
        // The header name is filled asynchronously once the user data arrives, so the helper
        // returns only after it is shown.
        assertTrue(Screen.waitFor(() -> name.getText().length() > 0));
        return main;
    }

    private static void type(LoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // Login is sent by the button click; the caller waits for the result.
        login.findViewById(R.id.login).performClick();
    }

    /** Fills and sends the form once it is back on screen (it fades out while a request runs). */
    private static void register(RegisterActivity register, String username, String email, String password) {
        // The result of the wait is ignored; if the form never comes back, the assert made by the
        // caller fails instead.
        Screen.waitFor(() -> register.findViewById(R.id.registration).getVisibility() == android.view.View.VISIBLE);
        ((EditText) register.findViewById(R.id.username)).setText(username);
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        // A gender is selected on every call, so it never causes the error under test.
        register.findViewById(R.id.gender_male).performClick();
        register.findViewById(R.id.registration).performClick();
    }

    private static String errorOf(Activity activity, int id) {
        EditText field = activity.findViewById(id);
        // The result of the wait is ignored; a timeout leaves error null and the method returns
        // null.
        Screen.waitFor(() -> field.getError() != null);
        CharSequence error = field.getError();
        // The error is cleared after it is read, so the next call on the same field waits for a
        // new error instead of seeing the old one.
        field.setError(null);
        return error == null ? null : error.toString();
    }

    /** Taps a drawer entry; the drawer's close ends on a drawn frame, so the clock is moved on and the scroll computed. */
    private static void pick(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once before the entry is picked.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Moves the main looper's clock forward one second so the drawer's close and any posted
        // work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        Screen.settle(300);
    }

    private static Fragment content(MainActivity main) {
        // The fragment shown in the home content container, whichever one the last drawer entry
        // put there.
        return main.getSupportFragmentManager().findFragmentById(R.id.scrollViewHomeContent);
    }

    /** The next activity started (skipping system screens such as the permission request). */
    private static String next(Activity activity) {
        // Consumes started intents until one names a component; an action-only intent such as the
        // permission request is skipped. Returns null once the queue is empty.
        for (Intent i = shadowOf(activity).getNextStartedActivity(); i != null; i = shadowOf(activity).getNextStartedActivity()) {
            if (i.getComponent() != null) {
                return i.getComponent().getClassName();
            }
        }
        return null;
    }

    private static android.view.View nextButton(SetupActivity setup) {
        Screen.settle(200);
        // The first resumed fragment is taken as the page currently shown; null is returned if
        // none is resumed.
        for (Fragment f : setup.getSupportFragmentManager().getFragments()) {
            if (f.isResumed()) {
                return f.getView().findViewById(R.id.nextButton);
            }
        }
        return null;
    }
}

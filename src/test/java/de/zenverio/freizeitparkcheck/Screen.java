package de.zenverio.freizeitparkcheck;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.LoginEndpoint;
import de.zenverio.freizeitparkcheck.api.RegisterEndpoint;
import de.zenverio.freizeitparkcheck.api.message.LoginMessage;
import de.zenverio.freizeitparkcheck.api.message.RegisterMessage;
import de.zenverio.freizeitparkcheck.api.result.ApiKeyContent;
import de.zenverio.freizeitparkcheck.events.CompleteListener;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.settings.DownloadSettings;
import de.zenverio.freizeitparkcheck.settings.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives screens as a user would under Robolectric: registers and logs in against the stand-in
 * server, waits for its answers on the main looper, opens drawer entries, follows the activities a
 * screen starts, reads the texts shown and draws a screenshot.
 */
public final class Screen {

    /**
     * Appended to each name so that accounts made within one JVM stay distinct even when the time
     * part repeats.
     */
    private static int accounts;

    private Screen() {
    }

    /** Stores the login as LoginActivity does and downloads the user into Settings. */
    public static void login(String username, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // execute blocks this thread and does not go through the main looper.
        ApiKeyContent key = HttpClient.getHttpClient().create(LoginEndpoint.class)
                .login(new LoginMessage(username, password)).execute().body();
        // Cleared first so that no values of an earlier login remain.
        Settings.getInstance().clear(app);
        Settings.getInstance().create(app, key.getSecurityToken(), key.getApiKey());
        Settings.getInstance().saveSettings(app, Settings.RUN_SETUP, 0L);
        reload();
    }

    /** Registers a new account and logs it in; returns its name. */
    public static String account() throws Exception {
        // Taking nanoTime modulo 100000 keeps the name short, for example c4321n0.
        String name = "c" + (System.nanoTime() % 100000) + "n" + accounts++;
        RegisterMessage message = new RegisterMessage();
        message.setUsername(name);
        message.setEmail(name + "@example.org");
        message.setPassword("secret1");
        message.setGender(1);
        HttpClient.getHttpClient().create(RegisterEndpoint.class).register(message).execute();
        login(name, "secret1");
        return name;
    }

    /** Loads the user's data again, as the app does after login. */
    public static void reload() {
        AtomicBoolean done = new AtomicBoolean();
        DownloadSettings.getInstance().downloadUserData(new CompleteListener() {
            @Override
            public void onComplete() {
                done.set(true);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        });
        // The listener is only called while waitFor idles the main looper.
        assertTrue(waitFor(done::get));
    }

    /** The home screen after its user check. */
    public static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        settle(1000);
        return main;
    }

    /** Picks a drawer entry; the entry's screen opens once the drawer has closed. */
    public static void drawer(MainActivity main, int item) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Without animation, the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(item));
        // MainActivity opens the chosen screen only when the drawer closes, so closing must follow
        // the selection.
        drawer.closeDrawer(GravityCompat.START, false);
        settle(300);
    }

    /** Starts the activity of the given type that the screen started, skipping others. */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        // A one-element array, because a lambda can only write through an element of an
        // effectively final variable.
        Intent[] found = {null};
        assertTrue(type.getSimpleName(), waitFor(() -> {
            // Each call removes the intent from the queue, so skipped intents are gone for later
            // calls and for follow.
            for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }));
        return Robolectric.buildActivity(type, found[0]).setup().visible().get();
    }

    /** The text of the activity's TextView with the given id. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the button showing the given text. */
    public static void tap(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Only Buttons count, since a label may show the same text. Fails with
        // NoSuchElementException when no button shows it.
        found.stream().filter(v -> v instanceof Button).findFirst().orElseThrow().performClick();
    }

    /** The message of the latest error dialog. */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message)).getText().toString();
    }

    /** Idles the main looper until the condition holds, for 15 seconds at most. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Runs everything posted so far, including the Retrofit callbacks for answers that
            // have already arrived.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                // Gives the server's threads time to answer between two idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop keeps going until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    /** Idles the main looper for the given time, so that server answers already sent are handled. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition only holds once the time has passed, so this always idles for the full
        // duration.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Starts the activity the given one started last, as Android would, or null if none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of all shown TextViews (buttons included) below the view. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A view that is not laid out has size 0, which createBitmap rejects, so the bitmap is at
        // least 1 by 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

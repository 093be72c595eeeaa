/*
 * Checks that the application's onCreate increments the stored run count and applies the stored
 * design type as the night mode. Robolectric has already run onCreate once when the test starts,
 * so the test calls it a second time.
 */
package de.zenverio.freizeitparkcheck;

import androidx.appcompat.app.AppCompatDelegate;

import de.zenverio.freizeitparkcheck.settings.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The Application class as Robolectric creates it. */
@RunWith(RobolectricTestRunner.class)
public class AppProcessTest {

    @After
    public void resetNightMode() {
        // The default night mode is global, so without this reset it would carry into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /** Each start counts one launch and applies the stored dark mode. */
    @Test
    public void startCountsLaunchAndAppliesStoredDarkMode() {
        Freizeitparkcheck app = (Freizeitparkcheck) RuntimeEnvironment.getApplication();
        Settings settings = Settings.getInstance();
        // 1 from the start Robolectric already ran.
        assertEquals(1L, (long) settings.getSettings(app, Settings.RUN_COUNT, 0L));

        settings.saveSettings(app, Settings.DESIGN_TYPE, (long) AppCompatDelegate.MODE_NIGHT_YES);
        // This second start must read the DESIGN_TYPE saved just before.
        app.onCreate();

        assertEquals(2L, (long) settings.getSettings(app, Settings.RUN_COUNT, 0L));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}

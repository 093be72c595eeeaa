package de.zenverio.freizeitparkcheck.main;

import android.app.Activity;

import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.activity.LoginActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and account jobs (J1-J7, J10). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    /** J1: a new install is checked against the server and routed to the login screen. */
    @Test
    public void newInstallEndsOnLogin() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Activity next = Screen.follow(main);
        assertEquals(LoginActivity.class, next.getClass());
        assertTrue(main.isFinishing());
    }
}

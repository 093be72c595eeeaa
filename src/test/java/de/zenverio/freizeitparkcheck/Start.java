package de.zenverio.freizeitparkcheck;

import android.app.Activity;

import de.zenverio.freizeitparkcheck.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the launcher MainActivity under Robolectric against the stand-in server, follows
 * the screens it opens, prints the texts on the last one and writes target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Screen.settle(3000);
        for (Activity next = Screen.follow(activity); next != null; next = Screen.follow(activity)) {
            activity = next;
            Screen.settle(3000);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Screen.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Screen.screenshot(activity, new File("target/start.png"));
    }
}

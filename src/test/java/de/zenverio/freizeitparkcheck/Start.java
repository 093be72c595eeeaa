package de.zenverio.freizeitparkcheck;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import de.zenverio.freizeitparkcheck.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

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
        // The first native bitmap call is made here on the main thread: made first on an image
        // loader's thread, the native graphics' class lookup fails and aborts the JVM.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Screen.settle(3000);
        for (Activity next = Screen.follow(activity); next != null; next = Screen.follow(activity)) {
            activity = next;
            Screen.settle(3000);
        }
        // Lets the screen's animations run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Screen.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Screen.screenshot(activity, new File("target/start.png"));
    }
}

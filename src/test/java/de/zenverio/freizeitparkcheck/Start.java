package de.zenverio.freizeitparkcheck;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.zenverio.freizeitparkcheck.main.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the launcher MainActivity under Robolectric against the stand-in server, with the
 * store's billing stand-in bound, follows the screens it opens, prints the texts on the last one and
 * writes target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void server() {
        // Must come before anything loads HttpClient, which reads the base URL once.
        TestServer.start();
    }

    @Test
    public void start() throws Exception {
        // The first native bitmap call is made here on the main thread: made first on an image
        // loader's thread, the native graphics' class lookup fails and aborts the JVM.
        File png = File.createTempFile("first", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Decoding the file as well runs the native decoder once on this thread.
        BitmapFactory.decodeFile(png.getPath());

        TestServer.billing();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        Screen.settle(3000);
        // Follows each started activity in turn until a screen starts none; the last screen is the
        // one reported.
        for (Activity next = Screen.follow(activity); next != null; next = Screen.follow(activity)) {
            activity = next;
            Screen.settle(3000);
        }
        // A drawing outside the window's frames does not advance view animations: they are ended,
        // as they would be by now, before the screenshot is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        endAnimations(activity.getWindow().getDecorView());
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Screen.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        // The path is relative to the working directory, so the file lands under the project's
        // target folder.
        Screen.screenshot(activity, new File("target/start.png"));
    }

    private static void endAnimations(View view) {
        // Clearing reaches every view, since the recursion walks all children.
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

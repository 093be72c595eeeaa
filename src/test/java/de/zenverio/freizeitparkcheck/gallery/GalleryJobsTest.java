/*
 * Robolectric tests that drive the gallery screens against a local test server, which is started
 * once for the class. The helper methods call GalleryEndpoint directly to set up or check server
 * state (upload, like, comment, list images), while the tests click through the real activities.
 * Static flags on DialogUtil and UserGalleryActivity are reset before every test so values left by
 * one test do not carry into the next. The pager helper opens a user's gallery grid and taps its
 * first cell, so a test that needs its own image in the pager uploads one first.
 */
package de.zenverio.freizeitparkcheck.gallery;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.api.GalleryEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.message.CommentAddMessage;
import de.zenverio.freizeitparkcheck.api.message.UploadTokenMessage;
import de.zenverio.freizeitparkcheck.api.result.ImageContent;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.parks.map.MapsActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.user.UserGalleryActivity;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static de.zenverio.freizeitparkcheck.Screen.account;
import static de.zenverio.freizeitparkcheck.Screen.drawer;
import static de.zenverio.freizeitparkcheck.Screen.home;
import static de.zenverio.freizeitparkcheck.Screen.opened;
import static de.zenverio.freizeitparkcheck.user.CommunityJobsTest.advance;
import static de.zenverio.freizeitparkcheck.user.CommunityJobsTest.pickPicture;
import static de.zenverio.freizeitparkcheck.user.CommunityJobsTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Gallery: the own grid with upload and delete, the image pager, and comments. */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

    /**
     * Runs once per class, so all tests in the class talk to the same server instance and see each
     * other's uploads and likes.
     */
    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void reset() {
        // Reset before each test so the dialog flag and the preset image list start out empty;
        // refusedDeleteAndGuestLike sets IMAGE_LIST itself before it builds the grid.
        DialogUtil.dialogShown = false;
        UserGalleryActivity.USER_PROFILE = false;
        UserGalleryActivity.IMAGE_LIST = null;
    }

    /**
     * A new endpoint proxy is created from the shared HttpClient on each call, so every request
     * carries whatever credentials are stored at that moment.
     */
    private static GalleryEndpoint gallery() {
        return HttpClient.getHttpClient().create(GalleryEndpoint.class);
    }

    /** Uploads an image for the logged-in user; returns its id. */
    public static long upload() throws IOException {
        // Uploading takes two steps: a token is requested with a hash made unique by nanoTime, so
        // repeated uploads never reuse a value, and the bytes are sent under that token.
        String token = gallery().uploadImage(new UploadTokenMessage("h" + System.nanoTime())).execute().body().getToken();
        // The body is a single byte declared as JPEG. A non-successful response has a null body
        // under Retrofit, so the chain throws instead of returning an id.
        return gallery().putUploadImage(token, RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1})).execute().body().getImageID();
    }

    /** Likes and comments the image as the logged-in user. */
    public static void likeAndComment(long image) throws IOException {
        // The responses are not checked; callers rely on the server state afterwards.
        gallery().rateImage(image).execute();
        gallery().addComment(image, new CommentAddMessage("Schönes Bild!")).execute();
    }

    /**
     * Reads the gallery from the server rather than from the UI, so the asserts check what was
     * really stored.
     */
    private static List<ImageContent> imagesOf(long user) throws IOException {
        return gallery().getUserGallery(user).execute().body().getGallery();
    }

    /** The pager on the user's first image, opened from the user's gallery grid. */
    private static GalleryActivity pager(long user) {
        // USER_ID selects whose gallery the grid loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserGalleryActivity.class).putExtra("USER_ID", user);
        // visible() attaches the window so that performClick on views inside it works.
        UserGalleryActivity grid = Robolectric.buildActivity(UserGalleryActivity.class, intent).setup().visible().get();
        GridView images = grid.findViewById(R.id.galleryGrid);
        // Waits until the grid's adapter has loaded at least one image; a timeout fails the
        // assert.
        assertTrue(Screen.waitFor(() -> images.getAdapter().getCount() > 0));
        // getView with a null convert view builds a fresh cell for position 0 instead of reading a
        // drawn child, and clicking its image starts the pager.
        images.getAdapter().getView(0, null, images).findViewById(R.id.galleryImage).performClick();
        GalleryActivity pager = opened(grid, GalleryActivity.class);
        // Gives the pager time to load the selected image and its like count.
        Screen.settle(300);
        return pager;
    }

    /** The own gallery from the drawer uploads a picked picture, opens it and deletes it. */
    @Test
    public void ownGalleryUploadsOpensAndDeletes() throws Exception {
        // Logs in with an account, so the drawer offers the own gallery.
        account();
        MainActivity main = home();
        drawer(main, R.id.nav_gallery);
        UserGalleryActivity own = opened(main, UserGalleryActivity.class);
        GridView grid = own.findViewById(R.id.galleryGrid);

        own.findViewById(R.id.uploadButton).performClick();
        pickPicture(own, picture("upload", 120, 90));
        // Exactly one cell is expected, which only holds if the account's gallery was empty before
        // this upload.
        assertTrue(Screen.waitFor(() -> grid.getAdapter().getCount() == 1));
        assertEquals(1, imagesOf(Settings.USER_ID).size());

        // The same freshly built cell is used both to open the pager and to delete, so both
        // actions target position 0.
        View cell = grid.getAdapter().getView(0, null, grid);
        cell.findViewById(R.id.galleryImage).performClick();
        // Only the pager's intent is checked: a pager left open on the shared list would outlive the delete.
        Intent pager = shadowOf(own).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), pager.getComponent().getClassName());
        // SELECTED_IMAGE carries the tapped position; -1 would mean the extra is missing.
        assertEquals(0, pager.getIntExtra("SELECTED_IMAGE", -1));
        cell.findViewById(R.id.deleteImage).performClick();
        // Deleting asks for confirmation first; the OK button of the latest dialog sends the
        // request.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(Screen.waitFor(() -> grid.getAdapter().getCount() == 0));
        assertTrue(imagesOf(Settings.USER_ID).isEmpty());
    }

    /** In the pager another member's image is liked and unliked, shared and shown on the map. */
    @Test
    public void pagerLikesSharesAndLinksTheMap() throws Exception {
        account();
        // User 2 is another member, so the like is given to an image the logged-in user does not
        // own.
        GalleryActivity pager = pager(2);
        TextView count = pager.findViewById(R.id.rateCount);
        // The starting count is read first because earlier tests may already have liked this
        // shared image. For example, 4 becomes 5 after the first tap and 4 again after the second.
        long likes = Long.parseLong(count.getText().toString());

        pager.findViewById(R.id.rateContainer).performClick();
        assertTrue(Screen.waitFor(() -> count.getText().toString().equals(String.valueOf(likes + 1))));
        pager.findViewById(R.id.rateContainer).performClick();
        assertTrue(Screen.waitFor(() -> count.getText().toString().equals(String.valueOf(likes))));

        // Storage write is never granted on API 33 and later (the tests run on 35), so sharing goes on without it.
        pager.findViewById(R.id.imageShareButton).performClick();
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity can still consume it.
        assertTrue(advance(() -> shadowOf(pager).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(pager).getNextStartedActivity();
        // The share button starts a chooser, and the actual ACTION_SEND intent is wrapped inside
        // its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        pager.findViewById(R.id.location).performClick();
        // Unlike sharing, the map is started synchronously, so no waiting is needed here.
        Intent map = shadowOf(pager).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        // getDoubleExtra returns the default 0 when an extra is absent, so requiring both values
        // above 0 also proves both coordinates were passed.
        assertTrue(map.getDoubleExtra("lat", 0) > 0 && map.getDoubleExtra("lng", 0) > 0);
    }

    /** A delete the server refuses shows the error dialog; a guest's like asks to log in and changes nothing. */
    @Test
    public void refusedDeleteAndGuestLike() throws Exception {
        account();
        long image = upload();
        // The grid is preset with the server's list, which still contains the new image, so it
        // shows that image without loading anything.
        UserGalleryActivity.IMAGE_LIST = imagesOf(Settings.USER_ID);
        UserGalleryActivity own = Robolectric.buildActivity(UserGalleryActivity.class).setup().visible().get();
        // The image is deleted on the server behind the grid's back, so the delete the UI sends
        // next is refused.
        gallery().deleteImage(image).execute();
        GridView grid = own.findViewById(R.id.galleryGrid);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.deleteImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // Polls the latest dialog's texts until the delete error message appears.
        assertTrue(Screen.waitFor(() -> Screen.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(own.getString(R.string.beim_löoeschen_des_bildes_ist_ein_fehler_aufgetreten))));
        ShadowDialog.getLatestDialog().findViewById(R.id.error_ok_button).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Clearing the settings drops the credentials, so the rest of the test runs as a guest.
        Settings.getInstance().clear(RuntimeEnvironment.getApplication());
        GalleryActivity pager = pager(2);
        String likes = ((TextView) pager.findViewById(R.id.rateCount)).getText().toString();
        pager.findViewById(R.id.rateContainer).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // A dialog with a yes button is the login prompt a guest gets instead of a like.
        assertTrue(ask.isShowing() && ask.findViewById(R.id.button_yes) != null);
        // Gives any request the tap might have sent time to finish before the count is compared.
        Screen.settle(500);
        assertEquals(likes, ((TextView) pager.findViewById(R.id.rateCount)).getText().toString());
    }

    /** Comments of an image from the pager; a comment and a reply are written, a short text is refused. */
    @Test
    public void commentsAreWrittenAndAnswered() throws Exception {
        account();
        // Uploading guarantees that the user's own gallery is not empty before the pager helper
        // taps its first cell.
        upload();
        GalleryActivity pager = pager(Settings.USER_ID);
        pager.findViewById(R.id.commentContainer).performClick();
        GalleryCommentActivity comments = opened(pager, GalleryCommentActivity.class);
        ViewGroup list = comments.findViewById(R.id.commentList);
        // A freshly uploaded image has no comments, so the list shows the placeholder text.
        assertTrue(Screen.waitFor(() -> Screen.texts(list).contains(comments.getString(R.string.no_comments_found))));

        shadowOf(comments).clickMenuItem(R.id.write_comment);
        Dialog write = ShadowDialog.getLatestDialog();
        EditText text = write.findViewById(R.id.commentText);
        text.setText("kurz");
        write.findViewById(R.id.ok_button).performClick();
        // The text "kurz" is refused with the empty_box error set on the field, and the dialog
        // stays open so the same field can be reused.
        assertEquals(comments.getString(R.string.empty_box), text.getError().toString());
        text.setText("Ein schöner Tag");
        write.findViewById(R.id.ok_button).performClick();
        assertTrue(Screen.waitFor(() -> Screen.texts(list).contains("Ein schöner Tag")));

        // Each comment row has its own reply button; here it belongs to the only comment.
        list.getChildAt(0).findViewById(R.id.addComment).performClick();
        Dialog reply = ShadowDialog.getLatestDialog();
        ((EditText) reply.findViewById(R.id.commentText)).setText("Finde ich auch");
        reply.findViewById(R.id.ok_button).performClick();
        // A reply is nested in its parent's parentCommentList, so the top-level count stays at 1.
        assertTrue(Screen.waitFor(() -> list.getChildCount() == 1
                && Screen.texts(list.getChildAt(0).findViewById(R.id.parentCommentList)).contains("Finde ich auch")));
    }
}

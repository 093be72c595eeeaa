/*
 * Shows one flyer on its own screen, reading the FlyerContent from the "FLYER" extra and finishing
 * at once if that extra is absent. With a flyer present, it sets the toolbar title, loads the
 * image and cancels flyer push notifications for this flyer id. It also tells the server the flyer
 * was seen, through an asynchronous request whose outcome is ignored. openUrl opens the flyer's
 * link, and the toolbar home button closes the screen.
 */
package de.zenverio.freizeitparkcheck.flyer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.FlyerEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.message.FlyerMessage;
import de.zenverio.freizeitparkcheck.api.result.StatusResult;
import de.zenverio.freizeitparkcheck.api.result.flyer.FlyerContent;
import de.zenverio.freizeitparkcheck.push.FCMPushClientService;
import de.zenverio.freizeitparkcheck.push.PushMessageType;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FlyerOverlayActivity extends AppCompatActivity {
    private FlyerContent flyer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flyer_overlay);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        flyer = (FlyerContent) getIntent().getSerializableExtra("FLYER");
        // The return is needed because every later step dereferences flyer.
        if(flyer == null) {
            this.finish();
            return;
        }
        getSupportActionBar().setTitle(flyer.getTitle());

        loadImage();

        FlyerMessage flyerMessage = new FlyerMessage(flyer.getId());
        // Clears any pending notification for this flyer now that the user is viewing it.
        FCMPushClientService.cancelNotifications(this, PushMessageType.FLYER, flyer.getId(), 0L);
        // Both callbacks are empty, so a failed seen report is neither shown to the user nor
        // retried.
        HttpClient.getHttpClient().create(FlyerEndpoint.class).setSeen(flyerMessage).enqueue(new Callback<StatusResult>() {
            @Override
            public void onFailure(Call<StatusResult> call, Throwable t) {
            }

            @Override
            public void onResponse(Call<StatusResult> call, Response<StatusResult> response) {
            }
        });
    }

    private void loadImage() {
        // A new cache manager is created per call, independent of any manager used by the list
        // adapter.
        ImageCacheManager cacheManager = new ImageCacheManager(this);
        ImageView imageView = findViewById(R.id.flyerImageView);
        cacheManager.load(flyer.getImage(), imageView, imageView.getWidth());
    }

    /**
     * Its public, View-taking signature fits a click handler declared in a layout; it relies on
     * flyer having been set in onCreate.
     */
    public void openUrl(View view) {
        Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(flyer.getUrl()));
        startActivity(intentWeb);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes the activity but still falls through to the superclass handler.
        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }
}

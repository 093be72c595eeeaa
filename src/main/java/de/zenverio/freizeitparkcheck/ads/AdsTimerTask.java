/*
 * Cycles a list of banners through one ImageView each time its timer fires. It loads each image
 * through the image cache and points the view's click at that banner's URL in a browser. enable
 * and disable pause and resume the rotation without cancelling the timer.
 */
package de.zenverio.freizeitparkcheck.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import de.zenverio.freizeitparkcheck.api.result.BannerContent;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.List;
import java.util.TimerTask;

public class AdsTimerTask extends TimerTask {
    private List<BannerContent> banner;
    private Context             ctx;
    private ImageView           imageView;
    /**
     * Starts at -1 so the first run shows element 0; with three banners the runs show 0, 1, 2, 0
     * and so on.
     */
    private int                 index         = -1;
    private ImageCacheManager   cacheManager;
    private boolean             enabled       = true;

    public AdsTimerTask(ImageView img, List<BannerContent> banner, Context ctx) {
        this.imageView = img;
        this.banner = banner;
        this.ctx = ctx;
        this.cacheManager = new ImageCacheManager(ctx.getApplicationContext());
    }

    @Override
    public void run() {
        // Checked before the index moves, so a paused task resumes with the banner after the last
        // one shown.
        if (!enabled)
            return;

        // Wraps to 0 after the last element. An empty list also lands here, and get(0) then
        // throws.
        if (index < banner.size() - 1)
            index++;
        else
            index = 0;

        BannerContent content = banner.get(index);

        // ctx must be an AppCompatActivity; once it is destroyed, the tick ends without touching
        // the view.
        if (((AppCompatActivity) ctx).isDestroyed())
            return;

        cacheManager.load(content.getImage(), imageView);
        ((AppCompatActivity) ctx).runOnUiThread(() -> {
            imageView.setOnClickListener(v -> {
                // Open android browser
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(content.getUrl()));
                ctx.startActivity(intent);
            });
        });
    }

    public void disable() {
        enabled = false;
    }

    public void enable() {
        enabled = true;
    }
}

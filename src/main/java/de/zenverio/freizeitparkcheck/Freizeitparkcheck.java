/*
 * Application subclass that sets up app-wide state at startup: it installs multidex before
 * anything else runs, counts launches and applies the saved night mode in onCreate, hands out one
 * shared billing object, and drops in-memory cached images when the system runs low on memory.
 */
package de.zenverio.freizeitparkcheck;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import de.zenverio.freizeitparkcheck.plus.ServerPurchaseVerifier;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import javax.annotation.Nonnull;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.PurchaseVerifier;

public class Freizeitparkcheck extends Application {

    // In-app billing, with purchases verified by the server
    private final Billing mBilling = new Billing(this, new Billing.DefaultConfiguration() {
        @Override
        @Nonnull
        public PurchaseVerifier getPurchaseVerifier() {
            return new ServerPurchaseVerifier();
        }

        @Override
        public String getPublicKey() {
            return "YOUR_PUBLIC_KEY";
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // An unset counter reads as 0, so the first launch stores 1.
        long runCount = Settings.getInstance().getSettings(this, Settings.RUN_COUNT, Long.valueOf(0L));
        Settings.getInstance().saveSettings(this, Settings.RUN_COUNT, runCount + 1L);
        // The setting is stored as a long and cast to int; with nothing saved, the current default
        // night mode is reapplied unchanged.
        AppCompatDelegate.setDefaultNightMode((int) Settings.getInstance()
                .getSettings(this, Settings.DESIGN_TYPE, Long.valueOf(AppCompatDelegate.getDefaultNightMode())).longValue());
    }

    /**
     * Callers all share the one instance created with the Application.
     */
    public Billing getBilling() {
        return mBilling;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes from secondary dex files can load before
        // onCreate uses them.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        new ImageCacheManager(this).clearMemoryCache();
    }

}

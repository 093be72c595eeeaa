/*
 * Loads a server page into a WebView below a toolbar. The toolbar title and the page path come
 * from two overridable hooks, getTitleRes and getPage, which onCreate reads once. A subclass such
 * as Terms2Activity overrides only these two to show another page on the same screen.
 */
package de.zenverio.freizeitparkcheck.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;

/**
 * Zeigt die Datenschutzerklärung des Servers in einer WebView unter der Toolbar. Geöffnet aus den
 * Einstellungen und aus der Registrierung.
 */
public class Privacy2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy2);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without an action bar the screen leaves at once and the page is never loaded.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getTitleRes());

        WebView webView = findViewById(R.id.webView);
        // The URL is plain string concatenation of BASE_URL and the page path, so any separator
        // between them must already be part of one of the two constants.
        webView.loadUrl(HttpClient.BASE_URL + getPage());
    }

    /**
     * Hook for subclasses, called once from onCreate after the action bar exists.
     */
    protected int getTitleRes() {
        return R.string.privacy_title;
    }

    protected String getPage() {
        return HttpClient.API_PRIVACY;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

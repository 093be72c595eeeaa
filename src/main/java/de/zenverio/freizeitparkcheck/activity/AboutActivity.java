/*
 * Shows a screen with a toolbar and one text line built from the build's version name and version
 * code; the toolbar's home button closes the screen.
 */
package de.zenverio.freizeitparkcheck.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.BuildConfig;
import de.zenverio.freizeitparkcheck.R;

/**
 * Zeigt App-Name und Version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without an action bar the screen leaves at once through the back action and skips the
        // rest of setup, so the version text is never filled.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.about_title);

        TextView versionText = findViewById(R.id.versionTextView);
        // The version name and the numeric version code are passed, in that order, as format
        // arguments to the about_version string.
        versionText.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; the item is still handed to the superclass, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows each entry of the licenses string array as one row of a ListView, using the platform's
 * simple_list_item_1 layout, under a toolbar whose home button closes the screen.
 */
package de.zenverio.freizeitparkcheck.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;

/**
 * Lists the libraries the app uses with their licences (string array "licenses").
 */
public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Without an action bar the screen is left before the list is built.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.license_title);

        ListView licenseList = findViewById(R.id.licenseList);
        // ArrayAdapter turns each array entry into one row, in array order.
        licenseList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.licenses)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

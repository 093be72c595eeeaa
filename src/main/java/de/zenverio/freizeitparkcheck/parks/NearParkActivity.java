/*
 * Lists parks from the geofence store with their distance from a position passed in the intent as
 * "lat" and "lng" extras, and opens a park's detail screen on tap through the adapter. A zero
 * latitude or longitude closes the screen before any list is built.
 */
package de.zenverio.freizeitparkcheck.parks;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;

public class NearParkActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_park);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Bundle.getDouble returns 0.0 for an absent key, so a missing coordinate reaches the
        // check below as zero.
        double lat = getIntent().getExtras().getDouble("lat");
        double lng = getIntent().getExtras().getDouble("lng");

        if (getSupportActionBar() == null || lat == 0 || lng == 0) {
            onBackPressed();
            return;
        }
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.parks_in_der_naehe);

        ListView parkList = findViewById(R.id.parkList);
        // The adapter keeps this position and computes each park's distance from it while binding
        // rows.
        parkList.setAdapter(new ParkNearListAdapter(this, R.layout.cell_nearest_parks, GeofencesService.getGeofences(this), lat, lng));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}

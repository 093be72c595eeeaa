/*
 * Shows the static g-force help screen with a toolbar whose up arrow closes it, styled with the
 * park's colors when the intent carries a highlighted color set.
 */
package de.zenverio.freizeitparkcheck.parks.gforce;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.util.DesignUtil;

public class GForceHelpActivity extends AppCompatActivity {

    private ParkColorSet colorSet;

    /**
     * Leaves the default theme when no color set was passed or it is not highlighted.
     */
    private void applyDesign() {
        if(colorSet == null || !colorSet.isHighlighted())
            return;
        DesignUtil.applyDesign(this, colorSet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gforce_help);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.gforce_help_title);
        if(getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null)
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        applyDesign();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity and then still passes the event to the superclass.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Shows the g-force measurements recorded for one attraction, whose id comes from the "attraction"
 * intent extra. onCreate applies the optional park colors and binds an adapter to an empty list,
 * which stays the one backing store. Each onResume downloads the list again through Retrofit,
 * replaces that list's contents and notifies the adapter. A failed request hides the spinner and
 * shows the shared timeout error view.
 */
package de.zenverio.freizeitparkcheck.parks.gforce;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GForceEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceContent;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceList;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GForceAttractionListActivity extends AppCompatActivity {

    /**
     * Id sent with each download; -1 means the extra was missing.
     */
    private long attractionId;

    private ProgressBar progressBar;
    private ListView listView;
    /**
     * This same instance is handed to the adapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<GForceContent> data;
    private ImageCacheManager cacheManager;

    private ParkColorSet colorSet;

    /**
     * Restyles only for a highlighted park color set, choosing the dark or light background color
     * string by the dark-mode state.
     */
    private void applyDesign() {
        if (colorSet != null && colorSet.isHighlighted()) {
            DesignUtil.applyDesign(this, colorSet);
            View contentLayout = findViewById(R.id.contentLayout);
            if (DesignUtil.isDarkModeEnabled(this)) {
                contentLayout.setBackgroundColor(Color.parseColor(colorSet.getAppColorDarkBackground()));
            } else {
                contentLayout.setBackgroundColor(Color.parseColor(colorSet.getAppColorBackground()));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gforce_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The color set is read before applyDesign and before setupAdapter, which passes it on to
        // the rows.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
            colorSet = (ParkColorSet) getIntent().getExtras().getSerializable("parkContent");
        }

        applyDesign();

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.all_gforce_title);

        attractionId = getIntent().getLongExtra("attraction", -1);
        // finish() does not return from onCreate, so the setup below still runs when the id is
        // missing.
        if (attractionId == -1) {
            finish();
        }

        cacheManager = new ImageCacheManager(this);

        setupProgressBar();
        setupAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Downloading here rather than in onCreate refreshes the list each time the screen comes
        // back to the front.
        downloadMeasurements();
    }

    private void setupProgressBar() {
        progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void setupAdapter() {
        listView = findViewById(R.id.list_view);
        data = new ArrayList<>();

        GForceAttractionMeasurementAdapter adapter = new GForceAttractionMeasurementAdapter(this,
                R.layout.cell_gforce_list_entry, data, cacheManager, colorSet);
        listView.setAdapter(adapter);
    }

    private void downloadMeasurements() {
        GForceEndpoint service = HttpClient.getHttpClient().create(GForceEndpoint.class);
        Call<GForceList> call = service.getGForceList(attractionId);
        call.enqueue(new Callback<GForceList>() {
            @Override
            public void onResponse(Call<GForceList> call, Response<GForceList> response) {
                GForceList gforceList = response.body();
                // Retrofit yields a null body for unsuccessful responses; in that case the list
                // and progress bar are left as they were.
                if (gforceList == null) {
                    return;
                }

                // Clearing first keeps repeated resumes from appending duplicates, and refilling
                // the adapter's own list means the adapter sees the new rows.
                data.clear();
                data.addAll(gforceList.getData());
                runOnUiThread(() -> updateListView());

                hideProgressBar();
            }

            @Override
            public void onFailure(Call<GForceList> call, Throwable t) {
                hideProgressBar();
                SocketTimeOutView.showErrorMessage(GForceAttractionListActivity.this);
            }
        });
    }

    /**
     * The cast holds because setupAdapter sets the only adapter this list view gets; notifying
     * makes it rebuild its rows from data.
     */
    private void updateListView() {
        // refresh adapter
        GForceAttractionMeasurementAdapter arrayAdapter = (GForceAttractionMeasurementAdapter) listView.getAdapter();
        arrayAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the screen but still falls through to the superclass, whose answer is
        // returned.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Loads the shows of the park given in the "parkId" extra from ParkEndpoint and lists them through
 * ShowsParkAdapter. onCreate builds the adapter over showList before reloadList runs, and the
 * response callback refills that same list in place and notifies the adapter. An optional
 * "parkContent" color set restyles the screen, and the home button closes it.
 */
package de.zenverio.freizeitparkcheck.parks.shows;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowResult;
import de.zenverio.freizeitparkcheck.util.AnimationType;
import de.zenverio.freizeitparkcheck.util.AnimationUtil;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Activity, die die Shows eines Parks ("parkId") als Liste darstellt.
 */
public class ShowsParkListActivity extends AppCompatActivity {

    /**
     * Set in onCreate before reloadList, whose callback notifies it.
     */
    private ShowsParkAdapter adapter;
    /**
     * Shared with the adapter; changed only through clear and addAll, so the adapter's reference
     * stays valid.
     */
    private List<ParkShowContent> showList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shows_park_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without an action bar the screen is left before any view is set up.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.shows_park_list_title);

        // The park design is applied only when a non-null "parkContent" extra is present.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
            DesignUtil.applyDesign(this, (ParkColorSet) getIntent().getExtras().getSerializable("parkContent"));
        }

        final ListView showsListView = findViewById(R.id.showsListView);
        adapter = new ShowsParkAdapter(this, R.layout.cell_show_park, showList, new ImageCacheManager(this));
        showsListView.setAdapter(adapter);

        reloadList();
    }

    /**
     * Lädt die Shows des Parks
     */
    private void reloadList() {
        final ProgressBar progressBar = findViewById(R.id.loadProgressbar);
        // A missing "parkId" extra gives -1, which is still sent to getParkShows.
        final long parkId = getIntent().getLongExtra("parkId", -1);
        // The progress bar is shown before the request and hidden again in both callbacks.
        AnimationUtil.animateObject(progressBar, AnimationType.SHOW, this);
        HttpClient.getHttpClient().create(ParkEndpoint.class).getParkShows(parkId).enqueue(new Callback<ParkShowResult>() {
            @Override
            public void onResponse(Call<ParkShowResult> call, Response<ParkShowResult> response) {
                // A response reaching a finishing activity is ignored without touching any view.
                if (isFinishing())
                    return;

                AnimationUtil.animateObject(progressBar, AnimationType.HIDE, ShowsParkListActivity.this);
                // A response without a body keeps the previous list; the progress bar is already
                // hidden at this point.
                if (response.body() == null)
                    return;

                // The old items are removed first, so a reload replaces the list instead of
                // appending to it.
                showList.clear();
                showList.addAll(response.body().getData());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<ParkShowResult> call, Throwable t) {
                // On failure the list keeps the items it had before.
                AnimationUtil.animateObject(progressBar, AnimationType.HIDE, ShowsParkListActivity.this);
                SocketTimeOutView.showErrorMessage(ShowsParkListActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen; the item is still passed on to super.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Lists every g-force measurement of one user, sorted by park name. onCreate reads the user id,
 * binds a GForceUserMeasurementAdapter to an empty list and starts a Retrofit download. The
 * callback refills that same list in place and notifies the adapter, so the list instance must not
 * be replaced.
 */
package de.zenverio.freizeitparkcheck.parks.gforce;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.GForceEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceContent;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceList;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GForceUserListActivity extends AppCompatActivity {

    private long userId;
    private ProgressBar progressBar;
    private ListView listView;
    /**
     * The adapter holds this same list, so it is mutated in place for new rows to appear.
     */
    private List<GForceContent> data;
    private ImageCacheManager cacheManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gforce_list);

        setSupportActionBar(findViewById(R.id.toolbar));

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.all_gforce_title);

        userId = getIntent().getLongExtra("userId", -1);
        // finish() only schedules closing; the rest of onCreate still runs, with the id left at
        // -1.
        if (userId == -1) {
            finish();
        }

        cacheManager = new ImageCacheManager(this);

        setupProgressBar();
        setupAdapter();
        downloadMeasurements();
    }

    private void setupProgressBar() {
        progressBar = findViewById(R.id.progressBar);
        // The indeterminate spinner stays visible until the download returns a body or fails.
        progressBar.setIndeterminate(true);
    }

    private void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }

    private void setupAdapter() {
        listView = findViewById(R.id.list_view);
        data = new ArrayList<>();

        GForceUserMeasurementAdapter adapter = new GForceUserMeasurementAdapter(this, R.layout.cell_gforce_user_list_entry, data, cacheManager);
        listView.setAdapter(adapter);
    }

    private void downloadMeasurements() {
        Call<GForceList> call = HttpClient.getHttpClient().create(GForceEndpoint.class).getGForceListFromUser(userId);
        call.enqueue(new Callback<GForceList>() {
            @Override
            public void onResponse(Call<GForceList> call, Response<GForceList> response) {
                GForceList gForceList = response.body();
                // Retrofit yields a null body for non-2xx responses; the method then returns
                // without touching the list or the progress bar.
                if (gForceList == null) {
                    return;
                }

                data.clear();
                data.addAll(gForceList.getData());
                // Case-sensitive String order by park name, so names starting in uppercase sort
                // before lowercase ones.
                data.sort((first, second) -> first.getParkName().compareTo(second.getParkName()));
                runOnUiThread(GForceUserListActivity.this::updateListView);
                hideProgressBar();
            }

            @Override
            public void onFailure(Call<GForceList> call, Throwable t) {
                hideProgressBar();
            }
        });
    }

    /**
     * notifyDataSetChanged makes the ListView re-read the shared data list that the adapter
     * already holds.
     */
    private void updateListView() {
        GForceUserMeasurementAdapter adapter = (GForceUserMeasurementAdapter) listView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}

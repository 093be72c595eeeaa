/*
 * Loads one park's attractions from ParkEndpoint, sorts them and lists them through
 * TopWaitingTimeAdapter, with a search box that narrows the list. Two lists work together.
 * allAttractionList holds the full sorted result of the last load. attractionContentList is the
 * adapter's backing list, which both the load callback and the search subscriber clear and refill
 * before calling notifyDataSetChanged. parkId is read in onCreate before reloadList, which sends
 * it with the request.
 */
package de.zenverio.freizeitparkcheck.parks.attractions;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.jakewharton.rxbinding.widget.RxSearchView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkAttractionResult;
import de.zenverio.freizeitparkcheck.api.result.park.ParkColorSet;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.main.TopWaitingTimeAdapter;
import de.zenverio.freizeitparkcheck.util.AnimationType;
import de.zenverio.freizeitparkcheck.util.AnimationUtil;
import de.zenverio.freizeitparkcheck.util.DesignUtil;
import de.zenverio.freizeitparkcheck.util.cache.ImageCacheManager;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;

/**
 * Activity, die die Attraktionen eines Parks mit ihren Wartezeiten als Liste darstellt. Der Park
 * kommt aus "parkId" (Attraktionsliste) oder "park" (Wartezeiten), sonst ist es der Park, in dem
 * der Nutzer gerade ist.
 */
public class ParkAttractionsListActivity extends AppCompatActivity {

    /**
     * Created once in onCreate over attractionContentList and used by both the load callback and
     * the search subscriber.
     */
    private TopWaitingTimeAdapter adapter;
    /**
     * The adapter holds this exact instance, so it is only changed in place with clear and addAll
     * and never reassigned.
     */
    private List<AttractionContent> attractionContentList = new ArrayList<>();
    /**
     * Replaced on each successful load; every search pass starts again from this full list.
     */
    private List<AttractionContent> allAttractionList = new ArrayList<>();
    private long parkId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attraction_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without an action bar the later setTitle calls could not run, so the screen is left
        // before any setup.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        // The nested calls give "parkId" precedence. "park" is only its default value, and
        // GeofencesService.PARK_ID applies when both extras are missing.
        parkId = getIntent().getLongExtra("parkId", getIntent().getLongExtra("park", GeofencesService.PARK_ID));

        final SearchView searchView = findViewById(R.id.searchView);
        final ListView waitingTimeListView = findViewById(R.id.waitingTimeList);

        // The adapter gets attractionContentList itself, so in-place changes appear after
        // notifyDataSetChanged.
        adapter = new TopWaitingTimeAdapter(this, R.layout.cell_waiting_time, attractionContentList, new ImageCacheManager(this));
        waitingTimeListView.setAdapter(adapter);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.attraktionen);

        // The park design is applied only when a non-null "parkContent" extra is present;
        // otherwise the default look stays.
        if (getIntent().getExtras() != null && getIntent().getExtras().getSerializable("parkContent") != null) {
            DesignUtil.applyDesign(this, (ParkColorSet) getIntent().getExtras().getSerializable("parkContent"));
        }

        reloadList();

        // Text changes are debounced by 250 ms, so fast typing leads to one filter pass. The pass
        // is then moved to the main thread, because it changes the adapter's list and notifies the
        // adapter.
        RxSearchView.queryTextChanges(searchView).debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> {
                    attractionContentList.clear();
                    // Queries shorter than three characters show everything. For example, "ba"
                    // lists every attraction, while "bah" filters.
                    if (charSequence == null || charSequence.length() < 3) {
                        attractionContentList.addAll(allAttractionList);
                    } else {
                        // The query is lower-cased, decomposed with NFD and stripped of combining
                        // marks, so "Bär" becomes "bar". The result is then matched as a substring
                        // against each lower-cased getDiacriticalInsensitiveTitle().
                        final String query = Normalizer.normalize(charSequence.toString().toLowerCase(), Normalizer.Form.NFD)
                                .replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");
                        attractionContentList.addAll(Stream.of(allAttractionList)
                                .filter(value -> value.getDiacriticalInsensitiveTitle().toLowerCase().contains(query))
                                .collect(Collectors.toList()));
                    }
                    adapter.notifyDataSetChanged();
                });
    }

    /**
     * Lädt die Attraktionen des Parks neu
     */
    private void reloadList() {
        // The progress bar is shown before the request and hidden again in both callbacks.
        final ProgressBar progressBar = findViewById(R.id.loadProgressbar);
        final ParkEndpoint endpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
        AnimationUtil.animateObject(progressBar, AnimationType.SHOW, this);
        endpoint.getAttraction(parkId).enqueue(new Callback<ParkAttractionResult>() {
            @Override
            public void onResponse(Call<ParkAttractionResult> call, Response<ParkAttractionResult> response) {
                // A response that arrives while the activity is finishing is dropped without
                // touching any view.
                if (isFinishing())
                    return;

                AnimationUtil.animateObject(progressBar, AnimationType.HIDE, ParkAttractionsListActivity.this);
                final ParkAttractionResult body = response.body();
                // A response without a body, as Retrofit gives for a non-2xx status, leaves the
                // list as it was; the progress bar is already hidden at this point.
                if (body == null)
                    return;

                // The response list becomes the master list and is sorted in place by
                // AttractionContent's natural order.
                allAttractionList = body.getAttractions();
                Collections.sort(allAttractionList);
                // Copied into the adapter's list instead of being assigned, because the adapter
                // keeps its original reference.
                attractionContentList.clear();
                attractionContentList.addAll(allAttractionList);
                adapter.notifyDataSetChanged();

                // Der Titel zeigt den Park, sobald seine Attraktionen da sind.
                if (!allAttractionList.isEmpty() && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(allAttractionList.get(0).getPark());
                }
            }

            @Override
            public void onFailure(Call<ParkAttractionResult> call, Throwable t) {
                // On failure the list keeps whatever it held before the request.
                AnimationUtil.animateObject(progressBar, AnimationType.HIDE, ParkAttractionsListActivity.this);
                SocketTimeOutView.showErrorMessage(ParkAttractionsListActivity.this);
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

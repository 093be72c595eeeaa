/*
 * Shows every attraction fetched from the server in one list and filters it by title as the user
 * types. onCreate hands attractionContentList to the adapter, starts reloadList and subscribes to
 * debounced changes in the search field. reloadList fills allAttractionList from the response and
 * copies it into the shown list. The response callback and the search subscriber both rewrite the
 * shown list in place and then notify the adapter, so the activity and the adapter keep sharing
 * one list object.
 */
package de.zenverio.freizeitparkcheck.main;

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
import de.zenverio.freizeitparkcheck.api.AttractionEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkAttractionResult;
import de.zenverio.freizeitparkcheck.util.AnimationType;
import de.zenverio.freizeitparkcheck.util.AnimationUtil;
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
 * Activity, die alle Attraktionen als Liste darstellt.
 */
public class AttractionsListActivity extends AppCompatActivity {

    /**
     * Backed by attractionContentList and told to redraw only after that list has been changed.
     */
    private WaitingTimeAdapter adapter;
    /**
     * The adapter holds this very object, so the list is cleared and refilled, never reassigned;
     * reassigning it would leave the adapter showing the old list.
     */
    private List<AttractionContent> attractionContentList = new ArrayList<>();
    /**
     * Every attraction from the last usable response, sorted; the search filters from it, and
     * reloadList replaces it as a whole.
     */
    private List<AttractionContent> allAttractionList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attraction_list);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Without an action bar the activity leaves at once, before the adapter, the request or
        // the search subscription are set up, so none of them run.
        if (getSupportActionBar() == null) {
            onBackPressed();
            return;
        }

        final SearchView searchView = findViewById(R.id.searchView);
        final ListView waitingTimeListView = findViewById(R.id.waitingTimeList);

        final ImageCacheManager imageCacheManager = new ImageCacheManager(this);
        // The adapter gets attractionContentList itself, which is why later updates change that
        // list rather than pass a new one.
        adapter = new WaitingTimeAdapter(this, R.layout.cell_waiting_time, attractionContentList, imageCacheManager);
        waitingTimeListView.setAdapter(adapter);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.alle_attraktionen);

        reloadList();

        // Query changes are debounced by 250 ms, so quickly typing a word triggers one filter run
        // for the final text. Results are observed on the main thread, where the lists and the
        // adapter are touched.
        RxSearchView.queryTextChanges(searchView).debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> {
                    // Fewer than three characters, including an empty field, restore the full
                    // list: "ab" shows everything, while "abc" starts filtering.
                    if (charSequence == null || charSequence.length() < 3) {
                        attractionContentList.clear();
                        attractionContentList.addAll(allAttractionList);
                        adapter.notifyDataSetChanged();
                        return;
                    }


                    // Lowercases the query, splits accented letters under NFD and strips the
                    // combining marks, so "Achterbahn" with an umlaut and without match alike. The
                    // titles are compared through getDiacriticalInsensitiveTitle, lowercased, to
                    // match this form.
                    final String query = Normalizer.normalize(charSequence.toString().toLowerCase(), Normalizer.Form.NFD)
                            .replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");
                    runOnUiThread(() -> {
                        attractionContentList.clear();
                        // distinct drops entries equal to an earlier one. A title then matches
                        // when its lowercased, diacritic-free form contains the query anywhere,
                        // not only at the start.
                        attractionContentList.addAll(Stream.of(allAttractionList)
                                .distinct()
                                .filter(value -> value.getDiacriticalInsensitiveTitle().toLowerCase().contains(query))
                                .collect(Collectors.toList()));
                        adapter.notifyDataSetChanged();
                    });
                });

    }

    /**
     * Lädt die komplette Liste neu
     */
    private void reloadList() {
        final ProgressBar progressBar = findViewById(R.id.loadProgressbar);
        final AttractionEndpoint endpoint = HttpClient.getHttpClient().create(AttractionEndpoint.class);
        AnimationUtil.animateObject(progressBar, AnimationType.SHOW, this);
        // The request runs asynchronously, and Retrofit on Android delivers onResponse and
        // onFailure on the main thread, so both callbacks may touch the views and lists directly.
        endpoint.getAllAttraction().enqueue(new Callback<ParkAttractionResult>() {
            @Override
            public void onResponse(Call<ParkAttractionResult> call, Response<ParkAttractionResult> response) {
                // A response that arrives after the activity has started finishing is dropped, so
                // no views of a closing screen are updated.
                if (isFinishing())
                    return;

                final ParkAttractionResult body = response.body();
                // Retrofit gives a null body for unsuccessful HTTP codes; the lists are then left
                // as they are.
                if (body == null)
                    return;

                allAttractionList = body.getAttractions();
                // Sorts in place by AttractionContent's natural ordering, inside the list object
                // the response returned.
                Collections.sort(allAttractionList);
                // Any filter typed before this point is replaced by the full list here.
                attractionContentList.clear();
                attractionContentList.addAll(allAttractionList);
                adapter.notifyDataSetChanged();
                AnimationUtil.animateObject(progressBar, AnimationType.HIDE, AttractionsListActivity.this);
            }

            @Override
            public void onFailure(Call<ParkAttractionResult> call, Throwable t) {
                AnimationUtil.animateObject(progressBar, AnimationType.HIDE, AttractionsListActivity.this);
                // onFailure covers network errors and timeouts only; HTTP error codes arrive in
                // onResponse instead.
                SocketTimeOutView.showErrorMessage(AttractionsListActivity.this);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button closes this screen; the item is still passed to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}

/*
 * Fetches park shows, keeps only those with upcoming dates, and lets the user filter, sort and
 * search them in a list. Static fields hold the loaded list, its filtered and sorted copy, the
 * load time and the chosen filter and sort, so a new fragment instance reuses a load for up to 30
 * minutes. fetchShows fills showsList, filterShows builds showsListFiltered, and applyShows binds
 * it to the ListView through the search view's query stream. openFilter seeds
 * ShowsSortFilterActivity's static fields and starts it with request code 1; onActivityResult
 * stores the returned settings and filters again on a background thread.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.jakewharton.rxbinding.widget.RxSearchView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.ObjectContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowResult;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.parks.filter.EventSortField;
import de.zenverio.freizeitparkcheck.parks.filter.FilterConfiguration;
import de.zenverio.freizeitparkcheck.parks.filter.ShowsSortFilterActivity;
import de.zenverio.freizeitparkcheck.parks.shows.ShowsAdapter;
import de.zenverio.freizeitparkcheck.view.SocketTimeOutView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class MainParkShowsFragment extends ErrorFragment {

    /**
     * Only shows with at least one future date are kept here. The whole list is replaced on each
     * successful load, and being static it serves as the cache for every instance.
     */
    private static List<ParkShowContent> showsList = new ArrayList<>();
    /**
     * Stays null until filterShows or resetFilters first assigns it; applyShows displays only this
     * list.
     */
    private static List<ParkShowContent> showsListFiltered;
    /**
     * Written only after a response with a body, so null or an old value forces a network request
     * in fetchShows.
     */
    private static Date showsListLastUpdate;
    /**
     * A null value means no filtering by type or day, so filterShows passes every loaded show.
     */
    private static FilterConfiguration filterConfiguration;
    private static EventSortField sortField = EventSortField.DATE;
    private static boolean sortAscending = true;

    private ListView showListView;
    private SearchView searchView;
    private ProgressBar progressBar;
    /**
     * The search subscription this instance owns; it is ended before each resubscription and when
     * the view is destroyed.
     */
    private Subscription searchSubscription;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_shows, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.progressBar = view.findViewById(R.id.loadProgressbar);
        this.showListView = view.findViewById(R.id.showsListView);
        this.searchView = view.findViewById(R.id.searchView);
        // Visible until the cache is used or the request finishes with a body or a failure.
        this.progressBar.setVisibility(View.VISIBLE);
        this.fetchShows();

        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Age is whole seconds from integer division, so a load 1,799,999 ms old counts as 1799 s and
     * is reused, while one 1,800,000 ms old counts as 1800 s and is fetched again.
     */
    private void fetchShows() {
        // Die Liste wird im Speicher gehalten und nur alle 30 Minuten neu abgefragt
        if (MainParkShowsFragment.showsListLastUpdate != null && ((new Date().getTime() - MainParkShowsFragment.showsListLastUpdate.getTime()) / 1000) < 1800 && MainParkShowsFragment.showsList != null) {
            // A cache hit only rebinds; showsListFiltered keeps the output of the last filterShows
            // run.
            this.applyShows();
            this.progressBar.setVisibility(View.INVISIBLE);
        }else {
            ParkEndpoint parkEndpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
            Call<ParkShowResult> parkShowResultCall = parkEndpoint.getParkShows();
            parkShowResultCall.enqueue(new Callback<ParkShowResult>() {
                @Override
                public void onResponse(Call<ParkShowResult> call, Response<ParkShowResult> response) {
                    // Returns early on a response without a body, leaving the list, the timestamp
                    // and the still-visible progress bar unchanged.
                    if (response.body() == null) return;
                    // A fresh list is assigned instead of clearing the old one, so lists already
                    // held by showsListFiltered or ShowsSortFilterActivity.SHOWS keep their
                    // contents.
                    MainParkShowsFragment.showsList = new ArrayList<>();
                    ParkShowResult result = response.body();

                    // Nur Events anzeigen, die noch nähste Dates besitzen
                    for (ParkShowContent show : result.getData()) {
                        if (show.getFutureDates().size() > 0) {
                            MainParkShowsFragment.showsList.add(show);
                        }
                    }

                    // filterShows runs on the callback's thread and posts applyShows to the UI
                    // thread itself.
                    MainParkShowsFragment.this.filterShows();
                    MainParkShowsFragment.this.progressBar.setVisibility(View.INVISIBLE);
                    // Stamped only after a body arrives, so failures keep the cache expired for
                    // the next view.
                    MainParkShowsFragment.showsListLastUpdate = new Date();
                }

                @Override
                public void onFailure(Call<ParkShowResult> call, Throwable t) {
                    MainParkShowsFragment.this.progressBar.setVisibility(View.INVISIBLE);
                    // showsListFiltered stays null until the first usable response, so on failure
                    // this branch redisplays the last filtered list, or else shows the error.
                    if (MainParkShowsFragment.showsListFiltered != null) {
                        MainParkShowsFragment.this.applyShows();
                        return;
                    }
                    if (MainParkShowsFragment.this.getActivity() != null && MainParkShowsFragment.this.getContext() != null) {
                        if (!SocketTimeOutView.showErrorMessage(MainParkShowsFragment.this.getActivity())) {
                            // Falls back to ErrorFragment's error message when
                            // SocketTimeOutView.showErrorMessage returns false.
                            MainParkShowsFragment.this.showErrorMessage();
                        }
                    }
                }
            });
        }
    }

    /**
     * Subscribes to the search view's query changes on every call, ending the previous
     * subscription first; the initial emission redraws the list at once, and later queries are
     * debounced by 250 ms.
     */
    private void applyShows() {
        if (this.searchSubscription != null) this.searchSubscription.unsubscribe();
        // The new subscription is stored so a later call or onDestroyView can end it.
        this.searchSubscription = RxSearchView.queryTextChanges(this.searchView)
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> {
                    if (charSequence != null && charSequence.length() >= 1) {
                        // Lower-cases the query, applies NFD so accented letters split into base
                        // letter plus mark, and removes the marks: "Über" becomes "uber". This
                        // matches the lower-cased accent-free title, so the search ignores case
                        // and accents.
                        final String search = Normalizer.normalize(charSequence.toString().toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");
                        if (MainParkShowsFragment.this.getActivity() != null && MainParkShowsFragment.this.getContext() != null) {
                            MainParkShowsFragment.this.getActivity().runOnUiThread(() -> {
                                // distinct() removes shows equal by equals(), and the title filter
                                // is a substring match anywhere in the title.
                                ShowsAdapter adapter = new ShowsAdapter(MainParkShowsFragment.this.getContext(), R.layout.cell_event, Stream.of(MainParkShowsFragment.showsListFiltered).distinct().filter(show -> show.getDiacriticalInsensitiveTitle().toLowerCase().contains(search)).collect(Collectors.toList()), MainParkShowsFragment.this.cacheManager);
                                MainParkShowsFragment.this.showListView.setAdapter(adapter);
                            });
                        }
                    } else if (MainParkShowsFragment.this.getContext() != null && MainParkShowsFragment.this.cacheManager != null) {
                        MainParkShowsFragment.this.getActivity().runOnUiThread(() -> {
                            ShowsAdapter adapter = new ShowsAdapter(MainParkShowsFragment.this.getContext(), R.layout.cell_event, MainParkShowsFragment.showsListFiltered, MainParkShowsFragment.this.cacheManager);
                            MainParkShowsFragment.this.showListView.setAdapter(adapter);
                        });
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Ending the subscription here stops the stream from writing to a list view that belongs
        // to a destroyed view.
        if (this.searchSubscription != null) this.searchSubscription.unsubscribe();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one openFilter passes to startActivityForResult.
        if (requestCode == 1) {
            // Apply Filter
            if (resultCode == Activity.RESULT_OK) {
                filterConfiguration = (FilterConfiguration) data.getSerializableExtra("filterConfig");
                sortField = (EventSortField) data.getSerializableExtra("sortField");
                sortAscending = data.getBooleanExtra("sortAscending", true);
                // Sorting runs on a new thread; filterShows returns to the UI thread through
                // runOnUiThread before rebinding.
                new Thread(() -> MainParkShowsFragment.this.filterShows()).start();
            }
            // Result code 3 redisplays showsList unfiltered, but filterConfiguration and the sort
            // settings survive and apply again on the next filterShows run or openFilter.
            if (resultCode == 3) {
                this.resetFilters();
            }
        }
    }

    public void openFilter() {
        // Requires loaded shows and an attached activity; otherwise the filter screen is not
        // opened.
        if (MainParkShowsFragment.showsList != null && MainParkShowsFragment.showsList.size() != 0 && this.getActivity() != null) {
            // Reset Filter
            if (ShowsSortFilterActivity.SHOWS != null && ShowsSortFilterActivity.SHOWS.size() != MainParkShowsFragment.showsList.size()) {
                ShowsSortFilterActivity.SHOW_FILTER_ACTIVE = null;
                ShowsSortFilterActivity.SHOW_FILTER = null;
                ShowsSortFilterActivity.SHOWS = MainParkShowsFragment.showsList;
            }
            // Apply Filter
            if (MainParkShowsFragment.filterConfiguration != null) {
                ShowsSortFilterActivity.SHOW_FILTER_ACTIVE = MainParkShowsFragment.filterConfiguration.getFilters();
            } else if (ShowsSortFilterActivity.SHOW_FILTER_ACTIVE != null) {
                // Without a saved configuration, all filters in the active groups are re-enabled
                // so nothing starts excluded.
                for (List<FilterConfiguration.Filter> filterArrayList : ShowsSortFilterActivity.SHOW_FILTER_ACTIVE) {
                    for (FilterConfiguration.Filter filter : filterArrayList) {
                        filter.setEnabled(true);
                    }
                }
            }
            Intent i = new Intent(this.getActivity(), ShowsSortFilterActivity.class);
            // sortField begins as DATE but becomes null if the returned intent lacks the extra;
            // the sort extras are then not sent.
            if (MainParkShowsFragment.sortField != null) {
                i.putExtra("sortField", MainParkShowsFragment.sortField);
                i.putExtra("sortAscending", MainParkShowsFragment.sortAscending);
            }
            this.startActivityForResult(i, 1);
        }
    }

    /**
     * Group 0 of the configuration holds type filters matched by id against getType(). In group 1,
     * entry 0 admits shows happening today and entry 1 admits shows on later days. Example: type 2
     * enabled and group 1 = [off, on] drops a type-2 show today but keeps it if its day is later.
     */
    private void filterShows() {
        List<ParkShowContent> filteredShows = new ArrayList<>();

        if (filterConfiguration != null) {
            for (ParkShowContent showContent : showsList) {
                if (filterContains(filterConfiguration.getFilters().get(0), showContent.getType())) {
                    if ((showContent.isToday() && filterConfiguration.getFilters().get(1).get(0).isEnabled()) ||
                            (!showContent.isToday() && filterConfiguration.getFilters().get(1).get(1).isEnabled())) {
                        filteredShows.add(showContent);
                    }
                }
            }
        } else {
            filteredShows.addAll(showsList);
        }

        // Each branch computes the ascending order and flips its sign for descending. Sorting by
        // park name, "Alpenpark" against "bergland" is negative, so it comes first ascending and
        // last descending.
        Collections.sort(filteredShows, (e1, e2) -> {
            if (MainParkShowsFragment.sortField == EventSortField.ALPHABETICAL) {
                return e1.getTitle().compareToIgnoreCase(e2.getTitle()) * (sortAscending ? 1 : -1);
            } else if (MainParkShowsFragment.sortField == EventSortField.DISTANCE) {
                // With both coordinates 0 no location is known, every pair compares equal, and the
                // stable Collections.sort keeps the filtered order.
                if (GeofencesService.LAST_LOCATION_LAT == 0 &&  GeofencesService.LAST_LOCATION_LON == 0) {
                    return 0;
                }
                return Double.compare(e1.getDistance(), e2.getDistance()) * (sortAscending ? 1 : -1);
            } else if (MainParkShowsFragment.sortField == EventSortField.PARK_NAME) {
                return e1.getParkTitle().compareToIgnoreCase(e2.getParkTitle()) * (sortAscending ? 1 : -1);
            } else if (MainParkShowsFragment.sortField == EventSortField.DATE) {
                // The first future date is taken as the next one; a show without dates compares
                // equal to every other.
                if (e1.getFutureDates().size() == 0 || e2.getFutureDates().size() == 0) return 0;
                return e1.getFutureDates().get(0).compareTo(e2.getFutureDates().get(0)) * (sortAscending ? 1 : -1);
            }
            // A null or other sort field keeps the filtered order.
            return 0;
        });

        // Set before the UI post so applyShows reads the new list; a detached fragment still keeps
        // it for its next view.
        MainParkShowsFragment.showsListFiltered = filteredShows;
        if (this.getActivity() == null) return;
        this.getActivity().runOnUiThread(this::applyShows);
    }

    private void resetFilters() {
        // Displays the same list object as showsList, in load order, without applying the sort
        // field.
        MainParkShowsFragment.showsListFiltered = showsList;
        this.applyShows();
    }

    /**
     * True once an enabled filter has an identifier equal, by ==, to the object's id. An empty
     * filter list gives false, so an empty type group rejects every show.
     */
    private <T extends ObjectContent> boolean filterContains(List<FilterConfiguration.Filter> filterList, T objectContent) {
        for (FilterConfiguration.Filter filter : filterList) {
            if (filter.getIdentifier() == objectContent.getId() && filter.isEnabled()) {
                return true;
            }
        }
        return false;
    }
}

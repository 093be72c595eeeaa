/*
 * Loads the park list from the remote park endpoint, or reuses the copy held in static fields when
 * it is under 30 minutes old. It picks up to ten highlighted parks at random for an auto-scrolling
 * partner slider and shows the parks in a grid that the search box narrows as the user types.
 * openFilter launches the sort/filter activity with request code 1. Its result either stores a new
 * configuration, then filters and sorts on a background thread before re-showing the grid on the
 * UI thread, or resets to the unfiltered list (result code 3). Lists, filters and sort settings
 * are static, so they outlive a single fragment instance.
 */
package de.zenverio.freizeitparkcheck.main.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.jakewharton.rxbinding.widget.RxSearchView;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.ObjectContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParksResult;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.main.AutoScrollViewPager;
import de.zenverio.freizeitparkcheck.parks.ParkAdapter;
import de.zenverio.freizeitparkcheck.parks.PremiumParkPageFragment;
import de.zenverio.freizeitparkcheck.parks.filter.FilterConfiguration;
import de.zenverio.freizeitparkcheck.parks.filter.ParkSortField;
import de.zenverio.freizeitparkcheck.parks.filter.ParkSortFilterActivity;
import de.zenverio.freizeitparkcheck.transformer.ZoomOutPageTransformer;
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

import rx.android.schedulers.AndroidSchedulers;

/**
 * A fragment to display parks and toggle filters.
 */
public class MainParksFragment extends ErrorFragment  {
    /**
     * Full list from the last successful response; premium parks and the filter pass both read
     * from it.
     */
    private static List<ParkContent> parkList = new ArrayList<>();
    /**
     * List the grid shows; it is the same list object as parkList until a filter pass replaces it.
     */
    private static List<ParkContent> parkListFiltered = new ArrayList<>();

    /**
     * Null means no filter is active; set from the filter activity's result and cleared by
     * resetFilters.
     */
    private static FilterConfiguration filterConfiguration;
    private static ParkSortField sortField;
    private static boolean sortAscending = true;

    /* Premium Parks */
    private static List<ParkContent> premiumParks = new ArrayList<>();
    /**
     * Set only after a response with a body, so the 30-minute cache check below stays off until
     * then.
     */
    private static Date parkListLastUpdate;
    private GridView gridView;
    private SearchView searchView;

    private AutoScrollViewPager mPager;
    private LinearLayout partnerParksContainer;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ProgressBar progressBar = view.findViewById(R.id.loadProgressbar);
        gridView = view.findViewById(R.id.parkGridView);
        searchView = view.findViewById(R.id.searchView);
        mPager = view.findViewById(R.id.premiumParks);
        partnerParksContainer = view.findViewById(R.id.partnerParksContainer);
        partnerParksContainer.setVisibility(View.GONE);

        /* if we already got some parks, dont bother loading again */
        if (parkListLastUpdate != null) {
            // Age of the cached list in seconds, e.g. loaded 20 minutes ago gives 1200, which is
            // under the 1800 limit, so the cache is reused.
            long difference = (new Date().getTime() - parkListLastUpdate .getTime()) / 1000;

            if (difference < 30 * 60 && parkList != null) {
                applyParks();
                readPremiumParks();
                progressBar.setVisibility(View.INVISIBLE);
                return;
            }
        }

        progressBar.setVisibility(View.VISIBLE);
        // Reached when nothing was loaded yet or the cache is older than 30 minutes.
        ParkEndpoint parkEndpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
        parkEndpoint.getParks().enqueue(new Callback<ParksResult>() {
            @Override
            public void onResponse(Call<ParksResult> call, Response<ParksResult> response) {
                // Without a body the lists and the timestamp stay as they were.
                if (response.body() == null) {
                    return;
                }
                parkList = response.body().getParks();
                // Premium parks are read from parkList, so it must be assigned first; the grid
                // list is then reset to the unfiltered list.
                readPremiumParks();
                parkListFiltered = parkList;
                applyParks();
                progressBar.setVisibility(View.INVISIBLE);
                parkListLastUpdate = new Date();
            }

            @Override
            public void onFailure(Call<ParksResult> call, Throwable t) {
                progressBar.setVisibility(View.INVISIBLE);
                // On failure the last list held is shown again; the error message is only reached
                // when that list is null.
                if(parkListFiltered != null){
                    applyParks();
                }
                else{
                    if (getActivity() == null ||
                            getContext() == null) {
                        return;
                    }
                    // When the timeout view reports it showed nothing, the fragment's own error
                    // message is used instead.
                    if (!SocketTimeOutView.showErrorMessage(getActivity())) {
                        showErrorMessage();
                    }
                }
            }
        });

        // showing options
        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    /**
     * Check if we have some "premium" parks. If not we won't show a slider
     */
    private void applyPremiumParks(){
        // With no premium parks the adapter is removed and the slider container hidden.
        if(premiumParks.size()==0){
            mPager.setAdapter(null);
            partnerParksContainer.setVisibility(View.GONE);
            return;
        }
        if(mPager.getVisibility() == View.GONE){
            partnerParksContainer.setVisibility(View.VISIBLE);
        }

        mPager.setPageTransformer(true, new ZoomOutPageTransformer());

        if (getActivity() == null) {
            return;
        }
        // One page per premium park; the pager cycles every 7000 ms and stops auto-scrolling when
        // touched.
        ScreenSlidePagerAdapter pagerAdapter =
                new ScreenSlidePagerAdapter(getActivity().getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
        mPager.setCurrentItem(0);
        mPager.startAutoScroll();
        mPager.setInterval(7000);
        mPager.setCycle(true);
        mPager.setStopScrollWhenTouch(true);

    }

    /**
     * Read premium parks from parkList
     */
    private void readPremiumParks(){
        // Keeps highlighted parks only, shuffled, then capped at ten: e.g. 14 highlighted parks
        // are shuffled and the first 10 kept.
        List<ParkContent> tempList = new ArrayList<>();
        for(ParkContent p : parkList){
            if(p.isHighlighted()) {
                tempList.add(p);
            }
        }
        Collections.shuffle(tempList);
        if(tempList.size()>10){
            tempList = tempList.subList(0,10);
        }

        // The static list is refilled in place because the pager adapter reads premiumParks
        // directly for its count and pages.
        premiumParks.clear();
        premiumParks.addAll(tempList);

        applyPremiumParks();
    }

    /**
     * Display our parks in gridView which is linked to search
     */
    private void applyParks(){

        // RxBinding emits the current query on subscribe, so the grid is filled at once; later
        // typing is debounced by 250 ms and handled on the main thread.
        RxSearchView.queryTextChanges(searchView)
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> {
                    if(charSequence != null && charSequence.length()>=1){
                        // Lower-cases, decomposes to NFD and strips combining marks, so "Ébène"
                        // becomes "ebene" and matches titles with or without accents.
                        String search = charSequence.toString().toLowerCase();
                        search = Normalizer.normalize(search, Normalizer.Form.NFD);
                        search = search.replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");

                        if(getActivity() == null || getContext() == null){
                            return;
                        }
                        // Effectively final copy, needed for use inside the lambdas.
                        String finalSearch = search;
                        getActivity().runOnUiThread(() -> {
                            // While searching, the slider is hidden and the grid shows only
                            // distinct parks whose accent-free title contains the query.
                            partnerParksContainer.setVisibility(View.GONE);

                            ParkAdapter parkAdapter = new ParkAdapter(
                                    getContext(),
                                    R.layout.cell_park,
                                    Stream.of(parkListFiltered)
                                    .distinct()
                                    .filter(element -> {
                                        return element.getDiacriticalInsensitiveTitle().toLowerCase().contains(finalSearch);
                                    })
                                            .collect(Collectors.toList()),
                                    cacheManager
                            );

                            gridView.setAdapter(parkAdapter);
                        });
                    }
                    else{
                        // Unlike the search branch, getActivity() is not checked here
                        // before runOnUiThread.
                        if(getContext() == null || cacheManager == null){
                            return;
                        }
                        getActivity().runOnUiThread(() -> {
                            // An empty query brings the slider back and shows the whole current
                            // list.
                            partnerParksContainer.setVisibility(View.VISIBLE);
                            ParkAdapter parkAdapter = new ParkAdapter(getContext(), R.layout.cell_park, parkListFiltered, cacheManager);
                            gridView.setAdapter(parkAdapter);
                        });

                    }
                });

    }

    /**
     * Reset filters to defaults
     */
    private void resetFilters(){
        // Drops the active filter so the grid shows the full list again; the sort settings are
        // left as they are.
        filterConfiguration = null;
        parkListFiltered = parkList;
        applyParks();
    }

    /**
     * Simple helper to see if a result list contains a filter tag
     *
     * @param filterList the filters from filter activity
     * @param objectContent the content from result (e.g. recreation type)
     * @param <T> content type
     * @return if an enabled filter matches the id of objectContent
     */
    private <T extends ObjectContent> boolean filterContains(List<FilterConfiguration.Filter> filterList, T objectContent){
        // True when any enabled filter's identifier equals the content's id; an empty filter list
        // gives false.
        for(FilterConfiguration.Filter f : filterList){
            if(f.getIdentifier() == objectContent.getId() && f.isEnabled()){
                return true;
            }
        }
        return false;
    }

    /**
     * True when an enabled filter matches any element; an empty enumList gives false, so such a
     * park fails this group.
     */
    private boolean filterContains(List<FilterConfiguration.Filter> filterList, List<? extends ObjectContent> enumList){
        for(FilterConfiguration.Filter f : filterList){
            if(f.isEnabled()){
                for(ObjectContent t : enumList){
                    if(t.getId() == f.getIdentifier()){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs on a worker thread started by onActivityResult and does nothing without a
     * configuration.
     */
    private void filterParks() {
        if(filterConfiguration == null){
            return;
        }
        List<ParkContent> filteredParks = new ArrayList<>();
        // Filter groups are used by index: 0 type, 1 people, 2 weather, 3 the open/closed pair, 4
        // country. A park is kept only if every group matches. In group 3 entry 0 admits open
        // parks and entry 1 closed ones, so with only entry 0 enabled closed parks drop out, and
        // with both disabled none remain.
        for(ParkContent p : parkList) {
            // check for types
            if (filterContains(filterConfiguration.getFilters().get(0), p.getType())
                    // check for people
                    &&  filterContains(filterConfiguration.getFilters().get(1), p.getForPark())
                    // weather allowed
                    &&  filterContains(filterConfiguration.getFilters().get(2), p.getWeather())
                    // open?
                    &&  ((filterConfiguration.getFilters().get(3).get(0).isEnabled() || filterConfiguration.getFilters().get(3).get(1).isEnabled())
                    && ((p.isOpen() && filterConfiguration.getFilters().get(3).get(0).isEnabled())
                    || (!p.isOpen() && filterConfiguration.getFilters().get(3).get(1).isEnabled())))
                    // country
                    && filterContains(filterConfiguration.getFilters().get(4), p.getCountry())
                    ) {
                filteredParks.add(p);
            }
        }
        // Descending order flips each comparison's sign, e.g. ratings 4.2 vs 3.8 compare to 1,
        // times -1 gives -1, so 4.2 comes first.
        Collections.sort(filteredParks,(ParkContent p1, ParkContent p2) ->{
            if(sortField == ParkSortField.ALPHABETICAL){
                return p1.getTitle().compareToIgnoreCase(p2.getTitle()) * (sortAscending ? 1:-1);
            }
            else if(sortField == ParkSortField.RATING){
                return Double.compare(p1.getTotalRate(), p2.getTotalRate()) * (sortAscending ? 1:-1);
            }
            else if(sortField == ParkSortField.VISITORS){
                return Long.compare(p1.getUserCount(), p2.getUserCount()) * (sortAscending ? 1:-1);
            }
            else if(sortField == ParkSortField.DISTANCE){
                // Without a known location (both coordinates 0) every pair compares equal, and the
                // stable sort keeps the server order.
                if(GeofencesService.LAST_LOCATION_LAT == 0 && GeofencesService.LAST_LOCATION_LON == 0){
                    return 0;
                }
                return Double.compare(p1.getDistance(), p2.getDistance()) * (sortAscending ? 1:-1);
            }
            // A null or other sort field also compares equal and leaves the filtered order
            // unchanged.
            return 0;
        });
        // Assigned on the worker thread; the grid is rebuilt on the UI thread next.
        parkListFiltered = filteredParks;

        if(getActivity() == null){
            return;
        }
        this.getActivity().runOnUiThread(() -> applyParks());
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one used in openFilter.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                filterConfiguration = (FilterConfiguration) data.getSerializableExtra("filterConfig");
                sortField = (ParkSortField) data.getSerializableExtra("sortField");
                sortAscending = data.getBooleanExtra("sortAscending", true);
                // Filtering and sorting run off the main thread; filterParks posts the grid update
                // back to the UI thread.
                new Thread(this::filterParks).start();
            }
            // Result code 3 from the filter activity means reset to defaults.
            if (resultCode == 3) {
                resetFilters();
            }

        }
    }

    /**
     * Start filter and search activity
     */
    public void openFilter() {
        // Nothing to filter before the first list has loaded.
        if (parkList == null || parkList.size() == 0) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // When the activity's stored list differs in size from the current one, its filter state
        // is cleared so state built for another list is not reused.
        if (ParkSortFilterActivity.PARKS != null && ParkSortFilterActivity.PARKS.size() != parkList.size()) {
            ParkSortFilterActivity.PARK_FILTER_ACTIVE = null;
            ParkSortFilterActivity.PARK_FILTER = null;
            ParkSortFilterActivity.PARKS = parkList;
        }

        // An active configuration is handed over; otherwise every filter in a stored set is
        // re-enabled to match the unfiltered grid.
        if (filterConfiguration != null) {
            ParkSortFilterActivity.PARK_FILTER_ACTIVE =
                    filterConfiguration.getFilters();
        }
        else {
            if (ParkSortFilterActivity.PARK_FILTER_ACTIVE != null) {
                for (List<FilterConfiguration.Filter> listFilter : ParkSortFilterActivity.PARK_FILTER_ACTIVE) {
                    for (FilterConfiguration.Filter filter : listFilter) {
                        filter.setEnabled(true);
                    }
                }
            }
        }

        Intent intent = new Intent(getActivity(), ParkSortFilterActivity.class);
        // Sort extras are sent only once a sort field has been chosen.
        if (sortField != null) {
            intent.putExtra("sortField", sortField);
            intent.putExtra("sortAscending", sortAscending);
        }
        startActivityForResult(intent, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_parks, container, false);
    }

    /**
     * Only the visible page is resumed; the page count follows premiumParks at call time.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // A blank fragment stands in when the activity is destroyed or no cache manager
            // exists.
            if((
                    getActivity() != null &&
                            getActivity().isDestroyed())
                            ||
                    cacheManager == null){
                return new Fragment();
            }
            return PremiumParkPageFragment.newInstance(premiumParks.get(position), cacheManager);
        }

        @Override
        public int getCount() {
            return premiumParks.size();
        }
    }

}

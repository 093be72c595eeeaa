/*
 * Loads park events that still have upcoming dates, then filters, sorts and searches them for a
 * list screen. The loaded list, its filtered copy, the load time and the filter and sort settings
 * are static, so a recreated fragment reuses a load for up to 30 minutes. Data flows from
 * fetchEvents into eventList, then filterEvents builds eventListFiltered, and applyEvents binds
 * that list to the ListView through the search box's query stream. openFilter prepares
 * EventSortFilterActivity's static fields and starts it with request code 1. onActivityResult
 * stores what it returns and filters again on a worker thread.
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
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkEventResult;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.parks.events.EventAdapter;
import de.zenverio.freizeitparkcheck.parks.filter.EventSortField;
import de.zenverio.freizeitparkcheck.parks.filter.EventSortFilterActivity;
import de.zenverio.freizeitparkcheck.parks.filter.FilterConfiguration;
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

public class MainParkEventsFragment extends ErrorFragment {

    /**
     * Holds only events with at least one future date and is replaced as a whole on each load;
     * being static, it is the 30-minute cache shared by every instance.
     */
    private static List<ParkEventContent> eventList = new ArrayList<>();
    /**
     * Stays null until filterEvents or resetFilters first runs; applyEvents always shows this
     * list, never eventList directly.
     */
    private static List<ParkEventContent> eventListFiltered;
    /**
     * Set only after a response with a body, so null or an old value makes fetchEvents go to the
     * network.
     */
    private static Date eventListLastUpdate;
    /**
     * A null value means no type or day filtering, so filterEvents keeps every loaded event.
     */
    private static FilterConfiguration filterConfiguration;
    private static EventSortField sortField = EventSortField.DATE;
    private static boolean sortAscending = true;

    private ListView eventListView;
    private SearchView searchView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_events, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.progressBar = view.findViewById(R.id.loadProgressbar);
        this.eventListView = view.findViewById(R.id.eventsListView);
        this.searchView = view.findViewById(R.id.searchView);
        // The bar stays visible until fetchEvents uses the cache or the request returns with a
        // body or fails.
        this.progressBar.setVisibility(View.VISIBLE);
        this.fetchEvents();

        if (this.getActivity() != null) {
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * The age check uses integer division of milliseconds, so 1,799,999 ms gives 1799 s and reuses
     * the cache, while 1,800,000 ms gives 1800 s and fetches again.
     */
    private void fetchEvents() {
        // Die Liste wird im Speicher gehalten und nur alle 30 Minuten neu abgefragt
        if (MainParkEventsFragment.eventListLastUpdate != null && ((new Date().getTime() - MainParkEventsFragment.eventListLastUpdate.getTime()) / 1000) < 1800 && MainParkEventsFragment.eventList != null) {
            // On a cache hit only the binding is redone; eventListFiltered keeps the result of the
            // last filterEvents run.
            this.applyEvents();
            this.progressBar.setVisibility(View.INVISIBLE);
        }else {
            ParkEndpoint parkEndpoint = HttpClient.getHttpClient().create(ParkEndpoint.class);
            Call<ParkEventResult> parkEventResultCall = parkEndpoint.getParkEvents();
            parkEventResultCall.enqueue(new Callback<ParkEventResult>() {
                @Override
                public void onResponse(Call<ParkEventResult> call, Response<ParkEventResult> response) {
                    // A response without a body returns here and leaves the list, the timestamp
                    // and the visible progress bar as they were.
                    if (response.body() == null) return;
                    // Assigning a new list instead of clearing the old one leaves any list already
                    // handed to eventListFiltered or EventSortFilterActivity.EVENTS unchanged.
                    MainParkEventsFragment.eventList = new ArrayList<>();
                    ParkEventResult result = response.body();

                    // Nur Events anzeigen, die noch nähste Dates besitzen
                    for (ParkEventContent event : result.getData()) {
                        if (event.getFutureDates().size() > 0) {
                            MainParkEventsFragment.eventList.add(event);
                        }
                    }

                    // Filtering runs in this callback, and filterEvents then posts applyEvents to
                    // the UI thread itself.
                    MainParkEventsFragment.this.filterEvents();
                    MainParkEventsFragment.this.progressBar.setVisibility(View.INVISIBLE);
                    MainParkEventsFragment.eventListLastUpdate = new Date();
                }

                @Override
                public void onFailure(Call<ParkEventResult> call, Throwable t) {
                    MainParkEventsFragment.this.progressBar.setVisibility(View.INVISIBLE);
                    // eventListFiltered stays null until the first usable response, so on failure
                    // this branch shows the last filtered list, or else the error message below.
                    if (MainParkEventsFragment.eventListFiltered != null) {
                        MainParkEventsFragment.this.applyEvents();
                        return;
                    }
                    if (MainParkEventsFragment.this.getActivity() != null && MainParkEventsFragment.this.getContext() != null) {
                        // The fragment's own error message from ErrorFragment is the fallback when
                        // SocketTimeOutView.showErrorMessage returns false.
                        if (!SocketTimeOutView.showErrorMessage(MainParkEventsFragment.this.getActivity())) {
                            MainParkEventsFragment.this.showErrorMessage();
                        }
                    }
                }
            });
        }
    }

    /**
     * Each call starts a new subscription. RxBinding emits the current query on subscribe, so
     * after the 250 ms debounce the list is redrawn from eventListFiltered even if the user types
     * nothing.
     */
    private void applyEvents() {
        RxSearchView.queryTextChanges(this.searchView)
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(charSequence -> {
                    if (charSequence != null && charSequence.length() >= 1) {
                        // Lower-cases the query, splits accented letters with NFD and strips the
                        // combining marks, so "Über" becomes "uber". It is matched against the
                        // lower-cased accent-free title, making the search ignore case and
                        // accents.
                        final String search = Normalizer.normalize(charSequence.toString().toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCOMBINING_DIACRITICAL_MARKS}+", "");
                        if (MainParkEventsFragment.this.getActivity() != null && MainParkEventsFragment.this.getContext() != null) {
                            MainParkEventsFragment.this.getActivity().runOnUiThread(() -> {
                                // distinct() drops entries that are equal by equals(). The
                                // remaining events must contain the query anywhere in the title,
                                // not just at its start.
                                EventAdapter adapter = new EventAdapter(MainParkEventsFragment.this.getContext(), R.layout.cell_event, Stream.of(MainParkEventsFragment.eventListFiltered).distinct().filter(event -> event.getDiacriticalInsensitiveTitle().toLowerCase().contains(search)).collect(Collectors.toList()), MainParkEventsFragment.this.cacheManager);
                                MainParkEventsFragment.this.eventListView.setAdapter(adapter);
                            });
                        }
                    } else if (MainParkEventsFragment.this.getContext() != null && MainParkEventsFragment.this.cacheManager != null) {
                        MainParkEventsFragment.this.getActivity().runOnUiThread(() -> {
                            EventAdapter adapter = new EventAdapter(MainParkEventsFragment.this.getContext(), R.layout.cell_event, MainParkEventsFragment.eventListFiltered, MainParkEventsFragment.this.cacheManager);
                            MainParkEventsFragment.this.eventListView.setAdapter(adapter);
                        });
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the startActivityForResult call in openFilter.
        if (requestCode == 1) {
            // Apply Filter
            if (resultCode == Activity.RESULT_OK) {
                filterConfiguration = (FilterConfiguration) data.getSerializableExtra("filterConfig");
                sortField = (EventSortField) data.getSerializableExtra("sortField");
                sortAscending = data.getBooleanExtra("sortAscending", true);
                // Filtering runs on a new thread so sorting stays off the UI thread; filterEvents
                // hands the result back through runOnUiThread.
                new Thread(() -> MainParkEventsFragment.this.filterEvents()).start();
            }
            // Result code 3 only shows eventList again. filterConfiguration and the sort settings
            // keep their values, so the next filterEvents run or openFilter reuses them.
            if (resultCode == 3) {
                this.resetFilters();
            }
        }
    }

    public void openFilter() {
        // Does nothing until at least one event is loaded and the fragment is attached.
        if (MainParkEventsFragment.eventList != null && MainParkEventsFragment.eventList.size() != 0 && this.getActivity() != null) {
            // Reset Filter
            if (EventSortFilterActivity.EVENTS != null && EventSortFilterActivity.EVENTS.size() != MainParkEventsFragment.eventList.size()) {
                EventSortFilterActivity.EVENT_FILTER_ACTIVE = null;
                EventSortFilterActivity.EVENT_FILTER = null;
                EventSortFilterActivity.EVENTS = MainParkEventsFragment.eventList;
            }
            // Apply Filter
            if (MainParkEventsFragment.filterConfiguration != null) {
                EventSortFilterActivity.EVENT_FILTER_ACTIVE = MainParkEventsFragment.filterConfiguration.getFilters();
            } else if (EventSortFilterActivity.EVENT_FILTER_ACTIVE != null) {
                // With no saved configuration, every filter in the active groups is switched back
                // on, so the activity opens with nothing excluded.
                for (List<FilterConfiguration.Filter> filterArrayList : EventSortFilterActivity.EVENT_FILTER_ACTIVE) {
                    for (FilterConfiguration.Filter filter : filterArrayList) {
                        filter.setEnabled(true);
                    }
                }
            }
            Intent i = new Intent(this.getActivity(), EventSortFilterActivity.class);
            // sortField starts as DATE but can become null if a returned intent lacked that extra;
            // the sort extras are then left out.
            if (MainParkEventsFragment.sortField != null) {
                i.putExtra("sortField", MainParkEventsFragment.sortField);
                i.putExtra("sortAscending", MainParkEventsFragment.sortAscending);
            }
            this.startActivityForResult(i, 1);
        }
    }

    /**
     * Group 0 of the configuration holds type filters matched by id against getType(). In group 1,
     * entry 0 lets events happening today through and entry 1 lets through all others. Example:
     * type 5 enabled and group 1 = [on, off] keeps a type-5 event today but drops one tomorrow.
     */
    private void filterEvents() {
        List<ParkEventContent> filteredEvents = new ArrayList<>();

        if (filterConfiguration != null) {
            for (ParkEventContent eventContent : eventList) {
                if (filterContains(filterConfiguration.getFilters().get(0), eventContent.getType())) {
                    if ((eventContent.isToday() && filterConfiguration.getFilters().get(1).get(0).isEnabled()) ||
                            (!eventContent.isToday() && filterConfiguration.getFilters().get(1).get(1).isEnabled())) {
                        filteredEvents.add(eventContent);
                    }
                }
            }
        } else {
            filteredEvents.addAll(eventList);
        }

        // Each branch gives the ascending result and multiplies it by -1 for descending. For
        // example, "alpha" against "Beta" ignoring case is negative, so "alpha" comes first
        // ascending and last descending.
        Collections.sort(filteredEvents, (e1, e2) -> {
            if (MainParkEventsFragment.sortField == EventSortField.ALPHABETICAL) {
                return e1.getTitle().compareToIgnoreCase(e2.getTitle()) * (sortAscending ? 1 : -1);
            } else if (MainParkEventsFragment.sortField == EventSortField.DISTANCE) {
                // Without a known location (both coordinates 0) every pair compares equal, and the
                // stable Collections.sort keeps the filtered order.
                if (GeofencesService.LAST_LOCATION_LAT == 0 && GeofencesService.LAST_LOCATION_LON == 0) {
                    return 0;
                }
                return Double.compare(e1.getDistance(), e2.getDistance()) * (sortAscending ? 1 : -1);
            } else if (MainParkEventsFragment.sortField == EventSortField.PARK_NAME) {
                return e1.getParkTitle().compareToIgnoreCase(e2.getParkTitle()) * (sortAscending ? 1 : -1);
            } else if (MainParkEventsFragment.sortField == EventSortField.DATE) {
                // getFutureDates().get(0) is taken as the next date; an event with no dates
                // compares equal to everything.
                if (e1.getFutureDates().size() == 0 || e2.getFutureDates().size() == 0) return 0;
                return e1.getFutureDates().get(0).compareTo(e2.getFutureDates().get(0)) * (sortAscending ? 1 : -1);
            }
            // A null or unhandled sort field leaves the order as filtered.
            return 0;
        });


        // Published before the UI post so applyEvents reads the new list. If the fragment is
        // detached, the list is still kept for the next view.
        MainParkEventsFragment.eventListFiltered = filteredEvents;
        if (this.getActivity() == null) return;
        this.getActivity().runOnUiThread(this::applyEvents);
    }

    private void resetFilters() {
        // Shows the unfiltered list object itself, in load order, with no sorting applied.
        MainParkEventsFragment.eventListFiltered = eventList;
        this.applyEvents();
    }

    /**
     * Returns true as soon as an enabled filter's identifier equals the object's id, compared with
     * ==. An empty filter list returns false, so an empty type group excludes every item.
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

/*
 * Robolectric tests drive the park screens against the shared test server. They cover the parks
 * grid with its search and premium filter, the park detail with check-in, share, route and events,
 * ratings of parks, attractions, shows and events, the near-parks list, and the map with its
 * markers, filter and location updates. reset() clears the static geofence, settings and filter
 * state that the app and tests share, including the park lists ParkSortFilterActivity keeps, so
 * filters set in one test do not leak into the next. Filter results are handed back by hand with
 * returnResult, and map checks let looper time pass with drawn() because markers arrive late.
 */
package de.zenverio.freizeitparkcheck.parks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.api.AttractionEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.park.ParkContent;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.parks.filter.ParkSortFilterActivity;
import de.zenverio.freizeitparkcheck.parks.map.MapsActivity;
import de.zenverio.freizeitparkcheck.parks.rating.ParkRatingActivity;
import de.zenverio.freizeitparkcheck.server.StandInServer;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static de.zenverio.freizeitparkcheck.Screen.dialogMessage;
import static de.zenverio.freizeitparkcheck.Screen.tap;
import static de.zenverio.freizeitparkcheck.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Park list, filter, detail, ratings, near parks and map. */
@RunWith(RobolectricTestRunner.class)
public class ParkJobsTest {
    /**
     * The server is kept so tests can make an account premium on it.
     */
    private static StandInServer server;

    @BeforeClass
    public static void server() {
        server = TestServer.start();
    }

    @Before
    public void reset() {
        GeofencesService.IN_PARK = false;
        GeofencesService.PARK_ID = -1;
        // The last location is reset as well, because the near-parks and map screens read it.
        GeofencesService.LAST_LOCATION_LAT = 0;
        GeofencesService.LAST_LOCATION_LON = 0;
        DialogUtil.dialogShown = false;
        Settings.PREMIUM = false;
        Settings.USER_ID = 0;
        // The filter screen keeps its parks and filters in static fields, so they are emptied
        // before each test.
        ParkSortFilterActivity.PARKS = new ArrayList<>();
        ParkSortFilterActivity.PARK_FILTER = null;
        ParkSortFilterActivity.PARK_FILTER_ACTIVE = null;
        Settings.getInstance().clear(app());
    }

    /** The park list shows every park and the partner slider; search narrows it; a cell opens the park. */
    @Test
    public void parksAreListedSearchedAndOpened() throws Exception {
        Screen.account();
        MainActivity main = parksScreen();
        // All six parks appear in this order. The partner slider has a single page.
        assertEquals(List.of("Sonnental Erlebnispark", "Nordsee Abenteuerland", "Alpenblick Fun Park", "Märchenwald Eichenhain",
                "Rheinufer Wasserwelt", "Tauernhöhe Action Park"), cells(main, 6));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.premiumParks)).getAdapter().getCount());

        ((SearchView) main.findViewById(R.id.searchView)).setQuery("nord", false);
        assertEquals(List.of("Nordsee Abenteuerland"), cells(main, 1));
        // The click goes to the parkCell child of the grid cell, which opens the park detail with
        // the park id as a long extra.
        cell(main, 0).findViewById(R.id.parkCell).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ParkDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2L, detail.getLongExtra("park", -1));
    }

    /** A premium user hides closed parks and sorts descending; reset brings all parks and filters back. */
    @Test
    public void parksAreFilteredAndSorted() throws Exception {
        // The account is made premium on the server and reloaded, so the filter boxes can be
        // ticked.
        server.setPremium(Screen.account(), true);
        Screen.reload();
        MainActivity main = parksScreen();
        cells(main, 6);
        ParkSortFilterActivity filter = openFilter(main);
        // Clicking the closed row removes closed parks. Setting the right sort picker to 1 sorts
        // in descending order.
        filterRow(filter, R.id.filterOpenList, "Geschlossen").performClick();
        ((NumberPicker) filter.findViewById(R.id.sortPickerRight)).setValue(1);
        shadowOf(filter).clickMenuItem(R.id.filterDone);
        returnResult(main, filter);
        // Two closed parks are dropped, from six to four. The rest come back in the descending
        // order the server data gives.
        assertEquals(List.of("Sonnental Erlebnispark", "Rheinufer Wasserwelt", "Nordsee Abenteuerland", "Märchenwald Eichenhain"), cells(main, 4));

        filter = openFilter(main);
        shadowOf(filter).clickMenuItem(R.id.filterReset);
        // Reset closes the filter with result code 3. Passed back, it brings all six parks back
        // and ticks the closed filter again.
        assertEquals(3, shadowOf(filter).getResultCode());
        returnResult(main, filter);
        assertEquals(6, cells(main, 6).size());
        filter = openFilter(main);
        assertTrue(((CheckBox) filterRow(filter, R.id.filterOpenList, "Geschlossen").findViewById(R.id.filterCheckBox)).isChecked());
    }

    /** Without premium the filter boxes cannot be ticked; a tap shows the premium notice. */
    @Test
    public void filtersArePremiumOnly() throws Exception {
        Screen.account();
        MainActivity main = parksScreen();
        cells(main, 6);
        ParkSortFilterActivity filter = openFilter(main);
        View closed = filterRow(filter, R.id.filterOpenList, "Geschlossen");
        // Without premium the checkbox is disabled.
        assertFalse(closed.findViewById(R.id.filterCheckBox).isEnabled());
        closed.performClick();
        assertEquals(filter.getString(R.string.plus_only_function), dialogMessage());
        // Entry (3, 1) in the active-filter list is still enabled, so the tap showed the notice
        // and changed nothing.
        assertTrue(ParkSortFilterActivity.PARK_FILTER_ACTIVE.get(3).get(1).isEnabled());
    }

    /** The park's details, prices and events show; check-in and check-out toggle; share sends its link. */
    @Test
    public void parkDetailChecksInAndOut() throws Exception {
        Screen.account();
        ParkDetailActivity park = parkDetail(1);
        List<String> texts = Screen.texts(park.findViewById(R.id.contentLayout));
        // The texts show the opening hours, the entry price in German number format and the next
        // event.
        assertTrue(texts.containsAll(List.of("Sonnental Erlebnispark", "10:00", "18:00", "39,50 €", "Sommernachtsfest", "Tickets")));

        park.findViewById(R.id.checkIn).performClick();
        assertTrue(Screen.waitFor(() -> text(park, R.id.checkIn).equals(park.getString(R.string.check_out))));
        // After each click the server is asked directly whether the user is checked in, so the
        // check does not rest on the button text alone.
        assertTrue(parkFromServer(1).isCheckIn());
        park.findViewById(R.id.checkIn).performClick();
        assertTrue(Screen.waitFor(() -> text(park, R.id.checkIn).equals(park.getString(R.string.check_in))));
        assertFalse(parkFromServer(1).isCheckIn());

        tap(park, R.string.teilen);
        Intent share = shadowOf(park).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://themeparks.example/park/index.php?park/1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The route is premium-only, a guest must log in to check in, events go by their next date. */
    @Test
    public void parkDetailRules() throws Exception {
        // With no account, check-in only opens the login dialog.
        ParkDetailActivity guest = parkDetail(1);
        guest.findViewById(R.id.checkIn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_yes) != null);
        ShadowDialog.getLatestDialog().dismiss();

        Screen.account();
        ParkDetailActivity park = parkDetail(1);
        // A logged-in user without premium gets the plus-only notice, and no navigation starts.
        park.findViewById(R.id.park_route_to_park_button).performClick();
        assertEquals(park.getString(R.string.plus_only_function), dialogMessage());
        assertNull(shadowOf(park).getNextStartedActivity());

        ShadowDialog.getLatestDialog().dismiss();
        // Premium is switched on through the static flags only, with no server change. That is
        // enough for the route.
        Settings.PREMIUM = true;
        Settings.PREMIUM_LIFETIME = true;
        park.findViewById(R.id.park_route_to_park_button).performClick();
        Intent route = shadowOf(park).getNextStartedActivity();
        // The route is a navigation intent to the park's coordinates, sent to the maps app
        // package.
        assertEquals("google.navigation:q=49.7101,9.1303", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getPackage());

        // Park 1's events: Sommernachtsfest (in 3 days), Frühlingsfest (past only), Kinderfest (tomorrow).
        LinearLayout rows = park.findViewById(R.id.eventContainer);
        // The past-only event is left out, so two rows remain.
        assertTrue(Screen.waitFor(() -> rows.getChildCount() == 2));
        // The event with the sooner next date comes first, and its row shows the name and then
        // "on" the formatted date.
        assertEquals(List.of("Kinderfest", tomorrowText(park), "Sommernachtsfest"), Screen.texts(rows).subList(0, 3));
    }

    /** After the error answer for an unknown park, share, route and forum open nothing. */
    @Test
    public void unknownParkOpensNothing() {
        Settings.PREMIUM = true;
        Settings.PREMIUM_LIFETIME = true;
        ParkDetailActivity park = Robolectric.buildActivity(ParkDetailActivity.class,
                new Intent(app(), ParkDetailActivity.class).putExtra("park", 999L)).setup().visible().get();
        // For unknown park 999 the content still becomes visible, but share, route and forum then
        // start nothing.
        assertTrue(Screen.waitFor(() -> park.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE));
        tap(park, R.string.teilen);
        park.findViewById(R.id.park_route_to_park_button).performClick();
        park.findViewById(R.id.forumButton).performClick();
        assertNull(shadowOf(park).getNextStartedActivity());
    }

    /** A user rates the park from its detail screen; the new rating shows when the screen returns. */
    @Test
    public void parkIsRated() throws Exception {
        Screen.account();
        // The controller is kept so the screen can be paused and resumed later, which is when the
        // new rating is shown.
        ActivityController<ParkDetailActivity> controller = Robolectric.buildActivity(ParkDetailActivity.class,
                new Intent(app(), ParkDetailActivity.class).putExtra("park", 3L)).setup().visible();
        ParkDetailActivity park = controller.get();
        assertTrue(Screen.waitFor(() -> !text(park, R.id.parkName).isEmpty()));
        tap(park, R.string.park_bewerten);
        ParkRatingActivity rating = Screen.follow(park);
        assertEquals(park.getString(R.string.rate_message, "Alpenblick Fun Park"), text(rating, R.id.rate_message));
        // Every one of the park's three categories gets five stars.
        rateAll(rating, 3);

        // The server now holds 5.0 as the user's rating in the first category.
        assertEquals(5.0, parkEndpoint().getParkRating(3).execute().body().getRating().get(0).getUserRate(), 0);
        controller.pause().resume();
        // After resume, the rightmost star of the first row is drawn full, so the screen reloaded
        // the rating.
        assertTrue(Screen.waitFor(() -> String.valueOf(((LinearLayout) park.findViewById(R.id.ratingLinearList)).getChildAt(0)
                .findViewById(R.id.ratingImageView1).getTag()).contains("star-full")));
    }

    /** Attractions, shows and events are rated on the same screen with their own categories. */
    @Test
    public void attractionsShowsAndEventsAreRated() throws Exception {
        Screen.account();
        // Attractions are rated in two categories, shows and events in one each. The object passed
        // is the one the server returns for that thing.
        rate(ParkRatingActivity.RatingType.Attraction,
                HttpClient.getHttpClient().create(AttractionEndpoint.class).getAttractionDetails(101).execute().body(), 2);
        assertEquals(5.0, HttpClient.getHttpClient().create(AttractionEndpoint.class).getAttractionDetails(101).execute().body()
                .getRating().get(0).getUserRate(), 0);
        rate(ParkRatingActivity.RatingType.Show, parkEndpoint().getParkShow(1).execute().body(), 1);
        assertEquals(5.0, parkEndpoint().getParkShow(1).execute().body().getRating().get(0).getUserRate(), 0);
        rate(ParkRatingActivity.RatingType.Event, parkEndpoint().getParkEvent(1).execute().body(), 1);
        assertEquals(5.0, parkEndpoint().getParkEvent(1).execute().body().getRating().get(0).getUserRate(), 0);
    }

    /** A star touched in its left half shows empty; an error answer keeps the screen open with its message. */
    @Test
    public void ratingShowsWhatItSendsAndItsError() throws Exception {
        // With no account, the rating is sent as a guest.
        ParkRatingActivity rating = Robolectric.buildActivity(ParkRatingActivity.class, new Intent(app(), ParkRatingActivity.class)
                .putExtra("ratingType", ParkRatingActivity.RatingType.Park).putExtra("ratingObject", parkFromServer(1))).setup().visible().get();
        View row = ((LinearLayout) rating.findViewById(R.id.ratingLinearList)).getChildAt(0);
        View first = row.findViewById(R.id.ratingImageView5);
        View last = row.findViewById(R.id.ratingImageView1);
        // A touch at the right edge of the rightmost star fills all stars. ratingImageView5 is the
        // leftmost star, so it is checked to be full.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, last.getX() + last.getWidth(), 5, 0));
        assertTrue(drawn(() -> String.valueOf(first.getTag()).contains("star-full")));
        // Moving to just inside the left half of the leftmost star leaves it empty.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, first.getX() + 1, 5, 0));
        assertTrue(drawn(() -> String.valueOf(first.getTag()).contains("star-empty")));

        // Submitting gets an error answer. The message is shown and the screen stays open.
        rating.findViewById(R.id.submitButton).performClick();
        assertTrue(Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertEquals(rating.getString(R.string.rating_error), dialogMessage());
        assertFalse(rating.isFinishing());
    }

    /** A guest is asked to log in; the home header's rating waits for its park. */
    @Test
    public void ratingNeedsLoginAndALoadedPark() throws Exception {
        ParkDetailActivity guest = parkDetail(1);
        tap(guest, R.string.park_bewerten);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.button_yes) != null);
        assertNull(shadowOf(guest).getNextStartedActivity());

        Screen.account();
        GeofencesService.IN_PARK = true;
        // Park 99 does not exist, so the rating button in the home header has no loaded park to
        // rate.
        GeofencesService.PARK_ID = 99;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View button = main.findViewById(R.id.currentParkRatingImageView);
        Screen.settle(1000);
        // Everything started while the home screen came up is taken off the queue first, so the
        // following check sees only what the click starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // Nothing the start opened matters here.
        }
        button.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The near parks list the stored parks with their distance; a row opens the park; no position closes it. */
    @Test
    public void nearParksAreListed() throws Exception {
        // The geofences are filled from the server's near-parks answer for the same point that the
        // screen is opened with.
        GeofencesService.setGeofences(parkEndpoint().getParksNear(49.70, 9.13).execute().body().getLocations(), app());
        NearParkActivity near = Robolectric.buildActivity(NearParkActivity.class,
                new Intent(app(), NearParkActivity.class).putExtra("lat", 49.70).putExtra("lng", 9.13)).setup().visible().get();
        ListView list = near.findViewById(R.id.parkList);
        assertEquals(6, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // The first row is the nearest park, with its distance rounded to one decimal in German
        // number format.
        assertEquals(List.of("Sonnental Erlebnispark", "1,1 km"), Screen.texts(first));
        first.performClick();
        assertEquals(1L, shadowOf(near).getNextStartedActivity().getLongExtra("park", -1));

        // Coordinates of 0.0 count as no position, and the screen finishes at once.
        NearParkActivity nowhere = Robolectric.buildActivity(NearParkActivity.class,
                new Intent(app(), NearParkActivity.class).putExtra("lat", 0.0).putExtra("lng", 0.0)).setup().get();
        assertTrue(nowhere.isFinishing());
    }

    /** The map from a park shows park markers, outlines and the park's attractions; a marker opens its park. */
    @Test
    public void mapShowsParksAndAttractions() throws Exception {
        // The location permission is granted before the map opens, so the my-location layer can be
        // turned on.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ParkDetailActivity park = parkDetail(1);
        tap(park, R.string.park_karte);
        MapsActivity maps = Screen.follow(park);
        GoogleMap map = map(maps);
        // Each of the six parks has a marker and an outline polygon. The attractions of the park
        // the map came from add at least three more markers.
        assertTrue(drawn(() -> markers(map, ParkContent.class).size() == 6 && map.getPolygons().size() == 6));
        assertTrue(drawn(() -> markers(map, AttractionContent.class).size() >= 3));
        assertTrue(map.isMyLocationEnabled());
        // The park the map was opened from is selected: its info window is the one shown.
        Marker selected = markers(map, ParkContent.class).stream().filter(Marker::isInfoWindowShown).findFirst().orElseThrow();
        assertEquals("Sonnental Erlebnispark", selected.getTitle());

        map.performInfoWindowClick(selected);
        assertEquals(1L, shadowOf(maps).getNextStartedActivity().getLongExtra("park", -1));
        // The hybrid choice changes the map type and is saved under MAP_TYPE.
        maps.findViewById(R.id.mapHybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, (long) Settings.getInstance().getSettings(maps, "MAP_TYPE", 0L));
        shadowOf(maps).clickMenuItem(R.id.filterMenu);
        Intent filter = shadowOf(maps).getNextStartedActivity();
        assertEquals(ParkSortFilterActivity.class.getName(), filter.getComponent().getClassName());
        // The filter opened from the map has sorting switched off.
        assertFalse(filter.getBooleanExtra("sortEnabled", true));
    }

    /** Opened from the drawer with no position, the map still shows the parks and closes cleanly. */
    @Test
    public void mapWithoutPositionShowsParks() {
        // Opened with no extras, as from the drawer, the map still draws all parks.
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup().visible();
        GoogleMap map = map(controller.get());
        assertTrue(drawn(() -> markers(map, ParkContent.class).size() == 6 && map.getPolygons().size() == 6));
        controller.pause().stop().destroy();
        // Destroying the screen removes every marker from the map.
        assertTrue(map.getMarkers().isEmpty());
    }

    /** A filter reset on the map shows every filter ticked when the filter opens again. */
    @Test
    public void mapFilterResetTicksEveryFilter() throws Exception {
        server.setPremium(Screen.account(), true);
        Screen.reload();
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().visible().get();
        GoogleMap map = map(maps);
        assertTrue(drawn(() -> markers(map, ParkContent.class).size() == 6));
        ParkSortFilterActivity filter = openFilter(maps);
        // Ticking, finishing and resetting must each be passed back through returnResult, because
        // the map only reacts to the filter's result.
        filterRow(filter, R.id.filterOpenList, "Geschlossen").performClick();
        shadowOf(filter).clickMenuItem(R.id.filterDone);
        returnResult(maps, filter);
        filter = openFilter(maps);
        shadowOf(filter).clickMenuItem(R.id.filterReset);
        returnResult(maps, filter);
        filter = openFilter(maps);
        assertTrue(((CheckBox) filterRow(filter, R.id.filterOpenList, "Geschlossen").findViewById(R.id.filterCheckBox)).isChecked());
    }

    /** A map closed before it is ready closes cleanly; one closed before its fix lets go of the fix. */
    @Test
    public void mapClosedEarlyLetsGo() {
        // A map that is destroyed right after create must not fail when its queued main-looper
        // work runs.
        Robolectric.buildActivity(MapsActivity.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup().visible();
        map(controller.get());
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // With the permission granted, the map registers exactly one location listener. Destroying
        // the screen removes it.
        assertEquals(1, shadowOf(locations).getRequestLocationUpdateListeners().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(locations).getRequestLocationUpdateListeners().isEmpty());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ParkEndpoint parkEndpoint() {
        return HttpClient.getHttpClient().create(ParkEndpoint.class);
    }

    /** Home, then the drawer's parks entry. */
    private static MainActivity parksScreen() {
        MainActivity main = Screen.home();
        Screen.drawer(main, R.id.nav_parks);
        // The grid is awaited because the parks screen loads after the drawer entry is picked.
        assertTrue(Screen.waitFor(() -> main.findViewById(R.id.parkGridView) != null));
        return main;
    }

    private static View cell(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.parkGridView);
        return grid.getAdapter().getView(position, null, grid);
    }

    /** Waits until the grid shows the given number of parks and returns their names. */
    private static List<String> cells(MainActivity main, int count) {
        GridView grid = main.findViewById(R.id.parkGridView);
        // The grid has no adapter until the parks arrive, so the adapter is checked for null
        // before its count.
        assertTrue(Screen.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == count));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            names.add(((TextView) cell(main, i).findViewById(R.id.parkName)).getText().toString());
        }
        return names;
    }

    private static ParkSortFilterActivity openFilter(Activity main) {
        shadowOf(main).clickMenuItem(R.id.filterMenu);
        ParkSortFilterActivity filter = Screen.follow(main);
        // The filter is ready once its open list has two rows.
        assertTrue(Screen.waitFor(() -> ((LinearLayout) filter.findViewById(R.id.filterOpenList)).getChildCount() == 2));
        return filter;
    }

    private static View filterRow(Activity filter, int list, String title) {
        LinearLayout rows = filter.findViewById(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Screen.texts(rows.getChildAt(i)).contains(title)) {
                return rows.getChildAt(i);
            }
        }
        // A missing row fails the test, and the title that was not found is the message.
        throw new AssertionError(title);
    }

    /** Hands the filter screen's result back to the parks fragment, as Android does when it closes. */
    private static void returnResult(Activity main, ParkSortFilterActivity filter) {
        // The filter must already have finished. Its result code and intent are then delivered to
        // the calling screen, as if for a request that started the filter.
        assertTrue(filter.isFinishing());
        Intent request = new Intent(main, ParkSortFilterActivity.class);
        shadowOf(main).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    private static ParkDetailActivity parkDetail(long id) {
        ParkDetailActivity park = Robolectric.buildActivity(ParkDetailActivity.class,
                new Intent(app(), ParkDetailActivity.class).putExtra("park", id)).setup().visible().get();
        assertTrue(Screen.waitFor(() -> !text(park, R.id.parkName).isEmpty()));
        return park;
    }

    private static ParkContent parkFromServer(long id) throws Exception {
        return parkEndpoint().getPark(id).execute().body();
    }

    /** Opens the rating screen as the detail screens do and gives every category five stars. */
    private static void rate(ParkRatingActivity.RatingType type, Serializable object, int categories) {
        // The object is passed as the "ratingObject" extra next to its type, the same pair the
        // detail screens send.
        ParkRatingActivity rating = Robolectric.buildActivity(ParkRatingActivity.class, new Intent(app(), ParkRatingActivity.class)
                .putExtra("ratingType", type).putExtra("ratingObject", object)).setup().visible().get();
        rateAll(rating, categories);
    }

    private static void rateAll(ParkRatingActivity rating, int categories) {
        LinearLayout rows = rating.findViewById(R.id.ratingLinearList);
        // The number of rows must equal the expected categories, so a wrong category count fails
        // here.
        assertEquals(categories, rows.getChildCount());
        for (int i = 0; i < categories; i++) {
            View row = rows.getChildAt(i);
            View rightmost = row.findViewById(R.id.ratingImageView1);
            // Touching at the right edge of the rightmost star gives five stars. Each row is
            // touched once, then the rating is submitted and the screen must finish.
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rightmost.getX() + rightmost.getWidth(), 5, 0));
        }
        rating.findViewById(R.id.submitButton).performClick();
        assertTrue(Screen.waitFor(rating::isFinishing));
    }

    private static String tomorrowText(Activity activity) throws Exception {
        // Tomorrow is turned into a Date at local midnight. It is formatted with the app's own
        // pattern and text in the default locale, so it matches what the event row shows.
        java.util.Date tomorrow = java.sql.Date.valueOf(LocalDate.now().plusDays(1));
        return String.format(activity.getString(R.string.event_time_on),
                new java.text.SimpleDateFormat(activity.getString(R.string.event_time_date_pattern), java.util.Locale.getDefault()).format(tomorrow));
    }

    private static GoogleMap map(MapsActivity maps) {
        // The map arrives in a callback, and a one-element array lets the lambda hand it back to
        // the waiting test.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        assertTrue(Screen.waitFor(() -> map[0] != null));
        return map[0];
    }

    /** Waits for the map, letting time pass on the main looper: the marker icons arrive with a delay. */
    private static boolean drawn(BooleanSupplier condition) {
        // Each poll lets 50 ms pass on the main looper before checking again, so delayed marker
        // work gets to run.
        return Screen.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static List<Marker> markers(GoogleMap map, Class<?> type) {
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Park markers carry a ParkContent tag and attraction markers an AttractionContent
            // tag, so the tag type tells them apart.
            if (type.isInstance(marker.getTag())) {
                markers.add(marker);
            }
        }
        return markers;
    }
}

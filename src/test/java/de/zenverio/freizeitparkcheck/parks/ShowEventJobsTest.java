/*
 * Robolectric tests that drive the park event and show screens against the local test server,
 * which is started once per class. reset puts back the static filter lists and settings before
 * each test, so one test's filters, premium flag or login cannot leak into the next. Most tests
 * start MainActivity with a fragment. They open the sort/filter screen from its menu, hand the
 * filter result back by hand through the shadow, and follow started activities with Screen.follow.
 * Two tests instead build ParkShowContent straight from JSON, to check how show dates and times
 * are judged against the park's clock offset.
 */
package de.zenverio.freizeitparkcheck.parks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.result.park.ParkShowContent;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.main.fragments.MainParkEventsFragment;
import de.zenverio.freizeitparkcheck.main.fragments.MainParkShowsFragment;
import de.zenverio.freizeitparkcheck.parks.events.ParkEventDetailActivity;
import de.zenverio.freizeitparkcheck.parks.filter.EventSortFilterActivity;
import de.zenverio.freizeitparkcheck.parks.filter.FilterConfiguration;
import de.zenverio.freizeitparkcheck.parks.filter.ShowsSortFilterActivity;
import de.zenverio.freizeitparkcheck.parks.rating.ParkRatingActivity;
import de.zenverio.freizeitparkcheck.parks.shows.ParkShowDetailActivity;
import de.zenverio.freizeitparkcheck.parks.shows.ShowsParkListActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static de.zenverio.freizeitparkcheck.Screen.dialogMessage;
import static de.zenverio.freizeitparkcheck.Screen.tap;
import static de.zenverio.freizeitparkcheck.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Event and show jobs. */
@RunWith(RobolectricTestRunner.class)
public class ShowEventJobsTest {

    @BeforeClass
    public static void server() {
        // The server runs once before any test in the class; the tests reach it only through
        // HttpClient endpoints.
        TestServer.start();
    }

    @Before
    public void reset() {
        // These statics outlive a single test in the same JVM, so each one is set back here. The
        // list fields get fresh empty lists and the filter configurations go to null.
        DialogUtil.dialogShown = false;
        Settings.PREMIUM = false;
        // Clearing the stored settings drops any login and the setup flag, so each test starts
        // logged out and must set RUN_SETUP again to reach the main screen.
        Settings.getInstance().clear(app());
        EventSortFilterActivity.EVENTS = new ArrayList<>();
        EventSortFilterActivity.EVENT_FILTER = null;
        EventSortFilterActivity.EVENT_FILTER_ACTIVE = null;
        ShowsSortFilterActivity.SHOWS = new ArrayList<>();
        ShowsSortFilterActivity.SHOW_FILTER = null;
        ShowsSortFilterActivity.SHOW_FILTER_ACTIVE = null;
    }

    /** The events are listed by date, searched, sorted through the filter screen; a row opens the event, which is rated. */
    @Test
    public void eventsAreListedFilteredOpenedAndRated() throws Exception {
        // The events fragment is swapped into a main screen that is past setup; see main.
        MainActivity main = main(new MainParkEventsFragment());
        ListView list = main.findViewById(R.id.eventsListView);
        // rows waits until the adapter holds exactly three rows, so this checks both the count and
        // the server's order.
        assertEquals(List.of("Piratentage", "Kinderfest", "Sommernachtsfest"), rows(list, 3, R.id.eventName));
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("sommer", false);
        // The lower-case query still matches "Sommernachtsfest", so the search ignores case.
        assertEquals(List.of("Sommernachtsfest"), rows(list, 1, R.id.eventName));
        ((SearchView) main.findViewById(R.id.searchView)).setQuery("", false);
        // Clearing the query must bring back all three rows; rows fails the test if the count
        // never returns to three.
        rows(list, 3, R.id.eventName);

        // The generic openFilter takes its return type from this assignment.
        EventSortFilterActivity filter = openFilter(main);
        // The filter screen fills its type list asynchronously, so the test waits for both rows
        // before touching the pickers.
        assertTrue(Screen.waitFor(() -> ((ViewGroup) filter.findViewById(R.id.filterTypeList)).getChildCount() == 2));
        sortDescendingByName(filter, main);
        // The list refreshes after the result arrives, so the new first row is polled rather than
        // read once.
        assertTrue(Screen.waitFor(() -> rows(list, 3, R.id.eventName).get(0).equals("Sommernachtsfest")));

        // getView builds a fresh row view, and clicking it fires the row's own listener, which
        // starts the detail screen.
        list.getAdapter().getView(0, null, list).performClick();
        // Screen.follow returns the activity that main started, typed by this assignment.
        ParkEventDetailActivity event = Screen.follow(main);
        assertTrue(Screen.waitFor(() -> event.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE));
        // The dates text holds one date per line, so two lines means two dates.
        assertEquals(2, text(event, R.id.datesTextView).split(System.lineSeparator()).length);
        assertEquals("Atmosphäre", firstText(event, R.id.ratingContainer));

        // Logging in before the tap lets rating go ahead; the next test shows that a logged-out
        // tap opens a login dialog instead.
        Screen.account();
        tap(event, R.string.event_rate);
        ParkRatingActivity rating = Screen.follow(event);
        assertEquals(ParkRatingActivity.RatingType.Event, rating.getIntent().getSerializableExtra("ratingType"));
        rating.findViewById(R.id.submitButton).performClick();
        // A successful submit finishes the rating screen, and the wait polls until it does.
        assertTrue(Screen.waitFor(rating::isFinishing));
        // The server itself is asked whether event 1, the one opened from the first sorted row,
        // now carries the user's rating.
        assertTrue(HttpClient.getHttpClient().create(ParkEndpoint.class).getParkEvent(1).execute().body().isHasRate());
    }

    /** Rating an event needs a login; ticking filters is premium-only, reset returns code 3. */
    @Test
    public void eventRatingNeedsLoginAndFilterTicksArePremium() throws Exception {
        // Event 2 is opened directly and without a login.
        ParkEventDetailActivity event = Robolectric.buildActivity(ParkEventDetailActivity.class,
                new Intent(app(), ParkEventDetailActivity.class).putExtra("event", 2L)).setup().visible().get();
        assertTrue(Screen.waitFor(() -> event.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE));
        tap(event, R.string.event_rate);
        // A dialog with a yes button, rather than a rating screen, is what a logged-out rate tap
        // gives.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.button_yes));
        ShadowDialog.getLatestDialog().dismiss();

        // The filter screen is built here without a main screen, so the events it filters are
        // fetched and placed in EVENTS first.
        EventSortFilterActivity.EVENTS = HttpClient.getHttpClient().create(ParkEndpoint.class).getParkEvents().execute().body().getData();
        EventSortFilterActivity filter = Robolectric.buildActivity(EventSortFilterActivity.class).setup().visible().get();
        ViewGroup types = filter.findViewById(R.id.filterTypeList);
        assertTrue(Screen.waitFor(() -> types.getChildCount() == 2));
        // For a non-premium user the tap still ticks the box, but a Plus-only dialog follows.
        types.getChildAt(0).performClick();
        assertTrue(((CheckBox) types.getChildAt(0).findViewById(R.id.filterCheckBox)).isChecked());
        assertEquals(filter.getString(R.string.plus_only_function), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // The current account is made premium on the server, and reload refreshes the local
        // premium state before a new filter screen is built.
        TestServer.start().setPremium(Screen.account(), true);
        Screen.reload();
        EventSortFilterActivity premium = Robolectric.buildActivity(EventSortFilterActivity.class).setup().visible().get();
        ViewGroup premiumTypes = premium.findViewById(R.id.filterTypeList);
        assertTrue(Screen.waitFor(() -> premiumTypes.getChildCount() == 2));
        premiumTypes.getChildAt(0).performClick();
        // In the premium screen the tick sticks, and filterDone puts the configuration into the
        // result intent.
        shadowOf(premium).clickMenuItem(R.id.filterDone);
        FilterConfiguration config = (FilterConfiguration) shadowOf(premium).getResultIntent().getSerializableExtra("filterConfig");
        // The first filter of the first group was on and the tap turned it off; the second filter
        // stays on.
        assertFalse(config.getFilters().get(0).get(0).isEnabled());
        assertTrue(config.getFilters().get(0).get(1).isEnabled());

        EventSortFilterActivity reset = Robolectric.buildActivity(EventSortFilterActivity.class).setup().visible().get();
        shadowOf(reset).clickMenuItem(R.id.filterReset);
        // Reset finishes with result code 3, not with a filter configuration.
        assertEquals(3, shadowOf(reset).getResultCode());
    }

    /** The shows are listed and sorted; a show's dates go to the calendar; a park lists its own shows. */
    @Test
    public void showsAreListedSortedAndOpened() {
        MainActivity main = main(new MainParkShowsFragment());
        ListView list = main.findViewById(R.id.showsListView);
        // containsAll is used because the order of the two shows is not fixed before sorting.
        List<String> shows = rows(list, 2, R.id.eventName);
        assertTrue(shows.containsAll(List.of("Die Sonnenpiraten", "Seehunde live")));

        ShowsSortFilterActivity filter = openFilter(main);
        assertTrue(Screen.waitFor(() -> ((ViewGroup) filter.findViewById(R.id.filterTypeList)).getChildCount() == 2));
        sortDescendingByName(filter, main);
        // After sorting by name descending, "Seehunde live" comes before "Die Sonnenpiraten".
        assertTrue(Screen.waitFor(() -> rows(list, 2, R.id.eventName).get(0).equals("Seehunde live")));

        // Position 1 after the sort is "Die Sonnenpiraten", the title the calendar intent must
        // carry.
        list.getAdapter().getView(1, null, list).performClick();
        ParkShowDetailActivity show = Screen.follow(main);
        assertTrue(Screen.waitFor(() -> ((ViewGroup) show.findViewById(R.id.datesContainer)).getChildCount() > 0));
        ((ViewGroup) show.findViewById(R.id.datesContainer)).getChildAt(0).performClick();
        AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first date offers three times in its dialog.
        assertEquals(3, times.getListView().getAdapter().getCount());
        // Picking position 1 starts a calendar edit intent for that time.
        times.getListView().performItemClick(null, 1, 1);
        Intent calendar = shadowOf(show).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("Die Sonnenpiraten", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // End minus begin must be 25 minutes: 25 × 60 × 1000 = 1,500,000 ms.
        assertEquals(25 * 60 * 1000, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // Park 2 is opened directly to reach its own show list.
        Activity park = Robolectric.buildActivity(ParkDetailActivity.class,
                new Intent(app(), ParkDetailActivity.class).putExtra("park", 2L)).setup().visible().get();
        assertTrue(Screen.waitFor(() -> park.findViewById(R.id.layoutParkShowsContent).getVisibility() == View.VISIBLE));
        park.findViewById(R.id.layoutParkShowsContent).performClick();
        ShowsParkListActivity parkShows = Screen.follow(park);
        assertEquals(List.of("Seehunde live"), rows(parkShows.findViewById(R.id.showsListView), 1, R.id.showNameTextView));
        ListView parkList = parkShows.findViewById(R.id.showsListView);
        parkList.getAdapter().getView(0, null, parkList).performClick();
        // The only show in park 2 is passed on as id 2 under the "show" extra.
        assertEquals(2L, shadowOf(parkShows).getNextStartedActivity().getLongExtra("show", -1));
    }

    /** Away from UTC, the time picked from a show's list goes to the calendar as listed. */
    @Test
    public void showTimeGoesToTheCalendarAsListed() {
        // The default zone is saved and put back in finally, so later tests run in the JVM's own
        // zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            ParkShowDetailActivity show = Robolectric.buildActivity(ParkShowDetailActivity.class,
                    new Intent(app(), ParkShowDetailActivity.class).putExtra("show", 1L)).setup().visible().get();
            assertTrue(Screen.waitFor(() -> ((ViewGroup) show.findViewById(R.id.datesContainer)).getChildCount() > 0));
            ((ViewGroup) show.findViewById(R.id.datesContainer)).getChildAt(0).performClick();
            AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
            // Item 1 in the time dialog reads "14:00".
            assertEquals("14:00", times.getListView().getAdapter().getItem(1));
            times.getListView().performItemClick(null, 1, 1);
            Intent calendar = shadowOf(show).getNextStartedActivity();
            // The begin time is read in the zone named by the intent, so the hour must be 14
            // whatever the device zone is.
            Calendar begin = Calendar.getInstance(TimeZone.getTimeZone(calendar.getStringExtra(CalendarContract.Events.EVENT_TIMEZONE)));
            begin.setTimeInMillis(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
            assertEquals(14, begin.get(Calendar.HOUR_OF_DAY));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** At 00:30 on the park's clock today's noon show is still ahead; a first day without times gives no date. */
    @Test
    public void showDatesFollowTheParksClock() throws Exception {
        // This gives the seconds left until the next UTC midnight. At 22:00 UTC, 79200 s have
        // passed, so it is 7200. Adding 1800 gives an offset that puts the park's clock at (79200
        // + 7200 + 1800) mod 86400 = 1800 s, which is 00:30.
        long parkMidnight = 86400 - System.currentTimeMillis() / 1000 % 86400;
        ParkShowContent show = show(parkMidnight + 1800, "[\"12:00\"]", LocalDate.now());
        // At 00:30 on the park's clock, a show at 12:00 today is still ahead, so one future date
        // remains and it counts as today.
        assertEquals(1, show.getFutureDates().size());
        assertTrue(show.isToday());
        // With no times on tomorrow's date, the date string comes back empty.
        assertEquals("", show(0, "[]", LocalDate.now().plusDays(1)).getDateString(app()));
    }

    /** On a device outside UTC a show's listed time compares with the park's time of day. */
    @Test
    public void showTimesCountInTheParksTimeOfDay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            long parkMidnight = 86400 - System.currentTimeMillis() / 1000 % 86400;
            // 00:45 is fifteen minutes after the park's 00:30. It must count as future even though
            // the device clock runs in another zone.
            assertEquals(1, show(parkMidnight + 1800, "[\"00:45\"]", LocalDate.now()).getFutureDates().size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static ParkShowContent show(long timezoneOffset, String times, LocalDate day) throws Exception {
        // The JSON has one date group holding the given times and one day, which LocalDate prints
        // as yyyy-MM-dd.
        return new ObjectMapper().readValue("{\"timezoneOffset\":" + timezoneOffset + ",\"dates\":[{\"times\":" + times
                + ",\"dates\":[\"" + day + "\"]}]}", ParkShowContent.class);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The main screen of a user past the setup, showing the fragment the drawer would start. */
    private static MainActivity main(androidx.fragment.app.Fragment fragment) {
        // RUN_SETUP 0 makes MainActivity skip the setup flow.
        Settings.getInstance().saveSettings(app(), "RUN_SETUP", 0L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.startFragment(fragment);
        // The pause lets the fragment's asynchronous loads start before callers poll the views.
        Screen.settle(200);
        return main;
    }

    /** Opens the filter screen from the main screen's menu. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openFilter(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.filterMenu);
        // The menu click starts the filter screen asynchronously, so the test waits until an
        // intent is queued before following it.
        assertTrue(Screen.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        // The cast is unchecked; the caller's assignment fixes the activity type.
        return (T) Screen.follow(main);
    }

    /** Picks "alphabetical, descending" on the filter screen and hands its result back to the list. */
    private static void sortDescendingByName(Activity filter, MainActivity main) {
        ((NumberPicker) filter.findViewById(R.id.sortPickerLeft)).setValue(0);
        ((NumberPicker) filter.findViewById(R.id.sortPickerRight)).setValue(1);
        shadowOf(filter).clickMenuItem(R.id.filterDone);
        // filterDone must finish the filter screen with its result set.
        assertTrue(filter.isFinishing());
        // The filter's result is passed into main by hand, using the filter's own intent as the
        // request.
        shadowOf(main).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    private static List<String> rows(ListView list, int count, int title) {
        // This fails unless the adapter reaches exactly count rows. A longer list fails too, not
        // just a shorter one.
        assertTrue(Screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row gets a fresh view from the adapter, and the view with the given id gives
            // its text.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(title)).getText().toString());
        }
        return titles;
    }

    private static String firstText(Activity activity, int container) {
        // Screen.texts collects the container's texts, and the first one is returned.
        return Screen.texts(activity.findViewById(container)).get(0);
    }
}

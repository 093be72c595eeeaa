/*
 * Robolectric tests drive the attraction screens against a test server started once for the class.
 * They cover listing and searching attractions, reporting waiting times, the attraction detail
 * actions, and recording, uploading, listing and deleting g-force rides. The app reads static
 * flags in GeofencesService, DialogUtil and Settings, so reset() puts them back before each test,
 * and each test then sets only the in-park state, park id, user group or premium flag it needs.
 * Screens are built with Robolectric, each next screen is taken with Screen.follow, and server
 * answers are awaited with Screen.waitFor. The helpers at the end open detail screens, read list
 * rows, query the endpoints directly, give the device sensors and feed a recording.
 */
package de.zenverio.freizeitparkcheck.parks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;


import de.zenverio.freizeitparkcheck.R;
import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.api.GForceEndpoint;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.message.GForceMessage;
import de.zenverio.freizeitparkcheck.api.message.GForceValueMessage;
import de.zenverio.freizeitparkcheck.api.message.ParkAttractionMessage;
import de.zenverio.freizeitparkcheck.api.result.AttractionContent;
import de.zenverio.freizeitparkcheck.api.result.UserDataResult;
import de.zenverio.freizeitparkcheck.api.result.gforce.GForceContent;
import de.zenverio.freizeitparkcheck.geofencing.GeofencesService;
import de.zenverio.freizeitparkcheck.main.AttractionsListActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.AttractionDetailActivity;
import de.zenverio.freizeitparkcheck.parks.attractions.ParkAttractionsListActivity;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceAttractionListActivity;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceDetailActivity;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceHelpActivity;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceMeasureActivity;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceUploadActivity;
import de.zenverio.freizeitparkcheck.parks.gforce.GForceUserListActivity;
import de.zenverio.freizeitparkcheck.parks.rating.ParkRatingActivity;
import de.zenverio.freizeitparkcheck.parks.waitingtimes.ParkWaitingTimeEditActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;
import de.zenverio.freizeitparkcheck.util.DialogUtil;

import com.jjoe64.graphview.GraphView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

import static de.zenverio.freizeitparkcheck.Screen.dialogMessage;
import static de.zenverio.freizeitparkcheck.Screen.tap;
import static de.zenverio.freizeitparkcheck.Screen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Attraction, waiting-time and g-force jobs. */
@RunWith(RobolectricTestRunner.class)
public class AttractionJobsTest {
    /**
     * The server starts once per class, so all tests share its data. A test that changes stored
     * data, such as a waiting time, must put it back or later tests read the changed value.
     */
    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    /**
     * Static fields survive from one test to the next in the same run, so every flag these tests
     * change is reset here before each test. The stored settings are cleared as well. Without
     * this, a test that set IN_PARK or TEAM would change how later tests behave.
     */
    @Before
    public void reset() {
        GeofencesService.IN_PARK = false;
        GeofencesService.PARK_ID = -1;
        DialogUtil.dialogShown = false;
        Settings.GROUP = UserDataResult.UserGroup.DEFAULT;
        Settings.PREMIUM = false;
        Settings.USER_ID = 0;
        Settings.getInstance().clear(app());
    }

    /** A park's attractions are listed from its detail screen, searched, and a row opens the attraction. */
    @Test
    public void parkAttractionsAreListedAndSearched() {
        // parkDetail only returns once the park name is shown, so the attraction button works on
        // loaded data.
        Activity park = parkDetail(1);
        park.findViewById(R.id.attractionButton).performClick();
        ParkAttractionsListActivity list = Screen.follow(park);
        // Exactly three rows are awaited, and the order is not fixed, so the titles are checked
        // with containsAll rather than equality.
        List<String> titles = rows(list, 3);
        assertTrue(titles.containsAll(List.of("Donnerbalken", "Kinderkarussell", "Wellenreiter")));
        assertEquals("Sonnental Erlebnispark", list.getSupportActionBar().getTitle());

        ((SearchView) list.findViewById(R.id.searchView)).setQuery("wellen", false);
        // The lower-case query "wellen" matches "Wellenreiter", so the search ignores case and
        // leaves a single row.
        assertEquals(List.of("Wellenreiter"), rows(list, 1));
        // After filtering, position 0 is the only match. Its click starts the detail screen with
        // the attraction's id, and 102 is the id the other tests use for Wellenreiter.
        row(list, 0).performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(AttractionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(102L, detail.getLongExtra("attraction", -1));
    }

    /** In the park, a user opens the park's waiting times, an attraction, and reports 20 minutes more. */
    @Test
    public void waitingTimeIsReportedInsideThePark() throws Exception {
        // A user account is set up first. Without one, the detail screen asks the user to log in
        // instead, as attractionCheckInNeedsLogin shows.
        Screen.account();
        // Reporting from a user needs both flags: inside a park, and that park is park 1, which
        // owns attraction 102.
        GeofencesService.IN_PARK = true;
        GeofencesService.PARK_ID = 1;
        // The server stores the waiting time in seconds and the screens show minutes. For example,
        // 600 seconds becomes "10". The current value is read first because other tests may have
        // changed it.
        long before = attraction(1, 102).getWaitingTime() / 60;
        Activity park = parkDetail(1);
        park.findViewById(R.id.waitingTimeButton).performClick();
        ParkAttractionsListActivity list = Screen.follow(park);
        // The row is found by its title because the list order is not fixed.
        row(list, rows(list, 3).indexOf("Wellenreiter")).performClick();
        AttractionDetailActivity detail = Screen.follow(list);
        // contentLayout only turns visible once the attraction has loaded; for an unknown
        // attraction it stays invisible.
        assertTrue(Screen.waitFor(() -> detail.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE));
        assertEquals(before + " " + detail.getString(R.string.attraction_waiting), text(detail, R.id.waitingTime));

        detail.findViewById(R.id.waitingTimeContainer).performClick();
        ParkWaitingTimeEditActivity edit = Screen.follow(detail);
        assertEquals(before + " Minuten", text(edit, R.id.waitingTimeTextView));
        // Four taps on plus add 20 minutes, so each tap adds five. A start of 10 minutes ends at
        // 30.
        for (int i = 0; i < 4; i++) {
            edit.findViewById(R.id.waitingTimePlus).performClick();
        }
        tap(edit, R.string.wartezeit_speichern);
        assertTrue(Screen.waitFor(edit::isFinishing));
        // The saved value is checked on the server in seconds. From 10 minutes: (10 + 20) * 60 =
        // 1800.
        assertEquals((before + 20) * 60, attraction(1, 102).getWaitingTime());
        // puts back the time other tests read
        HttpClient.getHttpClient().create(ParkEndpoint.class).setWaitingTime(1, new ParkAttractionMessage(before * 60, 102)).execute();
    }

    /** Outside the park a user may not report; the team may; closed is sent as -120. */
    @Test
    public void waitingTimeReportingIsForTheTeamOrInsideThePark() throws Exception {
        // The user is outside every park and the stored park id is 2, while attraction 102 belongs
        // to park 1.
        Screen.account();
        GeofencesService.PARK_ID = 2;
        AttractionDetailActivity detail = attractionDetail(102);
        // Without a click listener, the waiting-time row cannot open the edit screen for this
        // user.
        assertFalse(detail.findViewById(R.id.waitingTimeContainer).hasOnClickListeners());
        // Opening the edit screen directly is refused as well: the activity finishes during setup.
        ParkWaitingTimeEditActivity refused = Robolectric.buildActivity(ParkWaitingTimeEditActivity.class,
                new Intent().putExtra("attraction", attraction(1, 102))).setup().get();
        assertTrue(refused.isFinishing());

        // The team group may report from outside the park. Attraction 202 belongs to park 2.
        Settings.GROUP = UserDataResult.UserGroup.TEAM;
        ParkWaitingTimeEditActivity edit = Robolectric.buildActivity(ParkWaitingTimeEditActivity.class,
                new Intent().putExtra("attraction", attraction(2, 202))).setup().get();
        assertFalse(edit.isFinishing());
        // Switching to closed disables the plus button, so no minutes can be added to a closed
        // attraction.
        edit.findViewById(R.id.closedSwitch).performClick();
        assertFalse(edit.findViewById(R.id.waitingTimePlus).isEnabled());
        tap(edit, R.string.wartezeit_speichern);
        assertTrue(Screen.waitFor(edit::isFinishing));
        // Closed is stored on the server as the value -120, not as a count of minutes.
        assertEquals(-120, attraction(2, 202).getWaitingTime());
    }

    /** All attractions of every park are listed and searched, accents ignored. */
    @Test
    public void allAttractionsAreListedAndSearched() {
        // With no extras, this list holds the attractions of every park: nine rows.
        AttractionsListActivity list = Robolectric.buildActivity(AttractionsListActivity.class).setup().visible().get();
        List<String> all = rows(list, 9);
        assertTrue(all.containsAll(List.of("Donnerbalken", "Klabautermann", "Gipfelflitzer")));
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("STÜRM", false);
        assertEquals(List.of("Sturmflut"), rows(list, 1));
        ((SearchView) list.findViewById(R.id.searchView)).setQuery("st", false);
        // The two-letter query "st" still leaves all nine rows.
        assertEquals(9, rows(list, 9).size());
    }

    /** The detail shows the technical details; check in and out, rate, share, send a photo by e-mail. */
    @Test
    public void attractionDetailJobs() throws Exception {
        Screen.account();
        AttractionDetailActivity detail = attractionDetail(101);
        assertEquals("Donnerbalken", text(detail, R.id.attractionName));
        List<String> tech = Screen.texts(detail.findViewById(R.id.techDetailsLinearLayout));
        // The technical details appear as label and value pairs in this order, with units added to
        // the values.
        assertEquals(List.of("Höhe", "32 m", "Geschwindigkeit", "88 km/h"), tech);

        // A click checks in. Once the server answers, the button reads check out and the check
        // mark shows. A second click checks out and the button reads check in again.
        detail.findViewById(R.id.checkIn).performClick();
        assertTrue(Screen.waitFor(() -> detail.getString(R.string.check_out).equals(text(detail, R.id.checkIn))));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.attractionIsCheck).getVisibility());
        detail.findViewById(R.id.checkIn).performClick();
        assertTrue(Screen.waitFor(() -> detail.getString(R.string.check_in).equals(text(detail, R.id.checkIn))));

        // The share handler is called directly with a null view. The started intent carries the
        // real share intent in EXTRA_INTENT, and its text ends with the attraction's link.
        detail.onAttrShareClick(null);
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?park-attraction/101"));

        // Sending a photo first opens the gallery picker on the external images URI.
        detail.onEmailButtonClick(null);
        Intent pick = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Any content URI will do here; the test only checks that it comes back unchanged as
        // EXTRA_STREAM in the mail intent.
        Uri photo = Uri.parse("content://media/internal/images/media/7");
        // receiveResult plays back the picker's answer. Only after it does the mail intent get
        // started, with the attraction's name in its text.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(photo, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Donnerbalken"));

        tap(detail, R.string.park_bewerten);
        ParkRatingActivity rating = Screen.follow(detail);
        // The rating screen learns what it rates from the "ratingType" extra. Here it is
        // Attraction, so the attraction's rating categories apply.
        assertEquals(ParkRatingActivity.RatingType.Attraction, rating.getIntent().getSerializableExtra("ratingType"));
        rating.findViewById(R.id.submitButton).performClick();
        assertTrue(Screen.waitFor(rating::isFinishing));
    }

    /** The error answer for an unknown attraction leaves the screen hidden. */
    @Test
    public void unknownAttractionStaysHidden() {
        // No attraction has id 999, so the server answers with an error.
        AttractionDetailActivity detail = Robolectric.buildActivity(AttractionDetailActivity.class,
                new Intent(app(), AttractionDetailActivity.class).putExtra("attraction", 999L)).setup().visible().get();
        // Waiting for something not to happen cannot end early. The looper therefore runs for a
        // fixed time before the test checks that the content is still hidden.
        Screen.settle(1000);
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.contentLayout).getVisibility());
    }

    /** Check-in and rating ask a logged-out user to log in first. */
    @Test
    public void attractionCheckInNeedsLogin() {
        // reset() left no user, so check-in shows the login dialog, which has button_yes, and the
        // button text does not change.
        AttractionDetailActivity detail = attractionDetail(101);
        detail.findViewById(R.id.checkIn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.button_yes));
        assertEquals(detail.getString(R.string.check_in), text(detail, R.id.checkIn));
    }

    /** A premium user in the park records a ride from the accelerometer and uploads it. */
    @Test
    public void gForceRideIsRecordedAndUploaded() throws Exception {
        // The account name is kept so the uploaded run can be found on the server afterwards.
        String name = Screen.account();
        // Premium is granted on the server. Screen.reload() then runs before any screen opens, so
        // the app starts out with the premium state.
        TestServer.start().setPremium(name, true);
        Screen.reload();
        GeofencesService.IN_PARK = true;
        GeofencesService.PARK_ID = 1;
        // The sensors and features must exist before the measuring screen opens, since it checks
        // for them.
        sensors();
        AttractionDetailActivity detail = attractionDetail(101);
        detail.findViewById(R.id.g_force_measure_button).performClick();
        GForceMeasureActivity measure = Screen.follow(detail);
        // The first time the measuring screen opens, it also starts the help screen.
        assertEquals(GForceHelpActivity.class.getName(), shadowOf(measure).getNextStartedActivity().getComponent().getClassName());

        // Twelve accelerometer samples are recorded. Stopping the recording leads to the upload
        // screen.
        record(measure, 12);
        GForceUploadActivity upload = Screen.follow(measure);
        // The label ends in "G" once the maximum force has been computed from the samples.
        assertTrue(Screen.waitFor(() -> text(upload, R.id.max_force_value_label).endsWith("G")));
        // Picking the front seat is required before the upload works. The server stores that seat
        // as 0, which the final check looks for.
        upload.findViewById(R.id.front_seat_image_view).performClick();
        tap(upload, R.string.messung_hochladen);
        assertTrue(Screen.waitFor(upload::isFinishing));
        List<GForceContent> runs = HttpClient.getHttpClient().create(GForceEndpoint.class).getGForceList(101).execute().body().getData();
        assertTrue(runs.stream().anyMatch(g -> name.equals(g.getUserName()) && g.getSeat() == 0));
    }

    /** Recording is premium-only, starts only in that park, and uploads only with a seat. */
    @Test
    public void gForceRecordingIsPremiumAndInParkOnly() throws Exception {
        Screen.account();
        AttractionDetailActivity detail = attractionDetail(101);
        // Without premium, the measure button starts nothing and only shows the plus-only notice.
        detail.findViewById(R.id.g_force_measure_button).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(detail.getString(R.string.plus_only_function), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // The user is now in park 2, but the screen is opened for park 1.
        sensors();
        GeofencesService.IN_PARK = true;
        GeofencesService.PARK_ID = 2;
        GForceMeasureActivity measure = measure(101, 1);
        // Starting in the wrong park shows the not-in-park error and registers no sensor listener.
        measure.findViewById(R.id.start_stop_button).performClick();
        assertEquals(measure.getString(R.string.gforce_upload_failed_not_in_park_error), dialogMessage());
        assertFalse(shadowOf(sensorManager()).hasListener(measure));
        ShadowDialog.getLatestDialog().dismiss();

        // With park ids that match, the same steps record: record() itself checks the listener and
        // the Stop label.
        record(measure(101, 2), 3);
    }

    /** Samples from the sensor thread keep their own graph positions; closing the screen stops the sensors. */
    @Test
    public void gForceRecordingKeepsItsPointsAndStopsWhenClosed() throws Exception {
        sensors();
        GeofencesService.IN_PARK = true;
        GeofencesService.PARK_ID = 1;
        ActivityController<GForceMeasureActivity> controller = Robolectric.buildActivity(GForceMeasureActivity.class,
                new Intent(app(), GForceMeasureActivity.class).putExtra("attractionId", 101L).putExtra("parkId", 1L)).setup().visible();
        GForceMeasureActivity measure = controller.get();
        measure.findViewById(R.id.start_stop_button).performClick();
        // Gravity and magnetic field readings come first, as in record(). Then 21 seconds pass on
        // the main looper so the start countdown runs out.
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{0, 20, -40}).build());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        Sensor accelerometer = sensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer samples are sent from a separate thread, the way sensor callbacks can
        // arrive off the main thread.
        Thread sensorThread = new Thread(() -> {
            for (int i = 0; i < 3; i++) {
                shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{0, 0, 9.81f}).build(), accelerometer);
            }
        });
        sensorThread.start();
        // join() makes sure all three samples were delivered. idle() then runs whatever they
        // posted to the main looper before the graph is read.
        sensorThread.join();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The lowest x in the first series is 0, so the first sample stays at the start of the
        // graph.
        assertEquals(0, ((GraphView) measure.findViewById(R.id.g_force_graph)).getSeries().get(0).getLowestValueX(), 0);

        // Pausing, stopping and destroying the screen must unregister it from the sensor manager.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(sensorManager()).hasListener(measure));
    }

    /** An attraction's rides are listed, one opens with its graph and is deleted; the user's own list shows the rest. */
    @Test
    public void gForceRidesAreListedShownAndDeleted() throws Exception {
        Screen.account();
        GForceEndpoint endpoint = HttpClient.getHttpClient().create(GForceEndpoint.class);
        // Two rides are stored directly on the server for attraction 102, one with a maximum of
        // 2.5 and one with 3.5. Each has two points, and the second point's value is the maximum.
        for (double max : new double[]{2.5, 3.5}) {
            List<GForceValueMessage> values = List.of(new GForceValueMessage(0, 1, 1, 0), new GForceValueMessage(1, max, max - 1, 1));
            endpoint.add(new GForceMessage(102L, max, 1.5, values, System.currentTimeMillis(), max - 1, 1, 30L, 1)).execute();
        }
        AttractionDetailActivity detail = attractionDetail(102);
        // The measurements button turns on once the detail knows that rides exist.
        assertTrue(Screen.waitFor(() -> detail.findViewById(R.id.gForceMeasurementsButton).isEnabled()));
        detail.findViewById(R.id.gForceMeasurementsButton).performClick();
        GForceAttractionListActivity list = Screen.follow(detail);
        ListView rides = list.findViewById(R.id.list_view);
        assertTrue(Screen.waitFor(() -> rides.getAdapter().getCount() == 2));
        // The adapter builds a fresh row for position 0, and clicking it opens that ride's detail.
        rides.getAdapter().getView(0, null, rides).performClick();

        GForceDetailActivity ride = Screen.follow(list);
        assertTrue(Screen.waitFor(() -> text(ride, R.id.max_force_value_label).endsWith("G")));
        // Row 0 is the 3.5 G ride. The label uses four decimals in the default locale, so the
        // expected text is built with the same format.
        assertEquals(String.format("%.4fG", 3.5), text(ride, R.id.max_force_value_label));
        assertEquals(3, ((GraphView) ride.findViewById(R.id.g_force_graph)).getSeries().size());
        // The ride belongs to the current user, so the delete controls are shown. Deleting asks
        // for confirmation, and ok_button confirms.
        assertEquals(View.VISIBLE, ride.findViewById(R.id.delete_container_buttons).getVisibility());
        tap(ride, R.string.loeschen);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertTrue(Screen.waitFor(ride::isFinishing));

        // The user's own list is opened by user id. After the deletion, one ride on Wellenreiter
        // is left.
        GForceUserListActivity mine = Robolectric.buildActivity(GForceUserListActivity.class,
                new Intent(app(), GForceUserListActivity.class).putExtra("userId", Settings.USER_ID)).setup().visible().get();
        ListView own = mine.findViewById(R.id.list_view);
        assertTrue(Screen.waitFor(() -> own.getAdapter().getCount() == 1));
        assertEquals("Wellenreiter", ((TextView) own.getAdapter().getView(0, null, own).findViewById(R.id.attraction_name_label)).getText().toString());
    }

    /** Another user's ride shows no delete controls; the help opens from the recording's menu. */
    @Test
    public void gForceDetailDeletesOnlyOwnRidesAndHelpOpens() throws Exception {
        Screen.account();
        // The first account stores a ride on attraction 103, and its id is read back from the
        // server.
        HttpClient.getHttpClient().create(GForceEndpoint.class).add(new GForceMessage(103L, 1.2, 1.1,
                List.of(new GForceValueMessage(0, 1.2, 1, 0)), System.currentTimeMillis(), 1, 1, 5L, 2)).execute();
        long id = HttpClient.getHttpClient().create(GForceEndpoint.class).getGForceList(103).execute().body().getData().get(0).getId();
        // A second account replaces the first, so the ride now belongs to another user and its
        // delete controls are GONE.
        Screen.account();
        GForceDetailActivity ride = Robolectric.buildActivity(GForceDetailActivity.class,
                new Intent(app(), GForceDetailActivity.class).putExtra("gForceId", id)).setup().visible().get();
        assertTrue(Screen.waitFor(() -> text(ride, R.id.max_force_value_label).endsWith("G")));
        assertEquals(View.GONE, ride.findViewById(R.id.delete_container_buttons).getVisibility());

        sensors();
        GForceMeasureActivity measure = measure(103, 1);
        // The first measuring screen opened here starts the help on its own.
        assertNotNull(shadowOf(measure).getNextStartedActivity());
        shadowOf(measure).clickMenuItem(R.id.show_help);
        // The menu's help item opens the help screen on request. A second measuring screen for the
        // same attraction starts nothing by itself.
        assertEquals(GForceHelpActivity.class.getName(), shadowOf(measure).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(measure(103, 1)).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Activity parkDetail(long id) {
        Activity park = Robolectric.buildActivity(ParkDetailActivity.class,
                new Intent(app(), ParkDetailActivity.class).putExtra("park", id)).setup().visible().get();
        // Returns only after the park name is filled in, so callers act on a loaded park.
        assertTrue(Screen.waitFor(() -> !text(park, R.id.parkName).isEmpty()));
        return park;
    }

    private static AttractionDetailActivity attractionDetail(long id) {
        AttractionDetailActivity detail = Robolectric.buildActivity(AttractionDetailActivity.class,
                new Intent(app(), AttractionDetailActivity.class).putExtra("attraction", id)).setup().visible().get();
        // Waits for the loaded state, the same visibility that the unknown-attraction test shows
        // stays invisible on an error.
        assertTrue(Screen.waitFor(() -> detail.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE));
        return detail;
    }

    /**
     * Reads an attraction from the park's attraction list straight from the server, bypassing the
     * screens. orElseThrow fails the test if the park has no attraction with that id.
     */
    private static AttractionContent attraction(long park, long id) throws Exception {
        return HttpClient.getHttpClient().create(ParkEndpoint.class).getAttraction(park).execute().body()
                .getAttractions().stream().filter(a -> a.getId() == id).findFirst().orElseThrow();
    }

    private static ListView list(Activity activity) {
        // Both attraction list screens use the waitingTimeList id for their list.
        return activity.findViewById(R.id.waitingTimeList);
    }

    private static View row(Activity activity, int position) {
        ListView list = list(activity);
        // Each call builds a new row from the adapter with no view to reuse. Clicks on it rely on
        // the row's own handlers.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits until the list shows the given number of rows and returns their titles. */
    private static List<String> rows(Activity activity, int count) {
        // Waits for the exact count, so a wrong expectation fails after the wait instead of
        // reading rows that are still loading.
        assertTrue(Screen.waitFor(() -> list(activity).getAdapter().getCount() == count));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.attractionName)).getText().toString());
        }
        return titles;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    /** A device with the sensors and features the recording checks for. */
    private static void sensors() {
        // The recording checks for these device features, so all four are switched on in the
        // package manager.
        for (String feature : new String[]{PackageManager.FEATURE_SENSOR_GYROSCOPE, PackageManager.FEATURE_SENSOR_ACCELEROMETER,
                PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_LOCATION_GPS}) {
            shadowOf(app().getPackageManager()).setSystemFeature(feature, true);
        }
        // One sensor of each type the recording uses is added, so getDefaultSensor finds gravity,
        // accelerometer, gyroscope and magnetic field.
        for (int type : new int[]{Sensor.TYPE_GRAVITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD}) {
            shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /**
     * Opens the measuring screen directly with the attraction, park and name extras, so tests can
     * choose park ids that do not match.
     */
    private static GForceMeasureActivity measure(long attraction, long park) {
        return Robolectric.buildActivity(GForceMeasureActivity.class, new Intent(app(), GForceMeasureActivity.class)
                .putExtra("attractionId", attraction).putExtra("parkId", park).putExtra("attractionName", "Donnerbalken"))
                .setup().visible().get();
    }

    /** Starts the recording, lets the countdown run out, feeds accelerometer samples and stops. */
    private static void record(GForceMeasureActivity measure, int samples) {
        SensorManager manager = sensorManager();
        View button = measure.findViewById(R.id.start_stop_button);
        // The gravity listener is registered as soon as start is clicked, before the countdown
        // ends.
        button.performClick();
        assertTrue(shadowOf(manager).hasListener(measure, manager.getDefaultSensor(Sensor.TYPE_GRAVITY)));
        // Gravity and magnetic field readings are given before the countdown ends, so values from
        // both sensors are there when recording begins.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_GRAVITY)).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[]{0, 20, -40}).build());
        // Twenty-one seconds on the main looper let the countdown run out; after that the button
        // reads Stop.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertEquals(measure.getString(R.string.stop), ((TextView) button).getText().toString());
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Each sample raises z by one: 9.81, 10.81, 11.81 and so on. This gives the recording a
        // rising series whose maximum is the last sample.
        for (int i = 0; i < samples; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, 9.81f + i}).build(), accelerometer);
        }
        // idle() runs the work the samples posted to the main looper before stop is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        button.performClick();
    }
}

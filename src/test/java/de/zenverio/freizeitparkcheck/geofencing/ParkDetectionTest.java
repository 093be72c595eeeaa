/*
 * Robolectric tests that follow park detection from the first location fix to the check-in and the
 * exit. GeofencesService receives a simulated fix, registers the park geofences and marks the user
 * as in the park. GeoFenceTransitionIntentService is fed hand-built geofence events, and
 * CheckinAlarmReceiver or the scheduled alarm performs the check-in. The park id is read from the
 * fence id, where "Nordsee Abenteuerland;2" leads to PARK_ID 2. Server state (presence and
 * check-ins) is queried through the endpoints, and the settings and static park fields are reset
 * before each test.
 */
package de.zenverio.freizeitparkcheck.geofencing;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import de.zenverio.freizeitparkcheck.Screen;
import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.api.HttpClient;
import de.zenverio.freizeitparkcheck.api.ParkEndpoint;
import de.zenverio.freizeitparkcheck.api.UserEndpoint;
import de.zenverio.freizeitparkcheck.main.MainActivity;
import de.zenverio.freizeitparkcheck.settings.Settings;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import retrofit2.Call;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Park detection: location fix, geofences, enter/exit and the automatic check-in. */
@RunWith(RobolectricTestRunner.class)
public class ParkDetectionTest {

    private Application ctx;

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Before
    public void reset() {
        // The application context is shared by the service, the shadows and the settings, so one
        // reference serves the whole test.
        ctx = RuntimeEnvironment.getApplication();
        Settings.getInstance().clear(ctx);
        GeofencesService.IN_PARK = false;
        GeofencesService.PARK_ID = -1;
        // Location permissions are granted up front so the service may request fixes; setup clears
        // them along with the settings.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static Location at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // The fix is stamped with the current time rather than left at zero.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static List<String> fenceIds() {
        List<String> ids = new ArrayList<>();
        // Collects the request ids of the fences currently registered, in the order the list
        // returns them.
        for (Geofence f : LocationServices.GeofencingApi.getGeofences()) ids.add(f.getRequestId());
        return ids;
    }

    private static <T> T call(Call<T> call) {
        try {
            return call.execute().body();
        } catch (IOException e) {
            // Rethrown as unchecked so the helper can be used inside the lambdas passed to
            // waitFor.
            throw new UncheckedIOException(e);
        }
    }

    private boolean present(long parkId, long userId) {
        // True if the park's current user list contains the user, which is how the server records
        // being present in a park.
        return call(HttpClient.getHttpClient().create(ParkEndpoint.class).getParkUsers(parkId)).getData().stream()
                .anyMatch(u -> u.getUserID() == userId);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
    }

    private int checkIns() {
        // Counts the check-ins the server holds for the stored user, so callers compare counts
        // taken before and after an action.
        return call(HttpClient.getHttpClient().create(UserEndpoint.class).getParkCheckIns(Settings.USER_ID)).getData().size();
    }

    private void transition(int type, String fence) {
        // The extras are the keys GeofencingEvent reads, so the service parses this intent like a
        // real transition.
        Intent event = new Intent(ctx, GeoFenceTransitionIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, type)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[]{fence});
        Robolectric.buildService(GeoFenceTransitionIntentService.class, event).create().startCommand(0, 1);
    }

    /** A fix inside a park enters it, the fences are registered, the alarm checks in, the exit leaves. */
    @Test
    public void parkDetectionJob() throws Exception {
        Screen.login("carla", "carla-secret");
        // The service is started first, and the settle that follows lets it register its location
        // request before the fix arrives.
        Robolectric.buildService(GeofencesService.class).create().startCommand(0, 1);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Screen.settle(1000);
        // These coordinates lie inside park 1, as the following asserts show.
        shadowOf(lm).simulateLocation(at(49.7101, 9.1303));
        // Six fences are expected to be registered, and the entered park's fence is the first one
        // in the list.
        assertTrue(Screen.waitFor(() -> GeofencesService.IN_PARK && fenceIds().size() == 6));
        assertEquals(1, GeofencesService.PARK_ID);
        assertEquals("Sonnental Erlebnispark;1", fenceIds().get(0));
        assertEquals(6, GeofencesService.getGeofences(ctx).size());
        assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Entering also marks the user as present on the server, without an explicit check-in.
        assertTrue(Screen.waitFor(() -> present(1, Settings.USER_ID)));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The check-in alarm is scheduled more than 14 minutes ahead.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 14 * 60 * 1000);
        // The alarm's PendingIntent is fired directly instead of moving the clock forward.
        alarm.operation.send();
        assertTrue(Screen.waitFor(() -> checkIns() == 1));

        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "Sonnental Erlebnispark;1");
        assertTrue(Screen.waitFor(() -> !GeofencesService.IN_PARK));
        assertEquals(-1, GeofencesService.PARK_ID);
        assertTrue(Screen.waitFor(() -> !present(1, Settings.USER_ID)));
        // Two PARK_TRANSITION broadcasts are expected, one for the enter and one for the exit.
        assertTrue(Screen.waitFor(() -> shadowOf(ctx).getBroadcastIntents().stream().filter(i -> "PARK_TRANSITION".equals(i.getAction())).count() == 2));
    }

    /** While the app's own task lies in the background, entering a park notifies. */
    @Test
    public void enteringWithTheAppInTheBackgroundNotifies() throws Exception {
        Screen.login("ben", "ben-secret");
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // A task with MainActivity on top, combined with a process marked IMPORTANCE_CACHED,
        // describes the app's own task lying in the background.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(ctx, MainActivity.class);
        shadowOf(am).setTasks(List.of(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(am).setProcesses(List.of(process));
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "Nordsee Abenteuerland;2");
        assertTrue(Screen.waitFor(() -> GeofencesService.PARK_ID == 2));
        assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** GPS off asks for no fix; a re-entry shows no second notification; the alarm outside a park checks nobody in. */
    @Test
    public void parkDetectionRules() throws Exception {
        Screen.login("ben", "ben-secret");
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The setting is stored as the string "false".
        Settings.getInstance().saveSettings(ctx, Settings.ENABLE_GPS, "false");
        // loadGeofences is called directly, so the only location request that could appear would
        // come from this call.
        new GeoFenceUpdateClient(ctx).loadGeofences();
        assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "Nordsee Abenteuerland;2");
        assertTrue(Screen.waitFor(() -> GeofencesService.PARK_ID == 2));
        // The notification from the first entry is cancelled, so the count afterwards measures
        // only the re-entry.
        nm.cancelAll();
        transition(Geofence.GEOFENCE_TRANSITION_ENTER, "Nordsee Abenteuerland;2");
        Screen.settle(500);
        assertEquals(0, shadowOf(nm).size());

        transition(Geofence.GEOFENCE_TRANSITION_EXIT, "Nordsee Abenteuerland;2");
        assertTrue(Screen.waitFor(() -> !GeofencesService.IN_PARK));
        // The count is taken after the exit, and the receiver runs outside any park; the count
        // must stay the same.
        int before = checkIns();
        new CheckinAlarmReceiver().onReceive(ctx, new Intent(ctx, CheckinAlarmReceiver.class));
        Screen.settle(500);
        assertEquals(before, checkIns());
    }
}

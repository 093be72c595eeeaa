package de.zenverio.freizeitparkcheck.geofencing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zenverio.freizeitparkcheck.api.result.park.ParkLocationContent;
import de.zenverio.freizeitparkcheck.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the park state of the process (current park, entry time, last location, nearby parks) in
 * statics that the rest of the app reads. Started, it restores that state from Settings and
 * rebuilds the geofences on a worker thread, then stops itself.
 */
public class GeofencesService extends Service {

    /**
     * Settings key under which the nearby-park list is stored as a JSON array.
     */
    private static final String GEOFENCES = "GEOFENCES";

    /**
     * Set together with PARK_ID by restore(). While it is true, PARK_ID holds a real park id.
     */
    public static boolean IN_PARK = false;
    /**
     * -1 while not in a park.
     */
    public static long PARK_ID = -1;
    /**
     * 0/0 until a location is known.
     */
    public static double LAST_LOCATION_LAT = 0;
    public static double LAST_LOCATION_LON = 0;

    private static Date parkEntered = null;
    private static List<ParkLocationContent> geofences = null;

    /**
     * The last nearby-park list, nearest first; read from Settings if not yet in memory, and empty
     * if none was stored.
     */
    public static List<ParkLocationContent> getGeofences(Context ctx) {
        // Lazy load. The first call after start or restore reads the stored JSON. The "[]" default
        // gives an empty list when nothing was saved, and unreadable JSON also ends as an empty
        // list.
        if (geofences == null) {
            try {
                geofences = new ObjectMapper().readValue(Settings.getInstance().getSettings(ctx, GEOFENCES, "[]"),
                        new TypeReference<List<ParkLocationContent>>() {});
            } catch (IOException e) {
                e.printStackTrace();
                geofences = new ArrayList<>();
            }
        }
        return geofences;
    }

    public static void setGeofences(List<ParkLocationContent> list, Context ctx) {
        // The in-memory list is replaced first, so it stays current even if saving to Settings
        // fails. The stored copy then lags until the next successful save.
        geofences = list;
        try {
            Settings.getInstance().saveSettings(ctx, GEOFENCES, new ObjectMapper().writeValueAsString(list));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Date getParkEntered() {
        return parkEntered;
    }

    /**
     * A null date clears the entry time.
     */
    public static void setParkEntered(Context ctx, Date date) {
        parkEntered = date;
        // Saved right away so that restore() finds it again after the process restarts.
        Settings.getInstance().saveSettings(ctx, Settings.PARK_ENTERED, date);
    }

    /**
     * The park counts as entered only while both its id and the entry time are stored; logging out
     * removes the entry time.
     */
    private static void restore(Context ctx) {
        Settings settings = Settings.getInstance();
        parkEntered = settings.getSettings(ctx, Settings.PARK_ENTERED);
        long parkId = settings.getSettings(ctx, Settings.PARK_ID, -1L);
        // Example: stored id 12 with no entry time gives IN_PARK false and PARK_ID -1.
        IN_PARK = parkId != -1 && parkEntered != null;
        PARK_ID = IN_PARK ? parkId : -1;
        // Dropping the cached list makes getGeofences read it again from Settings.
        geofences = null;
        getGeofences(ctx);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the worker starts, so the statics are set before the
        // geofences are rebuilt.
        restore(this);
        GeoFenceUpdateClient client = new GeoFenceUpdateClient(getApplicationContext());
        // Both calls wait for the location client to connect, so they run off the main thread.
        new Thread(() -> {
            client.clearGeofences();
            client.loadGeofences();
            // stopSelf(startId) stops the service only if no newer start command arrived in the
            // meantime.
            stopSelf(startId);
        }).start();
        // Not restarted after being killed; the next explicit start restores the state again.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

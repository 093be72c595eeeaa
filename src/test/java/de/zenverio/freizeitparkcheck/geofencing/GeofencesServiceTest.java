/*
 * Tests that GeofencesService restores its park state after the process restarts. The test stores
 * a park list, an entry time and a park id through GeofencesService and Settings, then wipes the
 * static fields as a new process would and starts the service, which fills them again from
 * storage. A second start after the entry time is cleared shows that a stored park id alone does
 * not put the user in a park.
 */
package de.zenverio.freizeitparkcheck.geofencing;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.zenverio.freizeitparkcheck.TestServer;
import de.zenverio.freizeitparkcheck.api.result.park.ParkLocationContent;
import de.zenverio.freizeitparkcheck.settings.Settings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The park state that GeofencesService holds survives a restart of the process. */
@RunWith(RobolectricTestRunner.class)
public class GeofencesServiceTest {

    @BeforeClass
    public static void server() {
        TestServer.start();
    }

    @Test
    public void parkStateSurvivesRestart() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Parses the park list through Jackson from JSON in the same shape the server sends, so
        // the stored geofences are real ParkLocationContent objects.
        List<ParkLocationContent> parks = new ObjectMapper().readValue(
                "[{\"parkID\":7,\"title\":\"Wellenland\",\"lat\":50.1,\"lng\":8.2,\"distance\":1200}]",
                new TypeReference<List<ParkLocationContent>>() {});
        GeofencesService.setGeofences(parks, ctx);
        GeofencesService.setParkEntered(ctx, new Date());
        Settings.getInstance().saveSettings(ctx, Settings.PARK_ID, 7L);

        // A new process starts with empty statics.
        GeofencesService.IN_PARK = false;
        GeofencesService.PARK_ID = -1;
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with no flags and
        // start id 1, which is where the service restores the state.
        Robolectric.buildService(GeofencesService.class).create().startCommand(0, 1);

        assertTrue(GeofencesService.IN_PARK);
        assertEquals(7L, GeofencesService.PARK_ID);
        assertNotNull(GeofencesService.getParkEntered());
        assertEquals("Wellenland", GeofencesService.getGeofences(ctx).get(0).getTitle());

        // Without a stored entry time (after logout) a stale park id does not count as in the park.
        GeofencesService.setParkEntered(ctx, null);
        // The park id 7 is still in Settings here, yet the restore must reset PARK_ID to -1
        // because the entry time is missing.
        Robolectric.buildService(GeofencesService.class).create().startCommand(0, 2);
        assertFalse(GeofencesService.IN_PARK);
        assertEquals(-1L, GeofencesService.PARK_ID);
    }
}

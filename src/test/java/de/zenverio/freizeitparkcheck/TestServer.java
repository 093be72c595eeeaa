package de.zenverio.freizeitparkcheck;

import android.content.ComponentName;
import android.content.Intent;

import de.zenverio.freizeitparkcheck.server.StandInBillingService;
import de.zenverio.freizeitparkcheck.server.StandInServer;

import org.robolectric.RuntimeEnvironment;

import retrofit2.Retrofit;

import java.io.IOException;
import java.io.UncheckedIOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server (stubs/server) once per test JVM on a free loopback port and points the
 * app at it through the system properties api.url and radio.schedule.url. Call start() from each
 * test's @BeforeClass, before anything loads api/HttpClient (it reads BASE_URL once). billing()
 * binds the store's billing stand-in for a test's application.
 */
public final class TestServer {
    /**
     * Shared by all tests in the JVM and only set inside the synchronized start.
     */
    private static StandInServer server;

    private TestServer() {
    }

    public static synchronized StandInServer start() {
        if (server == null) {
            // Retrofit hands its callbacks to the main looper only on a "Dalvik" VM, as on a device.
            String vm = System.getProperty("java.vm.name");
            // Building once fixes Retrofit's platform while the name reads Dalvik; the real name
            // is restored right after.
            System.setProperty("java.vm.name", "Dalvik");
            new Retrofit.Builder();
            System.setProperty("java.vm.name", vm);
            try {
                // Port 0 lets the system pick a free port.
                server = new StandInServer(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Set only after the server runs, because its URLs carry the chosen port.
            System.setProperty("api.url", server.apiUrl());
            System.setProperty("radio.schedule.url", server.radioScheduleUrl());
        }
        return server;
    }

    /**
     * Binds the store's billing service stand-in (stubs/server) for the intent the checkout library
     * binds, as the store app would on a device. Robolectric keeps this per application: call it
     * once the test's application exists.
     */
    public static void billing() {
        // The action and package must match the intent the checkout library binds, or the shadow
        // does not answer the bind.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()), new StandInBillingService());
    }
}

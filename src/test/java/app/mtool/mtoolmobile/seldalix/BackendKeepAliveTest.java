/*
 * Checks that the main screen keeps the host backend service alive. It binds and pings once at
 * start, then pings again after fifteen seconds of looper time. Pings stop once the service
 * disconnects, and destroying the activity unbinds that same connection.
 */
package app.mtool.mtoolmobile.seldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.os.Looper;

import app.mtool.mtoolmobile.mtool.services.MToolBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BackendKeepAliveTest {
    @Rule
    public TemporaryFolder host = new TemporaryFolder();

    @Test
    public void pingsTheBackendWhileBoundAndUnbindsOnDestroy() {
        // Registering the host first makes bindService for the backend intent resolve to a real
        // binder, so a connection is recorded.
        HostApp.register(host.getRoot());
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // The first ping only counts after the main looper runs its posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MToolBackend.PINGS.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(2, MToolBackend.PINGS.get());

        ServiceConnection connection = shadowApp.getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(HostApp.BACKEND);
        // Sixty seconds is well past the gap that produced the second ping, so an unchanged count
        // shows the periodic ping stopped on disconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(2, MToolBackend.PINGS.get());

        controller.destroy();
        assertTrue(shadowApp.getUnboundServiceConnections().contains(connection));
    }
}

/*
 * Starts GeckoCrashHandlerService with a crash intent and checks the whole run. The crash fields
 * are written as key=value lines to gecko/pending_crash.txt under the folder registered with
 * HostApp, and then the service leaves the foreground and stops itself. The file is read right
 * after startCommand returns, so the save must be finished by then.
 */
package app.mtool.mtoolmobile.seldalix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.mtool.mtoolmobile.seldalix.HostApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GeckoCrashHandlerServiceTest {
    @Rule
    public TemporaryFolder host = new TemporaryFolder();

    @Test
    public void savesTheCrashThroughTheHostAndStops() throws Exception {
        // The rule gives each test a fresh temporary root, and the saved file is looked up under
        // it.
        HostApp.register(host.getRoot());
        // The CR LF inside remoteType must not split the saved line. Each break character becomes
        // a space, so web\r\nisolated is saved as web  isolated.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeckoCrashHandlerService.class)
                .putExtra("processType", "content")
                .putExtra("remoteType", "web\r\nisolated")
                .putExtra("minidumpPath", "/crashes/1.dmp")
                .putExtra("extrasPath", "/crashes/1.extra");

        GeckoCrashHandlerService service = Robolectric.buildService(GeckoCrashHandlerService.class, intent)
                .create().startCommand(0, 1).get();

        String saved = new String(Files.readAllBytes(new File(host.getRoot(), "gecko/pending_crash.txt").toPath()),
                StandardCharsets.UTF_8);
        // No processVisibility extra is put, so that line is saved with an empty value; the
        // timestamp only has to be digits.
        assertTrue(saved, saved.matches("timestamp=\\d+\nprocessType=content\nprocessVisibility=\n"
                + "remoteType=web  isolated\nminidumpPath=/crashes/1.dmp\nextrasPath=/crashes/1.extra\n"));
        ShadowService shadow = shadowOf(service);
        // After a foreground notification with id 1002, the service must both drop the foreground
        // state and call stopSelf.
        assertEquals(1002, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }
}

/*
 * Launches PythonActivity on a 6.18.3 runtime prepared from a pack, then checks what reaches the
 * host and the engine: one VFS bootstrap, the restorePluginVfs parameters with the caller
 * libraries in load order, the engine's log lines and the pause flag. The second test drives
 * AudioThread through the calls the engine makes, from init and buffer sizing to filling while
 * paused and deinit. The host classes keep every call in static lists, which the assertions read.
 */
package org.seldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import app.mtool.mtoolmobile.mtool.runtime.MToolRuntimeLoader;
import app.mtool.mtoolmobile.seldalix.HostApp;
import app.mtool.mtoolmobile.seldalix.RuntimePacks;
import app.mtool.vfs.VfsNative;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PythonActivityTest {

    /** Prepares a 6.18.3 runtime from a pack of the native stand-ins, as MainActivity would. */
    private static ActivityController<PythonActivity> startGame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The pack goes to MTool/seldalix_runtime_pack.zip on external storage, the same path
        // RuntimeManagerTest prepares runtimes from.
        RuntimePacks.make("6.18.3", new File(Environment.getExternalStorageDirectory(), "MTool/seldalix_runtime_pack.zip"));
        // Native libraries go in before the assets, and a null progress listener is accepted.
        RuntimeManager.installNativeLibs(app, "6.18.3", null);
        RuntimeManager.installAssets(app, "6.18.3", null);
        // The game file holds path|version, so this gives the game /games/demo on runtime 6.18.3.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "seldalix_game_path"))) {
            out.write("/games/demo|6.18.3".getBytes(StandardCharsets.UTF_8));
        }
        // setup() takes the activity through create, start and resume.
        ActivityController<PythonActivity> controller = Robolectric.buildActivity(PythonActivity.class).setup();
        // The engine log assertions run only after this wait for seldalix-engine returns.
        HostApp.await("seldalix-engine");
        return controller;
    }

    @Test
    public void runsTheGameThroughTheVfsLibrariesAndEngine() throws Exception {
        ActivityController<PythonActivity> controller = startGame();
        PythonActivity activity = controller.get();

        assertEquals(1, VfsNative.BOOTSTRAPPED.size());
        JSONObject params = new JSONObject(MToolRuntimeLoader.RESTORED.get(0));
        assertEquals("node/mtoolWebRoot/seldalix_vfs_snapshot.json", params.getString("snapshotRelPath"));
        assertEquals("node/serverURI", params.getString("serverUriRelPath"));
        // Comparing the array's string checks the order of the libraries as well as which ones are
        // named.
        assertEquals("[\"libmtool_client.so\",\"libsqlite3.so\",\"libsdl.so\",\"libsdl_image.so\",\"libsdl_ttf.so\","
                + "\"libpython2.7.so\",\"libpymodules.so\",\"libapplication.so\",\"libsdl_main.so\","
                + "\"librenpython.so\",\"libmtoolsteam.so\"]", params.getJSONArray("callerLibs").toString());

        List<String> engine = messages("SeldalixEngine");
        // The audio callbacks must be set up before the engine starts, and the start line carries
        // the runtime path and the game path from the game file.
        assertEquals(List.of("nativeAudioInitJavaCallbacks called",
                "engine started: runtime=" + RuntimeManager.getRuntimePath(activity) + " game=/games/demo"), engine);
        assertTrue(messages("PythonActivity").contains("Loaded libsdl_main.so"));

        assertFalse(activity.isPaused());
        controller.pause();
        assertTrue(activity.isPaused());
        controller.resume();
        assertFalse(activity.isPaused());
    }

    @Test
    public void streamsAudioAsTheEngineCallsIt() throws Exception {
        ActivityController<PythonActivity> controller = startGame();
        AudioThread audio = controller.get().mAudioThread;
        List<Integer> written = new CopyOnWriteArrayList<>();
        // Records the byte count of each write that reaches a shadow AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data.length));

        // With no track yet, pause and resume answer 0; once a track exists they answer 1.
        assertEquals(0, audio.pauseAudioPlayback());
        assertEquals(0, audio.resumeAudioPlayback());

        ShadowAudioTrack.setMinBufferSize(4096);
        // The request of 2048 is returned, while the byte buffer takes the 4096 minimum set above.
        // A second initAudio with other values keeps that same buffer and still returns 2048.
        assertEquals(2048, audio.initAudio(44100, 2, 1, 2048));
        byte[] buffer = audio.getBuffer();
        assertEquals(4096, buffer.length);
        assertEquals(2048, audio.initAudio(22050, 1, 0, 8192));
        assertSame(buffer, audio.getBuffer());

        assertEquals(1, audio.initAudioThread());
        // One fill sends a single 2048-byte write to the track.
        assertEquals(1, audio.fillBuffer());
        assertEquals(List.of(2048), written);

        controller.pause();
        long start = System.nanoTime();
        // While the activity is paused, fillBuffer waits at least 200 ms and writes nothing, yet
        // still returns 1.
        assertEquals(1, audio.fillBuffer());
        assertTrue(System.nanoTime() - start >= 200_000_000L);
        assertEquals(List.of(2048), written);
        assertEquals(1, audio.pauseAudioPlayback());
        assertEquals(1, audio.resumeAudioPlayback());

        // deinitAudio drops the buffer and answers 1 even when repeated. A fresh initAudio after
        // it sizes a new 8192-byte buffer from its request.
        assertEquals(1, audio.deinitAudio());
        assertNull(audio.getBuffer());
        assertEquals(1, audio.deinitAudio());
        assertEquals(8192, audio.initAudio(44100, 1, 1, 8192));
        assertEquals(8192, audio.getBuffer().length);
    }

    private static List<String> messages(String tag) {
        // Gathers the messages logged under one tag, in logged order, as a list that compares
        // equal to List.of.
        List<String> result = new CopyOnWriteArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            result.add(item.msg);
        }
        return result;
    }
}

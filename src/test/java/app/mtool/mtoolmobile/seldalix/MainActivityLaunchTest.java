/*
 * Drives MainActivity end to end under Robolectric with a fake host registered before each test.
 * The "path|version" launch argument comes from the host provider, then a file in external
 * storage, then a test-game folder, in that order. It is saved to files/seldalix_game_path, and
 * the thread named mtool-runtime-prep installs that version's runtime from a pack into
 * files/runtime. On success PythonActivity is started. On failure a dialog is shown, a record is
 * logged and the activity stays open for a retry.
 */
package app.mtool.mtoolmobile.seldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.mtool.mtoolmobile.mtool.managers.MToolDialogs;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.seldalix.android.PythonActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {
    @Rule
    public TemporaryFolder host = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File external = Environment.getExternalStorageDirectory();

    @Before
    public void registerHost() {
        HostApp.register(host.getRoot());
    }

    @Test
    public void launchesA6183GameFromThePack() throws Exception {
        // The trailing newline is dropped when the argument is saved, as the exact-match check
        // below shows.
        write(new File(external, "MTool/seldalix_arg.txt"), "/games/demo|6.18.3\n");
        RuntimePacks.make("6.18.3", new File(external, "MTool/seldalix_runtime_pack.zip"));

        MainActivity activity = launch();

        assertEquals("/games/demo|6.18.3", read(new File(app.getFilesDir(), "seldalix_game_path")));
        File runtime = new File(app.getFilesDir(), "runtime");
        File engine = new File(runtime, "lib/libsdl_main.so");
        // The installed engine library must lose owner write permission, so the check reads its
        // POSIX permissions as well as its existence.
        assertFalse(Files.getPosixFilePermissions(engine.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // The .runtime_ready marker and the font both at the runtime root and under game/ must all
        // exist as plain files.
        for (String name : new String[]{"runtime.txt", "main.py", "libpymodules.so", ".runtime_ready",
                "mtool_seldalix_font.ttf", "game/mtool_seldalix_font.ttf"}) {
            assertTrue(name, new File(runtime, name).isFile());
        }
        // loadingCard flattens the window's views in layout order: index 1 is the status line, 2
        // the detail line with its percent, 3 the progress bar.
        List<View> card = HostApp.loadingCard(activity.getWindow().getDecorView());
        assertEquals("Preparing the runtime…", ((TextView) card.get(1)).getText().toString());
        assertEquals("Preparing the main script (100%)", ((TextView) card.get(2)).getText().toString());
        assertEquals(100, ((ProgressBar) card.get(3)).getProgress());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PythonActivity.class.getName(), started.getComponent().getClassName());
        // A successful launch hands over to PythonActivity and finishes MainActivity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readsTheArgumentFromProviderThenFileThenTestFolder() throws Exception {
        // All three sources exist here, and the provider's file wins.
        write(new File(host.getRoot(), "node/mtoolWebRoot/seldalix_game_path"), "/from/provider|7.4.2");
        write(new File(external, "MTool/seldalix_arg.txt"), "/from/file|8.6.1");
        new File(external, "MTool/SeldalixTestGame").mkdirs();
        launch();
        assertEquals("/from/provider|7.4.2", read(new File(app.getFilesDir(), "seldalix_game_path")));

        // An empty provider file counts as absent, so the external argument file is used next.
        write(new File(host.getRoot(), "node/mtoolWebRoot/seldalix_game_path"), "");
        launch();
        assertEquals("/from/file|8.6.1", read(new File(app.getFilesDir(), "seldalix_game_path")));

        // With neither file present, the test-game folder's absolute path becomes the argument,
        // with no version part.
        new File(external, "MTool/seldalix_arg.txt").delete();
        launch();
        assertEquals(new File(external, "MTool/SeldalixTestGame").getAbsolutePath(),
                read(new File(app.getFilesDir(), "seldalix_game_path")));

        // An empty path with a version is kept as written, while an empty version drops the
        // trailing pipe: "/games/A|" is saved as "/games/A".
        write(new File(external, "MTool/seldalix_arg.txt"), "|6.18.3");
        launch();
        assertEquals("|6.18.3", read(new File(app.getFilesDir(), "seldalix_game_path")));
        write(new File(external, "MTool/seldalix_arg.txt"), "/games/A|");
        launch();
        assertEquals("/games/A", read(new File(app.getFilesDir(), "seldalix_game_path")));
    }

    @Test
    public void aFailedSdlStepShowsRecordsAndCanBeRetried() throws Exception {
        app.getApplicationInfo().sourceDir = System.getProperty("seldalix.apk");
        // There is no runtime pack yet, so the SDL step for 8.5.2 fails. Its asset path,
        // sdl/sdl2.jar, becomes the dialog message and part of the logged record.
        write(new File(external, "MTool/seldalix_arg.txt"), "/games/new|8.5.2");

        MainActivity activity = launch();

        assertEquals("sdl/sdl2.jar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The newest record is the last one in the list. Field 0 is its key and field 2 its detail
        // text.
        String[] record = MToolDialogs.RECORDS.get(MToolDialogs.RECORDS.size() - 1);
        assertEquals("seldalix.launch_error", record[0]);
        assertTrue(record[2], record[2].contains("sdl/sdl2.jar"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        write(new File(external, "MTool/seldalix_arg.txt"), "/games/old|6.18.3");
        RuntimePacks.make("6.18.3", new File(external, "MTool/seldalix_runtime_pack.zip"));
        // The retry calls the private launchGame by reflection after writing a 6.18.3 argument and
        // pack, then waits for the preparation thread as a fresh launch would.
        ReflectionHelpers.callInstanceMethod(activity, "launchGame",
                ReflectionHelpers.ClassParameter.from(File.class, external));
        HostApp.await("mtool-runtime-prep");
        assertEquals(PythonActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static MainActivity launch() throws InterruptedException {
        // setup() runs the activity through create, start, resume and visible. Joining the
        // preparation thread and idling the looper lets callers see the final state.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostApp.await("mtool-runtime-prep");
        return activity;
    }

    private static void write(File file, String text) throws Exception {
        // Creates parent folders and overwrites the file with UTF-8 text, adding no newline.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}

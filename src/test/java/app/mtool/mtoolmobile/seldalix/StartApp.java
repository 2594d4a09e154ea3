/*
 * Runs the whole launch once on Robolectric as a manual tool. It registers a fake host on a
 * temporary root, points the app at the built APK and native folder from system properties, and
 * optionally places a launch argument and a runtime pack. It then starts MainActivity and prints
 * the loading card, any dialog, the installed runtime tree and the started activity. When that
 * activity is PythonActivity, it is started too, and after the engine thread ends the parameters
 * handed to the host are printed.
 */
package app.mtool.mtoolmobile.seldalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.mtool.mtoolmobile.mtool.runtime.MToolRuntimeLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.seldalix.android.PythonActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

/**
 * The start (see README): plays the MTool host app's part on Robolectric's device and lets the
 * app do the rest. -Dlaunch="path|version" is the launch argument, -Dpack=FILE the runtime pack;
 * both may be left out. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output to stdout, so the app's Log calls appear among the
        // printed report.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        File hostRoot = Files.createTempDirectory("mtool-host").toFile();
        HostApp.register(hostRoot);
        // Both seldalix.apk and seldalix.native.dir must be set; a missing one makes new
        // File(null) throw a NullPointerException.
        app.getApplicationInfo().sourceDir = new File(System.getProperty("seldalix.apk")).getAbsolutePath();
        app.getApplicationInfo().nativeLibraryDir = new File(System.getProperty("seldalix.native.dir")).getAbsolutePath();

        String launch = System.getProperty("launch", "");
        if (!launch.isEmpty()) {
            // The argument goes where the fake host's provider serves it, the source read before
            // the external argument file.
            File arg = new File(hostRoot, "node/mtoolWebRoot/seldalix_game_path");
            arg.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(arg)) {
                out.write(launch.getBytes(StandardCharsets.UTF_8));
            }
        }
        String pack = System.getProperty("pack", "");
        if (!pack.isEmpty()) {
            File dest = new File(Environment.getExternalStorageDirectory(), "MTool/seldalix_runtime_pack.zip");
            dest.getParentFile().mkdirs();
            // REPLACE_EXISTING overwrites any pack already at the fixed path the pack manager
            // reads.
            Files.copy(new File(pack).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        System.out.println("== start MainActivity (launch argument: " + (launch.isEmpty() ? "none" : launch)
                + ", runtime pack: " + (pack.isEmpty() ? "none" : pack) + ")");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Blocks until the preparation thread ends and its UI posts have run, so the report shows
        // the final state.
        HostApp.await("mtool-runtime-prep");

        System.out.println("== loading card");
        for (View view : HostApp.loadingCard(main.getWindow().getDecorView())) {
            if (view instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) view;
                // An indeterminate bar has no meaningful percent, so it is printed as
                // indeterminate.
                System.out.println("  progress: " + (bar.isIndeterminate() ? "indeterminate" : bar.getProgress() + "%"));
            } else {
                // Hidden text views are still printed, marked as hidden.
                System.out.println("  text: " + ((TextView) view).getText() + (view.isShown() ? "" : " (hidden)"));
            }
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
        System.out.println("== files/runtime");
        printTree(new File(app.getFilesDir(), "runtime"), "");
        // Null here means no activity was started, as after a failed launch.
        Intent started = shadowOf(main).getNextStartedActivity();
        System.out.println("== started activity: " + (started == null ? "none" : started.getComponent().getClassName()));

        if (started != null && PythonActivity.class.getName().equals(started.getComponent().getClassName())) {
            System.out.println("== start PythonActivity");
            // Passing the started intent keeps whatever MainActivity put on it.
            Robolectric.buildActivity(PythonActivity.class, started).setup();
            // Waits for the engine thread started in PythonActivity's onCreate before reading what
            // it handed the host.
            HostApp.await("seldalix-engine");
            System.out.println("== VFS parameters handed to the host: " + MToolRuntimeLoader.RESTORED);
        }
    }

    /**
     * Prints the tree depth-first in name order, indenting two spaces more per level. Files show
     * their size and are marked read-only when owner write is missing. listFiles returns null for
     * a plain file or a missing folder, which ends the recursion.
     */
    private static void printTree(File file, String indent) throws IOException {
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            System.out.println("  " + indent + child.getName() + (child.isDirectory() ? "/" : " (" + child.length() + " bytes"
                    + (Files.getPosixFilePermissions(child.toPath()).contains(PosixFilePermission.OWNER_WRITE) ? "" : ", read-only") + ")"));
            printTree(child, indent + "  ");
        }
    }
}

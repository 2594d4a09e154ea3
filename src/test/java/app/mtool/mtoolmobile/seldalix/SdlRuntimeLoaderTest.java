/*
 * Tests how the component factory and SdlRuntimeLoader pick and load an SDL layer jar for the SDL
 * activity. The flavor comes from the version after the pipe in files/seldalix_game_path: sdl3
 * from 8.6 on, sdl2 otherwise. The jar is copied from the APK's assets into code_cache/mtool-sdl
 * as a read-only file, with a stamp of the APK's modification time and size, and is copied again
 * only when that stamp changes. Once loaded, the flavor is fixed for the process. Other activities
 * never touch the layer, and a failed load leaves the flavor unset so the next launch tries again.
 */
package app.mtool.mtoolmobile.seldalix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import dalvik.system.PathClassLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.seldalix.android.PythonActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SdlRuntimeLoaderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copies the app's ApplicationInfo, so changing sourceDir points only the factory at the test
     * APK.
     */
    private final ApplicationInfo appInfo = new ApplicationInfo(app.getApplicationInfo());
    private final File apk = new File(app.getCacheDir(), "seldalix.apk");
    private final File jar = new File(appInfo.dataDir, "code_cache/mtool-sdl/sdl2.jar");
    private final File stamp = new File(jar.getPath() + ".stamp");

    @Before
    public void setUp() throws Exception {
        // sFlavor is static and outlives a test, so it is cleared first; a flavor fixed by an
        // earlier test would otherwise make prepare reject a different one.
        ReflectionHelpers.setStaticField(SdlRuntimeLoader.class, "sFlavor", null);
        // The fake APK holds this text as assets/sdl/sdl2.jar and fixed text as
        // assets/sdl/sdl3.jar, so tests can tell which jar, and which APK build, was extracted.
        writeApk("sdl2 layer");
        appInfo.sourceDir = apk.getPath();
        File gamePath = new File(appInfo.dataDir, "files/seldalix_game_path");
        gamePath.getParentFile().mkdirs();
        // The loader reads the version from this file, here 8.5.2, which selects sdl2.
        Files.write(gamePath.toPath(), "/g|8.5.2".getBytes(UTF_8));
    }

    @Test
    public void picksSdl3From86On() {
        // Versions compare by major then minor: 8.5.2 is below 8.6 and 9.0 is above. Null, a bare
        // "8" and "v8" all fall back to sdl2.
        assertEquals("sdl2", SdlRuntimeLoader.flavorFor(null));
        assertEquals("sdl2", SdlRuntimeLoader.flavorFor("8.5.2"));
        assertEquals("sdl3", SdlRuntimeLoader.flavorFor("8.6.1"));
        assertEquals("sdl3", SdlRuntimeLoader.flavorFor("9.0"));
        assertEquals("sdl2", SdlRuntimeLoader.flavorFor("8"));
        assertEquals("sdl2", SdlRuntimeLoader.flavorFor("v8"));
    }

    @Test
    public void loadsTheGamesLayerBeforeTheSdlActivityAndOnlyThen() throws Exception {
        // A JVM cannot define classes from dex, so the activity lookup after the layer step fails.
        ClassNotFoundException lookup = assertThrows(ClassNotFoundException.class,
                () -> launch(dexLoader(), SdlRuntimeLoader.PYTHON_SDL_ACTIVITY));
        // A cause other than IOException means the layer step worked and only the activity lookup
        // failed; an IOException cause marks a failed layer step.
        assertFalse(lookup.getCause() instanceof IOException);

        assertArrayEquals("sdl2 layer".getBytes(UTF_8), Files.readAllBytes(jar.toPath()));
        assertFalse(Files.getPosixFilePermissions(jar.toPath()).contains(PosixFilePermission.OWNER_WRITE));
        // The stamp is the APK's lastModified and length joined by a pipe.
        assertEquals(apk.lastModified() + "|" + apk.length(), new String(Files.readAllBytes(stamp.toPath()), UTF_8));
        assertEquals("sdl2", SdlRuntimeLoader.currentFlavor());
        // Once sdl2 is loaded, asking for sdl3 in the same process throws, while asking again for
        // sdl2 returns without error.
        assertThrows(IllegalStateException.class, () -> SdlRuntimeLoader.prepare(app, "8.6.1"));
        SdlRuntimeLoader.prepare(app, "8.5.2");
    }

    @Test
    public void otherActivitiesLeaveTheLayerAlone() throws Exception {
        // Instantiating PythonActivity through the factory with the plain test loader must extract
        // and load no layer.
        Activity activity = launch(getClass().getClassLoader(), "org.seldalix.android.PythonActivity");

        assertTrue(activity instanceof PythonActivity);
        assertNull(SdlRuntimeLoader.currentFlavor());
        assertFalse(jar.exists());
    }

    @Test
    public void extractsTheJarAgainOnlyWhenTheApkChanges() throws Exception {
        launchSdlActivity();
        // Backdating the jar shows whether a later launch rewrites it: an unchanged APK keeps this
        // time.
        assertTrue(jar.setLastModified(1_000_000L));

        // Clearing the flavor acts like a new process, so the layer step runs again and must rely
        // on the stamp alone.
        ReflectionHelpers.setStaticField(SdlRuntimeLoader.class, "sFlavor", null);
        launchSdlActivity();
        assertEquals(1_000_000L, jar.lastModified());

        // Rewriting the APK changes its length and time, and so its stamp, which forces a fresh
        // copy.
        writeApk("sdl2 layer, updated");
        ReflectionHelpers.setStaticField(SdlRuntimeLoader.class, "sFlavor", null);
        launchSdlActivity();
        assertArrayEquals("sdl2 layer, updated".getBytes(UTF_8), Files.readAllBytes(jar.toPath()));
        assertEquals(apk.lastModified() + "|" + apk.length(), new String(Files.readAllBytes(stamp.toPath()), UTF_8));
    }

    @Test
    public void aLayerThatCannotBeLoadedFailsTheLaunchAndIsRetried() throws Exception {
        // Through the plain test loader the layer cannot be loaded. The failure surfaces as
        // ClassNotFoundException with an IOException cause, and the flavor stays unset.
        ClassNotFoundException failed = assertThrows(ClassNotFoundException.class,
                () -> launch(getClass().getClassLoader(), SdlRuntimeLoader.PYTHON_SDL_ACTIVITY));
        assertTrue(failed.getCause() instanceof IOException);
        assertNull(SdlRuntimeLoader.currentFlavor());

        // A factory that never saw the ApplicationInfo cannot find the layer either.
        failed = assertThrows(ClassNotFoundException.class, () -> new SeldalixComponentFactory()
                .instantiateActivity(dexLoader(), SdlRuntimeLoader.PYTHON_SDL_ACTIVITY, new Intent()));
        // A fresh factory that skipped instantiateClassLoader has no ApplicationInfo, so it fails
        // the same way.
        assertTrue(failed.getCause() instanceof IOException);
        assertNull(SdlRuntimeLoader.currentFlavor());

        // The retry reads the game's version afresh.
        Files.write(new File(appInfo.dataDir, "files/seldalix_game_path").toPath(), "/g|8.6.1".getBytes(UTF_8));
        // The retry now reads 8.6.1, picks sdl3 and extracts sdl3.jar from the APK's assets.
        launchSdlActivity();
        assertEquals("sdl3", SdlRuntimeLoader.currentFlavor());
        assertArrayEquals("sdl3 layer".getBytes(UTF_8),
                Files.readAllBytes(new File(appInfo.dataDir, "code_cache/mtool-sdl/sdl3.jar").toPath()));
    }

    /** As Android uses the factory: the class loader first, then the activity. */
    private Activity launch(ClassLoader appLoader, String className) throws Exception {
        SeldalixComponentFactory factory = new SeldalixComponentFactory();
        // instantiateClassLoader is where the factory receives the ApplicationInfo, and the
        // activity step relies on it having run first.
        ClassLoader loader = factory.instantiateClassLoader(appLoader, appInfo);
        return factory.instantiateActivity(loader, className, new Intent());
    }

    private void launchSdlActivity() throws Exception {
        ClassNotFoundException lookup = assertThrows(ClassNotFoundException.class,
                () -> launch(dexLoader(), SdlRuntimeLoader.PYTHON_SDL_ACTIVITY));
        // The cause goes into the failure message, so an unexpected layer error shows what went
        // wrong.
        assertFalse(String.valueOf(lookup.getCause()), lookup.getCause() instanceof IOException);
    }

    private ClassLoader dexLoader() {
        // A dex-path loader over the cache folder, parented on the test's loader. The tests rely
        // on it to pass the layer step but not to find the SDL activity.
        return new PathClassLoader(app.getCacheDir().getPath(), getClass().getClassLoader());
    }

    private void writeApk(String layer) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/sdl/sdl2.jar"));
            zip.write(layer.getBytes(UTF_8));
            // Each putNextEntry closes the previous entry, so only the last one needs an explicit
            // closeEntry.
            zip.putNextEntry(new ZipEntry("assets/sdl/sdl3.jar"));
            zip.write("sdl3 layer".getBytes(UTF_8));
            zip.closeEntry();
        }
    }
}

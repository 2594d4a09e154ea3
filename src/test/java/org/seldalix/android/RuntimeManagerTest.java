/*
 * Tests how RuntimeManager prepares files/runtime in two steps: installNativeLibs puts the
 * version's libraries, as named in LIB_MAP, into runtime/lib, and then installAssets unpacks the
 * runtime files, writes main.py and leaves the .runtime_ready marker. The source is either a
 * runtime pack on external storage or, with no pack, the APK's assets under runtimes/<version>.
 * Further cases cover keeping a prepared runtime until the pack's timestamp changes, reading the
 * game path file, spotting legacy SDL2 versions, versions without libraries, another ABI's
 * libraries, and extractTar refusing bad or absent archives.
 */
package org.seldalix.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.seldalix.android.RuntimeManager.PROGRESS_COPY_NATIVE_LIBS;
import static org.seldalix.android.RuntimeManager.PROGRESS_COPY_RUNTIME_FILES;
import static org.seldalix.android.RuntimeManager.PROGRESS_PREPARE_MAIN_SCRIPT;
import static org.seldalix.android.RuntimeManager.PROGRESS_UNPACK_RUNTIME_PACK;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Environment;

import app.mtool.mtoolmobile.seldalix.RuntimePacks;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RuntimeManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File runtime = new File(app.getFilesDir(), "runtime");
    private final File pack = new File(Environment.getExternalStorageDirectory(), "MTool/seldalix_runtime_pack.zip");
    /**
     * Each test gets a new instance, so this list holds only the stage:percent entries from that
     * test's own prepare calls.
     */
    private final List<String> progress = new ArrayList<>();

    /** As MainActivity prepares a runtime: native libraries first, then the assets. */
    private void prepare(Context context, String version) {
        RuntimeManager.ProgressListener listener = (stage, percent) -> progress.add(stage + ":" + percent);
        // Libraries must come first and assets second, the same order PythonActivityTest uses.
        RuntimeManager.installNativeLibs(context, version, listener);
        RuntimeManager.installAssets(context, version, listener);
    }

    @Test
    public void preparesTheRuntimeFromThePack() throws Exception {
        // The device reports only the host's ABI, so the pack's libraries for that ABI are the
        // ones chosen.
        ShadowBuild.setSupportedAbis(new String[]{RuntimePacks.hostAbi()});
        RuntimePacks.make("6.18.3", pack);

        prepare(app, "6.18.3");

        Set<String> libs = new HashSet<>();
        // The lib folder must hold exactly lib<name>.so for each LIB_MAP name of 6.18.3, with
        // nothing extra; the name pymodules, for instance, becomes libpymodules.so.
        for (String name : RuntimeManager.LIB_MAP.get("6.18.3")) libs.add("lib" + name + ".so");
        assertEquals(libs, new HashSet<>(Arrays.asList(new File(runtime, "lib").list())));
        for (String lib : libs) {
            // Each installed library must be left without owner write permission.
            assertFalse(lib, Files.getPosixFilePermissions(new File(runtime, "lib/" + lib).toPath())
                    .contains(PosixFilePermission.OWNER_WRITE));
        }
        assertEquals("runtime files for 6.18.3", text(new File(runtime, "runtime.txt")));
        assertTrue(new File(runtime, "game").isDirectory());
        assertEquals("# main script for 6.18.3", text(new File(runtime, "main.py")));
        // libpymodules.so is also copied to the runtime root, byte for byte the same as the copy
        // in lib.
        assertArrayEquals(Files.readAllBytes(new File(runtime, "lib/libpymodules.so").toPath()),
                Files.readAllBytes(new File(runtime, "libpymodules.so").toPath()));
        assertTrue(new File(runtime, ".runtime_ready").isFile());
        // The check uses containsAll rather than equality, since the first prepare may report more
        // stages and partial percents than these.
        assertTrue(progress.toString(), progress.containsAll(List.of(PROGRESS_UNPACK_RUNTIME_PACK + ":100",
                PROGRESS_COPY_NATIVE_LIBS + ":100", PROGRESS_PREPARE_MAIN_SCRIPT + ":100")));
    }

    @Test
    public void aPreparedRuntimeIsKeptUntilThePackChanges() throws Exception {
        RuntimePacks.make("6.18.3", pack);
        prepare(app, "6.18.3");
        // An extra file shows whether a later prepare wipes the runtime folder.
        File dropped = new File(runtime, "dropped.txt");
        assertTrue(dropped.createNewFile());

        progress.clear();
        prepare(app, "6.18.3");
        assertTrue(dropped.exists());
        // A second prepare on the unchanged pack reports exactly these three stages at 100, with
        // no unpack stage, and leaves the folder as it was.
        assertEquals(List.of(PROGRESS_COPY_NATIVE_LIBS + ":100", PROGRESS_COPY_RUNTIME_FILES + ":100",
                PROGRESS_PREPARE_MAIN_SCRIPT + ":100"), progress);

        RuntimePacks.make("6.18.3", pack);
        // Moving the new pack's time back 60 000 ms still counts as a change, since it differs
        // from the time seen before. The next prepare rebuilds the folder, so dropped.txt is gone
        // and the libraries are back.
        assertTrue(pack.setLastModified(pack.lastModified() - 60_000));
        prepare(app, "6.18.3");
        assertFalse(dropped.exists());
        assertTrue(new File(runtime, "lib/libsdl_main.so").isFile());
        assertTrue(RuntimeManager.isRuntimePrepared(app, "6.18.3"));
    }

    @Test
    public void readsTheGameInfoAndKnowsTheLegacySdl2Versions() throws Exception {
        // With no seldalix_game_path file there is no game path, and the version falls back to
        // 8.5.2.
        RuntimeManager.GameInfo info = RuntimeManager.getGameInfo(app);
        assertNull(info.gamePath);
        assertEquals("8.5.2", info.version);
        // The file holds path|version, and the trailing newline must not end up in the version.
        Files.write(new File(app.getFilesDir(), "seldalix_game_path").toPath(), "/games/demo|7.3.5\n".getBytes(UTF_8));
        info = RuntimeManager.getGameInfo(app);
        assertEquals("/games/demo", info.gamePath);
        assertEquals("7.3.5", info.version);

        for (Map.Entry<String, String[]> e : RuntimeManager.LIB_MAP.entrySet()) {
            // A version counts as legacy SDL2 exactly when its library list equals that of 7.3.5.
            assertEquals(e.getKey(), Arrays.equals(e.getValue(), RuntimeManager.LIB_MAP.get("7.3.5")),
                    RuntimeManager.isLegacySdl2Runtime(e.getKey()));
        }
    }

    @Test
    public void aVersionWithoutLibrariesInstallsNone() throws Exception {
        RuntimePacks.make("6.18.3", pack);
        // 1.0.0 is unknown; 8.5.2 is known but neither the pack nor the APK has its libraries.
        for (String version : new String[]{"1.0.0", "8.5.2"}) {
            RuntimeManager.installNativeLibs(app, version, null);
            // lib ends up as an empty folder rather than absent, since list() returns an empty
            // array, and no ready marker is written.
            assertArrayEquals(version, new String[0], new File(runtime, "lib").list());
            assertFalse(version, new File(runtime, ".runtime_ready").exists());
        }
    }

    @Test
    public void takesTheLibrariesOfAnotherAbiWhenThePackLacksTheDevicesOwn() throws Exception {
        // The device reports only x86, yet the librenpython.so for 8.5.2 must still be installed
        // from the pack.
        ShadowBuild.setSupportedAbis(new String[]{"x86"});
        RuntimePacks.make("8.5.2", pack);
        RuntimeManager.installNativeLibs(app, "8.5.2", null);
        assertTrue(new File(runtime, "lib/librenpython.so").isFile());
    }

    @Test
    public void preparesTheRuntimeFromApkAssetsWithoutAPack() throws Exception {
        // No pack exists in this test, so everything must come from the assets in this zip, which
        // is laid out as an APK with assets/ entries.
        File apk = new File(app.getCacheDir(), "assets.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Libraries sit under runtimes/<version>/jniLibs/<abi>/.
            RuntimePacks.put(zip, "assets/runtimes/8.5.2/jniLibs/" + RuntimePacks.hostAbi() + "/librenpython.so", "engine".getBytes(UTF_8));
            // private.mp3 is a gzip-compressed tar despite its name, and extracting it yields
            // game/script.txt.
            RuntimePacks.put(zip, "assets/runtimes/8.5.2/private.mp3", tarGz("game/script.txt", "label start"));
            RuntimePacks.put(zip, "assets/runtimes/8.5.2/main.py", "# 8.5.2 main".getBytes(UTF_8));
            // This generic main.py is used for a version with no main.py of its own, as 8.6.1
            // shows below.
            RuntimePacks.put(zip, "assets/main.py", "# generic main".getBytes(UTF_8));
            RuntimePacks.put(zip, "assets/runtimes/7.3.5/private.mp3", "not a tar".getBytes(UTF_8));
        }
        // A bare AssetManager is pointed at the zip through its hidden addAssetPath method, and
        // the wrapper hands it out in place of the app's assets.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(assets, "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        Context context = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        prepare(context, "8.5.2");
        assertEquals("engine", text(new File(runtime, "lib/librenpython.so")));
        assertEquals("label start", text(new File(runtime, "game/script.txt")));
        assertEquals("# 8.5.2 main", text(new File(runtime, "main.py")));
        assertTrue(RuntimeManager.isRuntimePrepared(context, "8.5.2"));

        RuntimeManager.installAssets(context, "8.6.1");
        assertEquals("# generic main", text(new File(runtime, "main.py")));
        // 8.6.1 has no runtime files to extract, so its runtime is not marked ready.
        assertFalse(RuntimeManager.isRuntimePrepared(context, "8.6.1"));

        // extractTar answers false both for an entry that is not a tar and for an asset that does
        // not exist.
        assertFalse(new AssetExtract(context).extractTar("runtimes/7.3.5/private.mp3", runtime.getPath()));
        assertFalse(new AssetExtract(context).extractTar("runtimes/9.9.9/private.mp3", runtime.getPath()));
    }

    private static String text(File file) throws IOException {
        // The text is trimmed so a trailing newline does not affect comparisons.
        return new String(Files.readAllBytes(file.toPath()), UTF_8).trim();
    }

    private static byte[] tarGz(String name, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
            // A directory entry comes first, named up to and including the first slash, so
            // game/script.txt gives game/. A name without a slash would give an entry with an
            // empty name.
            tar.putArchiveEntry(new TarArchiveEntry(name.substring(0, name.indexOf('/') + 1)));
            tar.closeArchiveEntry();
            byte[] data = content.getBytes(UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // The size must be set before the data is written, because the tar stream expects
            // exactly that many bytes for the entry.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        return bytes.toByteArray();
    }
}

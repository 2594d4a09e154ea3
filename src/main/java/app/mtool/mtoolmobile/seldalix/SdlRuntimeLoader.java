package app.mtool.mtoolmobile.seldalix;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dalvik.system.BaseDexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Selects and loads the SDL Java layer matching the game's Ren'Py version.
 *
 * The matching dex is shipped as an APK asset, extracted to the code cache and added to the
 * app class loader before the first SDL access.
 */
public final class SdlRuntimeLoader {

    private static final String TAG = "SdlRuntimeLoader";

    public static final String FLAVOR_SDL2 = "sdl2";
    public static final String FLAVOR_SDL3 = "sdl3";

    /** The Activity class provided by the SDL layer. */
    public static final String PYTHON_SDL_ACTIVITY = "org.seldalix.android.PythonSDLActivity";

    private static final Object LOCK = new Object();
    /** Set once under {@link #LOCK}; tells which flavor went in so a mismatch is caught. */
    private static String sFlavor;

    private SdlRuntimeLoader() {
    }

    /** First Ren'Py version that needs the SDL3 layer. */
    private static final int SDL3_FROM_MAJOR = 8;
    private static final int SDL3_FROM_MINOR = 6;

    /**
     * Which flavor a game launched with this Ren'Py version needs. An absent or unparseable
     * version falls back to SDL2.
     */
    @NonNull
    public static String flavorFor(@Nullable String seldalixVersion) {
        if (seldalixVersion == null) {
            return FLAVOR_SDL2;
        }
        // Only the first two dot-separated numbers count: "8.6.1" gives 8.6 and SDL3, "8.5.2"
        // gives SDL2, and "8" reads as 8.0 and gives SDL2. An empty or non-numeric first part,
        // such as "" or "v8", throws NumberFormatException and falls back to SDL2.
        String[] parts = seldalixVersion.trim().split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            if (major > SDL3_FROM_MAJOR || (major == SDL3_FROM_MAJOR && minor >= SDL3_FROM_MINOR)) {
                return FLAVOR_SDL3;
            }
        } catch (NumberFormatException ignored) {
            // An unparseable version is treated as a pre-SDL3 runtime.
        }
        return FLAVOR_SDL2;
    }

    /**
     * Installs the SDL Java layer for the given Ren'Py version, reading the asset through the
     * given context.
     */
    public static void prepare(@NonNull Context base, @Nullable String seldalixVersion) throws IOException {
        install(base.getApplicationInfo(), base, SdlRuntimeLoader.class.getClassLoader(), seldalixVersion);
    }

    /**
     * Ensures the layer is loaded; a no-op when it was already prepared. Otherwise the game
     * version is read from {@code files/seldalix_game_path}.
     */
    static void ensureForActivity(@Nullable ApplicationInfo applicationInfo,
                                  @Nullable ClassLoader parentLoader) throws IOException {
        // This is only a fast path. install() checks again under the lock, so two racing callers
        // still load the layer once.
        synchronized (LOCK) {
            if (sFlavor != null) {
                return;
            }
        }
        if (applicationInfo == null) {
            throw new IOException("No ApplicationInfo to locate the SDL Java layer");
        }
        String version = readGameVersion(new File(applicationInfo.dataDir, "files/seldalix_game_path"));
        Log.w(TAG, "SDL layer not prepared by MainActivity, preparing for version " + version);
        install(applicationInfo, null, parentLoader, version);
    }

    /** The flavor currently loaded into the app, or {@code null} before a layer is loaded. */
    @Nullable
    public static String currentFlavor() {
        synchronized (LOCK) {
            return sFlavor;
        }
    }

    private static void install(@NonNull ApplicationInfo applicationInfo,
                               @Nullable Context assetContext,
                               @Nullable ClassLoader parentLoader,
                               @Nullable String seldalixVersion) throws IOException {
        String flavor = flavorFor(seldalixVersion);
        // Extraction and loading stay inside the lock so that two threads never write the same
        // temp file or add the jar twice.
        synchronized (LOCK) {
            if (sFlavor != null) {
                // A dex added to the class loader cannot be removed. Once one flavor is in, a game
                // needing the other flavor fails here rather than mixing both SDL layers.
                if (!flavor.equals(sFlavor)) {
                    throw new IllegalStateException("SDL layer " + sFlavor
                            + " already loaded, cannot switch to " + flavor
                            + " for Ren'Py " + seldalixVersion);
                }
                return;
            }
            File dexJar = new File(applicationInfo.dataDir, "code_cache/mtool-sdl/" + flavor + ".jar");
            extractDex(applicationInfo, assetContext, flavor, dexJar);
            addDexPath(dexJar, parentLoader);
            // This is set only after addDexPath succeeds. If any earlier step throws, sFlavor
            // stays null and a later call retries from scratch.
            sFlavor = flavor;
            Log.i(TAG, "Loaded " + flavor + " Java layer for Ren'Py " + seldalixVersion);
        }
    }

    /**
     * Adds the jar to the class loader through BaseDexClassLoader#addDexPath, falling back to
     * DexPathList#addDexPath via reflection.
     */
    private static void addDexPath(@NonNull File dexJar, @Nullable ClassLoader parentLoader)
            throws IOException {
        // Both paths below work only on a BaseDexClassLoader, so any other loader is rejected
        // before any reflection is tried.
        if (!(parentLoader instanceof BaseDexClassLoader)) {
            throw new IOException("Unexpected app class loader " + parentLoader);
        }
        try {
            Method addDexPath = BaseDexClassLoader.class.getDeclaredMethod(
                    "addDexPath", String.class);
            addDexPath.setAccessible(true);
            addDexPath.invoke(parentLoader, dexJar.getAbsolutePath());
            return;
        } catch (ReflectiveOperationException ex) {
            Log.w(TAG, "BaseDexClassLoader.addDexPath unavailable, using DexPathList", ex);
        }
        try {
            Field pathListField = BaseDexClassLoader.class.getDeclaredField("pathList");
            pathListField.setAccessible(true);
            Object dexPathList = pathListField.get(parentLoader);
            Method addDexPath = dexPathList.getClass().getDeclaredMethod(
                    "addDexPath", String.class, File.class);
            addDexPath.setAccessible(true);
            // A null optimized directory lets the runtime pick its own location for the optimized
            // code.
            addDexPath.invoke(dexPathList, dexJar.getAbsolutePath(), null);
        } catch (ReflectiveOperationException ex) {
            throw new IOException("Failed to add " + dexJar + " to the app class loader", ex);
        }
    }

    /**
     * Unpacks the flavor dex from the APK assets into the code cache and publishes it
     * read-only. A stamp of the APK's modification time and size skips the copy until the
     * APK changes.
     */
    private static void extractDex(@NonNull ApplicationInfo applicationInfo,
                                    @Nullable Context assetContext,
                                    @NonNull String flavor,
                                    @NonNull File dexJar) throws IOException {
        String assetPath = "sdl/" + flavor + ".jar";
        File stampFile = new File(dexJar.getPath() + ".stamp");
        String stamp = new File(applicationInfo.sourceDir).lastModified()
                + "|" + new File(applicationInfo.sourceDir).length();
        // The stamp is the APK's modification time and size, joined by '|'. Reinstalling or
        // updating the APK changes it and forces a fresh copy. readText trims, so the written
        // stamp must have no surrounding whitespace.
        if (dexJar.isFile() && stamp.equals(readText(stampFile))) {
            return;
        }
        File parent = dexJar.getParentFile();
        if (parent != null) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // The copy goes to a temp file and is then renamed. A crash mid-copy never leaves a
        // partial jar at the final path.
        File temp = new File(dexJar.getPath() + ".tmp");
        //noinspection ResultOfMethodCallIgnored
        temp.delete();
        try (InputStream in = openAsset(applicationInfo, assetContext, assetPath);
             OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        temp.setReadOnly();
        //noinspection ResultOfMethodCallIgnored
        dexJar.delete();
        if (!temp.renameTo(dexJar)) {
            throw new IOException("Failed to publish " + dexJar);
        }
        // The stamp is written last. If the process dies before this point, the stamp mismatches
        // and the next run re-extracts.
        try (OutputStream out = new FileOutputStream(stampFile)) {
            out.write(stamp.getBytes("UTF-8"));
        }
    }

    /**
     * Opens an APK asset through the context, or straight from the APK zip when there is no
     * context; the opened zip is closed together with the returned stream.
     */
    @NonNull
    private static InputStream openAsset(@NonNull ApplicationInfo applicationInfo,
                                          @Nullable Context assetContext,
                                          @NonNull String assetPath) throws IOException {
        if (assetContext != null) {
            return assetContext.getAssets().open(assetPath);
        }
        // Without a Context the assets are read straight from the APK zip, under the "assets/"
        // prefix.
        final ZipFile apk = new ZipFile(applicationInfo.sourceDir);
        ZipEntry entry = apk.getEntry("assets/" + assetPath);
        if (entry == null) {
            // The zip must be closed here because no stream exists yet to close it later.
            apk.close();
            throw new IOException("Missing asset " + assetPath);
        }
        InputStream entryStream = apk.getInputStream(entry);
        return new FilterInputStream(entryStream) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    apk.close();
                }
            }
        };
    }

    /** The version after the '|' in the file, or {@code null} when there is none. */
    @Nullable
    private static String readGameVersion(@NonNull File versionFile) {
        String text = readText(versionFile);
        // The file holds "path|version". For "/x/game|8.6.1" this returns "8.6.1". A missing file,
        // an empty file or text without '|' returns null, which flavorFor maps to SDL2.
        int bar = text.indexOf('|');
        return bar >= 0 ? text.substring(bar + 1).trim() : null;
    }

    @NonNull
    private static String readText(@NonNull File file) {
        // A missing or unreadable file reads as "" and never as null, so callers can compare and
        // search the result directly.
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8").trim();
        } catch (IOException ignored) {
            return "";
        }
    }
}

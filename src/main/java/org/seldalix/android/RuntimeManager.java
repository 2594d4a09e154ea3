/*
 * Prepares a game runtime for one engine version under files/runtime, taking its files from a
 * downloaded runtime pack when RuntimePackManager supplies one, otherwise from APK assets.
 * installNativeLibs wipes runtime/, picks an ABI and copies the version's .so files into
 * runtime/lib; installAssets then unpacks the runtime files and main.py and writes a ready marker.
 * Both return early when the marker matches, so installNativeLibs must run before installAssets:
 * once the marker exists, a later installNativeLibs call copies nothing. installNativeLibs also
 * sets currentVersion, which isLegacySdl2Runtime() reads, and getGameInfo reads the saved game
 * path and version.
 */
package org.seldalix.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Unified Runtime Management Module.
 * Handles selection and extraction of the correct Ren'Py runtime engine
 * based on the detected game version into files/runtime/.
 */
public class RuntimeManager {

    /**
     * Log tag shared by every log call in this class.
     */
    private static final String TAG = "RuntimeManager";
    /**
     * Name of the marker file inside runtime/; its text is compared by isRuntimePrepared to decide
     * whether installation can be skipped.
     */
    private static final String RUNTIME_READY_MARKER = ".runtime_ready";
    /**
     * First field of the marker value; changing it makes every existing marker mismatch and forces
     * a full reinstall.
     */
    private static final String RUNTIME_READY_MARKER_SCHEMA = "v2";

    // Current default version
    public static String currentVersion = "8.5.2";

    // Load native libraries from the system lib directory instead of extracting them from assets.
    public static final boolean LOAD_LIBS_FROM_SYSTEM = false;

    // Enable the mTool client native library.
    public static final boolean ENABLE_MTOOL_CLIENT = true;

    // Runtime install progress stages (a percent of -1 means indeterminate)
    public static final int PROGRESS_UNPACK_RUNTIME_PACK = 1001;
    public static final int PROGRESS_COPY_RUNTIME_FILES  = 1002;
    public static final int PROGRESS_COPY_NATIVE_LIBS    = 1003;
    public static final int PROGRESS_PREPARE_MAIN_SCRIPT = 1004;

    /**
     * Receives one of the PROGRESS_* stage codes with a percent from 0 to 100, or -1 while the
     * amount of work is unknown; it is called synchronously on the installing thread.
     */
    public interface ProgressListener {
        void onProgress(int stage, int percent);
    }

    // Mapping versions to the specific library names to be extracted
    public static final Map<String, String[]> LIB_MAP = new HashMap<>();

    static {
        // Version 6.18.3 (Android SDL1 / Legacy)
        LIB_MAP.put("6.18.3", new String[]{"sqlite3", "sdl", "sdl_image", "sdl_ttf", "python2.7", "pymodules", "application", "sdl_main"});

        // Version 6.99.10 / 6.99.11 / 6.99.13 / 6.99.14.3 / 7.2.1 / 7.3.5 (Pure SDL2 Mode)
        // Note: mtool_client is prepended by getLibraryNames() for all versions
        String[] sdl2Libs = {
                "png16", "SDL2", "SDL2_image", "SDL2_ttf", "SDL2_gfx", "SDL2_mixer",
                "python2.7", "pymodules",
                "main"
        };
        // The six SDL2 versions share one array instance, so changing an element of any of these
        // entries changes it for all six.
        LIB_MAP.put("6.99.10", sdl2Libs);
        LIB_MAP.put("6.99.11", sdl2Libs);
        LIB_MAP.put("6.99.13", sdl2Libs);
        LIB_MAP.put("6.99.14.3", sdl2Libs);
        LIB_MAP.put("7.2.1", sdl2Libs);
        LIB_MAP.put("7.3.5", sdl2Libs);

        // Versions with single renpython library (7.4.x and later)
        LIB_MAP.put("7.4.2", new String[]{"renpython"});
        // Each renpython version gets its own one-element array, and that name is the only library
        // copied for it.
        LIB_MAP.put("7.4.4", new String[]{"renpython"});
        LIB_MAP.put("7.4.6", new String[]{"renpython"});
        LIB_MAP.put("7.4.9", new String[]{"renpython"});
        LIB_MAP.put("7.4.10", new String[]{"renpython"});
        LIB_MAP.put("7.4.11", new String[]{"renpython"});
        LIB_MAP.put("7.5.3", new String[]{"renpython"});
        LIB_MAP.put("7.6.3", new String[]{"renpython"});
        LIB_MAP.put("7.7.0", new String[]{"renpython"});
        LIB_MAP.put("7.7.3", new String[]{"renpython"});
        LIB_MAP.put("7.8.7", new String[]{"renpython"});
        LIB_MAP.put("8.0.3", new String[]{"renpython"});
        LIB_MAP.put("8.1.3", new String[]{"renpython"});
        LIB_MAP.put("8.2.0", new String[]{"renpython"});
        LIB_MAP.put("8.2.3", new String[]{"renpython"});
        LIB_MAP.put("8.3.4", new String[]{"renpython"});
        LIB_MAP.put("8.3.7", new String[]{"renpython"});
        LIB_MAP.put("8.4.1", new String[]{"renpython"});
        LIB_MAP.put("8.5.2", new String[]{"renpython"});
        LIB_MAP.put("8.5.3", new String[]{"renpython"});
        LIB_MAP.put("8.6.1", new String[]{"renpython"});
    }


    /**
     * Returns null for a version missing from LIB_MAP; otherwise it builds a new array one longer
     * with mtool_client first, so "7.4.2" gives {"mtool_client", "renpython"} and the LIB_MAP
     * entry itself stays unchanged.
     */
    public static String[] getLibraryNames(String version) {
        String[] base = LIB_MAP.get(version);
        if (base == null) return null;
        // Prepend mtool_client so it is extracted and loaded along with all other .so files
        String[] result = new String[base.length + 1];
        result[0] = "mtool_client";
        System.arraycopy(base, 0, result, 1, base.length);
        return result;
    }

    /**
     * Legacy SDL2-mode runtimes.
     */
    public static boolean isLegacySdl2Runtime(String version) {
        return "6.99.10".equals(version)
            || "6.99.11".equals(version)
            || "6.99.13".equals(version)
            || "6.99.14.3".equals(version)
            || "7.2.1".equals(version)
            || "7.3.5".equals(version);
    }

    public static boolean isLegacySdl2Runtime() {
        // Reads currentVersion, which stays at its default "8.5.2", and so returns false, until
        // installNativeLibs sets it.
        return isLegacySdl2Runtime(currentVersion);
    }

    /**
     * Holds the defaults returned when the saved file is missing or unreadable: version 8.5.2 and
     * a null game path.
     */
    public static class GameInfo {
        public String version = "8.5.2"; // Default
        public String gamePath = null;
    }

    /**
     * Reads the saved game path and optional version from the seldalix_game_path file.
     */
    public static GameInfo getGameInfo(Context context) {
        GameInfo info = new GameInfo();
        
        try {
            File f = new File(context.getFilesDir(), "seldalix_game_path");
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                // The whole file is read with a single read call into a buffer sized from the file
                // length.
                byte[] buffer = new byte[(int) f.length()];
                fis.read(buffer);
                fis.close();
                String content = new String(buffer, "UTF-8").trim();
                
                // Format: "path|version"
                String[] parts = content.split("\\|");
                // With content "/games/a|7.4.11" the path is "/games/a" and the version is
                // "7.4.11"; without a pipe the default version stays, and any fields after the
                // second are ignored.
                info.gamePath = parts[0];
                if (parts.length > 1) {
                    info.version = parts[1];
                }
            }
        } catch (Exception e) {
            // Read failures are only logged, and whatever fields were set before the failure are
            // returned.
            Log.e(TAG, "Failed to read game path", e);
        }
        return info;
    }

    /**
     * Installs assets for the given version.
     * 1. Unpacks runtime files (from the runtime pack or the tar archive in assets) to runtime/
     * 2. Copies main.py launcher to runtime/
     */
    public static void installAssets(Context context, String version) {
        installAssets(context, version, null);
    }

    public static void installAssets(Context context, String version, ProgressListener listener) {
        // When the marker already matches, both stages this method reports are sent as complete so
        // the listener still sees them finish.
        if (isRuntimePrepared(context, version)) {
            reportProgress(listener, PROGRESS_COPY_RUNTIME_FILES, 100);
            reportProgress(listener, PROGRESS_PREPARE_MAIN_SCRIPT, 100);
            return;
        }
        long tAll = System.currentTimeMillis();

        // runtime/ is not cleared here; extracted files overwrite existing ones and anything else
        // already present stays.
        File dest = new File(context.getFilesDir(), "runtime");
        dest.mkdirs();

        // For version "7.4.11" this gives the tar asset "runtimes/7.4.11/private.mp3" and the pack
        // folder "runtimes/7.4.11/runtimeLibs/".
        String runtimePrefix = "runtimes/" + version + "/";
        String assetName = runtimePrefix + "private.mp3";
        String runtimeLibsPrefix = runtimePrefix + "runtimeLibs/";

        // Prefer the runtime pack when present.
        RuntimePackManager.Pack pack = RuntimePackManager.ensure(context, listener);
        // Only the tar fallback can clear this flag; the pack branch leaves it true whatever
        // extractPrefix does.
        boolean extracted = true;
        if (pack != null) {
            long t = System.currentTimeMillis();
            RuntimePackManager.extractPrefix(pack, runtimeLibsPrefix, path -> {
                // The prefix is stripped, so "runtimes/7.4.11/runtimeLibs/renpy/common.rpy" lands
                // at runtime/renpy/common.rpy.
                String rel = path.substring(runtimeLibsPrefix.length());
                if (rel.isEmpty()) return null; // skip directory entry itself
                return new File(dest, rel);
            }, listener, PROGRESS_COPY_RUNTIME_FILES);
            Log.i(TAG, "[timing] organize runtimeLibs " + (System.currentTimeMillis() - t) + "ms for " + version);
        } else {
            AssetExtract assetExtract = new AssetExtract(context);
            // Without a pack, the runtime comes from the tar archive stored under the version's
            // APK asset path.
            if (!assetExtract.extractTar(assetName, dest.getAbsolutePath())) {
                extracted = false;
                Log.e(TAG, "Could not extract runtime data for " + version
                    + " (runtime pack/private.mp3 missing).");
            } else {
                Log.i(TAG, "Extracted private.mp3 for " + version);
            }
        }

        // Copy main.py
        File mainPy = new File(dest, "main.py");
        // Indeterminate while main.py is located, then 100 once the lookup ends, whether or not a
        // copy succeeded.
        reportProgress(listener, PROGRESS_PREPARE_MAIN_SCRIPT, -1);
        boolean copied = false;

        // Priority 1: Version-specific main.py
        String versionMainPath = runtimePrefix + "main.py";
        // Lookup order is pack entry, then APK asset at the same path, then the generic main.py at
        // the asset root; if all three miss, copied stays false and no marker is written.
        if (RuntimePackManager.contains(pack, versionMainPath)) {
            copied = RuntimePackManager.extractOne(pack, versionMainPath, mainPy);
        }
        if (!copied) copied = copyAssetIfExists(context, versionMainPath, mainPy);

        // Priority 2: Generic main.py (Fallback)
        if (!copied) copied = copyAssetIfExists(context, "main.py", mainPy);
        reportProgress(listener, PROGRESS_PREPARE_MAIN_SCRIPT, 100);
        Log.i(TAG, "main.py copy to " + mainPy.getAbsolutePath() + ": " + (copied ? "OK" : "FAIL"));

        // Delete stale main.pyo
        new File(dest, "main.pyo").delete();

        // Special Logic for 6.18.3: Copy libpymodules.so from runtime/lib to the runtime root
        if ("6.18.3".equals(version)) {
             // 6.18.3 expects libpymodules.so in the runtime root as well as in lib/, so it is
             // copied there byte for byte.
             File libPy = new File(dest, "lib/libpymodules.so");
             File rootPy = new File(dest, "libpymodules.so");
             if (libPy.exists()) {
                 try {
                    InputStream is = new FileInputStream(libPy);
                    OutputStream os = new FileOutputStream(rootPy);
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = is.read(buffer)) > 0) {
                        os.write(buffer, 0, length);
                    }
                    is.close();
                    os.close();
                    Log.i(TAG, "Copied libpymodules.so to root for 6.18.3 hack");
                 } catch (Exception e) {
                     Log.e(TAG, "Failed to copy libpymodules.so to root", e);
                 }
             } else {
                 Log.e(TAG, "libpymodules.so not found at " + libPy.getAbsolutePath() + ", cannot copy for 6.18.3 hack");
             }
        }

        // The ready marker is written only when the runtime files were extracted and main.py was
        // copied; a failed libpymodules copy still leaves the marker in place.
        if (extracted && copied) {
            // The marker records schema, version and pack id, so later calls with the same version
            // and pack return early from both install methods.
            writeRuntimeReadyMarker(context, version);
        }
        Log.i(TAG, "[timing] installAssets total " + (System.currentTimeMillis() - tAll) + "ms for " + version);
    }

    /**
     * The asset is opened and closed once to probe that it exists; copyAsset only logs its own
     * errors, so true means the asset exists, not that the copy completed.
     */
    private static boolean copyAssetIfExists(Context context, String assetPath, File dest) {
        try {
            context.getAssets().open(assetPath).close();
            copyAsset(context, assetPath, dest);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    public static void installNativeLibs(Context context, String version) {
        installNativeLibs(context, version, null);
    }
    
    public static void installNativeLibs(Context context, String version, ProgressListener listener) {
        // currentVersion is set before the prepared check, so it is updated even when installation
        // is skipped.
        currentVersion = version;
        
        if (isRuntimePrepared(context, version)) {
            reportProgress(listener, PROGRESS_COPY_NATIVE_LIBS, 100);
            return;
        }
        long tAll = System.currentTimeMillis();
        File runtimePath = new File(context.getFilesDir(), "runtime");

        Log.i(TAG, "Installing runtime: " + version);
        
        long t = System.currentTimeMillis();
        // Deletes all of runtime/, including the marker and any files installAssets unpacked
        // earlier.
        deleteRecursive(runtimePath);
        runtimePath.mkdirs();
        Log.i(TAG, "[timing] clean old runtime " + (System.currentTimeMillis() - t) + "ms");

        String selectedAbi = getPreferredAbi();
        RuntimePackManager.Pack pack = RuntimePackManager.ensure(context, listener);

        File libPath = new File(runtimePath, "lib");
        libPath.mkdirs();

        // Names come straight from LIB_MAP, so mtool_client is not among them; an unknown version
        // returns here after runtime/lib has already been emptied and recreated.
        String[] libsToCopy = LIB_MAP.get(version);
        if (libsToCopy == null) {
            Log.e(TAG, "No libraries defined for version: " + version);
            return;
        }

        // The device's preferred ABI is tried first, then a fixed order; a repeat such as
        // arm64-v8a appearing twice is just probed twice.
        String[] abisToTry = {selectedAbi, "arm64-v8a", "armeabi-v7a", "x86_64", "x86", "armeabi"};
        String assetAbi = null;

        for (String abi : abisToTry) {
            // Only the first library is probed, for example
            // "runtimes/7.4.11/jniLibs/arm64-v8a/librenpython.so", and the ABI found is used for
            // every library of the version.
            String checkPath = "runtimes/" + version + "/jniLibs/" + abi + "/lib" + libsToCopy[0] + ".so";
            if (RuntimePackManager.contains(pack, checkPath)) {
                assetAbi = abi;
                break;
            }
            // An ABI counts as available when the probe path exists either in the pack or as an
            // APK asset.
            try {
                context.getAssets().open(checkPath).close();
                assetAbi = abi;
                break;
            } catch (IOException ignored) {
            }
        }

        // With no ABI found, runtime/lib is left empty.
        if (assetAbi == null) {
            Log.e(TAG, "No jniLibs found for version " + version);
            return;
        }

        Log.i(TAG, "Using ABI: " + assetAbi);

        t = System.currentTimeMillis();
        int total = libsToCopy.length;
        int done = 0;
        reportProgress(listener, PROGRESS_COPY_NATIVE_LIBS, total > 0 ? 0 : -1);
        for (String libName : libsToCopy) {
            String fileName = "lib" + libName + ".so";
            File destFile = new File(libPath, fileName);
            String assetPath = "runtimes/" + version + "/jniLibs/" + assetAbi + "/" + fileName;
            
            boolean extracted = false;
            // Each library tries the pack first and falls back to the APK asset; a copy failure is
            // only logged and the loop moves on to the next library.
            if (RuntimePackManager.contains(pack, assetPath)) {
                extracted = RuntimePackManager.extractOne(pack, assetPath, destFile);
            }
            if (!extracted) {
                copyAsset(context, assetPath, destFile);
            }
            if (destFile.exists()) {
                // Copied libraries are made read-only; files missing after a failed copy are
                // skipped.
                destFile.setReadOnly();
            }
            done++;
            // Integer percent: with 9 libraries, after the fourth it reports 400 / 9 = 44.
            reportProgress(listener, PROGRESS_COPY_NATIVE_LIBS, done * 100 / total);
        }
        Log.i(TAG, "[timing] copy " + total + " native libs " + (System.currentTimeMillis() - t) + "ms (abi=" + assetAbi + ")");
        Log.i(TAG, "[timing] installNativeLibs total " + (System.currentTimeMillis() - tAll) + "ms for " + version);
    }

    /**
     * Missing parent directories are created first; IOExceptions are logged rather than thrown, so
     * a failure can leave a partial or absent destination file.
     */
    private static void copyAsset(Context context, String assetPath, File destFile) {
        try {
            File parent = destFile.getParentFile();
            if (parent != null) parent.mkdirs();
            
            try (InputStream in = context.getAssets().open(assetPath);
                 OutputStream out = new FileOutputStream(destFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy asset: " + assetPath, e);
        }
    }

    static void reportProgress(ProgressListener listener, int stage, int percent) {
        // A null listener is allowed and simply receives nothing.
        if (listener != null) listener.onProgress(stage, percent);
    }

    /**
     * Prepared only when runtime/ and the marker both exist and the marker text equals the value
     * built now, such as "v2|8.5.2|<pack id>"; a different version, pack id or schema forces
     * reinstallation.
     */
    public static boolean isRuntimePrepared(Context context, String version) {
        File runtimeDir = new File(context.getFilesDir(), "runtime");
        File marker = new File(runtimeDir, RUNTIME_READY_MARKER);
        if (!runtimeDir.exists() || !marker.exists()) {
            return false;
        }
        String expected = buildRuntimeReadyMarkerValue(context, version);
        String actual = readTextFile(marker);
        return expected.equals(actual);
    }

    private static void writeRuntimeReadyMarker(Context context, String version) {
        File runtimeDir = new File(context.getFilesDir(), "runtime");
        File marker = new File(runtimeDir, RUNTIME_READY_MARKER);
        writeTextFile(marker, buildRuntimeReadyMarkerValue(context, version));
    }

    private static String buildRuntimeReadyMarkerValue(Context context, String version) {
        String packId = RuntimePackManager.getCurrentPackId(context);
        // Without a pack id, the APK's last update time is used, so updating the app changes the
        // value and invalidates the marker; if that lookup throws, "apk@unknown" is used.
        if (packId == null || packId.isEmpty()) {
            packId = "apk@unknown";
            try {
                packId = "apk@" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            } catch (Exception ignored) {
            }
        }
        return RUNTIME_READY_MARKER_SCHEMA + "|" + version + "|" + packId;
    }

    static String readTextFile(File file) {
        // Returns "" for a missing or unreadable file; that never matches a built marker value,
        // which always contains pipe separators.
        if (!file.exists()) return "";
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            // Trimmed so trailing whitespace or a newline in the file does not break the equality
            // check.
            return out.toString("UTF-8").trim();
        } catch (IOException ignored) {
        }
        return "";
    }

    static void writeTextFile(File file, String value) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes("UTF-8"));
        } catch (IOException e) {
            // A failed write is only logged; the marker then mismatches and the next call
            // reinstalls.
            Log.w(TAG, "Failed to write runtime marker: " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Children are deleted depth-first before their directory; results of delete are not checked.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) return;
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }
    
    // Absolute path of the runtime lib directory
    public static String getLibPath(Context context) {
         // The same runtime/lib directory that installNativeLibs fills.
         File f = new File(context.getFilesDir(), "runtime/lib");
         return f.getAbsolutePath();
    }
    
    public static String getRuntimePath(Context context) {
        return new File(context.getFilesDir(), "runtime").getAbsolutePath();
    }

    /**
     * Returns the first device-supported ABI among arm64-v8a, armeabi-v7a, x86_64 and x86.
     */
    private static String getPreferredAbi() {
        // Device ABIs are scanned in their own order and the first of the four known ones wins, so
        // {"x86_64", "arm64-v8a"} gives x86_64; other ABIs are skipped, and if none match,
        // arm64-v8a is returned.
        String[] deviceAbis = Build.SUPPORTED_ABIS;
        if (deviceAbis != null) {
            for (String abi : deviceAbis) {
                if ("arm64-v8a".equals(abi)) return "arm64-v8a";
                if ("armeabi-v7a".equals(abi)) return "armeabi-v7a";
                if ("x86_64".equals(abi)) return "x86_64";
                if ("x86".equals(abi)) return "x86";
            }
        }
        // Default fallback
        return "arm64-v8a"; 
    }
}

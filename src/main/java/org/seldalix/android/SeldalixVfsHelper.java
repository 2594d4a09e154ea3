/*
 * Prepares the virtual file system for the game runtime in two one-time steps. The first is a
 * native bootstrap with the application context. The second restores a saved snapshot for a list
 * of native libraries derived from the game's version. ensureReady runs the two steps in that
 * order, and each step keeps its own static flag.
 */
package org.seldalix.android;

import android.content.Context;
import android.util.Log;

import app.mtool.mtoolmobile.mtool.runtime.MToolRuntimeLoader;
import app.mtool.vfs.VfsNative;

import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SeldalixVfsHelper {
    private static final String TAG = "SeldalixVfsHelper";
    private static final String SNAPSHOT_REL_PATH = "node/mtoolWebRoot/seldalix_vfs_snapshot.json";
    private static final String SERVER_URI_FILE = "node/serverURI";

    private static final AtomicBoolean sBootstrapped = new AtomicBoolean(false);
    private static final AtomicBoolean sSnapshotRestored = new AtomicBoolean(false);

    private SeldalixVfsHelper() {}

    static void ensureReady(Context context) {
        ensureBootstrapped(context);
        restoreSnapshotIfPresent(context);
    }

    private static void ensureBootstrapped(Context context) {
        // Only the caller that flips the flag runs bootstrap, and every later call returns at
        // once.
        if (sBootstrapped.compareAndSet(false, true)) {
            VfsNative.bootstrap(context.getApplicationContext());
            Log.i(TAG, "VFS bootstrapped for Ren'Py.");
        }
    }

    private static void restoreSnapshotIfPresent(Context context) {
        // Lock-free fast path; the check is repeated under the lock so that concurrent first calls
        // restore only once.
        if (sSnapshotRestored.get()) {
            return;
        }
        synchronized (SeldalixVfsHelper.class) {
            if (sSnapshotRestored.get()) {
                return;
            }
            try {
                RuntimeManager.GameInfo gameInfo = RuntimeManager.getGameInfo(context);
                System.loadLibrary("mtoolsteam");
                // LinkedHashSet keeps insertion order and drops repeats, so runtime names foo and
                // renpython give libfoo.so, librenpython.so, libmtoolsteam.so.
                LinkedHashSet<String> callerLibs = new LinkedHashSet<>();
                String[] runtimeLibs = RuntimeManager.getLibraryNames(gameInfo.version);
                if (runtimeLibs != null) {
                    for (String name : runtimeLibs) {
                        if (name != null && !name.isEmpty()) {
                            callerLibs.add("lib" + name + ".so");
                        }
                    }
                }
                callerLibs.add("librenpython.so");
                callerLibs.add("libmtoolsteam.so");

                JSONArray callerLibsJson = new JSONArray();
                for (String callerLib : callerLibs) {
                    callerLibsJson.put(callerLib);
                }
                JSONObject params = new JSONObject();
                params.put("snapshotRelPath", SNAPSHOT_REL_PATH);
                params.put("serverUriRelPath", SERVER_URI_FILE);
                params.put("callerLibs", callerLibsJson);
                MToolRuntimeLoader.restorePluginVfs(context, params.toString());
                // Set only after the restore returns, so an exception leaves the flag clear and a
                // later call tries again.
                sSnapshotRestored.set(true);
                Log.i(TAG, "Ren'Py VFS snapshot restored for callers: " + callerLibsJson);
            } catch (JSONException e) {
                // Turns the checked JSON error into an unchecked one, so callers need no throws
                // clause.
                throw new RuntimeException("Failed to build Ren'Py VFS restore params.", e);
            }
        }
    }
}

package org.seldalix.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

/**
 * Runs a Seldalix 6.18.3 game: readies the virtual file system, loads the runtime's native
 * libraries, creates the audio thread and starts the engine's native entry on its own thread.
 */
public class PythonActivity extends Activity {

    private static final String TAG = "PythonActivity";

    AudioThread mAudioThread;
    private volatile boolean mPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SeldalixVfsHelper.ensureReady(this);
        RuntimeManager.GameInfo info = RuntimeManager.getGameInfo(this);
        loadLibraries(info.version);
        mAudioThread = new AudioThread(this);

        final String runtimePath = RuntimeManager.getRuntimePath(this);
        final String gamePath = info.gamePath;
        new Thread(() -> nativeInit(runtimePath, gamePath), "seldalix-engine").start();
    }

    /**
     * mtool_client comes with the app; the others come from the runtime's lib folder, or from
     * the system's when LOAD_LIBS_FROM_SYSTEM is set.
     */
    private void loadLibraries(String version) {
        String libPath = RuntimeManager.getLibPath(this);
        for (String name : RuntimeManager.getLibraryNames(version)) {
            if ("mtool_client".equals(name)) {
                if (RuntimeManager.ENABLE_MTOOL_CLIENT) {
                    System.loadLibrary(name);
                }
            } else if (RuntimeManager.LOAD_LIBS_FROM_SYSTEM) {
                System.loadLibrary(name);
            } else {
                System.load(new File(libPath, "lib" + name + ".so").getAbsolutePath());
            }
            Log.i(TAG, "Loaded lib" + name + ".so");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
        mAudioThread.pauseAudioPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        mAudioThread.resumeAudioPlayback();
    }

    public boolean isPaused() {
        return mPaused;
    }

    private static native void nativeInit(String runtimePath, String gamePath);
}

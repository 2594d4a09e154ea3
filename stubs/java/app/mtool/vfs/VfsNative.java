package app.mtool.vfs;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the MTool host app's native virtual file system. Bootstrapping it is the host's
 * work; this keeps the context it is handed, so a run or a test can show it.
 */
public final class VfsNative {
    /** The context of each bootstrap call, oldest first. */
    public static final List<Context> BOOTSTRAPPED = new CopyOnWriteArrayList<>();

    private VfsNative() {}

    public static void bootstrap(Context context) {
        BOOTSTRAPPED.add(context);
        Log.i("VfsNative", "bootstrap " + context.getPackageName());
    }
}

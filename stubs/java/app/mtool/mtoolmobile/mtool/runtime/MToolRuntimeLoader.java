package app.mtool.mtoolmobile.mtool.runtime;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the MTool host app's runtime loader. Restoring a plug-in's virtual file system is
 * the host's work; this keeps the parameters it is handed, so a run or a test can show them.
 */
public final class MToolRuntimeLoader {
    /** The parameters of each restorePluginVfs call, oldest first. */
    public static final List<String> RESTORED = new CopyOnWriteArrayList<>();

    private MToolRuntimeLoader() {}

    public static void restorePluginVfs(Context context, String paramsJson) {
        RESTORED.add(paramsJson);
        Log.i("MToolRuntimeLoader", "restorePluginVfs " + paramsJson);
    }
}

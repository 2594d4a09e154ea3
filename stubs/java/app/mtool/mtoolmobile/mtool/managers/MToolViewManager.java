package app.mtool.mtoolmobile.mtool.managers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the MTool host app's view manager, which takes calls from plug-ins. It keeps
 * each call it is handed and answers it: a call whose parameters are a JSON object is accepted.
 */
public final class MToolViewManager {
    /** Each call as {method, paramsJson}, oldest first. */
    public static final List<String[]> CALLS = new CopyOnWriteArrayList<>();

    public interface Callback {
        void onReply(String reply);
    }

    private MToolViewManager() {}

    public static String hostCall(String method, String paramsJson) {
        CALLS.add(new String[]{method, paramsJson});
        Log.i("MToolViewManager", "hostCall " + method + " " + paramsJson);
        try {
            new JSONObject(paramsJson);
            return "{\"ok\":true}";
        } catch (JSONException e) {
            return "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
    }

    public static String hostCallAsync(String method, String paramsJson, Callback callback) {
        String reply = hostCall(method, paramsJson);
        if (callback != null) {
            callback.onReply(reply);
        }
        return reply;
    }

    public static boolean hostCallOk(String reply) {
        try {
            return reply != null && new JSONObject(reply).optBoolean("ok");
        } catch (JSONException e) {
            return false;
        }
    }
}

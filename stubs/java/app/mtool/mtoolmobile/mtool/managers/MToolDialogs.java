package app.mtool.mtoolmobile.mtool.managers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the MTool host app's dialog helper: builds dialog specs and keeps every record it
 * is handed, so a run or a test can show it.
 */
public final class MToolDialogs {
    /** Each record as {source, title, message, type}, oldest first. */
    public static final List<String[]> RECORDS = new CopyOnWriteArrayList<>();

    private MToolDialogs() {}

    public static JSONObject spec(String source, String title, String message) {
        return with(with(with(new JSONObject(), "source", source), "title", title), "message", message);
    }

    /** Puts one more value and hands the same object back. */
    public static JSONObject with(JSONObject spec, String key, Object value) {
        try {
            return spec.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void record(String source, String title, String message, String type) {
        RECORDS.add(new String[]{source, title, message, type});
        Log.i("MToolDialogs", "record " + source + " [" + type + "] " + title + ": " + message);
    }
}

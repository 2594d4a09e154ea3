/*
 * Builds JSON request strings for the host's dialog and loading-screen calls and passes them to
 * MToolViewManager. Alerts are tagged with SOURCE_ALERT and loading calls with the source
 * seldalix. Loading updates come as begin, status and end calls, and status maps a numeric code to
 * a stage name.
 */
package org.seldalix.android;

import app.mtool.mtoolmobile.mtool.managers.MToolDialogs;
import app.mtool.mtoolmobile.mtool.managers.MToolViewManager;

import org.json.JSONObject;

final class SeldalixDialogs {
    static final String SOURCE_ALERT = "seldalix.alert";

    private SeldalixDialogs() {}

    static boolean alert(String title, String message) {
        // Asynchronous variant that sends the same dialog.show request as alertBlocking, minus the
        // copyable flag.
        return MToolViewManager.hostCallOk(MToolViewManager.hostCallAsync(
            "dialog.show",
            MToolDialogs.spec(SOURCE_ALERT, title, message).toString(),
            null
        ));
    }

    static boolean alertBlocking(String title, String message) {
        return MToolViewManager.hostCallOk(MToolViewManager.hostCall(
            "dialog.show",
            MToolDialogs.with(MToolDialogs.spec(SOURCE_ALERT, title, message), "copyable", true).toString()
        ));
    }

    static void record(String title, String message, String type) {
        MToolDialogs.record(SOURCE_ALERT, title, message, type);
    }

    static boolean loadingBegin(String title) {
        // Uses source seldalix and an empty message, and starts at stage prepare_env, which is
        // also what status code 1 maps to.
        JSONObject spec = MToolDialogs.spec("seldalix", title, "");
        MToolDialogs.with(spec, "stage", "prepare_env");
        return MToolViewManager.hostCallOk(MToolViewManager.hostCall("loading.begin", spec.toString()));
    }

    static void loadingStatus(int code, String text) {
        String stage;
        // Example: code 3 gives wait_mtool, while unlisted codes such as 0 or 6 fall back to
        // loading.
        switch (code) {
            case 1: stage = "prepare_env"; break;
            case 2: stage = "start_runtime"; break;
            case 3: stage = "wait_mtool"; break;
            case 4: stage = "load_scripts"; break;
            case 5: stage = "wait_first_frame"; break;
            case 10: stage = "failed"; break;
            default: stage = "loading"; break;
        }
        JSONObject params = new JSONObject();
        MToolDialogs.with(params, "source", "seldalix");
        MToolDialogs.with(params, "stage", stage);
        MToolDialogs.with(params, "text", text);
        // The host's reply is not checked.
        MToolViewManager.hostCall("loading.status", params.toString());
    }

    static void loadingEnd(String reason) {
        // JSONObject.quote escapes and wraps the reason, so quotes or newlines in it still leave a
        // valid JSON body.
        MToolViewManager.hostCall("loading.end", "{\"reason\":" + JSONObject.quote(reason) + "}");
    }
}

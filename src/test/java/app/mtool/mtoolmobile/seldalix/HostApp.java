package app.mtool.mtoolmobile.seldalix;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.mtool.mtoolmobile.mtool.providers.MToolFileProvider;
import app.mtool.mtoolmobile.mtool.services.MToolBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Plays the MTool host app's part for the tests and the start: its provider and its backend. */
public final class HostApp {
    public static final ComponentName BACKEND =
            new ComponentName("app.mtool.mtoolmobile", "app.mtool.mtoolmobile.mtool.services.MToolBackend");

    private HostApp() {}

    /** Registers the host's provider, serving files under root, and its backend service. */
    public static void register(File root) {
        MToolFileProvider.ROOT = root;
        Robolectric.setupContentProvider(MToolFileProvider.class, MToolFileProvider.AUTHORITY);
        Intent bind = new Intent("app.mtool.mtoolmobile.MTOOL_BACKEND_SERVICE").setComponent(BACKEND);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, BACKEND, Robolectric.setupService(MToolBackend.class).onBind(bind));
    }

    /** The views of MainActivity's loading card, in order: title, status, detail, progress bar. */
    public static List<View> loadingCard(View view) {
        List<View> card = new ArrayList<>();
        if (view instanceof TextView || view instanceof ProgressBar) {
            card.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                card.addAll(loadingCard(((ViewGroup) view).getChildAt(i)));
            }
        }
        return card;
    }

    /** Waits for the app's thread of that name to end, then runs what it posted to the UI thread. */
    public static void await(String threadName) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(threadName)) thread.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

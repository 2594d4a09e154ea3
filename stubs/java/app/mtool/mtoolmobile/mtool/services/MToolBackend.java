package app.mtool.mtoolmobile.mtool.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the MTool host app's backend service, for runs and tests to register. Bound
 * through a Messenger, it takes the plug-in's keep-alive pings (what = 2) and counts them.
 */
public class MToolBackend extends Service {
    public static final int MSG_PING = 2;
    /** How many pings the backend has taken. */
    public static final AtomicInteger PINGS = new AtomicInteger();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what != MSG_PING) {
            return false;
        }
        Log.i("MToolBackend", "ping " + PINGS.incrementAndGet());
        return true;
    }));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}

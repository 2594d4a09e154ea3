/*
 * Shows a loading card built in code, keeps a bound connection to the MTool backend service that
 * is pinged while this activity lives, and resolves the launch argument into a game path and an
 * optional runtime version. The path is written to the app's files directory. A worker thread then
 * installs native libraries and assets through RuntimeManager, copies a bundled font and, unless
 * the version is 6.18.3, runs SdlRuntimeLoader.prepare. Progress callbacks reach the views through
 * updateLoadingUi. On success one of two Python activities is started and this one finishes. Any
 * failure shows a dialog and clears launchStarted.
 */
package app.mtool.mtoolmobile.seldalix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.Os;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.mtool.mtoolmobile.mtool.managers.MToolDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.seldalix.android.PythonActivity;
import org.seldalix.android.RuntimeManager;

/**
 * MTool wrapper host for Seldalix.
 *
 * The launch path is read from {@code mtoolWebRoot/seldalix_game_path} through the
 * content provider, or from {@code MTool/seldalix_arg.txt}.  An optional runtime
 * version is appended as {@code path|version}.  Seldalix 6.18.3 uses the
 * historical Python activity; other versions use SDL's generic Python activity.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MtoolSeldalix";
    private static final String MTOOL_PACKAGE_NAME = "app.mtool.mtoolmobile";
    private static final String MTOOL_BACKEND_SERVICE = "app.mtool.mtoolmobile.mtool.services.MToolBackend";
    private static final String ACTION_MTOOL_BACKEND = "app.mtool.mtoolmobile.MTOOL_BACKEND_SERVICE";
    /**
     * Message code carried by every ping. Replies are addressed to backendReplyMessenger, whose
     * handler consumes and ignores them.
     */
    private static final int MSG_PING = 2;
    private static final long PING_INTERVAL_MS = 15000L;
    /**
     * Read by readProviderText. A null or empty result, or an exception, falls through to the
     * argument file.
     */
    private static final String SELDALIX_GAME_PATH_PROVIDER_PATH = "content://app.mtool.fileprovider/file/node/mtoolWebRoot/seldalix_game_path";

    private TextView tvStatus = null;
    private TextView tvDetail = null;
    private ProgressBar progressBar = null;
    /**
     * Set before any launch work and cleared only by showLaunchError, so a second launchGame call
     * returns at once unless the previous attempt failed.
     */
    private volatile boolean launchStarted = false;

    private ServiceConnection backendConnection = null;
    private Messenger backendMessenger = null;
    private Messenger backendReplyMessenger = null;
    private Handler backendPingHandler = null;
    private Runnable backendPingRunnable = null;
    /**
     * True only when bindService reported success. unbindBackendKeepAlive uses it to decide
     * whether unbindService must be called.
     */
    private boolean backendBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLoadingView();
        // Binding comes before launchGame so pings can begin while the runtime is still being
        // prepared.
        bindBackendForKeepAlive();
        // The MTool/... relative paths used by launchGame are resolved under this shared storage
        // root.
        launchGame(Environment.getExternalStorageDirectory());
    }

    @Override
    protected void onDestroy() {
        // This also runs after startGameActivity calls finish(), so the pings stop and the binding
        // is released once this activity is gone.
        unbindBackendKeepAlive();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void bindBackendForKeepAlive() {
        if (backendBound) {
            return;
        }
        // Backend replies arrive on the main looper. The handler returns true for every message,
        // so each one is consumed without action.
        backendReplyMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> true));
        backendConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "MToolBackend keep-alive connected");
                backendMessenger = new Messenger(service);
                startBackendPing();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "MToolBackend keep-alive disconnected");
                backendMessenger = null;
                stopBackendPing();
            }
        };

        try {
            Intent intent = new Intent(ACTION_MTOOL_BACKEND);
            intent.setClassName(MTOOL_PACKAGE_NAME, MTOOL_BACKEND_SERVICE);
            // BIND_ADJUST_WITH_ACTIVITY ties the service's importance to this activity being
            // visible. A false result leaves backendBound false, so onDestroy does not call
            // unbindService.
            backendBound = bindService(intent, backendConnection, Context.BIND_ADJUST_WITH_ACTIVITY);
            if (!backendBound) {
                Log.w(TAG, "MToolBackend keep-alive bind returned false");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to bind MToolBackend for keep-alive", e);
            backendBound = false;
        }
    }

    /**
     * Called on each onServiceConnected. Removing the previous runnable first keeps a reconnect
     * from leaving two ping loops running. The first ping is posted at once, and each run
     * reschedules itself every PING_INTERVAL_MS (15 s).
     */
    private void startBackendPing() {
        if (backendPingHandler == null) {
            backendPingHandler = new Handler(Looper.getMainLooper());
        }
        if (backendPingRunnable != null) {
            backendPingHandler.removeCallbacks(backendPingRunnable);
        }
        backendPingRunnable = new Runnable() {
            @Override
            public void run() {
                // Once a disconnect has cleared the messenger, the loop ends here without
                // rescheduling.
                if (backendMessenger == null) {
                    return;
                }
                sendBackendPing();
                backendPingHandler.postDelayed(this, PING_INTERVAL_MS);
            }
        };
        backendPingHandler.post(backendPingRunnable);
    }

    private void sendBackendPing() {
        if (backendMessenger == null) {
            return;
        }
        try {
            // replyTo makes the backend's answer go to backendReplyMessenger rather than to
            // nowhere.
            Message msg = Message.obtain(null, MSG_PING);
            msg.replyTo = backendReplyMessenger;
            backendMessenger.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged. The loop still reschedules, so the next attempt comes
            // 15 s later.
            Log.e(TAG, "Failed to send ping to MToolBackend", e);
        }
    }

    private void stopBackendPing() {
        if (backendPingHandler != null && backendPingRunnable != null) {
            backendPingHandler.removeCallbacks(backendPingRunnable);
        }
    }

    /**
     * State is cleared even when unbindService throws, so a later bindBackendForKeepAlive call
     * would bind anew instead of returning early.
     */
    private void unbindBackendKeepAlive() {
        stopBackendPing();
        if (backendBound && backendConnection != null) {
            try {
                unbindService(backendConnection);
            } catch (Exception e) {
                Log.e(TAG, "Failed to unbind MToolBackend keep-alive", e);
            }
        }
        backendBound = false;
        backendMessenger = null;
        backendConnection = null;
    }

    /**
     * tvStatus, tvDetail and progressBar are stored in fields so that updateLoadingUi can change
     * them later from any thread. The detail line starts hidden.
     */
    private void setupLoadingView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF101010);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(24), dp(20), dp(24), dp(20));

        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(0xE6191919);
        cardBg.setCornerRadius(dp(12));
        cardBg.setStroke(dp(1), 0x40FFFFFF);
        card.setBackground(cardBg);

        TextView title = new TextView(this);
        title.setText(getString(R.string.loading_init_game));
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setGravity(Gravity.CENTER);

        tvStatus = new TextView(this);
        tvStatus.setText(getString(R.string.loading_prepare_env));
        tvStatus.setTextColor(0xFFE0E0E0);
        tvStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setPadding(0, dp(8), 0, dp(8));

        tvDetail = new TextView(this);
        tvDetail.setTextColor(0xFFBDBDBD);
        tvDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tvDetail.setGravity(Gravity.CENTER);
        tvDetail.setPadding(0, 0, 0, dp(8));
        tvDetail.setVisibility(View.GONE);

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Starts indeterminate. updateLoadingUi switches it to a 0–100 determinate bar once a
        // progress value of zero or more arrives.
        progressBar.setIndeterminate(true);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        card.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(tvStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(tvDetail, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        card.addView(progressBar, new LinearLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.gravity = Gravity.CENTER;
        cardLp.leftMargin = dp(24);
        cardLp.rightMargin = dp(24);
        root.addView(card, cardLp);

        setContentView(root);
    }

    /**
     * Read the launch argument and prepare the target runtime in a background
     * thread. Seldalix 6.18.3 starts the historical Python activity; other
     * versions start SDL's generic Python activity.
     */
    private void launchGame(File externalDir) {
        // The launch argument comes from three sources, tried in order: the content provider, then
        // MTool/seldalix_arg.txt, then the MTool/SeldalixTestGame directory. Each is tried only if the
        // one before gave null or empty. If all three fail, no game path is written, but the
        // runtime is still prepared and started.
        if (launchStarted) return;
        launchStarted = true;

        String launchArg = null;
        try {
            // A provider failure is only logged. launchArg stays null and the file fallback runs
            // next.
            launchArg = readProviderText(SELDALIX_GAME_PATH_PROVIDER_PATH);
            if (launchArg != null) {
                Log.i(TAG, "Read game path from ContentProvider: " + launchArg);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to read game path from ContentProvider", e);
        }

        if (launchArg == null || launchArg.isEmpty()) {
            File argFile = new File(externalDir, "MTool/seldalix_arg.txt");
            if (argFile.exists()) {
                try (FileInputStream fis = new FileInputStream(argFile)) {
                    byte[] data = new byte[(int) argFile.length()];
                    fis.read(data);
                    // The file's content, decoded as UTF-8 and trimmed, becomes the launch
                    // argument, so a trailing newline does not end up in the path.
                    launchArg = new String(data, "UTF-8").trim();
                } catch (Exception e) {
                    Log.e(TAG, "Error reading arg file", e);
                }
            }
        }

        if (launchArg == null || launchArg.isEmpty()) {
            File testDir = new File(externalDir, "MTool/SeldalixTestGame");
            if (testDir.exists() && testDir.isDirectory()) {
                launchArg = testDir.getAbsolutePath();
            } else {
                Log.w(TAG, "Arg file not found and test game not found.");
            }
        }

        String gamePath = null;
        String launchRuntimeVersion = null;
        try {
            if (launchArg != null && !launchArg.isEmpty()) {
                int sep = launchArg.indexOf('|');
                // sep > 0 requires text before '|'. For example "/games/A|7.5.0" gives path
                // "/games/A" and version "7.5.0", while "/g|" gives path "/g" and no version. A
                // string starting with '|' is taken whole as the path.
                if (sep > 0) {
                    gamePath = launchArg.substring(0, sep).trim();
                    if (sep + 1 < launchArg.length()) {
                        launchRuntimeVersion = launchArg.substring(sep + 1).trim();
                    }
                } else {
                    gamePath = launchArg;
                }
                Log.i(TAG, "Found game path: " + gamePath + (launchRuntimeVersion == null ? "" : " | " + launchRuntimeVersion));
                // Any failure here, including a failed write, leads to the catch below, which
                // shows the error and stops before the runtime is prepared.
                writeInternalGamePath(gamePath, launchRuntimeVersion);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error preparing game path", e);
            showLaunchError(e);
            return;
        }

        String runtimeVersion = launchRuntimeVersion;
        // Without an explicit version, the default from a new GameInfo decides what gets
        // installed. finalLaunchRuntimeVersion keeps the raw value, which may be null, and only
        // that value decides the 6.18.3 branches.
        if (runtimeVersion == null || runtimeVersion.isEmpty()) {
            RuntimeManager.GameInfo info = new RuntimeManager.GameInfo();
            runtimeVersion = info.version;
        }

        // A progress of -1 hides the detail line and makes the bar indeterminate while no phase
        // has been reported.
        updateLoadingUi(getString(R.string.loading_prepare_env), null, -1);
        final String finalRuntimeVersion = runtimeVersion;
        final String finalLaunchRuntimeVersion = launchRuntimeVersion;
        // Runtime preparation runs off the main thread, in order. Any Throwable skips the
        // remaining steps, including the activity switch, and shows the error dialog on the UI
        // thread.
        new Thread(() -> {
            try {
                RuntimeManager.ProgressListener progressListener = new RuntimeManager.ProgressListener() {
                    @Override
                    public void onProgress(int phase, int progress) {
                        // This may be called from the worker thread. updateLoadingUi posts the
                        // view changes to the UI thread.
                        updateLoadingUi(
                                getString(R.string.loading_prepare_env),
                                loadingTextForRuntimePhase(phase, progress),
                                progress);
                    }
                };
                RuntimeManager.installNativeLibs(this, finalRuntimeVersion, progressListener);
                RuntimeManager.installAssets(this, finalRuntimeVersion, progressListener);
                // Runs after installAssets. The copy into the game folder happens only if that
                // folder exists by this point.
                copyFontAssets(RuntimeManager.getRuntimePath(this));
                // SDL preparation is skipped exactly when the launch argument named 6.18.3. A
                // missing version still runs it, even when the default install version is used.
                if (!"6.18.3".equals(finalLaunchRuntimeVersion)) {
                    SdlRuntimeLoader.prepare(this, finalRuntimeVersion);
                }
                runOnUiThread(() -> startGameActivity(finalLaunchRuntimeVersion));
            } catch (Throwable error) {
                Log.e(TAG, "Failed to prepare runtime", error);
                runOnUiThread(() -> showLaunchError(error));
            }
        }, "mtool-runtime-prep").start();
    }

    /**
     * Each copy of the bundled font happens only when its target file is missing or zero bytes, so
     * an existing non-empty file is never overwritten. The 8 KB buffer is shared by both copies.
     * Exceptions are logged and swallowed, so a font failure does not stop the launch.
     */
    private void copyFontAssets(String pythonDir) {
        try {
            File fontFile = new File(pythonDir, "mtool_seldalix_font.ttf");
            File gameDir = new File(pythonDir, "game");
            File gameFontFile = new File(gameDir, "mtool_seldalix_font.ttf");
            byte[] buffer = null;

            if (!fontFile.exists() || fontFile.length() == 0) {
                InputStream in = getAssets().open("mtool_seldalix_font.ttf");
                FileOutputStream out = new FileOutputStream(fontFile);
                buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
                Log.i(TAG, "Copied mtool_seldalix_font.ttf to " + fontFile.getAbsolutePath());
            }

            // The game-folder copy is skipped when pythonDir/game is absent or is not a directory.
            if (gameDir.exists() && gameDir.isDirectory()
                    && (!gameFontFile.exists() || gameFontFile.length() == 0)) {
                InputStream in = getAssets().open("mtool_seldalix_font.ttf");
                FileOutputStream out = new FileOutputStream(gameFontFile);
                if (buffer == null) {
                    buffer = new byte[8192];
                }
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
                Log.i(TAG, "Copied mtool_seldalix_font.ttf to " + gameFontFile.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy mtool_seldalix_font.ttf in Java", e);
        }
    }

    /**
     * Overwrites files/seldalix_game_path with UTF-8 "path" or "path|version". An empty version is
     * written without the separator. Exceptions propagate to launchGame.
     */
    private void writeInternalGamePath(String gamePath, String runtimeVersion) throws Exception {
        File internal = new File(getFilesDir(), "seldalix_game_path");
        try (FileOutputStream fos = new FileOutputStream(internal)) {
            String value = (runtimeVersion == null || runtimeVersion.isEmpty())
                    ? gamePath
                    : gamePath + "|" + runtimeVersion;
            fos.write(value.getBytes("UTF-8"));
        }
    }

    /**
     * Reads the provider's file through a descriptor in 4 KB chunks, decoding each as UTF-8, and
     * trims the joined text. It returns null only when openFileDescriptor returns null. A missing
     * file raises an exception that launchGame catches and logs.
     */
    private String readProviderText(String uriString) throws Exception {
        Uri uri = Uri.parse(uriString);
        try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) return null;
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                StringBuilder result = new StringBuilder();
                while ((bytesRead = fis.read(buffer)) != -1) {
                    result.append(new String(buffer, 0, bytesRead, "UTF-8"));
                }
                return result.toString().trim();
            }
        }
    }

    /**
     * If the native library load or either setenv fails, the error is shown and no activity is
     * started.
     */
    private void startGameActivity(String runtimeVersion) {
        try {
            System.loadLibrary("Live2DCubismCore");
            // The overwrite flag is true, so any value already present in this process is
            // replaced.
            Os.setenv("MTOOL_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
            Os.setenv("MTOOL_SOURCE_APK", getApplicationInfo().sourceDir, true);
        } catch (Throwable error) {
            showLaunchError(error);
            return;
        }
        Intent intent;
        // Only an exact launch version of "6.18.3" selects PythonActivity. A null version, meaning
        // no '|' part, takes the SDL route.
        if ("6.18.3".equals(runtimeVersion)) {
            intent = new Intent(this, PythonActivity.class);
        } else {
            // The activity is named by string, so it is not resolved here. SeldalixComponentFactory
            // loads the SDL Java layer when this class is instantiated.
            intent = new Intent().setClassName(this, "org.seldalix.android.PythonSDLActivity");
        }
        startActivity(intent);
        // Finishing removes the loading screen from the back stack and triggers onDestroy, which
        // ends the backend keep-alive.
        finish();
    }

    /**
     * Builds a dialog, so it must run on the UI thread; the worker reaches it through
     * runOnUiThread. The full stack trace is recorded through MToolDialogs, but the dialog shows
     * only the message, and a null message appears as "null" via String.valueOf. Clearing
     * launchStarted lets launchGame run again.
     */
    private void showLaunchError(Throwable error) {
        MToolDialogs.record("seldalix.launch_error", "MTool",
                error == null ? "" : Log.getStackTraceString(error), getString(android.R.string.ok));
        new AlertDialog.Builder(this)
                .setTitle("MTool")
                .setMessage(error == null ? "" : String.valueOf(error.getMessage()))
                .setPositiveButton(android.R.string.ok, null)
                .show();
        launchStarted = false;
    }

    /**
     * Can be called from any thread, because all view changes are posted with runOnUiThread. A
     * null status keeps the current text, a null or empty detail hides the detail line, and a
     * negative progress turns the bar back to indeterminate.
     */
    private void updateLoadingUi(String status, String detail, int progress) {
        runOnUiThread(() -> {
            if (tvStatus != null && status != null) {
                tvStatus.setText(status);
            }
            if (tvDetail != null) {
                if (detail != null && !detail.isEmpty()) {
                    tvDetail.setVisibility(View.VISIBLE);
                    tvDetail.setText(detail);
                } else {
                    tvDetail.setVisibility(View.GONE);
                }
            }
            if (progressBar != null) {
                if (progress >= 0) {
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(progress);
                } else {
                    progressBar.setIndeterminate(true);
                }
            }
        });
    }

    /** Maps a RuntimeManager progress phase code to its loading text. */
    private String loadingTextForRuntimePhase(int phase, int progress) {
        String base;
        switch (phase) {
            case RuntimeManager.PROGRESS_UNPACK_RUNTIME_PACK:
                base = getString(R.string.loading_unpack_runtime_pack);
                break;
            case RuntimeManager.PROGRESS_COPY_RUNTIME_FILES:
                base = getString(R.string.loading_copy_runtime_files);
                break;
            case RuntimeManager.PROGRESS_COPY_NATIVE_LIBS:
                base = getString(R.string.loading_copy_native_libs);
                break;
            case RuntimeManager.PROGRESS_PREPARE_MAIN_SCRIPT:
                base = getString(R.string.loading_prepare_main_script);
                break;
            default:
                return null;
        }
        // For example, PROGRESS_COPY_NATIVE_LIBS with progress 40 formats loading_progress_percent
        // with the native-libs text and 40. A negative progress returns the bare text, and an
        // unknown phase returns null, which hides the detail line.
        return progress >= 0 ? getString(R.string.loading_progress_percent, base, progress) : base;
    }

    /**
     * Converts dp to pixels with the current display density, rounded to the nearest pixel; for
     * example dp(24) at density 2.0 gives 48.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()));
    }
}

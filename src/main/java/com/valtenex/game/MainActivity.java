/*
 * Hosts the game. onCreate first runs the integrity checks and, if any fails, shows a blocking
 * screen whose only button closes the app. Otherwise it requests notification permission, starts
 * EstadoService and calls startCheck, which hands an update check to a single-thread executor.
 * scheduleRetry re-posts UpdateCheckTask every 7 s, up to 12 attempts, and loadGame configures and
 * shows the WebView. The status screen and the WebView are never shown together; webReady tracks
 * which one is live, and the public fields are read and written by the app.core helpers.
 */
package com.valtenex.game;

import app.core.FileChooserClient;
import app.core.GameWebViewClient;
import app.core.IntegrityCheck;
import app.core.NetUtil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {

    public WebView webView;
    public LinearLayout statusScreen;
    public TextView titleView;
    public TextView messageView;
    public ProgressBar progressBar;
    public Button retryButton;

    /**
     * A single background thread runs checks one at a time in submission order. It is shut down in
     * onDestroy, after which execute rejects new tasks.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True only while the WebView is the live surface. loadGame sets it, showStatus and
     * onReceivedError clear it, and scheduleRetry does nothing while it is true.
     */
    public boolean webReady = false;
    /**
     * Set once the installer intent has started; onResume consumes it to run the check again.
     */
    public boolean updatePending = false;
    /**
     * startCheck(true) zeroes it, startCheck shows it as the attempt number, and scheduleRetry
     * stops once it reaches 12.
     */
    public int retryCount = 0;
    /**
     * Counts main-frame load errors since the last loadGame, as handled in
     * GameWebViewClient.onReceivedError.
     */
    public int errorCount = 0;
    /**
     * Holds at most one pending retry, because every path that posts or cancels a retry removes
     * the previous runnable through this field first.
     */
    public Runnable retryRunnable;
    public ValueCallback<Uri[]> filePathCallback;
    public Button continueButton;
    public Button installButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);
        statusScreen = findViewById(R.id.status_screen);
        titleView = findViewById(R.id.status_title);
        messageView = findViewById(R.id.status_msg);
        progressBar = findViewById(R.id.status_progress);
        retryButton = findViewById(R.id.btn_retry);
        installButton = findViewById(R.id.btn_install_perm);
        continueButton = findViewById(R.id.btn_continue);
        // The listeners differ only by their int argument. The block screen later replaces the
        // retry listener with argument 3.
        continueButton.setOnClickListener(new app.core.ButtonClickListener(this, 0));
        retryButton.setOnClickListener(new app.core.ButtonClickListener(this, 1));
        installButton.setOnClickListener(new app.core.ButtonClickListener(this, 2));

        String blockMsg = null;
        try {
            // Checks run in order and the first hit wins: the debuggable build flag, an attached
            // or awaited debugger, a certificate mismatch, and finally the installed packages from
            // IntegrityCheck.editorPackages.
            int appFlags = getApplicationInfo().flags;
            if ((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                blockMsg = getString(R.string.s_debug);
            } else if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                blockMsg = getString(R.string.s_debug);
            } else if (!IntegrityCheck.hasValidSignature(this)) {
                blockMsg = getString(R.string.s_tampered);
            } else {
                PackageManager pm = getPackageManager();
                for (String v : IntegrityCheck.editorPackages) {
                    try {
                        // NameNotFoundException means the package is absent. A normal return means
                        // it is installed, which sets the message and ends the scan.
                        pm.getPackageInfo(v, 0);
                        blockMsg = getString(R.string.s_editor);
                        break;
                    } catch (PackageManager.NameNotFoundException ignored) {
                        // se omite; el paquete no esta instalado
                    } catch (RuntimeException ignored) {
                        // se omite; error inesperado del paquete
                    }
                }
            }
        } catch (Throwable t) {
            // Any unexpected failure in the checks is treated as tampering, so the block screen
            // still appears.
            blockMsg = getString(R.string.s_tampered);
        }
        // The block screen reuses retryButton as a close button. The early return means the
        // permission request, the service and the update check never start.
        if (blockMsg != null) {
            webReady = false;
            webView.setVisibility(View.GONE);
            statusScreen.setVisibility(View.VISIBLE);
            titleView.setTextColor(getResources().getColor(R.color.astro_bad));
            titleView.setText(blockMsg);
            messageView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            installButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            retryButton.setText(R.string.btn_close);
            retryButton.setOnClickListener(new app.core.ButtonClickListener(this, 3));
            return;
        }

        // Android 13+ necesita permiso explicito de notificaciones
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The result is not awaited, so startup continues at once whether or not the user
            // grants the permission.
            try {
                requestPermissions(
                        new String[]{Manifest.permission.POST_NOTIFICATIONS}, 777);
            } catch (Exception ignored) { }
        }

        // Arranca el servicio en segundo plano; si el sistema lo impide,
        // la app sigue funcionando.
        try {
            Intent si = new Intent(this, EstadoService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.core.NotificationHelper.startService(this, si);
            } else {
                startService(si);
            }
        } catch (Exception ignored) { }

        // Comprueba si hay una version nueva antes de cargar el juego.
        startCheck(true);
    }

    // Muestra la pantalla de comprobacion y lanza la comprobacion en segundo plano.
    // Con reset=true reinicia tambien el contador de reintentos.
    public final void startCheck(boolean reset) {
        // Cancelling any pending retry first keeps a manual check and an automatic one from
        // overlapping.
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
        if (reset) {
            retryCount = 0;
        }
        // When offline, only the retry button is shown and scheduleRetry tries again in 7 s,
        // without using the executor.
        if (!isNetworkAvailable()) {
            showStatus(getString(R.string.s_no_net), null, false, 0, true, false, false);
            scheduleRetry();
            return;
        }
        // The subtitle appears from the first retry onward. For example, with retryCount 3, s_auto
        // is formatted with 3 and 12.
        showStatus(getString(R.string.s_checking),
                retryCount > 0 ? getString(R.string.s_auto, retryCount, 12) : null,
                false, 0, false, false, false);
        // Argument 1 runs on the executor thread, while scheduleRetry posts argument 0 on the
        // main-thread handler.
        executor.execute(new app.core.UpdateCheckTask(this, 1));
    }

    // Oculta el juego y muestra la pantalla de estado con el titulo, el mensaje,
    // la barra de progreso y los botones indicados.
    public final void showStatus(String title, String msg, boolean showProgress,
                            int progress, boolean showRetry, boolean showInstall,
                            boolean showContinue) {
        // Every status screen marks the game as not ready, which lets scheduleRetry post again.
        webReady = false;
        webView.setVisibility(View.GONE);
        statusScreen.setVisibility(View.VISIBLE);
        // Restores the normal title color, since the block screen uses astro_bad.
        titleView.setTextColor(getResources().getColor(R.color.astro_title));

        titleView.setText(title);
        if (msg != null && !msg.isEmpty()) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(msg);
        } else messageView.setVisibility(View.GONE);

        // Barra de progreso
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        progressBar.setProgress(progress);

        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        // The label is reset every time because the block screen renames this button to close.
        retryButton.setText(R.string.btn_retry);
        continueButton.setVisibility(showContinue ? View.VISIBLE : View.GONE);
        installButton.setVisibility(showInstall ? View.VISIBLE : View.GONE);
    }

    // Configura el WebView y carga el juego; sin red muestra el aviso y
    // programa un reintento.
    public static void loadGame(final MainActivity activity) {
        // loadGame is static and takes the activity explicitly. It must run on the main thread
        // because it touches views and the WebView.
        if (activity.retryRunnable != null) {
            activity.handler.removeCallbacks(activity.retryRunnable);
            activity.retryRunnable = null;
        }
        activity.errorCount = 0;
        if (!activity.isNetworkAvailable()) {
            activity.showStatus(activity.getString(R.string.s_no_net), null, false, 0, true, false, false);
            activity.scheduleRetry();
            return;
        }
        // webReady is set before loading, so onReceivedError can clear it again while
        // scheduleRetry stays idle in the meantime.
        activity.webReady = true;
        activity.statusScreen.setVisibility(View.GONE);
        WebSettings s = activity.webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // File and content URLs are off, so bundled game files reach the page through
        // GameWebViewClient.shouldInterceptRequest instead.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Lets the game start audio or video without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        try {
            String ua = s.getUserAgentString();
            s.setUserAgentString(ua + " ValteNexMobile/2.4.6");
        } catch (Exception ignored) { }
        CookieManager.getInstance().setAcceptCookie(true);
        // New clients are created on every loadGame call, replacing the previous ones.
        activity.webView.setWebViewClient(new GameWebViewClient(activity));
        activity.webView.setWebChromeClient(new FileChooserClient(activity));
        activity.webView.setVisibility(View.VISIBLE);
        activity.webView.loadUrl(NetUtil.gameUrl());
    }

    /**
     * Any failure, including a missing connectivity service or no active network, reports offline.
     */
    public final boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    // Programa una nueva comprobacion en 7 s, salvo que el juego ya este
    // cargado o se hayan alcanzado los 12 reintentos.
    public final void scheduleRetry() {
        // Removing the old runnable first leaves only one pending retry, however often this is
        // called.
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
            retryRunnable = null;
        }
        if (webReady) return; // el juego ya esta cargado
        if (retryCount >= 12) return;
        retryRunnable = new app.core.UpdateCheckTask(this, 0);
        // Kept in the field so startCheck and loadGame can cancel it before it fires.
        handler.postDelayed(retryRunnable, 7000);
    }

    // Abre el instalador con el APK descargado; al volver a la app,
    // onResume comprueba de nuevo.
    public final void openUpdateInstaller() {
        try {
            Uri uri = Uri.parse("content://com.valtenex.game.update/valtenex_update.apk");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // FLAG_GRANT_READ_URI_PERMISSION lets the installer read this content URI without
            // holding a permission of its own.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
            // Set only after startActivity succeeds, so a failed launch never triggers the recheck
            // in onResume.
            updatePending = true;
        } catch (Exception e) {
            // On failure both the retry and continue buttons are offered.
            showStatus(getString(R.string.s_check_err), null, false, 0, true, false, true);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Vuelta del instalador sin el juego cargado: comprueba de nuevo.
        if (updatePending && !webReady) {
            updatePending = false;
            startCheck(true);
        }
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history while the game is shown; otherwise the default handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null
                && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Devuelve a la web el archivo elegido en el selector de archivos.
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4242 && filePathCallback != null) {
            Uri[] results = null;
            // A cancelled picker or empty result sends null, which tells the page no file was
            // chosen. The callback is cleared so it is answered only once.
            if (data != null && data.getData() != null) {
                results = new Uri[]{data.getData()};
            }
            filePathCallback.onReceiveValue(results);
            filePathCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onDestroy() {
        // The WebView is destroyed before super. shutdown lets a running check finish but accepts
        // no new ones.
        if (webView != null) webView.destroy();
        executor.shutdown();
        super.onDestroy();
    }

    // Si se da un SHA-256, comprueba el archivo descargado y lo borra si no
    // coincide; si es valido, lo mueve a su destino final.
    public static void verifyAndInstall(MainActivity activity, File tmp, File dst, String sha)
            throws IOException, NoSuchAlgorithmException {
        // Only a 64-character digest triggers verification; null or any other length goes straight
        // to the rename.
        if (sha != null && sha.length() == 64) {
            // Each UI step is posted to the main handler, as UpdateCheckTask with argument 2, 3 or
            // 4.
            activity.handler.post(new app.core.UpdateCheckTask(activity, 2));
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16384];
            int n;
            try (FileInputStream fis = new FileInputStream(tmp)) {
                while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format(Locale.US, "%02x", b));
            // The comparison ignores case, so either case of expected digest matches. On a
            // mismatch the temporary file is deleted and argument 3 is posted instead of throwing.
            if (!hex.toString().equalsIgnoreCase(sha)) {
                tmp.delete();
                activity.handler.post(new app.core.UpdateCheckTask(activity, 3));
                return;
            }
        }
        // The old file is removed before renaming. If renameTo fails, tmp stays in place and an
        // IOException reaches the caller.
        if (dst.exists()) dst.delete();
        if (!tmp.renameTo(dst)) {
            throw new IOException("No se pudo finalizar el archivo descargado");
        }
        activity.handler.post(new app.core.UpdateCheckTask(activity, 4));
    }

    // Formatea una cantidad de segundos como "40s", "12m 07s" o "1h 05m".
    public static String formatDuration(long total) {
        // Negative input becomes 0s. Examples: 727 gives m = 12 and s = 7, so 12m 07s; 3930 gives
        // m = 65, then h = 1 and m = 5, so 1h 05m, and its 30 leftover seconds are dropped.
        if (total < 0) total = 0;
        if (total < 60) return total + "s";
        long m = total / 60;
        long s = total % 60;
        if (m < 60) return m + "m " + (s < 10 ? "0" : "") + s + "s";
        long h = m / 60;
        m = m % 60;
        return h + "h " + (m < 10 ? "0" : "") + m + "m";
    }
}

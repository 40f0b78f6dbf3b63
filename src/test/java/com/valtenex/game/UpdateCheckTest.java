/*
 * Runs MainActivity's version check, update dialog, download and install hand-off against a local
 * HTTPS server. The server serves a temp folder holding apk/valtenex.apk and, per test,
 * apk/version.json. Each test publishes a version file, calls startCheck(true), and uses settle()
 * to wait for the activity's executor and run what it posts. It reads the outcome from the status
 * screen, the latest dialog, the files folder and the started intents. assertGameLoaded blanks the
 * WebView afterwards, so a later game load in the same test can be told apart.
 */
package com.valtenex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import app.core.ButtonClickListener;
import app.core.NetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubs.GameServerStub;

/** Jobs 2, 3, 4 and 9: the update check, download and install, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * 300,000 bytes, so a 100,000-byte part file leaves a real remainder to fetch.
     */
    private static final byte[] APK = new byte[300_000];
    static {
        // For example, i = 7 gives 217 + 1 = 218, which is stored as -38 after the byte cast.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31 + i / 7);
    }
    private File root;
    private GameServerStub server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // El servidor se crea dentro del entorno de Robolectric, con su proveedor TLS ya instalado.
    @Before
    public void launchBehindTheGate() throws Exception {
        root = Files.createTempDirectory("juego").toFile();
        write("apk/valtenex.apk", APK);
        // The server's request list is what partFileIsResumedWithRangeRequest reads to see the
        // Range header.
        server = new GameServerStub(host(), root);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // El bloqueo de inicio cambia Reintentar por Cerrar; se une como onCreate cuando no bloquea.
        activity.retryButton.setOnClickListener(new ButtonClickListener(activity, 1));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void noNetworkShowsRetryAndRetriesEverySevenSecondsTwelveTimes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The real network info is kept to restore it later; null makes the check see no network.
        shadowOf(cm).setActiveNetworkInfo(null);

        activity.startCheck(true);
        assertStatus(R.string.s_no_net);
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
        // Each 7-second step runs one automatic retry. After the twelfth the count is 12 and no
        // further retry is scheduled.
        for (int i = 1; i <= 12; i++) {
            assertNotNull(activity.retryRunnable);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            assertEquals(i, activity.retryCount);
        }
        assertNull(activity.retryRunnable);

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network back, the manual retry shows the checking screen. No version.json was
        // published, so it ends in the game.
        activity.retryButton.performClick();
        assertStatus(R.string.s_checking);
        settle();
        assertGameLoaded();
    }

    @Test
    public void withoutInstallPermissionTheButtonOpensTheSettings() throws Exception {
        // Without install permission the package is still downloaded in full to
        // valtenex_update.apk before the screen asks for permission.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog dialog = offerUpdate("/apk/valtenex.apk", sha256(APK));
        // The dialog shows versionName 2.5.0 from the published version file.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.5.0"));

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertStatus(R.string.s_install_perm);
        assertEquals(View.VISIBLE, activity.installButton.getVisibility());
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getFilesDir(), "valtenex_update.apk").toPath()));

        // The install button opens the unknown-sources settings for this package and sets
        // updatePending.
        activity.installButton.performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.valtenex.game", settings.getDataString());
        assertTrue(activity.updatePending);
    }

    @Test
    public void withInstallPermissionTheInstallerGetsThePackageAndComingBackChecksAgain() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        click(offerUpdate("/apk/valtenex.apk", sha256(APK)), DialogInterface.BUTTON_POSITIVE);

        assertStatus(R.string.s_installing);
        // The installer gets an ACTION_VIEW intent with read permission on a content URI.
        // Resolving that URI gives the package MIME type and exactly the downloaded bytes.
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive",
                activity.getContentResolver().getType(installer.getData()));
        try (InputStream in = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        // Vuelta del instalador: comprueba de nuevo
        ShadowAlertDialog.reset();
        // Pausing and resuming acts as the return. Version 9 is still published, so the check
        // shows a new dialog, and the reset above makes sure it is a new one.
        controller.pause().resume();
        assertStatus(R.string.s_checking);
        settle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadFailuresShowTheirErrorWithRetryAndContinue() throws Exception {
        // A hash of other bytes fails verification: the bad-package screen appears, no part file
        // is left, and Continue is offered.
        String wrongHash = sha256("otro".getBytes(StandardCharsets.UTF_8));
        click(offerUpdate("/apk/valtenex.apk", wrongHash), DialogInterface.BUTTON_POSITIVE);
        assertStatus(R.string.s_bad_pkg);
        assertFalse(new File(activity.getFilesDir(), "valtenex_update.apk.part").exists());
        assertEquals(View.VISIBLE, activity.continueButton.getVisibility());

        // The server answers 404 for a missing file, which gives the download-error screen with
        // both Retry and Continue.
        click(offerUpdate("/apk/no_existe.apk", sha256(APK)), DialogInterface.BUTTON_POSITIVE);
        assertStatus(R.string.s_dl_err);
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
        assertEquals(View.VISIBLE, activity.continueButton.getVisibility());

        activity.continueButton.performClick();
        assertGameLoaded();
    }

    @Test
    public void partFileIsResumedWithRangeRequest() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The first 100,000 bytes are already present, so the download asks for bytes=100000- and
        // receives the 200,000-byte 206 remainder. Together they make the full 300,000 bytes whose
        // hash matches, and the installer is started.
        Files.write(new File(activity.getFilesDir(), "valtenex_update.apk.part").toPath(),
                Arrays.copyOf(APK, 100_000));
        click(offerUpdate("/apk/valtenex.apk", sha256(APK)), DialogInterface.BUTTON_POSITIVE);

        assertTrue(server.requests.contains("GET /apk/valtenex.apk bytes=100000-"));
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getFilesDir(), "valtenex_update.apk").toPath()));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void checkOutcomesWithoutUpdateLoadTheGameAndNoServerRetries() throws Exception {
        // versionCode 8 goes straight to the game with no offer, while offerUpdate's 9 brings up
        // the dialog.
        writeVersion(8, "/apk/valtenex.apk", "");
        activity.startCheck(true);
        settle();
        assertGameLoaded();

        // Version nueva sin url: no hay nada que descargar
        write("apk/version.json", "{\"versionCode\":9}".getBytes(StandardCharsets.UTF_8));
        activity.startCheck(true);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertGameLoaded();

        // Unparseable version data, and in the next step no version file at all, also fall through
        // to the game rather than an error.
        write("apk/version.json", "<html>no es json".getBytes(StandardCharsets.UTF_8));
        activity.startCheck(true);
        settle();
        assertGameLoaded();

        write("apk/version.json", null);
        activity.startCheck(true);
        settle();
        assertGameLoaded();

        // With the server stopped the request itself fails. Unlike the cases above, this shows the
        // check-error screen with Retry and a scheduled automatic retry.
        server.stop();
        try {
            activity.startCheck(true);
            settle();
            assertStatus(R.string.s_check_err);
            assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
            assertNotNull(activity.retryRunnable);
        } finally {
            // A new server on the same folder is started in finally, so the retry below and the
            // @After stop both have a server to use.
            server = new GameServerStub(host(), root);
        }
        // El reintento automatico, 7 s despues, es la unica tarea pendiente
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertStatus(R.string.s_checking);
        // The automatic retry's message reports attempt 1 of 12.
        assertEquals(activity.getString(R.string.s_auto, 1, 12), activity.messageView.getText().toString());
        settle();
        assertGameLoaded();
    }

    @Test
    public void dialogContinueLoadsTheGame() throws Exception {
        // The negative button skips the update and loads the game.
        click(offerUpdate("/apk/valtenex.apk", sha256(APK)), DialogInterface.BUTTON_NEGATIVE);
        assertGameLoaded();
    }

    private static String host() {
        return Uri.parse(NetUtil.gameUrl()).getHost();
    }

    private void write(String path, byte[] data) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        // Null deletes the file, so the server answers 404 for it.
        if (data == null) f.delete();
        else Files.write(f.toPath(), data);
    }

    private void writeVersion(int code, String path, String sha) throws Exception {
        // The URL points at the game host, so the download goes to the local server; versionName
        // is always 2.5.0.
        String json = String.format(Locale.US,
                "{\"versionCode\":%d,\"versionName\":\"2.5.0\",\"url\":\"https://%s%s\",\"sha256\":\"%s\"}",
                code, host(), path, sha);
        write("apk/version.json", json.getBytes(StandardCharsets.UTF_8));
    }

    // Publica una version nueva con ese paquete y hash, comprueba y devuelve el dialogo mostrado.
    private AlertDialog offerUpdate(String path, String sha) throws Exception {
        writeVersion(9, path, sha);
        activity.startCheck(true);
        settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex with two digits per byte, so the 32-byte digest gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // Espera a las tareas de red de la actividad y ejecuta lo que publican en el hilo principal.
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 60 seconds for an empty task on the activity's executor, so work submitted
        // before it has had its turn. The idle before it and the idle after it run what was posted
        // before that work and by it.
        activity.executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(AlertDialog dialog, int which) throws Exception {
        dialog.getButton(which).performClick();
        settle();
    }

    private void assertStatus(int title) {
        assertEquals(View.VISIBLE, activity.statusScreen.getVisibility());
        assertEquals(activity.getString(title), activity.titleView.getText().toString());
    }

    private void assertGameLoaded() {
        assertTrue(activity.webReady);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(NetUtil.gameUrl(), shadowOf(activity.webView).getLastLoadedUrl());
        // Loads about:blank so the next assertGameLoaded sees a fresh load of the game URL, not
        // this one.
        activity.webView.loadUrl("about:blank");
    }
}

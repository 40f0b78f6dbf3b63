/*
 * Drives EstadoService under Robolectric against a local HTTPS server that returns the
 * api_estado.php file the test rewrites. Each test starts with a session cookie and a first reply
 * of three messages with no attack, and waits for the first poll. It then alternates reply(),
 * which changes the server's answer, with tick(), which lets the next poll run. After each tick it
 * checks the service's fields, its notifications and its alarm player. The server is stopped after
 * each test.
 */
package com.valtenex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;

import app.core.NetUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import stubs.GameServerStub;

/** Jobs 10 to 12: the status service, polling the stand-in server's api_estado.php. */
@RunWith(RobolectricTestRunner.class)
public class EstadoServiceTest {
    private File root;
    private GameServerStub server;
    private ServiceController<EstadoService> controller;
    private EstadoService service;
    private ShadowNotificationManager notifications;

    @Before
    public void startServiceBehindTheGate() throws Exception {
        root = Files.createTempDirectory("juego").toFile();
        // Serves root's files over HTTPS for the game URL's host and records each request, so the
        // service's request for api_estado.php reads whatever reply last wrote.
        server = new GameServerStub(Uri.parse(NetUtil.gameUrl()).getHost(), root);
        // The third test shows that without this cookie no request is made, so the first poll
        // depends on this line.
        CookieManager.getInstance().setCookie(NetUtil.probeUrl(), "PHPSESSID=abc123");
        // Written before the service is created because creation already starts a poll: the first
        // test expects that poll's request, and the second expects its count of 3.
        reply("{\"mensajes\":3,\"hasAttack\":false}");
        controller = Robolectric.buildService(EstadoService.class).create();
        service = controller.get();
        // El reproductor de Robolectric no lee el archivo: se le da su duracion, larga para que
        // el bucle no llene de eventos el hilo principal mientras pasan los minutos de prueba.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + service.getPackageName() + "/" + R.raw.alarma_ataque), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // Blocks until the poll started by create has finished, so every test starts from
        // lastMessageCount 3 and no poll in progress.
        awaitPoll();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void onCreateMakesChannelsGoesForegroundAndPolls() {
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("valtenex_servicio").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("valtenex_mensajes").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("valtenex_ataques").getImportance());
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        // Id 1 is the ongoing service notification; the tests below use id 2 for new messages and
        // id 3 for attacks.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("valtenex_servicio", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(server.requests.contains("GET /api_estado.php"));
    }

    @Test
    public void pollsAlertOnNewMessagesAndLoopTheAlarmWhileAttacked() throws Exception {
        // The first poll only records the count: 3 messages at start raise no message alert.
        assertEquals(3, service.lastMessageCount);
        assertNull(notifications.getNotification(2));

        // The count rising from 3 to 5 together with an attack posts the message alert (id 2) and
        // the attack alert on the attacks channel (id 3), and starts the alarm looping.
        reply("{\"mensajes\":5,\"hasAttack\":true}");
        tick();
        Notification message = notifications.getNotification(2);
        assertEquals(service.getString(R.string.n_mensaje_texto, 5),
                message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("valtenex_ataques", notifications.getNotification(3).getChannelId());
        // Kept in a local so its END state can still be checked after the service drops its
        // reference.
        MediaPlayer alarm = service.mediaPlayer;
        assertTrue(alarm.isPlaying());
        assertTrue(alarm.isLooping());

        // The count stays at 5, so only the ended attack matters: the player is released, the
        // field is cleared and the attack alert is removed.
        reply("{\"mensajes\":5,\"hasAttack\":false}");
        tick();
        assertNull(service.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
        assertNull(notifications.getNotification(3));
    }

    @Test
    public void noCookieOrAnErrorReplyChangesNothingAndTheNextTickPollsAgain() throws Exception {
        // With no session cookie the tick makes no request, so the list still holds only the setUp
        // poll.
        CookieManager.getInstance().removeAllCookies(null);
        reply("{\"mensajes\":9,\"hasAttack\":true}");
        tick();
        assertEquals(1, server.requests.size());

        CookieManager.getInstance().setCookie(NetUtil.probeUrl(), "PHPSESSID=abc123");
        // A reply with an error field is requested, making the second request, but is ignored. The
        // count stays 3 and no alert appears, even though the reply also claims 9 messages and an
        // attack.
        reply("{\"error\":\"sesion caducada\",\"mensajes\":9,\"hasAttack\":true}");
        tick();
        assertEquals(2, server.requests.size());
        assertEquals(3, service.lastMessageCount);
        assertFalse(service.attackActive);
        assertNull(notifications.getNotification(2));
        assertNull(notifications.getNotification(3));
    }

    @Test
    public void withNotificationsOffAlertsAreSkippedAndTheCountKept() throws Exception {
        // With notifications disabled the count still moves to 7, so later polls compare against
        // 7, but neither alert is posted.
        notifications.setNotificationsEnabled(false);
        reply("{\"mensajes\":7,\"hasAttack\":true}");
        tick();
        assertEquals(7, service.lastMessageCount);
        assertNull(notifications.getNotification(2));
        assertNull(notifications.getNotification(3));
    }

    @Test
    public void onDestroyStopsPollingAndReleasesThePlayer() throws Exception {
        reply("{\"mensajes\":3,\"hasAttack\":true}");
        tick();
        MediaPlayer alarm = service.mediaPlayer;
        assertNotNull(alarm);

        // Destroying releases the player and clears the field. After three minutes of looper time
        // no poll is in progress, which the test takes as polling having stopped.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(alarm).getState());
        assertNull(service.mediaPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(service.checkInProgress);
    }

    private void reply(String json) throws Exception {
        // The server reads the file on every request, so the next poll sees this reply.
        Files.write(new File(root, "api_estado.php").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private void tick() throws Exception {
        // Advancing 60 seconds of main-looper time runs the next scheduled poll; awaitPoll then
        // waits for its network work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitPoll();
    }

    // Espera a que la consulta en segundo plano publique su resultado en el hilo principal.
    private void awaitPoll() throws Exception {
        // The request runs off the main thread in real time. This loop therefore sleeps in real
        // time and idles the looper to run what the poll posts back, and gives up after 30
        // seconds, failing the assertion.
        long end = System.currentTimeMillis() + 30_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (service.checkInProgress && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(service.checkInProgress);
    }
}

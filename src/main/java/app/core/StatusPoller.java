/*
 * Polls the game server about once a minute for the service. Mode 0 is the repeating tick on the
 * service's handler: unless a check is in flight, it starts a mode-1 poller on a daemon thread,
 * and it always reschedules itself. Mode 1 reads the web view's cookies for the server and fetches
 * a status JSON with them. It posts the message count and attack flag, or a failure, to
 * StatusNotifier on the handler.
 */
package app.core;

import android.webkit.CookieManager;

import com.valtenex.game.EstadoService;

import org.json.JSONObject;

public final class StatusPoller implements Runnable {
    public final int mode;
    public final EstadoService service;

    public StatusPoller(EstadoService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        boolean success = true;
        switch (mode) {
            case 0: {
                // Start at most one background check at a time, then poll again in a minute
                if (!service.checkInProgress) {
                    // checkInProgress marks a check as in flight. StatusNotifier clears it on the handler
                    // once a result is posted, so ticks during a slow check start nothing.
                    service.checkInProgress = true;
                    Thread t = new Thread(new StatusPoller(service, 1));
                    // As a daemon, the thread does not keep the process alive.
                    t.setDaemon(true);
                    t.start();
                }
                // Rescheduled even while a check runs, so the 60 s ticks never stop.
                service.handler.postDelayed(this, 60000L);
                return;
            }
            default: {
                // A failed check posts -1 and false; StatusNotifier discards them in that case.
                int mensajes = -1;
                boolean hasAttack = false;
                try {
                    String cookies = null;
                    try {
                        cookies = CookieManager.getInstance()
                                .getCookie("https://" + NetUtil.decode("3b292e28353335743e2f39313e34297435283d") + NetUtil.decode("75"));
                    } catch (Exception ignored) {
                    }
                    // Without session cookies no request is made, and the check counts as failed.
                    if (cookies == null) {
                        success = false;
                    } else {
                        String body = NetUtil.fetch("https://" + NetUtil.decode("3b292e28353335743e2f39313e34297435283d") + NetUtil.decode("75")
                                + "api_estado.php", cookies, 15000);
                        if (body == null) {
                            success = false;
                        } else {
                            JSONObject json = new JSONObject(body);
                            // A reply with an error or reason key counts as failed, so stored
                            // state is not overwritten. Missing fields default to 0 messages and
                            // no attack.
                            if (json.has("error") || json.has("reason")) {
                                success = false;
                            } else {
                                mensajes = json.optInt("mensajes", 0);
                                hasAttack = json.optBoolean("hasAttack", false);
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // Fetch and parse exceptions also count as failure. A result is posted in
                    // every case, so checkInProgress is always cleared.
                    success = false;
                }
                service.handler.post(new StatusNotifier(this, success, mensajes, hasAttack));
                return;
            }
        }
    }
}

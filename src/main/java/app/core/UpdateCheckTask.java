/*
 * Checks for an app update and routes the outcome, with mode choosing the step. Mode 1 runs off
 * the UI thread: it fetches version info with up to three attempts, then posts the update dialog
 * or an UpdateResultTask code. When no version info arrives, it first probes whether the server is
 * reachable at all. Mode 0 is a scheduled retry of the check, and modes 2 onward set the status
 * screen for verifying, a bad package or installing.
 */
package app.core;

import android.os.Build;

import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public UpdateCheckTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Clears the pending retry reference first. The retry does nothing if the web view
                // became ready in the meantime.
                activity.retryRunnable = null;
                if (!activity.webReady) {
                    activity.retryCount++;
                    activity.startCheck(false);
                }
                break;
            }
            case 1: {
                String body = null;
                Exception lastError = null;
                // Makes up to three attempts, waiting 1500 ms times the attempt number between
                // them: 1.5 s, then 3 s, with no wait after the third. lastError is reset on
                // success, so only a final failure counts.
                for (int intento = 1; intento <= 3; intento++) {
                    try {
                        body = NetUtil.fetch("https://" + NetUtil.decode("3b292e28353335743e2f39313e34297435283d") + NetUtil.decode("75")
                                + "apk/version.json", null, 20000);
                        lastError = null;
                        break;
                    } catch (Exception e) {
                        lastError = e;
                        if (intento < 3) {
                            try {
                                Thread.sleep(1500L * intento);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }
                // A blank body is treated like a failed fetch and goes to the reachability probe.
                if (lastError == null && body != null && !body.trim().isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(body);
                        int vc = json.optInt("versionCode", 0);
                        // Missing string fields fall back to an empty string.
                        String vn = json.optString("versionName", "");
                        String url = json.optString("url", "");
                        String sha = json.optString("sha256", "");
                        // The update is offered only when versionCode exceeds 8 and a URL is
                        // present: 9 with a URL shows the dialog, while 8 or a missing URL posts
                        // status 0.
                        if (vc > 8 && !url.isEmpty()) {
                            activity.handler.post(new UpdateDialogTask(this, vn, url, sha));
                        } else {
                            activity.handler.post(new UpdateResultTask(this, 0));
                        }
                    } catch (Exception ignored) {
                        // Unparseable version info posts status 1, which also loads the game.
                        activity.handler.post(new UpdateResultTask(this, 1));
                    }
                } else {
                    // Update info unavailable: check whether the server can be reached at all
                    boolean reachable = false;
                    // Two probe attempts with one 1.5 s wait between them. Any HTTP response, even
                    // an error status, counts as reachable; only an exception counts as failure.
                    for (int i = 1; i <= 2; i++) {
                        HttpURLConnection conn = null;
                        try {
                            conn = (HttpURLConnection) new URL(NetUtil.probeUrl()).openConnection();
                            conn.setConnectTimeout(15000);
                            conn.setReadTimeout(20000);
                            conn.setInstanceFollowRedirects(true);
                            conn.setUseCaches(false);
                            conn.getResponseCode();
                            reachable = true;
                            break;
                        } catch (Exception e) {
                            if (i < 2) {
                                try {
                                    Thread.sleep(1500L);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        } finally {
                            if (conn != null) conn.disconnect();
                        }
                    }
                    if (reachable) {
                        // Status 2 still loads the game; status 3 shows the check error and
                        // schedules a retry.
                        activity.handler.post(new UpdateResultTask(this, 2));
                    } else {
                        activity.handler.post(new UpdateResultTask(this, 3));
                    }
                }
                break;
            }
            case 2: {
                // The progress bar is shown full while the downloaded file is checked.
                activity.showStatus(activity.getString(R.string.s_verifying), null, true, 100, false, false, false);
                break;
            }
            case 3: {
                activity.showStatus(activity.getString(R.string.s_bad_pkg), null, false, 0, true, false, true);
                break;
            }
            default: {
                activity.showStatus(activity.getString(R.string.s_installing), null, false, 0, false, false, false);
                // On Android 8.0 and later, installing needs the user's per-app permission.
                // Without it, the permission status is shown instead of launching the installer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                    activity.showStatus(activity.getString(R.string.s_install_perm), null, false, 0, true, true, false);
                } else {
                    activity.openUpdateInstaller();
                }
                break;
            }
        }
    }
}

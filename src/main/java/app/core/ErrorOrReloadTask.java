/*
 * Runs one of two follow-ups on the handler, chosen by mode. Mode 0 treats target as an
 * ApkDownloadTask and shows the download error status. Any other mode treats target as a
 * GameWebViewClient and reloads its web view if it is still not ready.
 */
package app.core;

import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

public final class ErrorOrReloadTask implements Runnable {
    public final Object target;
    public final int mode;

    public ErrorOrReloadTask(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // The cast fails unless the caller paired this mode with a matching target type.
                ApkDownloadTask dl = (ApkDownloadTask) target;
                MainActivity act = dl.activity;
                act.showStatus(act.getString(R.string.s_dl_err), null, false, 0, true, false, true);
                break;
            }
            default: {
                GameWebViewClient wvc = (GameWebViewClient) target;
                if (!wvc.activity.webReady) {
                    wvc.activity.webView.reload();
                }
                break;
            }
        }
    }
}

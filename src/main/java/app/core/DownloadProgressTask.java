/*
 * Carries one progress snapshot from the download thread to the UI thread and renders it as the
 * download info line. The percentage also becomes the status progress value.
 */
package app.core;

import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

/**
 * Posted to the UI thread by ApkDownloadTask. downloadedMb and totalMb arrive as whole
 * megabytes, and are formatted as given.
 */
public final class DownloadProgressTask implements Runnable {
    public final long downloadedMb;
    public final int percent;
    public final ApkDownloadTask download;
    public final String speedText;
    public final String etaText;
    public final long totalMb;

    public DownloadProgressTask(ApkDownloadTask download, int percent, long downloadedMb, long totalMb, String speedText, String etaText) {
        this.download = download;
        this.percent = percent;
        this.downloadedMb = downloadedMb;
        this.totalMb = totalMb;
        this.speedText = speedText;
        this.etaText = etaText;
    }

    @Override
    public final void run() {
        MainActivity act = download.activity;
        // Format arguments go in the order percent, downloaded, total, speed, ETA, so the string
        // resource must use them in that order.
        String text = act.getString(R.string.s_dl_info, percent, downloadedMb, totalMb, speedText, etaText);
        act.showStatus(text, null, true, percent, false, false, false);
    }
}

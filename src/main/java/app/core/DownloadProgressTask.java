package app.core;

import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

/**
 * Posted to the UI thread by ApkDownloadTask. downloadedBytes and totalBytes arrive as whole
 * megabytes, and are formatted as given.
 */
public final class DownloadProgressTask implements Runnable {
    public final long downloadedBytes;
    public final int percent;
    public final ApkDownloadTask download;
    public final String speedText;
    public final String etaText;
    public final long totalBytes;

    public DownloadProgressTask(ApkDownloadTask download, int percent, long downloadedBytes, long totalBytes, String speedText, String etaText) {
        this.download = download;
        this.percent = percent;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.speedText = speedText;
        this.etaText = etaText;
    }

    @Override
    public final void run() {
        MainActivity act = download.activity;
        String text = act.getString(R.string.s_dl_info, percent, downloadedBytes, totalBytes, speedText, etaText);
        act.showStatus(text, null, true, percent, false, false, false);
    }
}

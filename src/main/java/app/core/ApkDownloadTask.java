/*
 * Downloads an update package on a background thread into a partial file in app storage, and
 * resumes from that file's length with an HTTP Range request when the file already exists.
 * Progress, speed and remaining time go to the activity's handler as DownloadProgressTask objects.
 * When the stream ends, the partial file, the final file and the expected hash go to
 * MainActivity.verifyAndInstall. Any exception instead posts an ErrorOrReloadTask in mode 0, which
 * shows the download error.
 */
package app.core;

import com.valtenex.game.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class ApkDownloadTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final String sha256;

    public ApkDownloadTask(MainActivity activity, String url, String sha256) {
        this.activity = activity;
        this.url = url;
        this.sha256 = sha256;
    }

    @Override
    public final void run() {
        // The download writes only to partFile; apkFile is only handed to verifyAndInstall along
        // with it.
        File apkFile = new File(activity.getFilesDir(), "valtenex_update.apk");
        File partFile = new File(activity.getFilesDir(), "valtenex_update.apk.part");
        // Declared here so that the catch can close what a failed download left open.
        HttpURLConnection conn = null;
        InputStream input = null;
        FileOutputStream fos = null;
        try {
            long downloaded = 0L;
            // The length of an existing partial file is the resume offset; a missing or empty file
            // means a fresh download with no Range header.
            if (partFile.exists()) downloaded = partFile.length();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setInstanceFollowRedirects(true);
            // Resume a previous partial download
            if (downloaded > 0L) conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
            int httpResponse = conn.getResponseCode();
            // 416: the partial file is already complete
            if (httpResponse == 416 && downloaded > 0) {
                conn.disconnect();
                MainActivity.verifyAndInstall(activity, partFile, apkFile, sha256);
                return;
            }
            // Any status other than 200 or 206 is thrown into the catch below, which reports a
            // download error.
            if (httpResponse != HttpURLConnection.HTTP_OK && httpResponse != HttpURLConnection.HTTP_PARTIAL) {
                conn.disconnect();
                throw new IOException("HTTP " + httpResponse);
            }
            // A 200 reply to a Range request carries the whole file, so the partial file is
            // overwritten; only a 206 reply with a nonzero offset appends to it.
            boolean appending = (httpResponse == HttpURLConnection.HTTP_PARTIAL && downloaded > 0);
            // With 206, Content-Length counts only the remaining bytes, so the offset is added: 30
            // MB on disk plus 20 MB remaining gives 50 MB. On a fresh download of unknown length
            // getContentLength gives -1, so no progress is posted.
            long total = appending ? downloaded + conn.getContentLength() : conn.getContentLength();
            input = conn.getInputStream();
            fos = new FileOutputStream(partFile, appending);
            byte[] buf = new byte[16384];
            int read;
            long sampleStart = System.currentTimeMillis(), sampleBytes = downloaded;
            double speedBps = 0.0, smoothedSpeed = 0.0;
            int lastPerc = -1;
            long lastNotifMs = 0L;
            while ((read = input.read(buf)) > 0) {
                fos.write(buf, 0, read);
                downloaded += read;
                if (total > 0) {
                    int perc = (int) (100L * downloaded / total);
                    long now = System.currentTimeMillis();
                    double dtSec = (now - sampleStart) / 1000.0;
                    // Speed is resampled at most every 0.3 s as bytes since the last sample over
                    // elapsed seconds. The smoothed value takes the first sample as is, then
                    // weights old 0.6 and new 0.4: 2 MB/s then 4 MB/s gives 2.8 MB/s.
                    if (dtSec >= 0.3) {
                        speedBps = (downloaded - sampleBytes) / dtSec;
                        smoothedSpeed = (smoothedSpeed <= 0) ? speedBps : 0.6 * smoothedSpeed + 0.4 * speedBps;
                        sampleStart = now;
                        sampleBytes = downloaded;
                    }
                    // Posts only when the whole percentage changes or a second has passed since
                    // the last post, so the UI thread is not flooded with updates.
                    if (perc != lastPerc || (now - lastNotifMs) >= 1000) {
                        // Integer division truncates to whole mebibytes: 5,500,000 bytes shows as
                        // 5.
                        long dlMB = downloaded / 1048576L;
                        long totMB = total / 1048576L;
                        String speedStr = (smoothedSpeed > 0)
                                ? String.format(Locale.US, "%.1f MB/s", smoothedSpeed / 1048576.0)
                                : "\u2026";
                        // An ellipsis stands in for speed and ETA until a first speed sample
                        // exists.
                        String etaStr = "\u2026";
                        // ETA in seconds is remaining bytes over smoothed speed: 10 MB left at 2
                        // MB/s rounds to 5.
                        if (smoothedSpeed > 0) etaStr = MainActivity.formatDuration(Math.round((total - downloaded) / smoothedSpeed));
                        activity.handler.post(new DownloadProgressTask(this, perc, dlMB, totMB, speedStr, etaStr));
                        lastPerc = perc;
                        lastNotifMs = now;
                    }
                }
            }
            // Streams and connection are released before verification, so the partial file is
            // complete on disk when it is checked.
            fos.flush();
            fos.close();
            input.close();
            conn.disconnect();
            MainActivity.verifyAndInstall(activity, partFile, apkFile, sha256);
        } catch (Exception ex) {
            // Closes whatever the failed attempt left open and ignores close errors. The partial
            // file is kept, so the next attempt resumes from its length.
            try {
                if (fos != null) fos.close();
                if (input != null) input.close();
            } catch (IOException ignored) {
            }
            if (conn != null) conn.disconnect();
            activity.handler.post(new ErrorOrReloadTask(this, 0));
        }
    }
}

/*
 * Positive button of the update dialog. It shows a downloading status at 0 percent, then runs an
 * ApkDownloadTask for the given URL and hash on the activity's executor, off the UI thread.
 */
package app.core;

import android.content.DialogInterface;

import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final String sha256;

    public DownloadClickListener(MainActivity activity, String url, String sha256) {
        this.activity = activity;
        this.url = url;
        this.sha256 = sha256;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        activity.showStatus(activity.getString(R.string.s_downloading, 0), null, true, 0, false, false, false);
        activity.executor.execute(new ApkDownloadTask(activity, url, sha256));
    }
}

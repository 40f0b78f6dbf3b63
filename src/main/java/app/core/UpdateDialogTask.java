/*
 * Runs on the UI thread: hides the web view and status screen, clears webReady, and shows a dialog
 * offering the named version. The positive button starts the download with the URL and hash, and
 * the negative one loads the game.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

public final class UpdateDialogTask implements Runnable {
    public final UpdateCheckTask task;
    public final String sha256;
    public final String url;
    public final String versionName;

    public UpdateDialogTask(UpdateCheckTask task, String versionName, String url, String sha256) {
        this.task = task;
        this.versionName = versionName;
        this.url = url;
        this.sha256 = sha256;
    }

    @Override
    public final void run() {
        MainActivity act = task.activity;
        // With webReady false, pending retries from UpdateCheckTask mode 0 and reloads from
        // ErrorOrReloadTask still act.
        act.webReady = false;
        act.webView.setVisibility(View.GONE);
        act.statusScreen.setVisibility(View.GONE);
        // Not cancelable, so back presses and outside taps can't dismiss it; the user must pick a
        // button.
        AlertDialog dialog = new AlertDialog.Builder(act)
                .setTitle(act.getString(R.string.s_update_title))
                .setMessage(act.getString(R.string.s_update_msg, versionName))
                .setPositiveButton(R.string.btn_download, new DownloadClickListener(act, url, sha256))
                .setNegativeButton(R.string.btn_cont, new ExitClickListener(act))
                .setCancelable(false)
                .show();
        // getButton returns the buttons only after show(), so the ARGB colors are set afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xFF00E0FF);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xFF10B981);
    }
}

/*
 * Routes a page's file-picker request to the system chooser. The callback is parked on the
 * activity, and MainActivity.onActivityResult answers it for request code 4242.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valtenex.game.MainActivity;

public final class FileChooserClient extends WebChromeClient {
    private final MainActivity activity;
    public FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
            FileChooserParams fp) {
        activity.filePathCallback = cb;
        try {
            Intent i = fp.createIntent();
            activity.startActivityForResult(i, 4242);
            return true;
        } catch (Exception e) {
            // Clearing the field on failure keeps onActivityResult from answering a picker that
            // never opened. Returning false tells WebView that no chooser is showing.
            activity.filePathCallback = null;
            return false;
        }
    }
}

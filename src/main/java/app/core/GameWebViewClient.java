/*
 * Steers the game WebView. A main-frame load error gets up to two delayed follow-up tasks before
 * the app falls back to the status screen and scheduleRetry. An https request to a host ending in
 * the suffix decoded by NetUtil.decode is answered from bundled assets when a matching file
 * exists, and otherwise goes to the network. Navigation to any other host is handed to an
 * ACTION_VIEW intent. Every finished page gets the AstroBridge interface and the bundled menu.js
 * script.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtenex.game.AstroBridge;
import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class GameWebViewClient extends WebViewClient {

    public final MainActivity activity;
    public GameWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
        // Only main-frame failures count, so a failed image or script inside the page leaves the
        // game state alone.
        if (req.isForMainFrame()) {
            activity.webReady = false;
            // errorCount allows two delayed tasks per load: errors one and two post
            // ErrorOrReloadTask with argument 1 after 2.5 s. A third error, or any error while
            // offline, resets the count, shows the error screen and hands over to scheduleRetry.
            // loadGame zeroes errorCount again.
            if (activity.errorCount < 2 && activity.isNetworkAvailable()) {
                activity.errorCount++;
                activity.webView.postDelayed(new ErrorOrReloadTask(this, 1), 2500);
            } else {
                activity.errorCount = 0;
                activity.showStatus(activity.getString(R.string.s_game_err), null, false, 0, true, false, false);
                activity.scheduleRetry();
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView v, WebResourceRequest req) {
        String url = req.getUrl().toString();
        if (url != null) {
            try {
                if (url.startsWith("https://")) {
                    Uri u = Uri.parse(url);
                    String host = u.getHost();
                    if (host != null && host.toLowerCase(Locale.US)
                            .endsWith(NetUtil.decode("3b292e28353335743e2f39313e34297435283d"))) {
                        String path = u.getPath();
                        if (path != null) {
                            // Las rutas con /styles/ se sirven desde assets/game/styles/;
                            // el resto, desde assets/game seguido de la ruta.
                            int idx = path.indexOf("/styles/");
                            String local = null;
                            if (idx >= 0) {
                                // For a path such as /v2/styles/main.css, idx points at /styles/
                                // and local becomes game/styles/main.css, dropping everything
                                // before it.
                                local = "game/" + path.substring(idx + 1);
                            }
                            InputStream is = null;
                            if (local == null) {
                                // Other paths keep their full form, so /js/app.js maps to
                                // game/js/app.js.
                                local = "game" + path;
                            }
                            // A missing asset is not an error: is stays null and the method
                            // returns null, so WebView fetches from the network.
                            try {
                                is = activity.getAssets().open(local);
                            } catch (IOException e) {
                                is = null;
                            }
                            if (is != null) {
                                int slash = local.lastIndexOf('/');
                                int dot = local.lastIndexOf('.');
                                String ext = "";
                                // The dot must come after the last slash and must not be the final
                                // character. So game/v1.2/readme and a name ending in a dot both
                                // leave ext empty.
                                if (dot > slash && dot < local.length() - 1) {
                                    ext = local.substring(dot + 1).toLowerCase(Locale.US);
                                }
                                String mime = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(ext);
                                // octet-stream is used whenever MimeTypeMap has no type for the
                                // extension.
                                if (mime == null) mime = "application/octet-stream";
                                // A charset is declared only for text, JavaScript and JSON types;
                                // images and other binary assets get a null encoding.
                                String enc = (mime.startsWith("text/")
                                        || mime.contains("javascript")
                                        || mime.contains("json")) ? "utf-8" : null;
                                // The asset stream is handed to the response unread.
                                return new WebResourceResponse(mime, enc, is);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
        Uri u = req.getUrl();
        // Hosts ending with the game suffix stay inside the WebView by returning false. Everything
        // else goes to ACTION_VIEW and is consumed with true, even when no app can open it,
        // because the exception is swallowed.
        if (u.getHost() != null && u.getHost().toLowerCase(Locale.US)
                .endsWith(NetUtil.decode("3b292e28353335743e2f39313e34297435283d"))) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, u));
        } catch (Exception e) { }
        return true;
    }

    @Override
    public void onPageFinished(WebView v, String url) {
        super.onPageFinished(v, url);
        try {
            // This runs on every finished page, including in-app navigation, so the interface is
            // added again and menu.js is evaluated again each time. An added interface becomes
            // visible to scripts from the next page load.
            v.addJavascriptInterface(new AstroBridge(activity), "AstroBridge");
            InputStream is = activity.getAssets().open("menu.js");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole asset is read into memory in 4 KB chunks before it is decoded as UTF-8.
            while ((n = is.read(buf)) != -1) { bos.write(buf, 0, n); }
            is.close();
            String js = new String(bos.toByteArray(), "UTF-8");
            // The null callback means the script's return value is discarded.
            v.evaluateJavascript(js, null);
        } catch (Throwable t) { }
    }
}

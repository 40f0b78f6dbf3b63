/*
 * Checks the game page in MainActivity's WebView under Robolectric. setUp builds the activity,
 * calls MainActivity.loadGame directly and keeps the WebView's client. Each test then calls that
 * client, the chrome client or the JavaScript bridge by hand with fake requests and errors, and
 * reads the results from the WebView and activity shadows. URLs under the probe URL act as the
 * game's host, and any other host acts as an outside link. No server is used: bundled files come
 * from the app's assets.
 */
package com.valtenex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.core.FileChooserClient;
import app.core.GameWebViewClient;
import app.core.NetUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Jobs 5 to 8: the game page, its bundled files, links, menu and bridge, file upload, back key. */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {
    private MainActivity activity;
    private WebViewClient client;

    @Before
    public void loadTheGameBehindTheGate() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup alone leaves the activity on its start screen, as StartGateTest shows, so the game
        // is loaded directly; the first test checks what this load sets up.
        MainActivity.loadGame(activity);
        client = shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void loadGameLoadsTheGameUrlWithTheAppsClients() {
        assertEquals(NetUtil.gameUrl(), shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.statusScreen.getVisibility());
        assertTrue(client instanceof GameWebViewClient);
        assertTrue(shadowOf(activity.webView).getWebChromeClient() instanceof FileChooserClient);
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        // The user agent must end with the app's own marker appended to the WebView's default
        // string.
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" ValteNexMobile/2.4.6"));
    }

    @Test
    public void gameHostRequestsAreAnsweredFromBundledAssetsOnly() throws Exception {
        // A game-host path under juego/ is answered from the assets folder game/ with
        // byte-identical content, typed text/css in utf-8.
        WebResourceResponse css = client.shouldInterceptRequest(activity.webView,
                request(gameFile("juego/styles/main.css"), false));
        assertEquals("text/css", css.getMimeType());
        assertEquals("utf-8", css.getEncoding());
        try (InputStream asset = activity.getAssets().open("game/styles/main.css")) {
            assertArrayEquals(asset.readAllBytes(), css.getData().readAllBytes());
        }
        // Returning null lets the WebView load the request itself; this happens both for
        // img/no.png on the game host and for any path on another host.
        assertNull(client.shouldInterceptRequest(activity.webView, request(gameFile("img/no.png"), false)));
        assertNull(client.shouldInterceptRequest(activity.webView,
                request("https://otro.example.org/styles/main.css", false)));
    }

    @Test
    public void gameLinksStayAndOtherHostsOpenOutside() {
        // A game-host link returns false and stays in the WebView with no activity started.
        // Another host returns true, and its URL is handed to an ACTION_VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(gameFile("mapa.php"), true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://otro.example.org/", true)));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://otro.example.org/", view.getDataString());
    }

    @Test
    public void finishedPageGetsTheMenuAndBridgeThatShareAndExit() throws Exception {
        // Fires the page-finished callbacks; loadGame is then called again and the looper idled
        // before the last evaluated script is compared with the bundled menu.js.
        shadowOf(activity.webView).performSuccessfulPageLoadClientCallbacks();
        MainActivity.loadGame(activity);
        shadowOf(Looper.getMainLooper()).idle();
        try (InputStream menu = activity.getAssets().open("menu.js")) {
            assertEquals(new String(menu.readAllBytes(), "UTF-8"),
                    shadowOf(activity.webView).getLastEvaluatedJavascript());
        }
        // The bridge is registered under the name AstroBridge, and the test calls its methods as
        // page script would.
        AstroBridge bridge = (AstroBridge) shadowOf(activity.webView).getJavascriptInterface("AstroBridge");

        // compartir starts an ACTION_SEND whose text contains the given URL.
        bridge.compartir(NetUtil.gameUrl(), "Mi aldea");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(NetUtil.gameUrl()));

        // salir stops EstadoService and finishes the activity.
        bridge.salir();
        assertEquals(EstadoService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainFrameErrorReloadsTwiceThenShowsTheErrorAndRetries() {
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "sin respuesta"; }
        };
        // An error on a subresource request does not count against the page: webReady stays true.
        client.onReceivedError(activity.webView, request(gameFile("img/a.png"), false), error);
        assertTrue(activity.webReady);

        // Each of the first two main-frame errors leads to one reload within 2.5 seconds of looper
        // time, so the reload count reads 1, then 2.
        for (int i = 1; i <= 2; i++) {
            client.onReceivedError(activity.webView, request(NetUtil.gameUrl(), true), error);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertEquals(i, shadowOf(activity.webView).getReloadInvocations());
        }
        // The third error does not reload; it shows the game-error title, the retry button and a
        // pending retry runnable.
        client.onReceivedError(activity.webView, request(NetUtil.gameUrl(), true), error);
        assertEquals(activity.getString(R.string.s_game_err), activity.titleView.getText().toString());
        assertEquals(View.VISIBLE, activity.retryButton.getVisibility());
        assertNotNull(activity.retryRunnable);
    }

    @Test
    public void fileChooserHandsTheChosenFileOrNoneToThePage() {
        Uri chosen = Uri.parse("content://docs/foto.png");
        Uri[][] received = new Uri[1][];
        // The callback stores what the page would receive, so received[0] shows both the chosen
        // file and a later null.
        ValueCallback<Uri[]> callback = uris -> received[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        ShadowActivity shadow = shadowOf(activity);

        // Returning true means the app took the callback. The picker is started with request code
        // 4242, and a result for that code is passed back to the callback.
        assertTrue(chrome.onShowFileChooser(activity.webView, callback, params));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(4242, picker.requestCode);
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[] {chosen}, received[0]);

        // A cancelled pick with no data hands null to the callback, overwriting the earlier
        // result.
        chrome.onShowFileChooser(activity.webView, callback, params);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void backKeyGoesBackInTheGamesHistory() {
        // With history available, Back steps the WebView back once and keeps the activity open.
        shadowOf(activity.webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    private static String gameFile(String path) {
        // Game-host URLs are built on NetUtil.probeUrl(), so every path here is relative to it.
        return NetUtil.probeUrl() + path;
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // hasGesture follows mainFrame so main-frame requests look user-initiated, as link clicks
        // are; every request is a GET with no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return mainFrame; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

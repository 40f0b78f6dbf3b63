/*
 * Exposes two methods to page JavaScript under the name AstroBridge. One opens the system share
 * sheet with a name and a link; the other stops EstadoService and closes every activity in the
 * app's task affinity. Errors in both are swallowed, so page scripts never see an exception.
 */
package com.valtenex.game;

import android.content.Intent;
import android.webkit.JavascriptInterface;

public class AstroBridge {

    private final MainActivity activity;

    public AstroBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void compartir(String url, String nombre) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, "Juega ValteNex: " + nombre + "\n" + url);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        } catch (Throwable t) {
            // se ignora el error
        }
    }

    @JavascriptInterface
    public void salir() {
        try {
            activity.stopService(new Intent(activity, EstadoService.class));
            activity.finishAffinity();
        } catch (Throwable t) {
            // se ignora el error
        }
    }
}

/*
 * Negative button of the update dialog: it declines the update and loads the game without
 * downloading.
 */
package app.core;

import android.content.DialogInterface;

import com.valtenex.game.MainActivity;

public final class ExitClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.loadGame(this.activity);
    }
}

/*
 * Handles taps on status-screen buttons, with the action fixed at construction. Action 0 loads the
 * game, 1 restarts the check unless the web view is ready, and 2 deals with install permission.
 * Any other value closes the app's task.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.valtenex.game.MainActivity;

public final class ButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int action;

    public ButtonClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                MainActivity.loadGame(activity);
                break;
            }
            case 1: {
                // Ignored once webReady is set, so a late tap does not start another check.
                if (!activity.webReady) {
                    activity.startCheck(true);
                }
                break;
            }
            case 2: {
                // On Android 8.0 and later this opens the per-app setting for installing unknown
                // apps and sets updatePending. If that screen can't be started, or on older
                // versions, it goes straight to openUpdateInstaller.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Intent settingsIntent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(settingsIntent);
                        activity.updatePending = true;
                    } catch (Exception e) {
                        activity.openUpdateInstaller();
                    }
                } else {
                    activity.openUpdateInstaller();
                }
                break;
            }
            default: {
                // finishAffinity finishes this activity and those below it in the same task.
                activity.finishAffinity();
                break;
            }
        }
    }
}

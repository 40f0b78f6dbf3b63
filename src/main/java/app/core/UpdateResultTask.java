/*
 * Applies an update-check outcome on the UI thread. Codes 0, 1 and 2 (no newer version, unreadable
 * version info, server reachable without version info) all load the game. Any other code shows the
 * check error and schedules a retry.
 */
package app.core;

import com.valtenex.game.MainActivity;
import com.valtenex.game.R;

public final class UpdateResultTask implements Runnable {
    public final UpdateCheckTask task;
    public final int status;

    public UpdateResultTask(UpdateCheckTask task, int status) {
        this.status = status;
        this.task = task;
    }

    @Override
    public final void run() {
        switch (status) {
            case 0: {
                MainActivity.loadGame(task.activity);
                break;
            }
            case 1: {
                MainActivity.loadGame(task.activity);
                break;
            }
            case 2: {
                MainActivity.loadGame(task.activity);
                break;
            }
            default: {
                // Only an unreachable server keeps the user on the status screen, with
                // scheduleRetry arranging the next check.
                MainActivity act = task.activity;
                act.showStatus(act.getString(R.string.s_check_err), null, false, 0, true, false, false);
                task.activity.scheduleRetry();
                break;
            }
        }
    }
}

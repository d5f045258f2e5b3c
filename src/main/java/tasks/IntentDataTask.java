/*
 * Carries a map for MainActivity and, when run, stores it in the activity's pendingData field if
 * kind is 8. Any other kind does nothing.
 */
package tasks;

import com.altalin.enact.MainActivity;

import java.util.Map;

/** Posted to MainActivity's UI thread; kind selects what it does with the data. */
public final class IntentDataTask implements Runnable {
    private final MainActivity activity;
    private final Map data;
    private final int kind;

    public IntentDataTask(MainActivity activity, Map data, int kind) {
        this.activity = activity;
        this.data = data;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            // 8: intent data, left in pendingData until the Flutter side takes it.
            case 8:
                // Replaces any map the Flutter side has not yet taken, so only the latest one is
                // kept.
                activity.pendingData = data;
                break;
        }
    }
}

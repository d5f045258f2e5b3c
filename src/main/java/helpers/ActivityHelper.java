/*
 * Keeps one Activity, fixed at construction in a final field that is never reassigned.
 */
package helpers;

import android.app.Activity;

/** Built with the activity it serves, and keeps it. */
public final class ActivityHelper {
    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}

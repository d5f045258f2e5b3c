/*
 * Checks that the application starts the push SDK only after the Flutter privacy flag is stored as
 * accepted. It tells whether the SDK started by looking for a ready line under the MobPush log
 * tag.
 */
package com.altalin.enact;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnglesApplicationTest {
    /**
     * True if any line logged so far under tag MobPush contains the ready step text.
     */
    private static boolean readyLogged() {
        return ShadowLog.getLogsForTag("MobPush").stream()
                .anyMatch(log -> log.msg.contains("step=application_initialize status=ready"));
    }

    @Test
    public void pushStartsOnlyAfterConsent() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AnglesApplication);
        // Robolectric has already run onCreate before the test, with no consent stored, so no
        // ready line is expected yet.
        assertFalse(readyLogged());

        // Flutter's shared_preferences plugin keeps its keys, prefixed with flutter., in this
        // file. commit writes at once, so the second onCreate sees the flag.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean("flutter.push_privacy_accepted_v1", true).commit();
        app.onCreate();
        assertTrue(readyLogged());
    }
}

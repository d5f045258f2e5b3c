/*
 * Stand-in for the push service's SDK. Its maker serves it only from its own repository, which is
 * not reachable here, and the push service is not rebuilt: this keeps the consent and the context
 * that the app hands it, and does nothing more.
 */
package com.mob;

import android.content.Context;

public final class MobSDK {
    private static boolean policyGranted;
    private static Context context;

    private MobSDK() {
    }

    /** The callback is only ever null in this app. */
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
        // The callback is ignored here, whereas the real SDK reports the result through it.
        policyGranted = granted;
    }

    public static void init(Context appContext) {
        context = appContext;
    }
}

/*
 * Starts the Mob push SDK when the app launches, but only if Flutter's stored preferences show
 * that the push privacy policy was accepted.
 */
package com.altalin.enact;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.mob.MobSDK;

public final class AnglesApplication extends Application {
  @Override
  public final void onCreate() {
    super.onCreate();
    final SharedPreferences prefs = this.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
    // A missing key reads as false, so the SDK stays off until the flag is written.
    if (!prefs.getBoolean("flutter.push_privacy_accepted_v1", false)) {
      return;
    }
    MobSDK.submitPolicyGrantResult(true, null);
    MobSDK.init(this);
    Log.i("MobPush", "\u2705 [mobpush] step=application_initialize status=ready");
  }
}

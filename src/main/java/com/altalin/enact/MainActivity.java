/*
 * Turns incoming intents into a key-value map for the UI thread, and controls call-style audio
 * routing and app-store lookup for this activity. onNewIntent stores the new intent and hands it
 * to dispatchIntentData, which posts the collected data as an IntentDataTask. routeAudioOutput
 * puts the AudioManager into communication mode and picks speaker or earpiece. resetAudioState
 * releases the MediaPlayer and restores normal mode, and onDestroy calls it so the routing does
 * not outlive the activity. findStoreTarget resolves a store key to an installed store package
 * plus a details URI for this app.
 */
package com.altalin.enact;

import tasks.IntentDataTask;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BaseBundle;
import android.os.Build;

import helpers.ActivityHelper;

import text.StringHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import strings.TextTrimmer;

import channels.MessageChannel;

import store.StoreTarget;

import activities.BaseActivity;

public final class MainActivity extends BaseActivity {
    public final ActivityHelper activityHelper = new ActivityHelper(this);

    public MessageChannel methodChannel;
    public MessageChannel eventChannel;

    public MediaPlayer mediaPlayer;
    public String currentUrl;
    public boolean speakerphoneEnabled;
    public boolean communicationActive;
    public Object pendingData;

    public static final int UNSET_STATE = 0;

    /**
     * Builds the map in two passes, data URL first and extras second, so an extra whose key is
     * "url" overwrites the trimmed data string; the LinkedHashMap keeps that insertion order for
     * the task.
     */
    public final void dispatchIntentData(Intent intent) {
        if (intent == null) return;

        Map map = new LinkedHashMap();

        String dataString = intent.getDataString();
        if (dataString != null) {
            putUrl:
            {
                String url = TextTrimmer.trim(dataString).toString();

                if (url == null) break putUrl;

                // A data string that trims to nothing is treated as absent, so no "url" entry is
                // added.
                if (url.length() <= 0) url = null;

                if (url == null) break putUrl;

                map.put("url", url);
            }
        }

        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            Iterable<String> keys = extras.keySet();
            if (keys != null) {
                for (String key : keys) {
                    Object value;

                    BaseBundle keyExtras = intent.getExtras();
                    if (keyExtras != null) {
                        value = keyExtras.get(key);
                    } else {
                        value = null;
                    }

                    // Only these six boxed scalar types are copied; a null value fails every
                    // instanceof test, and Bundles, arrays or Parcelables are dropped without
                    // notice.
                    if (value instanceof String || value instanceof Boolean || value instanceof Integer
                            || value instanceof Long || value instanceof Double || value instanceof Float) {
                        map.put(key, value);
                    }
                }
            }
        }

        // With no usable data, such as an intent holding only a Parcelable extra, no task is
        // posted at all.
        if (!map.isEmpty()) {
            runOnUiThread(new IntentDataTask(this, map, 8));
        }
    }

    /**
     * Undoes routeAudioOutput and drops playback. The player is released before the field is
     * cleared, then the communication device (API 31 and up), the speakerphone and the mode are
     * reset in that order.
     */
    public final void resetAudioState() {
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            player.release();
        }

        mediaPlayer = null;
        currentUrl = null;

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Calling getClass() on the service throws a NullPointerException here if no AudioManager
        // is returned.
        audioManager.getClass();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice();
        }

        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Returns whether the requested route took effect. On API 31 and up it uses the first
     * available communication device whose type matches the request; if none matches, it falls
     * through to the speakerphone flag as on older versions.
     */
    public final boolean routeAudioOutput(boolean useSpeaker) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        audioManager.getClass();

        // The mode switch is not rolled back when routing fails; only resetAudioState returns to
        // MODE_NORMAL.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int targetType = useSpeaker ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            AudioDeviceInfo targetDevice = null;

            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
            devices.getClass();

            Iterator<AudioDeviceInfo> iterator = devices.iterator();

            while (true) {
                if (!iterator.hasNext()) break;

                AudioDeviceInfo device = iterator.next();

                if (device.getType() == targetType) {
                    targetDevice = device;
                    break;
                }
            }

            if (targetDevice != null) {
                return audioManager.setCommunicationDevice(targetDevice);
            }
            // No matching communication device: fall back to the speakerphone flag
        }

        audioManager.setSpeakerphoneOn(useSpeaker);
        // Reading the flag back reports the real outcome: asking for the speaker but finding
        // isSpeakerphoneOn() still false returns false.
        return audioManager.isSpeakerphoneOn() == useSpeaker;
    }

    /**
     * Resolves in three stages, each of which can return null. The first switch maps the store key
     * to a package, the second builds a URI for this app's details page, and a final check
     * confirms the package is installed. A null storeName throws a NullPointerException in the
     * switch, and an unlisted key returns null.
     */
    public final StoreTarget findStoreTarget(String storeName) {
        String packageName = null;

        switch (storeName) {
            case "huawei":
                packageName = "com.huawei.appmarket";
                break;
            case "google_play":
                packageName = "com.android.vending";
                break;
            case "vivo":
                packageName = "com.bbk.appstore";
                break;
            case "oppo": {
                // The two packages are tried in order and the first one installed wins; if neither
                // is installed, packageName stays null and the method returns null.
                String[] candidates = new String[]{"com.heytap.market", "com.oppo.market"};
                for (String pkg : candidates) {
                    try {
                        getPackageManager().getPackageInfo(pkg, 0);
                        packageName = pkg;
                        break;
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                break;
            }
            case "xiaomi":
                packageName = "com.xiaomi.market";
                break;
            case "tencent":
                packageName = "com.tencent.android.qqdownloader";
                break;
        }

        if (packageName == null) return null;

        String uri = null;

        switch (storeName) {
            case "huawei":
                // getPackageName() is this app's own package, so the URI points at this app's
                // listing.
                uri = StringHelper.concat("appmarket://details?id=", getPackageName());
                break;
            case "google_play":
                uri = StringHelper.concat("market://details?id=", getPackageName());
                break;
            case "vivo":
                uri = StringHelper.concat("market://details?id=", getPackageName());
                break;
            case "oppo":
                uri = StringHelper.concat("market://details?id=", getPackageName());
                break;
            case "xiaomi":
                uri = StringHelper.concat("mimarket://details?id=", getPackageName());
                break;
            case "tencent":
                uri = StringHelper.concat("tmast://appdetails?packagename=", getPackageName());
                break;
        }

        if (uri == null) return null;

        // A store that is known but not installed yields null, so callers only receive targets
        // whose package is present.
        try {
            getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageName = null;
        }

        if (packageName == null) return null;

        return new StoreTarget(packageName, uri);
    }

    @Override
    public final void onDestroy() {
        resetAudioState();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        intent.getClass();
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls see this intent instead of the launch intent,
        // before its data is dispatched.
        setIntent(intent);
        dispatchIntentData(intent);
    }
}

/*
 * Drives MainActivity under Robolectric and covers its launcher entry, new-intent data handed to
 * pendingData, audio routing and its reset on destroy, and store lookup. Each test launches a
 * fresh activity through launch(). Shadows of AudioManager and PackageManager stand in for audio
 * devices and installed apps.
 */
package com.altalin.enact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;

import store.StoreTarget;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read after each action to see the mode, speakerphone state and communication device the
     * activity left.
     */
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);

    /** Launches MainActivity as the launcher does, from the manifest's launcher intent. */
    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static AudioDeviceInfo device(int type) {
        // Only the type is set, because the activity picks devices by type and the tests check
        // which instance it chose.
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with the shadow package manager so that the activity's
        // installed-app check can find it.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void launcherStartsMainActivity() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage("com.altalin.enact");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        assertTrue(launch().get().isResumed());
    }

    @Test
    public void newIntentLeavesItsDataForTheFlutterSide() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        // Blank padding around the URI tests trimming. The extras mix kinds that the expected map
        // keeps (string, boolean, int, long, double, float) with kinds it drops (int array,
        // Bundle, char).
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("  enact://open/42 \n"))
                .putExtra("s", "text").putExtra("b", true).putExtra("i", 1).putExtra("l", 2L)
                .putExtra("d", 3.5).putExtra("f", 4.5f)
                .putExtra("chars", new int[] {1}).putExtra("bundle", new Bundle()).putExtra("c", 'c');
        controller.newIntent(intent);

        // The activity must also replace its current intent with the new one.
        assertSame(intent, activity.getIntent());
        Map<String, Object> expected = new HashMap<>();
        expected.put("url", "enact://open/42");
        expected.put("s", "text");
        expected.put("b", true);
        expected.put("i", 1);
        expected.put("l", 2L);
        expected.put("d", 3.5);
        expected.put("f", 4.5f);
        Map<?, ?> data = (Map<?, ?>) activity.pendingData;
        assertEquals(expected, data);
        // assertEquals ignores order, so this line separately requires url to come first when the
        // map is iterated.
        assertEquals("url", data.keySet().iterator().next());

        // Clearing pendingData first shows that a URI which is blank after trimming stores nothing
        // at all, not even an empty map.
        activity.pendingData = null;
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("   ")));
        assertNull(activity.pendingData);
    }

    @Test
    public void audioFallsBackToSpeakerphoneWithoutACommunicationDevice() {
        MainActivity activity = launch().get();
        // Only an earpiece is available, so no speaker-type device can be chosen.
        shadowOf(audioManager).setAvailableCommunicationDevices(
                Arrays.asList(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));

        // The fallback still reports true. The mode goes to in-communication and the speakerphone
        // switch is used in place of a communication device.
        assertTrue(activity.routeAudioOutput(true));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(audioManager.isSpeakerphoneOn());
        assertNull(audioManager.getCommunicationDevice());
    }

    @Test
    public void audioRoutesToTheFirstMatchingDeviceAndResetsOnDestroy() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        // Two speaker devices follow the earpiece, and assertSame below shows that the first one
        // is picked, not the last.
        shadowOf(audioManager).setAvailableCommunicationDevices(Arrays.asList(
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), speaker,
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)));

        assertTrue(activity.routeAudioOutput(true));
        assertSame(speaker, audioManager.getCommunicationDevice());
        // Once a communication device is set, the speakerphone stays off.
        assertFalse(audioManager.isSpeakerphoneOn());

        // A player, a URL and speakerphone on give destroy some state to undo.
        MediaPlayer player = new MediaPlayer();
        activity.mediaPlayer = player;
        activity.currentUrl = "https://example.com/a.mp3";
        audioManager.setSpeakerphoneOn(true);
        // After pause, stop and destroy, the player must be released (END state), both fields
        // cleared, and audio back to normal mode with no device and speakerphone off.
        controller.pause().stop().destroy();

        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(activity.mediaPlayer);
        assertNull(activity.currentUrl);
        assertNull(audioManager.getCommunicationDevice());
        assertFalse(audioManager.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void storeTargetNeedsTheStoreAppInstalled() {
        MainActivity activity = launch().get();
        // Only Play and the Oppo market are installed.
        install("com.android.vending");
        install("com.oppo.market");

        StoreTarget play = activity.findStoreTarget("google_play");
        assertEquals("com.android.vending", play.packageName);
        assertEquals("market://details?id=com.altalin.enact", play.uri);
        assertEquals("com.oppo.market", activity.findStoreTarget("oppo").packageName);
        // Names whose store app is not installed, or that the activity does not map, give null
        // rather than throwing.
        assertNull(activity.findStoreTarget("huawei"));
        assertNull(activity.findStoreTarget("nokia"));
    }
}

/*
 * Checks that the NetworkInfo and DeviceIdBridge calls the game makes read their answers from the
 * device. Each test starts the game with Game.start and then sets device state through Robolectric
 * shadows and qualifiers before calling.
 */
package com.lorlarix.haeginmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.lorlarix.security.DeviceIdBridge;
import com.unity3d.player.Game;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void vpnIsReadFromTheActiveNetwork() {
        ConnectivityManager connectivity = (ConnectivityManager) Game.start().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // An active network without the VPN transport reports false.
        assertFalse(NetworkInfo.isVPNActive());

        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        assertTrue(NetworkInfo.isVPNActive());

        // With no active network the answer is false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkInfo.isVPNActive());
    }

    @Test
    @Config(qualifiers = "ko-rKR-w360dp-h640dp-xxhdpi")
    public void deviceFactsComeFromTheDevice() {
        Activity activity = Game.start();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("KT");
        assertEquals("KT", NetworkInfo.getNetworkOperatorName());
        // The qualifiers give 360x640 dp at xxhdpi (3x), so the expected pixel size is 1080x1920.
        assertEquals(1080, NetworkInfo.getDisplayWidth());
        assertEquals(1920, NetworkInfo.getDisplayHeight());
        assertEquals("ko", NetworkInfo.NativeGetISO639Code(2));
        assertEquals("kor", NetworkInfo.NativeGetISO639Code(3));

        // A language with no code falls back to English.
        activity.getResources().getConfiguration().setLocales(LocaleList.forLanguageTags("und"));
        assertEquals("en", NetworkInfo.NativeGetISO639Code(2));
        assertEquals("eng", NetworkInfo.NativeGetISO639Code(3));

        NetworkInfo.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationLocksToTheCurrentSideAndUnlocks() {
        Activity activity = Game.start();
        // The flag is set first to show that unlocking clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        NetworkInfo.lockDeviceRotation(true);
        // Default portrait configuration, so locking picks the sensor portrait orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());

        NetworkInfo.lockDeviceRotation(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    @Test
    @Config(qualifiers = "land")
    public void rotationLocksToLandscapeInLandscape() {
        Activity activity = Game.start();
        NetworkInfo.lockDeviceRotation(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void deviceIdsAreTheSsaidAndTheOsUser() {
        // With no current activity, the SSAID is an empty string.
        UnityPlayer.currentActivity = null;
        assertEquals("", DeviceIdBridge.getSsaid());

        Activity activity = Game.start();
        // With no ANDROID_ID set, the SSAID is still empty.
        assertEquals("", DeviceIdBridge.getSsaid());
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", DeviceIdBridge.getSsaid());

        ShadowProcess.setUid(1010123);
        // The OS user is uid / 100000, the platform's per-user uid range, so 1010123 gives 10.
        assertEquals(10, DeviceIdBridge.getOsUser());
    }
}

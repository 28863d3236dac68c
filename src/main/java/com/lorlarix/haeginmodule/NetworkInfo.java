package com.lorlarix.haeginmodule;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Network and device information utilities for Android native functions.
 * Provides VPN detection, carrier info, display metrics, and UI controls.
 */
public class NetworkInfo
{
    /**
     * Checks if VPN connection is active.
     *
     * @return true if VPN is active
     */
    public static boolean isVPNActive() {
        ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network activeNetwork = connectivityManager.getActiveNetwork();
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
        // No active network means no VPN either
        if (networkCapabilities == null) {
            return false;
        }
        // Only the active network is checked; a VPN on any other network is not reported.
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }
    
    /**
     * Gets the network operator name (carrier/SIM provider).
     *
     * @return Network operator name or empty string
     */
    public static String getNetworkOperatorName()
    {
        try {
            // Any exception here, including a null service, yields "" instead of reaching Unity.
            TelephonyManager telephonyManager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperatorName = telephonyManager.getNetworkOperatorName();
            if (networkOperatorName == null) {
                return "";
            }
            return networkOperatorName;
        } 
        catch(Exception e) 
        {
            return "";
        }
    }
    
    /**
     * Gets the display width in pixels.
     *
     * @return Display width in pixels
     */
    public static int getDisplayWidth()
    {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getRealMetrics covers the whole display including system bars, so it can exceed the
            // app window.
            UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        } catch(Exception e) {
            // 0 means the size could not be read; callers must not divide by it.
            return 0;            
        }
    }
    
    /**
     * Gets the display height in pixels.
     *
     * @return Display height in pixels
     */
    public static int getDisplayHeight()
    {
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Gets the ISO 639 language code for the device's current locale.
     *
     * @param length 2 for a 2-letter code, 3 for a 3-letter code
     * @return Lowercase language code
     */
    public static String NativeGetISO639Code(int length) {
        try {
            LocaleList locales = UnityPlayer.currentActivity.getResources().getConfiguration().getLocales();
            // Only the first, highest-priority locale is used.
            Locale locale = locales.get(0);

            // Any length other than 3 is treated as 2. A language with no 2-letter code, such as
            // "fil", gets the English default rather than a cut code.
            if (length == 3) {
                // 3-letter code
                return locale.getISO3Language().substring(0, 3);
            } else {
                // ISO 639-1 (2 characters)
                String language = locale.getLanguage();
                return language.length() == 2 ? language : "en";
            }
        } catch (Exception e) {
            // A code shorter than the requested length makes substring throw, so this English
            // default is returned instead.
            return length == 3 ? "eng" : "en";
        }
    }

    /**
     * Shows a short toast message.
     *
     * @param message Text to display in the toast
     */
    public static void showToast(String message) 
    {
        // Runs on the caller's thread, so that thread needs a Looper (the UI thread has one).
        Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Locks rotation to the current orientation, or releases the lock.
     *
     * @param value true to lock, false to unlock
     */
    public static void lockDeviceRotation(boolean value) 
    {
        // Posted to the UI thread so the orientation change happens there, whatever thread Unity
        // calls from.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if(value) {            
                    // Locks to the current side: landscape allows both landscape directions, and
                    // anything else locks to sensor portrait.
                    if (UnityPlayer.currentActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        UnityPlayer.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    else {
                        UnityPlayer.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }
                }
                else {
                    // Unlocking also clears FLAG_NOT_TOUCHABLE; locking never sets it. FULL_USER
                    // then follows the user's rotation setting.
                    UnityPlayer.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);                
                    UnityPlayer.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
                }
            }
        });        
    }
}

/*
 * Stand-in for an ad-safety SDK's touch hook, which no registry serves: it logs each touch.
 */
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdkPackage, MotionEvent event) {
        Log.d("DetectTouchUtils", sdkPackage + " " + event);
    }
}

package com.lorlarix.security;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * 기기·OS 사용자 식별 정보를 제공한다. 모든 진입점은 예외를 던지지 않는다 — 실패 시
 * 안전한 기본값을 돌려준다.
 */
public final class DeviceIdBridge {
    private static final String TAG = "!Unity! !LorlarixSecurity!";

    private static final int PER_USER_RANGE = 100000;

    private DeviceIdBridge() {}

    /** Settings.Secure.ANDROID_ID. 조회에 실패하거나 값이 null이면 빈 문자열. */
    public static String getSsaid() {
        try {
            // A null currentActivity throws here, and the catch turns that into an empty string
            // like any other failure.
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            String ssaid = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            return ssaid != null ? ssaid : "";
        } catch (Throwable error) {
            Log.w(TAG, "getSsaid failed: " + error);

            return "";
        }
    }

    /** 실행 중 OS 사용자 식별자(UID를 사용자당 UID 범위로 나눈 값). */
    public static int getOsUser() {
        // Integer division drops the per-app part: UID 1010123 gives user 10, and UID 10123 gives
        // user 0.
        return android.os.Process.myUid() / PER_USER_RANGE;
    }
}

package com.lorlarix.AgeSignals;

import android.util.Log;

import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Bridge class for Google Play Age Signals integration with Unity.
 * Calls Google Play Age Signals API and sends results back to Unity via JSON.
 */
public class AgeSignalBridge {
    private static final String TAG = "!Unity! !AgeSignals!";
    private static final String OBJECT_NAME = "LorlarixAgeSignalsReceiver";
    private static final String METHOD_NAME = "OnAgeSignals";

    /**
     * Converts AgeSignalsResult to JSON string
     * @param r AgeSignalsResult object
     * @return JSON string representation
     */
    private static String toJson(AgeSignalsResult r) {
        // If any getter or put throws, the exception is only logged, the remaining fields are left
        // out, and the partial object is still returned.
        JSONObject o = new JSONObject();
        try {
            o.put("ageLower", r.ageLower());
            o.put("ageUpper", r.ageUpper());
            o.put("installId", r.installId());
            o.put("userStatus", r.userStatus());
            o.put("mostRecentApprovalDate", r.mostRecentApprovalDate());
        } catch (Exception ex) { Log.d(TAG, ex.toString()); }
        return o.toString();
    }
    
    /**
     * Checks age signals from Google Play.
     * Called from Unity to request age verification data.
     */
    public static void CheckAgeSignals()
    {
        Log.d(TAG, "Checking Age Signals from Unity...");
        // A new manager is created on every call, bound to the current Unity activity.
        AgeSignalsManager ageSignalsManager =
                AgeSignalsManagerFactory.create(UnityPlayer.currentActivity);
        ageSignalsManager.checkAgeSignals(
                AgeSignalsRequest.builder().build()
        )
        .addOnSuccessListener(result -> {
            Log.d(TAG, "OnSuccessListener " + result.userStatus().toString());
            UnityPlayer.UnitySendMessage(OBJECT_NAME, METHOD_NAME, toJson(result));
        })
        .addOnFailureListener(error -> {
            Log.d(TAG, "OnSuccessListener " + error.toString());
            // Failure goes to the same receiver method as success, with an empty string instead of
            // JSON, so the receiver must treat an empty payload as failure.
            UnityPlayer.UnitySendMessage(OBJECT_NAME, METHOD_NAME, "");
        });

    }
}

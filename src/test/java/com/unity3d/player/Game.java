package com.unity3d.player;

import android.app.Activity;

import com.google.firebase.URLSchemeMessagingUnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** The game's side in tests: its activity and the messages it receives. */
public final class Game {
    private Game() {}

    /** Launches the game's activity, which makes itself UnityPlayer.currentActivity. */
    public static Activity start() {
        return Robolectric.buildActivity(URLSchemeMessagingUnityPlayerActivity.class).setup().get();
    }

    /** Every message the game received, as "object.method: message". */
    public static List<String> messages() {
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    /** The last message sent to object.method, or null. */
    public static String last(String objectMethod) {
        String found = null;
        for (String message : messages()) {
            if (message.startsWith(objectMethod + ": ")) {
                found = message.substring(objectMethod.length() + 2);
            }
        }
        return found;
    }
}

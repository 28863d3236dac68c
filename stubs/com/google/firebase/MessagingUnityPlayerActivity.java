/*
 * Stand-in for Firebase's Unity messaging activity: nothing of it is called beyond being the
 * Unity player's activity.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}

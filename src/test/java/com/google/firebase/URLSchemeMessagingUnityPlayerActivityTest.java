/*
 * Checks that the activity passes only view intents carrying a link on to the game, and that each
 * touch on it is logged. Intents are delivered to the set-up activity through newIntent, and Game
 * collects the messages the game receives.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.unity3d.player.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class URLSchemeMessagingUnityPlayerActivityTest {
    private static final String LINK = "com.lorlarix.playtogether://invite?code=42";

    @Test
    public void deepLinkOpensTheGameAndReachesIt() {
        ActivityController<URLSchemeMessagingUnityPlayerActivity> controller =
                Robolectric.buildActivity(URLSchemeMessagingUnityPlayerActivity.class).setup();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        // The manifest routes the link to the running game.
        assertEquals(URLSchemeMessagingUnityPlayerActivity.class.getName(), controller.get().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);

        // A send intent with the link and a view intent without data must send nothing.
        controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse(LINK)));
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertTrue(Game.messages().isEmpty());

        controller.newIntent(view);
        // Exactly one message reaches the game, in the form receiver.method: argument.
        assertEquals("[LorlarixURLScheme.OnURLScheme: " + LINK + "]", Game.messages().toString());
    }

    @Test
    public void everyTouchIsReported() {
        long now = SystemClock.uptimeMillis();
        // A single down event at (10, 20) must add exactly one entry under the DetectTouchUtils
        // tag.
        Game.start().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
        assertEquals(1, ShadowLog.getLogsForTag("DetectTouchUtils").size());
    }
}

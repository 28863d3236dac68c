/*
 * Forwards the URI of view intents delivered to the running activity to URLSchemePlugin as a
 * string, and reports every touch to DetectTouchUtils before normal dispatch.
 */
package com.google.firebase;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import com.lorlarix.haeginmodule.urlscheme.URLSchemePlugin;
import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

import java.util.Objects;

public class URLSchemeMessagingUnityPlayerActivity extends MessagingUnityPlayerActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d("Unity URLSchemeActivity", "here " + intent.getAction());

        try {
            // Objects.equals tolerates a null action, and only ACTION_VIEW intents with non-null
            // data are forwarded.
            if (Objects.equals(intent.getAction(), Intent.ACTION_VIEW)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    Log.d("Unity URLSchemeActivity", "urlscheme " + uri.toString());
                    URLSchemePlugin.instance().setUrlScheme(uri.toString());
                }
            }
        } catch(Exception e) {
            // Any exception while forwarding is only logged, so it never propagates out of
            // onNewIntent.
            Log.d("Unity URLSchemeActivity", e.toString());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent p_event) {
        // Reported before super, so every event is seen whether or not a view consumes it.
        DetectTouchUtils.activityOnTouch("com.google.firebase", p_event);
        return super.dispatchTouchEvent(p_event);
    }

}

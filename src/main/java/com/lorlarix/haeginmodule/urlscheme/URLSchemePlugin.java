package com.lorlarix.haeginmodule.urlscheme;

import com.unity3d.player.UnityPlayer;

/**
 * Hands the deep links that the activity receives to the game.
 */
public class URLSchemePlugin {
    private static final URLSchemePlugin INSTANCE = new URLSchemePlugin();

    private URLSchemePlugin() {}

    public static URLSchemePlugin instance() {
        return INSTANCE;
    }

    public void setUrlScheme(String url) {
        UnityPlayer.UnitySendMessage("LorlarixURLScheme", "OnURLScheme", url);
    }
}

/*
 * Forwards each MediaPlayer error, together with the captured f$0 instance, to the static d.b.
 */
package com.vungle.ads.internal.ui.view

import android.media.MediaPlayer

class `d$$ExternalSyntheticLambda3`(@JvmField val `f$0`: d) :
    MediaPlayer.OnErrorListener {
    override fun onError(mediaPlayer: MediaPlayer?, what: Int, extra: Int): Boolean {
        // The Boolean from d.b tells MediaPlayer whether the error counts as handled.
        return d.b(`f$0`, mediaPlayer, what, extra)
    }
}

/* Stand-in for Play Age Signals' AgeSignalsManagerFactory. */
package com.google.android.play.agesignals;

import android.content.Context;

public final class AgeSignalsManagerFactory {
    private AgeSignalsManagerFactory() {}

    public static AgeSignalsManager create(Context context) {
        return new AgeSignalsManager();
    }
}

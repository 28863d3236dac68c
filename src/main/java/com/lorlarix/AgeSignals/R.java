package com.lorlarix.AgeSignals;

/**
 * Resource class for Age Signals module.
 */
public final class R {

    private R() {
        // Private constructor to prevent instantiation
    }
}

package com.android.billingclient.api;

/** Test-only access to the store stand-in: only tests may pay. */
public final class TestStore {
    private TestStore() {}

    public static void reset() {
        PlayStore.reset();
    }

    public static void pay() {
        PlayStore.paid = true;
    }
}

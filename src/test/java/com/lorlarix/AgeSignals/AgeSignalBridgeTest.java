/*
 * Checks what CheckAgeSignals sends to the game's receiver: a JSON object of the account's age
 * signals, or an empty string when the check fails. The agesignals.data property points the check
 * at another data file.
 */
package com.lorlarix.AgeSignals;

import static org.junit.Assert.assertEquals;

import com.unity3d.player.Game;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AgeSignalBridgeTest {
    private static final String RECEIVER = "LorlarixAgeSignalsReceiver.OnAgeSignals";

    @Test
    public void theAccountsAgeSignalsReachTheGame() throws Exception {
        Game.start();
        AgeSignalBridge.CheckAgeSignals();
        // The last message for the receiver method must parse as a JSON object.
        JSONObject signals = new JSONObject(Game.last(RECEIVER));
        assertEquals(13, signals.getInt("ageLower"));
        assertEquals(15, signals.getInt("ageUpper"));
        assertEquals(1, signals.getInt("userStatus"));
        assertEquals("5f0c2a9e-7d41-4b8e-9a63-2c1d8e4f7b10", signals.getString("installId"));
        // Only the presence of the year in the approval date is checked, not its exact form.
        assertEquals(true, signals.getString("mostRecentApprovalDate").contains("2026"));
    }

    @Test
    public void aFailedCheckSendsAnEmptyMessage() throws Exception {
        File noData = File.createTempFile("age-signals", ".json");
        // An empty JSON object stands for a check that returns no signals.
        Files.writeString(noData.toPath(), "{}");
        System.setProperty("agesignals.data", noData.getPath());
        try {
            Game.start();
            AgeSignalBridge.CheckAgeSignals();
            assertEquals("", Game.last(RECEIVER));
        } finally {
            // Cleared in finally, so later tests read the data without the property.
            System.clearProperty("agesignals.data");
        }
    }
}

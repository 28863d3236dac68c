/*
 * Stand-in for Play Age Signals' manager and the Play service behind it: it answers from the
 * signed-in account's age data in age-signals.json (stubs/, on the class path), or in the file
 * that the system property "agesignals.data" names.
 */
package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AgeSignalsManager {
    AgeSignalsManager() {}

    public Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request) {
        try {
            JSONObject data = new JSONObject(readData());
            // The service fails for a user it has no age data for.
            if (data.length() == 0) {
                return Task.forException(new IllegalStateException("No age signals for this user"));
            }
            String date = data.optString("mostRecentApprovalDate", "");
            return Task.forResult(new AgeSignalsResult(
                    data.has("userStatus") ? data.getInt("userStatus") : null,
                    data.has("ageLower") ? data.getInt("ageLower") : null,
                    data.has("ageUpper") ? data.getInt("ageUpper") : null,
                    data.optString("installId", null),
                    date.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)));
        } catch (Exception error) {
            return Task.forException(error);
        }
    }

    private static String readData() throws Exception {
        String path = System.getProperty("agesignals.data");
        if (path != null) {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        }
        try (InputStream in = AgeSignalsManager.class.getResourceAsStream("/age-signals.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

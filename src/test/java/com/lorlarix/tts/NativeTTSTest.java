/*
 * Tests NativeTTS on top of Robolectric's ShadowTextToSpeech. setupLanguage builds an engine, and
 * the test then plays that engine's onInit by hand, so readiness and errors follow the status it
 * passes in. Finished file ids collect in done and error strings in errors, and the asserts
 * compare these lists in order. Synthesis writes a cache file named after the id, and the engine's
 * progress events become the callbacks.
 */
package com.lorlarix.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NativeTTSTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> done = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final NativeTTS tts = new NativeTTS(context, new NativeTTS.NativeTTSCallback() {
        @Override
        public void onSynthesisComplete(String fileId) {
            done.add(fileId);
        }

        @Override
        public void onError(String error) {
            errors.add(error);
        }
    });

    /** Sets the language up and plays the engine's onInit. */
    private ShadowTextToSpeech setup(String tag, int status) {
        // The shadow only tracks the last TextToSpeech built, so it must be read right after
        // setupLanguage creates one.
        tts.setupLanguage(tag);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(status);
        return engine;
    }

    @Test
    public void setupMakesAnAvailableLanguageReady() {
        // A language counts as unavailable unless it is added to the shadow, and Locale.KOREA
        // matches the tag ko-KR.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        assertEquals(Locale.KOREA, setup("ko-KR", TextToSpeech.SUCCESS).getCurrentLanguage());
        assertTrue(tts.isLanguageReady("ko-KR"));

        setup("fr-FR", TextToSpeech.SUCCESS);
        assertFalse(tts.isLanguageReady("fr-FR"));
        // An engine that initialised but lacks the language reports MessageNotSupported with the
        // tag, and the language is not ready.
        assertEquals(List.of("MessageNotSupported|Language not supported: fr-FR"), errors);
    }

    @Test
    public void aFailedInitIsReportedAndALaterSetupStartsAgain() {
        setup("ko-KR", TextToSpeech.ERROR);
        TextToSpeech failed = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A failed init reports the tag and leaves the language not ready. The next setupLanguage
        // builds a new engine rather than reusing the failed one.
        assertEquals(List.of("Initialization failed: ko-KR"), errors);
        assertFalse(tts.isLanguageReady("ko-KR"));

        tts.setupLanguage("ko-KR");
        assertNotSame(failed, ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    @Test
    public void synthesisWritesToTheCacheAndReportsThePath() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        tts.synthesizeToFile("안녕하세요", "line1", "ko-KR", 1.2f, 1f);
        // Synthesis before the engine has initialised fails as NOT_READY, the id and the tag,
        // joined by "|".
        assertEquals(List.of("NOT_READY|line1|ko-KR"), errors);

        // The call above started the engine; it is ready once it has initialised.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        tts.synthesizeToFile("안녕하세요", "line1", "ko-KR", 1.2f, 1f);
        // The output file is the cache dir plus the id, and calling onDone with that absolute path
        // reports the path through onSynthesisComplete.
        String path = new File(context.getCacheDir(), "line1").getAbsolutePath();
        assertEquals("안녕하세요", engine.getLastSynthesizeToFileText());
        assertEquals(path, engine.getLastSynthesizeToFile().getAbsolutePath());

        engine.getUtteranceProgressListener().onDone(path);
        assertEquals(List.of(path), done);
        engine.getUtteranceProgressListener().onError(path);
        // onError for the same path adds "ERROR|path|PROGRESS_ERROR" after the earlier NOT_READY
        // entry.
        assertEquals("ERROR|" + path + "|PROGRESS_ERROR", errors.get(1));
    }

    @Test
    public void shutdownStopsTheEnginesAndForgetsTheLanguages() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREA);
        ShadowTextToSpeech engine = setup("ko-KR", TextToSpeech.SUCCESS);
        tts.shutdown();
        // shutdown stops the engine and drops the ready state, so the language has to be set up
        // again before use.
        assertTrue(engine.isShutdown());
        assertFalse(tts.isLanguageReady("ko-KR"));
    }
}

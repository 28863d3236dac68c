/*
 * Keeps one Android TextToSpeech engine per language tag and renders text into audio files in the
 * app cache directory, reporting results through a single callback. Calling setupLanguage or
 * synthesizeToFile starts an engine, and its onInit listener sets the locale. On success it marks
 * the language ready and installs a progress listener that forwards finished utterances. Three
 * collections guarded by this instance's lock track engines, ready languages and languages still
 * starting. synthesizeToFile only synthesizes once a language is ready; otherwise it starts setup
 * and reports NOT_READY, so callers retry later.
 */
package com.lorlarix.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NativeTTS {
    private static final String TAG = "NativeTTS";
    private Context context;
    /**
     * Engines keyed by the language tag passed in; an entry exists from creation until shutdown,
     * even if its setup failed.
     */
    private Map<String, TextToSpeech> ttsInstances = new HashMap<>();
    private Set<String> initializedLanguages = new HashSet<>();
    /**
     * Languages whose onInit has not yet run; together with initializedLanguages this stops a
     * second engine being created for the same tag.
     */
    private Set<String> initializingLanguages = new HashSet<>();
    
    public interface NativeTTSCallback {
        void onSynthesisComplete(String fileId);
        void onError(String error);
    }
    
    private NativeTTSCallback callback;

 
    public NativeTTS(Context context, NativeTTSCallback callback) {
        this.context = context;
        this.callback = callback;
    }
    
    private synchronized void ensureTTSForLanguage(final String languageCode) {
        // A language whose init or setLanguage failed is in neither set, so a later call gets past
        // this check and builds a fresh engine.
        if (initializedLanguages.contains(languageCode) || initializingLanguages.contains(languageCode)) {
            return;
        }

        Log.i(TAG, "Initializing TTS for language: " + languageCode);
        initializingLanguages.add(languageCode);
        
        // An engine left from a failed or unsupported setup is shut down before it is replaced.
        TextToSpeech previous = ttsInstances.get(languageCode);
        if (previous != null) {
            previous.shutdown();
        }

        // Create engine for this language
        TextToSpeech tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Because ensureTTSForLanguage holds this lock until the put below, onInit cannot
                // read the map before the new engine is stored.
                synchronized (NativeTTS.this) {
                    initializingLanguages.remove(languageCode);
                    if (status == TextToSpeech.SUCCESS) {
                        TextToSpeech currentTTS = ttsInstances.get(languageCode);
                        // The map is empty here if shutdown ran before initialization finished.
                        if (currentTTS == null) return;
                        
                        int result = currentTTS.setLanguage(Locale.forLanguageTag(languageCode));
                        // Any other result, such as a country or variant match, counts as ready.
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e(TAG, "MessageNotSupported|Language not supported: " + languageCode);
                            if (callback != null) {
                                callback.onError("MessageNotSupported|Language not supported: " + languageCode);
                            }
                        } else {
                            initializedLanguages.add(languageCode);
                            Log.i(TAG, "TTS Initialized for language: " + languageCode);
                            
                            currentTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                                @Override
                                public void onStart(String utteranceId) {}
    
                                @Override
                                public void onDone(String utteranceId) {
                                    Log.i(TAG, "Synthesis done [" + languageCode + "]: " + utteranceId);
                                    if (callback != null) {
                                        callback.onSynthesisComplete(utteranceId);
                                    }
                                }
    
                                @Override
                                public void onError(String utteranceId) {
                                    if (callback != null) {
                                        // The id here is the absolute file path given at
                                        // synthesis, not the bare fileId.
                                        callback.onError("ERROR|" + utteranceId + "|PROGRESS_ERROR");
                                    }
                                }
                            });
                        }
                    } else {
                        Log.e(TAG, "TTS Initialization failed for language: " + languageCode);
                        if (callback != null) {
                            callback.onError("Initialization failed: " + languageCode);
                        }
                    }
                }
            }
        });
        
        ttsInstances.put(languageCode, tts);
    }

    public void setupLanguage(String languageCode) {
        synchronized (this) {
            ensureTTSForLanguage(languageCode);
        }
    }
    
    public boolean isLanguageReady(String languageCode) {
        synchronized (this) {
            return initializedLanguages.contains(languageCode);
        }
    }

    public void synthesizeToFile(final String text, final String fileId, 
                                 final String languageCode, float speechRate, float pitch) {
        TextToSpeech tts;
        synchronized (this) {
            if (!initializedLanguages.contains(languageCode)) {
                // Start initialization and report that the language is not ready yet
                ensureTTSForLanguage(languageCode); // Safe to call multiple times
                Log.w(TAG, "TTS for " + languageCode + " is not ready yet. Initializing...");
                if (callback != null) {
                    callback.onError("NOT_READY|" + fileId + "|" + languageCode);
                }
                return;
            }
            tts = ttsInstances.get(languageCode);
        }

        if (tts == null) {
            Log.e(TAG, "TTS instance is null for " + languageCode);
            return;
        }

        // Set voice speed, pitch safely
        try {
            tts.setSpeechRate(speechRate);
            tts.setPitch(pitch);
        } catch (Exception e) {
            Log.e(TAG, "Error setting parameters: " + e.getMessage());
        }

        File cacheDir = context.getCacheDir();
        // fileId is used directly as a file name in the cache directory, so "a.wav" becomes
        // cacheDir/a.wav.
        File file = new File(cacheDir, fileId);
        String filePath = file.getAbsolutePath();
        
        HashMap<String, String> params = new HashMap<>();
        // Using the absolute path as the utterance id means onSynthesisComplete receives the full
        // path, while NOT_READY and SYNTHESIS_FAILED errors carry the bare fileId.
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, filePath);
        
        int result = tts.synthesizeToFile(text, params, filePath);
        // A non-error result only means the request was queued; completion or failure arrives
        // later through the progress listener.
        if (result == TextToSpeech.ERROR) {
            if (callback != null) {
                callback.onError("ERROR|" + fileId + "|SYNTHESIS_FAILED");
            }
        }
    }

    /**
     * Clearing all three collections means any later request creates and initializes its engines
     * again.
     */
    public synchronized void shutdown() {
        for (TextToSpeech tts : ttsInstances.values()) {
            if (tts != null) {
                tts.stop();
                tts.shutdown();
            }
        }
        ttsInstances.clear();
        initializedLanguages.clear();
        initializingLanguages.clear();
    }
}

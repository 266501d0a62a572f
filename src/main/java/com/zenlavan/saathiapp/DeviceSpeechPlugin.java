package com.zenlavan.saathiapp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * On-device speech-to-text and text-to-speech.
 *
 * Recognition prefers offline models and steps down through a language
 * fallback chain (requested language, the same without the offline
 * preference, then en-IN) when the language is not available.
 * Synthesis falls back to en-IN when the requested language is missing.
 */
@CapacitorPlugin(name = "DeviceSpeech")
public class DeviceSpeechPlugin extends Plugin {

  private static final String FALLBACK_LANG = "en-IN";
  // SpeechRecognizer.ERROR_LANGUAGE_* only exist from API 31, so raw values are used.
  private static final int ERROR_LANGUAGE_NOT_SUPPORTED_CODE = 12;
  private static final int ERROR_LANGUAGE_UNAVAILABLE_CODE = 13;

  // ---- TTS ----
  private TextToSpeech tts;
  private boolean ttsReady = false;
  // What waits for the engine that is still starting, told whether it started; null otherwise.
  private Consumer<Boolean> ttsStarting;
  private final AtomicInteger utterance = new AtomicInteger(0);
  private String speakingId = "";
  private PluginCall speaking;

  // ---- Recognition ----
  private SpeechRecognizer recognizer;
  private PluginCall pending;
  private String pendingLang = "hi-IN";
  private boolean pendingOffline = true;
  /** 0 = requested language, 1 = same without offline preference, 2 = en-IN fallback. */
  private int attempt = 0;
  private String usedLang = "";

  /** Reports whether recognition and synthesis are available. */
  @PluginMethod
  public void available(PluginCall call) {
    JSObject r = new JSObject();
    r.put("recognition", SpeechRecognizer.isRecognitionAvailable(getContext()));
    r.put("offlineFlag", true);
    r.put("synthesis", true);
    call.resolve(r);
  }

  // ============================================================
  //  TEXT TO SPEECH
  // ============================================================

  private void withTts(Runnable action, final PluginCall call) {
    // When the engine is ready, the action runs on the caller's thread. Otherwise it runs later,
    // from the init callback, once the engine reports success.
    if (ttsReady && tts != null) { action.run(); return; }
    getActivity().runOnUiThread(() -> {
      Consumer<Boolean> then = ok -> {
        // On failure the call is rejected, and the action never runs.
        if (!ok) { if (call != null) call.reject("No speech engine on this device."); return; }
        action.run();
      };
      // A call made while the engine is still starting waits for that engine too.
      if (ttsStarting != null) { ttsStarting = ttsStarting.andThen(then); return; }
      ttsStarting = then;
      // An engine whose initialisation failed is shut down before being replaced.
      if (tts != null) { tts.shutdown(); }
      tts = new TextToSpeech(getContext(), status -> {
        ttsReady = (status == TextToSpeech.SUCCESS);
        Consumer<Boolean> waiting = ttsStarting;
        ttsStarting = null;
        if (!ttsReady) { waiting.accept(false); return; }
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
          @Override public void onStart(String id) {}
          @Override public void onDone(String id) { finishSpeak(id, null); }
          @Override public void onError(String id) { finishSpeak(id, "The speech engine failed."); }
          @Override public void onError(String id, int code) {
            finishSpeak(id, "The speech engine failed (" + code + ").");
          }
        });
        waiting.accept(true);
      });
    });
  }

  private void finishSpeak(String id, String error) {
    // A stale callback from an older utterance must not settle the call
    // that is now the live one.
    if (!id.equals(speakingId)) return;
    // Cleared before resolving so this call cannot be settled twice.
    PluginCall c = speaking;
    speaking = null;
    speakingId = "";
    if (c == null) return;
    JSObject r = new JSObject();
    // Engine errors resolve with spoke=false instead of rejecting.
    r.put("spoke", error == null);
    if (error != null) r.put("error", error);
    c.resolve(r);
  }

  @PluginMethod
  public void speak(final PluginCall call) {
    String text = call.getString("text", "");
    // Blank or whitespace-only text is rejected before the engine is touched.
    if (text.trim().isEmpty()) { call.reject("Nothing to say."); return; }
    final String lang = call.getString("lang", "hi-IN");
    final float rate = call.getFloat("rate", 1.0f);
    final float pitch = call.getFloat("pitch", 1.0f);

    withTts(() -> getActivity().runOnUiThread(() -> {
      try {
        // One voice at a time; a newer line replaces the one still speaking.
        if (speaking != null) finishSpeak(speakingId, "Replaced by a newer line.");
        Locale loc = Locale.forLanguageTag(lang);
        int r = tts.setLanguage(loc);
        if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
          // Fall back to Indian English when the language is not available.
          tts.setLanguage(new Locale("en", "IN"));
        }
        tts.setSpeechRate(rate);
        tts.setPitch(pitch);
        // Ids run u1, u2, and so on, so a late callback for an earlier line fails the match in
        // finishSpeak.
        String id = "u" + utterance.incrementAndGet();
        speaking = call;
        speakingId = id;
        // QUEUE_FLUSH drops anything still queued. A refused line is settled at once rather than
        // left waiting on a callback.
        int q = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id);
        if (q != TextToSpeech.SUCCESS) finishSpeak(id, "The speech engine refused the line.");
      } catch (Exception e) {
        call.reject(e.getMessage() == null ? "Could not speak." : e.getMessage());
      }
    }), call);
  }

  @PluginMethod
  public void stopSpeaking(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (tts != null) { try { tts.stop(); } catch (Exception ignored) {} }
      // With nothing speaking this has no effect, since speakingId then matches but speaking is
      // null.
      finishSpeak(speakingId, "Stopped before the end.");
    });
    call.resolve();
  }

  /**
   * Whether the engine has an offline Hindi voice, plus up to 12 of its
   * Hindi and Indian-English voices.
   */
  @PluginMethod
  public void voices(PluginCall call) {
    withTts(() -> {
      JSObject r = new JSObject();
      boolean offlineHindi = false;
      List<String> names = new ArrayList<>();
      try {
        // The scan continues past 12 names so an offline Hindi voice later in the list is still
        // found.
        for (Voice v : tts.getVoices()) {
          String tag = v.getLocale().toLanguageTag();
          if (!tag.startsWith("hi") && !tag.equals("en-IN")) continue;
          boolean net = v.isNetworkConnectionRequired();
          if (tag.startsWith("hi") && !net) offlineHindi = true;
          if (names.size() < 12) names.add(tag + (net ? " (network)" : " (offline)"));
        }
      } catch (Exception ignored) {}
      r.put("offlineHindi", offlineHindi);
      r.put("voices", String.join(", ", names));
      call.resolve(r);
    }, call);
  }

  // ============================================================
  //  SPEECH TO TEXT
  // ============================================================

  @PluginMethod
  public void listen(final PluginCall call) {
    if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
      call.reject("This device has no speech recogniser."); return;
    }
    // One recognition at a time; pending is cleared only by finish().
    if (pending != null) { call.reject("Already listening."); return; }
    pending = call;
    pendingLang = call.getString("lang", "hi-IN");
    pendingOffline = Boolean.TRUE.equals(call.getBoolean("offline", true));
    // Each listen starts the fallback chain afresh. usedLang equal to pendingLang means no
    // fallback has happened yet.
    attempt = 0;
    usedLang = pendingLang;
    startListening(usedLang, pendingOffline);
  }

  private void startListening(String lang, boolean offline) {
    getActivity().runOnUiThread(() -> {
      try {
        // Every start, including each fallback attempt, gets a fresh recognizer with a new
        // Listener.
        if (recognizer != null) recognizer.destroy();
        recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(new Listener());
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        // The offline preference is sent only when asked for; the first fallback passes false.
        if (offline) i.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        recognizer.startListening(i);
      } catch (Exception e) {
        finish(null, e.getMessage() == null ? "Could not start listening." : e.getMessage());
      }
    });
  }

  /**
   * Opens a system settings screen where speech language packs can be
   * installed, trying the most specific screen first.
   */
  @PluginMethod
  public void downloadModel(PluginCall call) {
    String lang = call.getString("lang", "hi-IN");
    String[] targets = new String[] {
      Settings.ACTION_VOICE_INPUT_SETTINGS,
      "com.android.settings.TTS_SETTINGS",
      Settings.ACTION_SETTINGS,
    };
    for (String a : targets) {
      try {
        Intent i = new Intent(a);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        // Lets the screen start from a non-Activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A missing screen throws here, and the next, more general target is tried.
        getContext().startActivity(i);
        JSObject r = new JSObject();
        r.put("asked", true);
        r.put("screen", a);
        call.resolve(r);
        return;
      } catch (Exception ignored) {}
    }
    call.reject("Could not open the language settings on this phone.");
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (recognizer != null) {
        try { recognizer.stopListening(); } catch (Exception ignored) {}
      }
    });
    // Resolves at once; the pending listen call settles later through onResults or onError.
    call.resolve();
  }

  private void finish(String text, String err) {
    PluginCall c = pending;
    pending = null;
    if (c == null) return;
    if (err != null) { c.reject(err); return; }
    JSObject r = new JSObject();
    r.put("text", text == null ? "" : text);
    r.put("lang", usedLang);
    // A hi-IN request that ended on en-IN reports true; a request for en-IN itself never reports a
    // fallback.
    r.put("fellBack", !usedLang.equals(pendingLang));
    c.resolve(r);
  }

  /** Maps a recognition error code to a user-facing message. */
  private String reason(int code) {
    // These are the codes that trigger the step-down in Listener.onError, so this message is built
    // only once that step-down is used up.
    if (code == ERROR_LANGUAGE_NOT_SUPPORTED_CODE || code == ERROR_LANGUAGE_UNAVAILABLE_CODE) {
      return "This phone has no speech pack for that language — not even English. " +
             "Install one under Settings > Speech recognition & synthesis.";
    }
    switch (code) {
      case SpeechRecognizer.ERROR_NETWORK:
      case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
        return "No offline language pack — install one in the phone's speech settings, or connect.";
      case SpeechRecognizer.ERROR_AUDIO: return "The microphone could not be read.";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "Microphone permission is not granted.";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "The recogniser is busy. Try again in a moment.";
      default: return "Speech recognition failed (" + code + ").";
    }
  }

  private class Listener implements RecognitionListener {

    @Override public void onResults(Bundle b) {
      ArrayList<String> m = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      // Only one result is requested; missing or empty results give empty text.
      finish(m == null || m.isEmpty() ? "" : m.get(0), null);
    }

    @Override
    public void onError(int error) {
      // NO_MATCH / SPEECH_TIMEOUT / CLIENT end the turn with empty text, not a fault.
      if (error == SpeechRecognizer.ERROR_NO_MATCH
          || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
          || error == SpeechRecognizer.ERROR_CLIENT) { finish("", null); return; }

      // Language not available on this device. Step down.
      boolean lang = error == ERROR_LANGUAGE_NOT_SUPPORTED_CODE
          || error == ERROR_LANGUAGE_UNAVAILABLE_CODE;

      // At most two retries per listen. For example, hi-IN offline fails, then hi-IN is tried
      // without the offline flag, then en-IN with the original preference. A null pending means
      // the turn is already settled, so nothing restarts.
      if (lang && pending != null && attempt < 2) {
        attempt += 1;
        if (attempt == 1) {
          // Same language again, without preferring offline.
          startListening(pendingLang, false);
        } else {
          // Last resort: Indian English.
          usedLang = FALLBACK_LANG;
          startListening(FALLBACK_LANG, pendingOffline);
        }
        return;
      }

      finish(null, reason(error));
    }

    @Override public void onReadyForSpeech(Bundle p) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float r) {}
    @Override public void onBufferReceived(byte[] b) {}
    @Override public void onEndOfSpeech() {}
    @Override public void onPartialResults(Bundle b) {}
    @Override public void onEvent(int t, Bundle p) {}
  }

  @Override
  protected void handleOnDestroy() {
    // ttsReady and ttsStarting are cleared so a later withTts builds a new engine.
    if (tts != null) { try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {} tts = null; ttsReady = false; ttsStarting = null; }
    if (recognizer != null) { try { recognizer.destroy(); } catch (Exception ignored) {} recognizer = null; }
  }
}

package com.zenlavan.saathiapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

/** Plays the web side for the tests and the example: one call through the bridge, and its answer. */
final class WebCall implements PluginCall.Answer {

  JSObject result;
  String error;
  int answers;

  /** As Capacitor.Plugins.PLUGIN.METHOD(options) from the web side. */
  static WebCall call(MainActivity app, String plugin, String method, String options)
      throws JSONException {
    WebCall c = new WebCall();
    app.call(plugin, method, options, c);
    return c;
  }

  /** Plays the phone: a recogniser service, which SpeechRecognizer.isRecognitionAvailable finds. */
  static void installRecogniser() {
    ComponentName service = new ComponentName("com.example.recogniser", "Recogniser");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /** Plays the phone: what the recogniser heard, as its results. */
  static Bundle heard(String text) {
    Bundle b = new Bundle();
    b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
    return b;
  }

  @Override
  public void settle(JSObject result, String error) {
    this.result = result;
    this.error = error;
    answers++;
  }

  @Override
  public String toString() {
    return answers == 0 ? "(waiting)" : error == null ? result.toString() : "rejected: " + error;
  }
}

package com.zenlavan.saathiapp;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The example: starts the app under Robolectric, which plays the phone, and plays the web side,
 * calling every plugin method through the bridge and printing what comes back.
 * Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

  @Test
  public void webSideCallsEveryMethod() throws Exception {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

    // The phone: a loudspeaker and an earpiece, a recogniser, a Hindi voice that works offline.
    shadowOf(app.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(List.of(
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()));
    WebCall.installRecogniser();
    Locale hindi = Locale.forLanguageTag("hi-IN");
    ShadowTextToSpeech.addLanguageAvailability(hindi);
    ShadowTextToSpeech.addVoice(new Voice("hi-in-x-local", hindi, 400, 200, false, Collections.emptySet()));

    print("AudioRoute.setSpeaker({on: false})", WebCall.call(app, "AudioRoute", "setSpeaker", "{\"on\": false}"));
    print("AudioRoute.reset()", WebCall.call(app, "AudioRoute", "reset", "{}"));
    print("DeviceSpeech.available()", WebCall.call(app, "DeviceSpeech", "available", "{}"));

    WebCall voices = WebCall.call(app, "DeviceSpeech", "voices", "{}");
    // The speech engine starts.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    print("DeviceSpeech.voices()", voices);

    WebCall speak = WebCall.call(app, "DeviceSpeech", "speak", "{\"text\": \"Namaste\", \"lang\": \"hi-IN\"}");
    // The engine starts and finishes the line.
    shadowOf(Looper.getMainLooper()).idle();
    print("DeviceSpeech.speak({text: 'Namaste', lang: 'hi-IN'})", speak);
    speak = WebCall.call(app, "DeviceSpeech", "speak", "{\"text\": \"Phir milenge\", \"lang\": \"ta-IN\"}");
    print("DeviceSpeech.stopSpeaking()", WebCall.call(app, "DeviceSpeech", "stopSpeaking", "{}"));
    print("  the line in ta-IN, spoken in " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        .getCurrentLanguage().toLanguageTag(), speak);

    WebCall listen = WebCall.call(app, "DeviceSpeech", "listen", "{\"lang\": \"hi-IN\"}");
    // The recogniser hears a phrase.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(WebCall.heard("namaste saathi"));
    print("DeviceSpeech.listen({lang: 'hi-IN'})", listen);
    listen = WebCall.call(app, "DeviceSpeech", "listen", "{\"lang\": \"hi-IN\"}");
    print("DeviceSpeech.stop()", WebCall.call(app, "DeviceSpeech", "stop", "{}"));
    // Stopped early, the recogniser heard nothing it could match.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    print("  the listen that was stopped", listen);

    print("DeviceSpeech.downloadModel({lang: 'hi-IN'})",
        WebCall.call(app, "DeviceSpeech", "downloadModel", "{\"lang\": \"hi-IN\"}"));
  }

  private static void print(String call, WebCall answer) {
    System.out.println(call + " -> " + answer);
  }
}

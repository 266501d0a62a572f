/*
 * Checks the DeviceSpeech plugin through the bridge against Robolectric's shadow text-to-speech
 * engine and speech recogniser. The tests fire the engine's init, utterance and recogniser
 * callbacks by hand, so each test fixes the order in which the phone answers. Calls that need the
 * engine stay unanswered until onInit runs. Answer counts show that each call settles once, even
 * when callbacks come late. The listening tests also check the intent each recognition attempt
 * carries, and the step from one language and offline setting to the next.
 */
package com.zenlavan.saathiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Collections;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class DeviceSpeechPluginTest {

  private MainActivity app;

  @Before
  public void start() {
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  private WebCall call(String method, String options) throws Exception {
    return WebCall.call(app, "DeviceSpeech", method, options);
  }

  /**
   * The engine the plugin made last. It is null in a test until the plugin makes one, which the
   * blank-text test relies on.
   */
  private static ShadowTextToSpeech engine() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  private static ShadowSpeechRecognizer recogniser() {
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test
  public void availableAndListenNeedARecogniser() throws Exception {
    assertFalse(call("available", "{}").result.getBoolean("recognition"));
    assertEquals("This device has no speech recogniser.", call("listen", "{}").error);
    // Registers a recognition service with the package manager. The answer changes within the same
    // activity, so availability is looked up on each call and not fixed when the plugin loads.
    WebCall.installRecogniser();
    assertTrue(call("available", "{}").result.getBoolean("recognition"));
  }

  @Test
  public void speakSaysTheLineInItsLanguageOrInIndianEnglish() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("hi-IN"));
    WebCall first = call("speak", "{\"text\": \"Namaste\", \"lang\": \"hi-IN\"}");
    // Nothing is spoken until this success: only then does the line reach the engine, in its
    // requested language.
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("Namaste", engine().getLastSpokenText());
    assertEquals(Locale.forLanguageTag("hi-IN"), engine().getCurrentLanguage());
    // The engine starts and finishes the line.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(first.result.getBoolean("spoke"));

    call("speak", "{\"text\": \"Vanakkam\", \"lang\": \"ta-IN\"}");
    // ta-IN was never made available to the shadow engine, so the line falls back to en-IN. The
    // test fires no second onInit before reading the language.
    assertEquals(new Locale("en", "IN"), engine().getCurrentLanguage());
  }

  @Test
  public void blankTextIsRejectedBeforeTheEngine() throws Exception {
    assertEquals("Nothing to say.", call("speak", "{\"text\": \"  \"}").error);
    // No engine exists afterwards, so a blank line is refused without starting one.
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }

  @Test
  public void speakSettlesByTheEngineOrByANewerLine() throws Exception {
    WebCall first = call("speak", "{\"text\": \"one\"}");
    // A call made while the engine starts waits for the same engine.
    WebCall voices = call("voices", "{}");
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // The voices call, queued behind the starting engine, is answered once as soon as onInit
    // succeeds.
    assertEquals(1, voices.answers);
    WebCall second = call("speak", "{\"text\": \"two\"}");
    // The older line is resolved, not rejected: its result carries spoke false and the reason it
    // ended.
    assertFalse(first.result.getBoolean("spoke"));
    assertEquals("Replaced by a newer line.", first.result.getString("error"));
    // The older line's late end doesn't settle the newer one.
    engine().getUtteranceProgressListener().onDone("u1");
    assertEquals(0, second.answers);
    engine().getUtteranceProgressListener().onError("u2", TextToSpeech.ERROR_SYNTHESIS);
    assertFalse(second.result.getBoolean("spoke"));
    // An engine error also resolves rather than rejects, with the engine's code in the message:
    // ERROR_SYNTHESIS gives -3.
    assertEquals("The speech engine failed (-3).", second.result.getString("error"));
    // Late callbacks settle nothing again.
    shadowOf(Looper.getMainLooper()).idle();
    // Idling lets the shadow engine deliver its own queued callbacks for both lines, yet each call
    // still has exactly one answer.
    assertEquals(1, first.answers);
    assertEquals(1, second.answers);
  }

  @Test
  public void anEngineThatFailsToStartRejects() throws Exception {
    WebCall c = call("speak", "{\"text\": \"one\"}");
    WebCall voices = call("voices", "{}");
    // A failed start rejects both calls that were waiting for the engine, speak and voices alike,
    // with one message.
    engine().getOnInitListener().onInit(TextToSpeech.ERROR);
    assertEquals("No speech engine on this device.", c.error);
    assertEquals("No speech engine on this device.", voices.error);
  }

  @Test
  public void stopSpeakingStopsTheEngineAndSettlesTheLine() throws Exception {
    WebCall line = call("speak", "{\"text\": \"one\"}");
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertNull(call("stopSpeaking", "{}").error);
    // Stopping also settles the pending line, so the web side is not left waiting for it.
    assertTrue(engine().isStopped());
    assertEquals(1, line.answers);
  }

  private static Voice voice(String tag, boolean network) {
    // The name joins the tag and the network flag, for example hi-INtrue and hi-INfalse, so two
    // voices for one locale stay distinct.
    return new Voice(tag + network, Locale.forLanguageTag(tag), 400, 200, network, Collections.emptySet());
  }

  @Test
  public void voicesListsHindiAndIndianEnglish() throws Exception {
    ShadowTextToSpeech.addVoice(voice("hi-IN", true));
    ShadowTextToSpeech.addVoice(voice("en-IN", false));
    ShadowTextToSpeech.addVoice(voice("en-US", false));
    WebCall c = call("voices", "{}");
    engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    String voices = c.result.getString("voices");
    // Each voice is listed as its tag plus (network) or (offline), and en-US is left out of the
    // list.
    assertTrue(voices, voices.contains("hi-IN (network)") && voices.contains("en-IN (offline)"));
    assertFalse(voices, voices.contains("en-US"));
    // offlineHindi stays false while the only Hindi voice needs the network.
    assertFalse(c.result.getBoolean("offlineHindi"));

    ShadowTextToSpeech.addVoice(voice("hi-IN", false));
    // This second voices call is read at once, with no onInit, so the engine already started
    // answers it.
    assertTrue(call("voices", "{}").result.getBoolean("offlineHindi"));
  }

  @Test
  public void listenReturnsTheText() throws Exception {
    WebCall.installRecogniser();
    WebCall c = call("listen", "{\"lang\": \"hi-IN\"}");
    Intent asked = recogniser().getLastRecognizerIntent();
    assertEquals("hi-IN", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // The first attempt asks for the requested language and prefers an offline model.
    assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
    // A second listen while one runs is rejected at once and leaves the first running; the first
    // still gets the results below.
    assertEquals("Already listening.", call("listen", "{}").error);
    recogniser().triggerOnResults(WebCall.heard("namaste"));
    assertEquals("namaste", c.result.getString("text"));
    assertEquals("hi-IN", c.result.getString("lang"));
    // fellBack is false because the first attempt, in the requested language, succeeded.
    assertFalse(c.result.getBoolean("fellBack"));

    c = call("listen", "{}");
    recogniser().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    // No match is not a failure: the listen resolves with empty text.
    assertEquals("", c.result.getString("text"));
  }

  @Test
  public void listenStepsDownTheLanguageChain() throws Exception {
    WebCall.installRecogniser();
    WebCall c = call("listen", "{\"lang\": \"hi-IN\"}");
    // A language error moves the listen to its next attempt instead of settling it. The chain runs
    // hi-IN offline, then hi-IN with the offline extra absent rather than false, then en-IN
    // offline.
    recogniser().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
    Intent asked = recogniser().getLastRecognizerIntent();
    assertEquals("hi-IN", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertFalse(asked.hasExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE));
    recogniser().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE);
    asked = recogniser().getLastRecognizerIntent();
    assertEquals("en-IN", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
    recogniser().triggerOnResults(WebCall.heard("hello"));
    assertEquals("en-IN", c.result.getString("lang"));
    // lang reports the attempt that heard, en-IN, and fellBack is true because that was not the
    // first attempt.
    assertTrue(c.result.getBoolean("fellBack"));

    c = call("listen", "{\"lang\": \"hi-IN\"}");
    // Three language errors use up the whole chain for hi-IN, and only then is the listen
    // rejected.
    for (int i = 0; i < 3; i++) recogniser().triggerOnError(SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED);
    assertTrue(c.error, c.error.startsWith("This phone has no speech pack for that language"));
  }

  @Test
  public void stopAsksTheRecogniserAndTheListenSettlesLater() throws Exception {
    WebCall.installRecogniser();
    WebCall listen = call("listen", "{}");
    // Running the main looper first clears anything listen queued, so the busy looper checked
    // below can only be holding the stop.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(call("stop", "{}").error);
    // The stop request is queued for the recogniser.
    assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
    // stop has settled, but the listen waits for the recogniser's own answer.
    assertEquals(0, listen.answers);
    recogniser().triggerOnResults(WebCall.heard("bas"));
    assertEquals("bas", listen.result.getString("text"));
  }

  @Test
  public void downloadModelOpensTheFirstSettingsScreenThatExists() throws Exception {
    // With activity checking on, starting an intent that no activity resolves throws, as on a
    // phone. So the first call finds no screen and rejects.
    shadowOf(app.getApplication()).checkActivities(true);
    assertEquals("Could not open the language settings on this phone.", call("downloadModel", "{}").error);

    addScreen(Settings.ACTION_SETTINGS);
    assertEquals(Settings.ACTION_SETTINGS, call("downloadModel", "{}").result.getString("screen"));

    addScreen("android.settings.VOICE_INPUT_SETTINGS");
    WebCall c = call("downloadModel", "{\"lang\": \"mr-IN\"}");
    // The voice input screen is chosen while the general settings screen still exists, so it comes
    // earlier in the plugin's order.
    assertEquals("android.settings.VOICE_INPUT_SETTINGS", c.result.getString("screen"));
    Intent opened = shadowOf(app).getNextStartedActivity();
    // The language from the options rides on the opened intent as the recogniser's language extra.
    assertEquals("mr-IN", opened.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
  }

  private void addScreen(String action) {
    ComponentName screen = new ComponentName("com.android.settings", action);
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
    IntentFilter filter = new IntentFilter(action);
    // Implicit intents resolve only to activities whose filter has the default category, so
    // without it the screen would not be found.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
  }
}

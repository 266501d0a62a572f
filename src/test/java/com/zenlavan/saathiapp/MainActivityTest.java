/*
 * Checks the activity end to end through the bridge. Starting it must load both plugins under
 * their web-side names, and destroying it must pass the end of life on to the plugins, so that the
 * speech engine and the recogniser are released.
 */
package com.zenlavan.saathiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithBothPluginsOnTheBridge() throws Exception {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("com.zenlavan.saathiapp", app.getPackageName());
    assertNull(WebCall.call(app, "AudioRoute", "reset", "{}").error);
    // The key is present even with no recogniser installed. Below, the bridge rejects
    // handleOnDestroy either way: getMethod finds only public methods, and a public one without
    // @PluginMethod is refused.
    assertTrue(WebCall.call(app, "DeviceSpeech", "available", "{}").result.has("recognition"));
    // Only @PluginMethod methods are reachable from the web side.
    assertEquals("Not implemented: DeviceSpeech.handleOnDestroy",
        WebCall.call(app, "DeviceSpeech", "handleOnDestroy", "{}").error);
  }

  @Test
  public void closingReleasesTheSpeechEngineAndTheRecogniser() throws Exception {
    WebCall.installRecogniser();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    WebCall.call(controller.get(), "DeviceSpeech", "voices", "{}");
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    // The listen is left unanswered so that a recogniser is still live when the activity is
    // destroyed.
    WebCall.call(controller.get(), "DeviceSpeech", "listen", "{}");

    // Destroying reaches each plugin's handleOnDestroy through the bridge's onDestroy.
    controller.pause().stop().destroy();
    assertTrue(shadowOf(tts).isShutdown());
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
  }
}

/*
 * Checks the AudioRoute plugin through the bridge, as the web side calls it, against Robolectric's
 * shadow AudioManager. Each test first sets the shadow's list of communication devices. It then
 * reads both the plugin's answer and the device and mode the AudioManager ended up with, so the
 * reply and the real routing are checked together.
 */
package com.zenlavan.saathiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutePluginTest {

  private MainActivity app;
  private AudioManager audio;

  @Before
  public void start() {
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
    audio = app.getSystemService(AudioManager.class);
  }

  /**
   * Replaces the shadow's available communication devices with one bare device of each given type,
   * in the order given. With no types the list is empty.
   */
  private void devices(int... types) {
    List<AudioDeviceInfo> list = new ArrayList<>();
    for (int t : types) list.add(AudioDeviceInfoBuilder.newBuilder().setType(t).build());
    shadowOf(audio).setAvailableCommunicationDevices(list);
  }

  @Test
  public void offRoutesCallAudioToTheEarpiece() throws Exception {
    // The earpiece comes second here and first in the next test, so the pick has to follow the
    // device type, not its place in the list.
    devices(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    WebCall c = WebCall.call(app, "AudioRoute", "setSpeaker", "{\"on\": false}");
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    assertTrue(c.result.getBoolean("applied"));
    assertFalse(c.result.getBoolean("speaker"));
  }

  @Test
  public void missingOnMeansTheSpeaker() throws Exception {
    devices(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    assertTrue(WebCall.call(app, "AudioRoute", "setSpeaker", "{}").result.getBoolean("speaker"));
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
  }

  @Test
  public void withoutTheDeviceNothingIsApplied() throws Exception {
    devices(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    // The speaker route is set first so that the failed switch below can be seen to leave no
    // device chosen at all, rather than keeping the earlier speaker.
    WebCall.call(app, "AudioRoute", "setSpeaker", "{\"on\": true}");
    WebCall c = WebCall.call(app, "AudioRoute", "setSpeaker", "{\"on\": false}");
    assertFalse(c.result.getBoolean("applied"));
    assertEquals("no such device", c.result.getString("reason"));
    assertNull(audio.getCommunicationDevice());
  }

  @Test
  public void resetGivesTheAudioBack() throws Exception {
    devices(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    WebCall.call(app, "AudioRoute", "setSpeaker", "{\"on\": true}");
    WebCall c = WebCall.call(app, "AudioRoute", "reset", "{}");
    // Exactly one answer: reset settles the call once, and the null error shows it was resolved.
    assertEquals(1, c.answers);
    assertNull(c.error);
    assertNull(audio.getCommunicationDevice());
    assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
  }
}

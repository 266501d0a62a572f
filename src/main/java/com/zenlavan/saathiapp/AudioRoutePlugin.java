package com.zenlavan.saathiapp;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Routes call audio between the loudspeaker and the earpiece.
 *
 * Before Android 12 this is the speakerphone flag; from Android 12 on the
 * route is chosen explicitly as a communication device.
 */
@CapacitorPlugin(name = "AudioRoute")
public class AudioRoutePlugin extends Plugin {

  private AudioManager am() {
    return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
  }

  @PluginMethod
  public void setSpeaker(PluginCall call) {
    // A missing "on" defaults to true (speaker); a null value maps to false rather than failing on
    // unboxing.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", true));
    AudioManager audio = am();
    if (audio == null) { call.reject("No audio manager."); return; }

    JSObject res = new JSObject();
    try {
      // Set before either branch so the route applies to call audio; reset() puts the mode back to
      // MODE_NORMAL.
      audio.setMode(AudioManager.MODE_IN_COMMUNICATION);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        int want = on
          ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
          : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;

        AudioDeviceInfo target = null;
        // The first available device of the wanted type is used.
        for (AudioDeviceInfo d : audio.getAvailableCommunicationDevices()) {
          if (d.getType() == want) { target = d; break; }
        }

        if (target != null) {
          boolean ok = audio.setCommunicationDevice(target);
          // applied mirrors what the platform accepted, so false here means the switch was
          // refused.
          res.put("applied", ok);
        } else {
          // No such device (e.g. no earpiece) — report it instead of pretending.
          audio.clearCommunicationDevice();
          res.put("applied", false);
          res.put("reason", "no such device");
        }
      } else {
        // Pre-12 still honours the flag.
        audio.setSpeakerphoneOn(on);
        res.put("applied", true);
      }

      res.put("speaker", on);
      call.resolve(res);
    } catch (Exception e) {
      call.reject(e.getMessage() == null ? "Could not switch the output." : e.getMessage());
    }
  }

  /** Give the audio back when the call ends. */
  @PluginMethod
  public void reset(PluginCall call) {
    AudioManager audio = am();
    if (audio != null) {
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          audio.clearCommunicationDevice();
        } else {
          audio.setSpeakerphoneOn(false);
        }
        audio.setMode(AudioManager.MODE_NORMAL);
      } catch (Exception ignored) {}
    }
    // Always resolves, even without an audio manager or when restoring the route fails.
    call.resolve();
  }
}

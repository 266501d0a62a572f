package com.zenlavan.saathiapp;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Local plugins are registered before the bridge starts, so that it loads them.
    registerPlugin(AudioRoutePlugin.class);
    registerPlugin(DeviceSpeechPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

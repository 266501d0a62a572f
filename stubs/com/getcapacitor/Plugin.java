// Stand-in for Capacitor's bridge, which can't be had here: the base of a plugin, loaded by
// BridgeActivity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

  /** Set by BridgeActivity when it loads the plugin. */
  BridgeActivity activity;

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  /** Called when the activity that holds the plugin is destroyed. */
  protected void handleOnDestroy() {}
}

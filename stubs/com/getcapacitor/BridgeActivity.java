// Stand-in for Capacitor's bridge, which can't be had here: an activity without a web view that
// loads the registered plugins and hands them the web side's calls.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  /** The loaded plugins, by their @CapacitorPlugin name. */
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  /** Registers a plugin; it is loaded in onCreate, so this comes before super.onCreate. */
  public void registerPlugin(Class<? extends Plugin> plugin) {
    registered.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> c : registered) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.activity = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Could not load " + c.getName(), e);
      }
    }
  }

  /**
   * A call from the web side, as Capacitor.Plugins.PLUGIN.METHOD(options) makes it. Only methods
   * marked @PluginMethod are reached; anything else is rejected.
   */
  public void call(String plugin, String method, String options, PluginCall.Answer answer)
      throws JSONException {
    PluginCall call = new PluginCall(new JSObject(options), answer);
    Plugin p = plugins.get(plugin);
    try {
      if (p == null) throw new NoSuchMethodException(plugin);
      Method m = p.getClass().getMethod(method, PluginCall.class);
      if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
      m.invoke(p, call);
    } catch (NoSuchMethodException e) {
      call.reject("Not implemented: " + plugin + "." + method);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(plugin + "." + method + " failed", e);
    }
  }

  @Override
  protected void onDestroy() {
    for (Plugin p : plugins.values()) p.handleOnDestroy();
    super.onDestroy();
  }
}

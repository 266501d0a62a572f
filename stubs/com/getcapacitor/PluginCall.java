// Stand-in for Capacitor's bridge, which can't be had here: one call from the web side, with the
// options it sent, settled by resolve or reject.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

  /** Where the answer goes: a result, or a null result and the rejection's message. */
  public interface Answer {
    void settle(JSObject result, String error);
  }

  private final JSObject data;
  private final Answer answer;

  public PluginCall(JSObject data, Answer answer) {
    this.data = data;
    this.answer = answer;
  }

  public String getString(String name, String defaultValue) {
    Object v = value(name, defaultValue);
    return v == null || v instanceof String ? (String) v : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object v = value(name, defaultValue);
    return v == null || v instanceof Boolean ? (Boolean) v : defaultValue;
  }

  public Float getFloat(String name, Float defaultValue) {
    Object v = value(name, defaultValue);
    if (v instanceof Number) return ((Number) v).floatValue();
    return v == null ? null : defaultValue;
  }

  /** A missing key gives the default; an explicit null gives null. */
  private Object value(String name, Object defaultValue) {
    if (!data.has(name)) return defaultValue;
    Object v = data.opt(name);
    return v == JSONObject.NULL ? null : v;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    answer.settle(result, null);
  }

  public void reject(String message) {
    answer.settle(null, message);
  }
}

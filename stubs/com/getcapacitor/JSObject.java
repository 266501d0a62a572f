// Stand-in for Capacitor's bridge, which can't be had here: a JSON object whose puts throw no
// checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      // Only a null key or a non-finite number gets here, both the caller's fault.
      throw new IllegalArgumentException(e);
    }
    return this;
  }
}

// Stand-in for Capacitor's bridge, which can't be had here: the annotation that names a plugin to
// the web side.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  /** The name the web side calls it by, as in Capacitor.Plugins.NAME. */
  String name();
}

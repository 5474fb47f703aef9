// Stand-in for the clustered runtime's instrumentation config helper: one spec per class name.
package com.tc.object.config;

import java.util.HashMap;
import java.util.Map;

public class ConfigHelper {

  private final Map<String, TransparencyClassSpec> specs = new HashMap<String, TransparencyClassSpec>();

  public synchronized TransparencyClassSpec getOrCreateSpec(String className) {
    return specs.computeIfAbsent(className, name -> new TransparencyClassSpec());
  }

}

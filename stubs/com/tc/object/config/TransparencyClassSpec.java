// Stand-in for the clustered runtime's per-class instrumentation spec: keeps its custom class adapters in order.
package com.tc.object.config;

import com.tc.object.bytecode.ClassAdapterFactory;

import java.util.ArrayList;
import java.util.List;

public class TransparencyClassSpec {

  private final List<ClassAdapterFactory> customClassAdapters = new ArrayList<ClassAdapterFactory>();

  public void addCustomClassAdapter(ClassAdapterFactory adapter) {
    customClassAdapters.add(adapter);
  }

  public List<ClassAdapterFactory> getCustomClassAdapters() {
    return customClassAdapters;
  }

}

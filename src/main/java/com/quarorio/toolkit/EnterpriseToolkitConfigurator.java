/*
 * Adds enterprise instrumentation on top of the inherited toolkit setup. After the base setup
 * runs, it looks up or creates the transparency spec for the enterprise concurrent distributed map
 * class and attaches two custom class adapters to it, in that order.
 */
package com.quarorio.toolkit;

import com.tc.object.config.TransparencyClassSpec;
import com.quarorio.toolkit.lifecycle.NotClearableAdapter;
import com.quarorio.toolkit.lifecycle.TCMapAdapter;

import org.osgi.framework.BundleContext;

public class EnterpriseToolkitConfigurator extends ToolkitConfigurator {

  @Override
  protected final void addInstrumentation(BundleContext context) {
    super.addInstrumentation(context);

    TransparencyClassSpec spec = configHelper.getOrCreateSpec("org.quarorio.collections.EnterpriseConcurrentDistributedMap");
    spec.addCustomClassAdapter(new NotClearableAdapter());
    spec.addCustomClassAdapter(new TCMapAdapter());
  }

}

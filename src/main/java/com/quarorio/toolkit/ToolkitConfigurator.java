package com.quarorio.toolkit;

import com.tc.object.config.ConfigHelper;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator of a toolkit bundle. On start it takes the config helper that the host registered as
 * a service in the bundle context, then lets subclasses add their instrumentation to it.
 */
public abstract class ToolkitConfigurator implements BundleActivator {

  protected ConfigHelper configHelper;

  @Override
  public void start(BundleContext context) throws Exception {
    configHelper = context.getService(context.getServiceReference(ConfigHelper.class));
    addInstrumentation(context);
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    // Nothing to undo.
  }

  protected void addInstrumentation(BundleContext context) {
    // The base toolkit's own instrumented classes are not part of these files, so none is registered.
  }

}

/*
 * Starts EnterpriseToolkitConfigurator in an embedded Felix framework that offers a ConfigHelper
 * service, then checks that the enterprise map's spec holds two adapters, NotClearable first and
 * TCMap second. It runs Sample's class bytes through both adapters in that order, defines the
 * result in a new class loader, and checks that the instance has both marker interfaces and still
 * runs its own code.
 */
package com.quarorio.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quarorio.toolkit.lifecycle.NotClearableAdapter;
import com.quarorio.toolkit.lifecycle.TCMapAdapter;
import com.tc.object.bytecode.ClassAdapterFactory;
import com.tc.object.bytecode.NotClearable;
import com.tc.object.bytecode.TCMap;
import com.tc.object.config.ConfigHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.felix.framework.Felix;
import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.osgi.framework.BundleContext;

public class EnterpriseToolkitConfiguratorTest {

  /**
   * Public and static with the implicit public constructor, so reflection can build it once it is
   * defined in another loader; Callable gives a type to call it through.
   */
  public static class Sample implements Callable<String> {
    public String call() {
      return "still works";
    }
  }

  @Test
  public void startAddsTheAdaptersToTheEnterpriseMapSpec() throws Exception {
    Map<String, String> config = new HashMap<String, String>();
    config.put("org.osgi.framework.storage", "target/felix-test");
    config.put("org.osgi.framework.storage.clean", "onFirstInit");
    Felix framework = new Felix(config);
    framework.start();
    BundleContext context = framework.getBundleContext();
    ConfigHelper configHelper = new ConfigHelper();
    context.registerService(ConfigHelper.class, configHelper, null);
    new EnterpriseToolkitConfigurator().start(context);
    framework.stop();
    framework.waitForStop(0);

    List<ClassAdapterFactory> adapters = configHelper
        .getOrCreateSpec("org.quarorio.collections.EnterpriseConcurrentDistributedMap").getCustomClassAdapters();
    assertEquals(2, adapters.size());
    assertTrue(adapters.get(0) instanceof NotClearableAdapter);
    assertTrue(adapters.get(1) instanceof TCMapAdapter);

    byte[] bytes = new ClassReader(Sample.class.getName()).b;
    for (ClassAdapterFactory adapter : adapters) {
      // Flags 0 are enough: adding an interface changes no method code, so neither frames nor
      // stack sizes need recomputing.
      ClassWriter writer = new ClassWriter(0);
      new ClassReader(bytes).accept(adapter.create(writer), 0);
      // Each adapter's output is the next one's input, so the final bytes carry both interfaces.
      bytes = writer.toByteArray();
    }
    final byte[] adapted = bytes;
    Class<?> c = new ClassLoader(getClass().getClassLoader()) {
      Class<?> define() {
        // defineClass does not ask the parent, so a new class with Sample's name is made from the
        // adapted bytes, while the interfaces it lists resolve through the parent to the test's
        // own types.
        return defineClass(null, adapted, 0, adapted.length);
      }
    }.define();
    Object instance = c.getDeclaredConstructor().newInstance();
    assertTrue(instance instanceof NotClearable && instance instanceof TCMap);
    assertEquals("still works", ((Callable<?>) instance).call());
  }

}

/*
 * Builds ASM class visitors that add one interface, named by the marker class a subclass passes
 * in, to the class passing through, and hand every other class-file event to the wrapped visitor
 * unchanged.
 */
package com.quarorio.toolkit.lifecycle;

import com.tc.object.bytecode.ClassAdapterFactory;

import java.util.Arrays;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/**
 * Adds one interface to the class being loaded and leaves the rest of the class as it is.
 */
abstract class AddInterfaceAdapter implements ClassAdapterFactory {

  private final String interfaceName;

  AddInterfaceAdapter(Class<?> marker) {
    this.interfaceName = Type.getInternalName(marker);
  }

  @Override
  public ClassVisitor create(ClassVisitor visitor) {
    return new ClassVisitor(Opcodes.ASM9, visitor) {
      @Override
      public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        String[] all = interfaces == null ? new String[0] : interfaces;
        // A class that already lists the interface keeps its array, so the interface is never
        // listed twice; otherwise it goes last in a new, longer array.
        if (!Arrays.asList(all).contains(interfaceName)) {
          all = Arrays.copyOf(all, all.length + 1);
          all[all.length - 1] = interfaceName;
        }
        super.visit(version, access, name, signature, superName, all);
      }
    };
  }

}

// Stand-in for the clustered runtime's class adapter type: wraps an ASM ClassVisitor.
package com.tc.object.bytecode;

import org.objectweb.asm.ClassVisitor;

public interface ClassAdapterFactory {

  ClassVisitor create(ClassVisitor visitor);

}

// Stand-in for the clustered runtime's marker of objects that are never cleared from memory.
package com.tc.object.bytecode;

public interface NotClearable {
}

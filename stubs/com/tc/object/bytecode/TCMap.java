// Stand-in for the clustered runtime's marker of clustered maps.
package com.tc.object.bytecode;

public interface TCMap {
}

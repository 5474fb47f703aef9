// Stand-in for the clustered runtime's interface of shared objects: they carry the TCObject they were given.
package com.tc.object.bytecode;

import com.tc.object.TCObject;

public interface Manageable {

  TCObject __tc_managed();

  void __tc_managed(TCObject tcObject);

}

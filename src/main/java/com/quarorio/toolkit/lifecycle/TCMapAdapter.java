package com.quarorio.toolkit.lifecycle;

import com.tc.object.bytecode.TCMap;

/**
 * Makes the loaded class a TCMap.
 */
public class TCMapAdapter extends AddInterfaceAdapter {

  public TCMapAdapter() {
    super(TCMap.class);
  }

}

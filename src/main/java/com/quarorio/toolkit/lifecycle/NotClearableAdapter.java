package com.quarorio.toolkit.lifecycle;

import com.tc.object.bytecode.NotClearable;

/**
 * Makes the loaded class NotClearable.
 */
public class NotClearableAdapter extends AddInterfaceAdapter {

  public NotClearableAdapter() {
    super(NotClearable.class);
  }

}

package org.quarorio.cache;

import com.tc.object.TCObject;
import com.tc.object.bytecode.Manageable;

/**
 * What the cache holds for a key: the value and the time of its last write or read. Once shared,
 * it carries the TCObject that the runtime gave it.
 */
public class TimestampedValue implements Manageable {

  private final Object      value;
  private volatile long     timestamp;
  private volatile TCObject tcObject;

  public TimestampedValue(Object value) {
    this.value = value;
    touch();
  }

  public Object getValue() {
    return value;
  }

  public long getTimestamp() {
    return timestamp;
  }

  void touch() {
    timestamp = System.currentTimeMillis();
  }

  @Override
  public TCObject __tc_managed() {
    return tcObject;
  }

  @Override
  public void __tc_managed(TCObject t) {
    this.tcObject = t;
  }

}

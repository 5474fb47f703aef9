// Stand-in for the search server's name and value pair.
package com.terracottatech.search;

public class NVPair {

  private final String name;
  private final Object value;

  public NVPair(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public Object getObjectValue() {
    return value;
  }

}

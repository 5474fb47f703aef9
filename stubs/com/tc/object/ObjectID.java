// Stand-in for the clustered runtime's object identifier.
package com.tc.object;

public class ObjectID {

  private final long id;

  public ObjectID(long id) {
    this.id = id;
  }

  public long toLong() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ObjectID && ((ObjectID) o).id == id;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(id);
  }

}

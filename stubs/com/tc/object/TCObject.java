// Stand-in for the clustered runtime's handle on a shared object.
package com.tc.object;

public class TCObject {

  private final ObjectID objectID;

  public TCObject(ObjectID objectID) {
    this.objectID = objectID;
  }

  public ObjectID getObjectID() {
    return objectID;
  }

}

// Stand-in for the clustered runtime's object manager, for a single JVM.
package com.tc.object.bytecode;

import com.tc.object.ObjectID;
import com.tc.object.TCObject;

import java.util.concurrent.atomic.AtomicLong;

public class ManagerUtil {

  private static final AtomicLong nextObjectID = new AtomicLong(1);

  /**
   * Shares the object: it is given a TCObject with the next ObjectID.
   */
  public static TCObject share(Manageable object) {
    TCObject tcObject = new TCObject(new ObjectID(nextObjectID.getAndIncrement()));
    object.__tc_managed(tcObject);
    return tcObject;
  }

  public static void preFetchObject(ObjectID id) {
    // Every shared object already lives in this JVM: there is nothing to fetch ahead.
  }

}

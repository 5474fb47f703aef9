package org.quarorio.cache;

import com.tc.object.ObjectID;
import com.tc.object.bytecode.ManagerUtil;
import com.tc.object.bytecode.ManagerUtilInternal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named cache whose entries are shared with the cluster and indexed for search under the
 * cache's name.
 */
public class TerracottaDistributedCache {

  private final String                        name;
  private final Map<String, TimestampedValue> store = new ConcurrentHashMap<String, TimestampedValue>();

  public TerracottaDistributedCache(String name) {
    this.name = name;
  }

  /**
   * Returns what is stored under key, or null. A quiet read leaves the time of last access alone;
   * any other read re-stamps it.
   */
  public TimestampedValue unlockedGetTimestampedValue(String key, boolean quiet) {
    TimestampedValue value = store.get(key);
    if (value != null && !quiet) {
      value.touch();
    }
    return value;
  }

  /**
   * Stores value under key, replacing an earlier one, and indexes the searchable attributes.
   */
  public synchronized void put(String key, Object value, Map<String, Object> attributes) {
    TimestampedValue timestamped = new TimestampedValue(value);
    ObjectID id = ManagerUtil.share(timestamped).getObjectID();
    store.put(key, timestamped);
    ManagerUtilInternal.index(name, key, id, attributes);
  }

}

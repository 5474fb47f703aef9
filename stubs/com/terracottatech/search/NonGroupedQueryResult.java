// Stand-in for the search server's result of a plain query: the key (null unless asked for) and the value's id.
package com.terracottatech.search;

import com.tc.object.ObjectID;

import java.util.List;

public class NonGroupedQueryResult extends IndexQueryResult {

  private final String   key;
  private final ObjectID value;

  public NonGroupedQueryResult(String key, ObjectID value, List<NVPair> attributes, List<NVPair> sortAttributes) {
    super(attributes, sortAttributes);
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public ObjectID getValue() {
    return value;
  }

}

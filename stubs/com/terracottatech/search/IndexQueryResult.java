// Stand-in for the search server's result: the attributes asked for and the sort values.
package com.terracottatech.search;

import java.util.List;

public class IndexQueryResult {

  private final List<NVPair> attributes;
  private final List<NVPair> sortAttributes;

  public IndexQueryResult(List<NVPair> attributes, List<NVPair> sortAttributes) {
    this.attributes = attributes;
    this.sortAttributes = sortAttributes;
  }

  public List<NVPair> getAttributes() {
    return attributes;
  }

  public List<NVPair> getSortAttributes() {
    return sortAttributes;
  }

}

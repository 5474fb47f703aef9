// Stand-in for the search server's result of a groupBy query: one group's values and aggregates.
package com.terracottatech.search;

import com.terracottatech.search.aggregator.Aggregator;

import java.util.List;
import java.util.Set;

public class GroupedQueryResult extends IndexQueryResult {

  private final Set<NVPair>      groupedAttributes;
  private final List<Aggregator> aggregators;

  public GroupedQueryResult(List<NVPair> attributes, List<NVPair> sortAttributes, Set<NVPair> groupedAttributes,
                            List<Aggregator> aggregators) {
    super(attributes, sortAttributes);
    this.groupedAttributes = groupedAttributes;
    this.aggregators = aggregators;
  }

  public Set<NVPair> getGroupedAttributes() {
    return groupedAttributes;
  }

  public List<Aggregator> getAggregators() {
    return aggregators;
  }

}

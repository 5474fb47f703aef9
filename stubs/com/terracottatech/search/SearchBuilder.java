// Stand-in for the search server's query builder: it records, in call order, what is asked for, and build() hands
// it over as a Search, which ManagerUtilInternal evaluates.
package com.terracottatech.search;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SearchBuilder {

  /** Stands for all() in the attribute set. */
  public static final String ALL_ATTRIBUTES = "*";

  private final List<Object[]> queryStack     = new ArrayList<Object[]>();
  private final Set<String>    attributes     = new LinkedHashSet<String>();
  private final Set<String>    groupByAttrs   = new LinkedHashSet<String>();
  private final List<NVPair>   sortAttributes = new ArrayList<NVPair>();
  private final List<NVPair>   aggregators    = new ArrayList<NVPair>();
  private boolean              includeKeys;
  private boolean              includeValues;
  private int                  maxResults     = -1;

  public void includeKeys(boolean include) {
    includeKeys = include;
  }

  public void includeValues(boolean include) {
    includeValues = include;
  }

  public void attributeAscending(String name) {
    sortAttributes.add(new NVPair(name, Boolean.TRUE));
  }

  public void attributeDescending(String name) {
    sortAttributes.add(new NVPair(name, Boolean.FALSE));
  }

  public void groupBy(String name) {
    groupByAttrs.add(name);
  }

  public void attribute(String name) {
    attributes.add(name);
  }

  public void all() {
    attributes.add(ALL_ATTRIBUTES);
  }

  private void add(Object... operation) {
    queryStack.add(operation);
  }

  public void and() {
    add("and");
  }

  public void or() {
    add("or");
  }

  public void beginGroup() {
    add("beginGroup");
  }

  public void endGroup() {
    add("endGroup");
  }

  public void ilike(String name, Object value) {
    add("ilike", name, value);
  }

  public void notIlike(String name, String regex) {
    add("notIlike", name, regex);
  }

  public void greaterThan(String name, Object value) {
    add("greaterThan", name, value);
  }

  public void greaterThanEqual(String name, Object value) {
    add("greaterThanEqual", name, value);
  }

  public void lessThan(String name, Object value) {
    add("lessThan", name, value);
  }

  public void lessThanEqual(String name, Object value) {
    add("lessThanEqual", name, value);
  }

  public void between(String name1, Object value1, String name2, Object value2, boolean minInclusive,
                      boolean maxInclusive) {
    add("between", name1, value1, name2, value2, minInclusive, maxInclusive);
  }

  public void term(String name, Object value) {
    add("term", name, value);
  }

  public void notEqualTerm(String name, Object value) {
    add("notEqualTerm", name, value);
  }

  public void count() {
    aggregators.add(new NVPair("count", null));
  }

  public void sum(String name) {
    aggregators.add(new NVPair("sum", name));
  }

  public void average(String name) {
    aggregators.add(new NVPair("average", name));
  }

  public void max(String name) {
    aggregators.add(new NVPair("max", name));
  }

  public void min(String name) {
    aggregators.add(new NVPair("min", name));
  }

  public void maxResults(int max) {
    maxResults = max;
  }

  public Search build() {
    return new Search();
  }

  /** The built query: operations as their name and arguments, sort attributes with ascending as their value. */
  public class Search {

    public List<Object[]> getQueryStack() {
      return queryStack;
    }

    public Set<String> getAttributes() {
      return attributes;
    }

    public Set<String> getGroupByAttrs() {
      return groupByAttrs;
    }

    public List<NVPair> getSortAttributes() {
      return sortAttributes;
    }

    public List<NVPair> getAggregatorList() {
      return aggregators;
    }

    public int getMaxResults() {
      return maxResults;
    }

    public boolean isIncludeKeys() {
      return includeKeys;
    }

    public boolean isIncludeValues() {
      return includeValues;
    }

  }

}

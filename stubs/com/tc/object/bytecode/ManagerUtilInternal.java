// Stand-in for the clustered runtime's search entry point, which hands a query to the server's index. This one keeps
// an in-memory index per cache name, filled by TerracottaDistributedCache.put, and evaluates the query here. It
// answers in one batch: batchSize and strongConsistency are ignored.
package com.tc.object.bytecode;

import com.tc.object.ObjectID;
import com.tc.search.SearchQueryResults;
import com.terracottatech.search.GroupedQueryResult;
import com.terracottatech.search.NVPair;
import com.terracottatech.search.NonGroupedQueryResult;
import com.terracottatech.search.SearchBuilder;
import com.terracottatech.search.aggregator.Aggregator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ManagerUtilInternal {

  private static final Map<String, Map<String, Entry>> indexes = new HashMap<String, Map<String, Entry>>();

  private static final class Entry {
    private final String              key;
    private final ObjectID            value;
    private final Map<String, Object> attributes;

    private Entry(String key, ObjectID value, Map<String, Object> attributes) {
      this.key = key;
      this.value = value;
      this.attributes = attributes;
    }
  }

  /**
   * Indexes the value stored under key in the named cache, replacing what was indexed for that key.
   */
  public static synchronized void index(String cacheName, String key, ObjectID value, Map<String, Object> attributes) {
    Map<String, Entry> index = indexes.get(cacheName);
    if (index == null) {
      index = new LinkedHashMap<String, Entry>();
      indexes.put(cacheName, index);
    }
    index.put(key, new Entry(key, value, new LinkedHashMap<String, Object>(attributes)));
  }

  private static synchronized List<Entry> entries(String cacheName) {
    Map<String, Entry> index = indexes.get(cacheName);
    if (index == null) { throw new IllegalArgumentException("Nothing is indexed under cache " + cacheName); }
    return new ArrayList<Entry>(index.values());
  }

  public static SearchQueryResults<NonGroupedQueryResult> executeQuery(String cachename, List<Object[]> queryStack,
                                                                       boolean includeKeys, boolean includeValues,
                                                                       Set<String> attributeSet,
                                                                       List<NVPair> sortAttributes,
                                                                       List<NVPair> aggregators, int maxResults,
                                                                       int batchSize, boolean strongConsistency) {
    try {
      List<Entry> matches = match(cachename, queryStack, sortAttributes);
      List<NonGroupedQueryResult> results = new ArrayList<NonGroupedQueryResult>();
      for (Entry e : limit(matches, maxResults)) {
        results.add(new NonGroupedQueryResult(includeKeys ? e.key : null, e.value, attributes(e, attributeSet),
                                              sortValues(e, sortAttributes)));
      }
      List<Object> aggregatorResults = new ArrayList<Object>();
      for (NVPair aggregator : aggregators) {
        aggregatorResults.add(aggregate(aggregator, matches));
      }
      return new SearchQueryResults<NonGroupedQueryResult>(results, aggregatorResults, includeValues,
                                                           !matches.isEmpty(), null);
    } catch (IllegalArgumentException e) {
      return new SearchQueryResults<NonGroupedQueryResult>(null, null, false, false, e.getMessage());
    }
  }

  public static SearchQueryResults<GroupedQueryResult> executeQuery(String cachename, List<Object[]> queryStack,
                                                                    Set<String> attributeSet,
                                                                    Set<String> groupByAttributes,
                                                                    List<NVPair> sortAttributes,
                                                                    List<NVPair> aggregators, int maxResults,
                                                                    int batchSize, boolean strongConsistency) {
    try {
      List<Entry> matches = match(cachename, queryStack, sortAttributes);
      Map<List<Object>, List<Entry>> groups = new LinkedHashMap<List<Object>, List<Entry>>();
      for (Entry e : matches) {
        List<Object> groupValues = new ArrayList<Object>();
        for (String name : groupByAttributes) {
          groupValues.add(e.attributes.get(name));
        }
        if (!groups.containsKey(groupValues)) {
          groups.put(groupValues, new ArrayList<Entry>());
        }
        groups.get(groupValues).add(e);
      }
      List<GroupedQueryResult> results = new ArrayList<GroupedQueryResult>();
      for (List<Entry> group : limit(new ArrayList<List<Entry>>(groups.values()), maxResults)) {
        // A group shows the attributes and sort values of its first entry in sort order.
        Entry first = group.get(0);
        Set<NVPair> groupedAttributes = new LinkedHashSet<NVPair>();
        for (String name : groupByAttributes) {
          groupedAttributes.add(new NVPair(name, first.attributes.get(name)));
        }
        List<Aggregator> groupAggregators = new ArrayList<Aggregator>();
        for (NVPair aggregator : aggregators) {
          groupAggregators.add(new Aggregator(aggregate(aggregator, group)));
        }
        results.add(new GroupedQueryResult(attributes(first, attributeSet), sortValues(first, sortAttributes),
                                           groupedAttributes, groupAggregators));
      }
      return new SearchQueryResults<GroupedQueryResult>(results, Collections.<Object> emptyList(), false,
                                                        !matches.isEmpty(), null);
    } catch (IllegalArgumentException e) {
      return new SearchQueryResults<GroupedQueryResult>(null, null, false, false, e.getMessage());
    }
  }

  private static List<Entry> match(String cachename, List<Object[]> queryStack, List<NVPair> sortAttributes) {
    List<Entry> matches = new ArrayList<Entry>();
    for (Entry e : entries(cachename)) {
      if (evaluate(queryStack, new int[1], e.attributes)) {
        matches.add(e);
      }
    }
    Comparator<Entry> order = (a, b) -> 0;
    for (NVPair sort : sortAttributes) {
      Comparator<Entry> byValue = Comparator.comparing(e -> e.attributes.get(sort.getName()),
                                                       Comparator.nullsLast(ManagerUtilInternal::compare));
      order = order.thenComparing(Boolean.TRUE.equals(sort.getObjectValue()) ? byValue : byValue.reversed());
    }
    matches.sort(order);
    return matches;
  }

  private static <T> List<T> limit(List<T> list, int maxResults) {
    return maxResults < 0 || list.size() <= maxResults ? list : list.subList(0, maxResults);
  }

  /**
   * Evaluates the query stack from pos up to the end of the current group, left to right: and() and or() join the
   * criterion before with the one after, and two criteria with neither between them are joined by and. An empty
   * query matches.
   */
  private static boolean evaluate(List<Object[]> queryStack, int[] pos, Map<String, Object> attributes) {
    Boolean result = null;
    boolean and = true;
    while (pos[0] < queryStack.size()) {
      Object[] op = queryStack.get(pos[0]++);
      if (op[0].equals("endGroup")) {
        break;
      } else if (op[0].equals("and") || op[0].equals("or")) {
        and = op[0].equals("and");
      } else {
        boolean value = op[0].equals("beginGroup") ? evaluate(queryStack, pos, attributes) : test(op, attributes);
        result = result == null ? value : and ? result && value : result || value;
        and = true;
      }
    }
    return result == null || result;
  }

  private static boolean test(Object[] criterion, Map<String, Object> attributes) {
    Object value = attributes.get(criterion[1]);
    if (value == null) { return false; }
    switch ((String) criterion[0]) {
      case "term":
        return compare(value, criterion[2]) == 0;
      case "notEqualTerm":
        return compare(value, criterion[2]) != 0;
      case "greaterThan":
        return compare(value, criterion[2]) > 0;
      case "greaterThanEqual":
        return compare(value, criterion[2]) >= 0;
      case "lessThan":
        return compare(value, criterion[2]) < 0;
      case "lessThanEqual":
        return compare(value, criterion[2]) <= 0;
      case "ilike":
        return like(value, criterion[2]);
      case "notIlike":
        return !like(value, criterion[2]);
      default: // between
        Object upper = attributes.get(criterion[3]);
        if (upper == null) { return false; }
        int low = compare(value, criterion[2]);
        int high = compare(upper, criterion[4]);
        return (low > 0 || low == 0 && (Boolean) criterion[5]) && (high < 0 || high == 0 && (Boolean) criterion[6]);
    }
  }

  @SuppressWarnings("unchecked")
  private static int compare(Object a, Object b) {
    if (b == null || a.getClass() != b.getClass() || !(a instanceof Comparable)) {
      throw new IllegalArgumentException("Cannot compare " + a + " with " + b);
    }
    return ((Comparable<Object>) a).compareTo(b);
  }

  /**
   * Case-insensitive match of the whole value: '*' stands for any run of characters, '?' for one character.
   */
  private static boolean like(Object value, Object pattern) {
    if (!(value instanceof String && pattern instanceof String)) {
      throw new IllegalArgumentException("Cannot match " + value + " against the pattern " + pattern);
    }
    StringBuilder regex = new StringBuilder();
    for (char c : ((String) pattern).toCharArray()) {
      regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
        .matcher((String) value).matches();
  }

  private static List<NVPair> attributes(Entry e, Set<String> attributeSet) {
    List<NVPair> attributes = new ArrayList<NVPair>();
    for (Map.Entry<String, Object> a : e.attributes.entrySet()) {
      if (attributeSet.contains(SearchBuilder.ALL_ATTRIBUTES) || attributeSet.contains(a.getKey())) {
        attributes.add(new NVPair(a.getKey(), a.getValue()));
      }
    }
    return attributes;
  }

  private static List<NVPair> sortValues(Entry e, List<NVPair> sortAttributes) {
    List<NVPair> values = new ArrayList<NVPair>();
    for (NVPair sort : sortAttributes) {
      values.add(new NVPair(sort.getName(), e.attributes.get(sort.getName())));
    }
    return values;
  }

  /**
   * count counts the entries; the others read the attribute on the entries that have it, and give null when none
   * has. sum stays a long while every value is a whole number.
   */
  private static Object aggregate(NVPair aggregator, List<Entry> entries) {
    String kind = aggregator.getName();
    if (kind.equals("count")) { return entries.size(); }
    List<Object> values = new ArrayList<Object>();
    for (Entry e : entries) {
      Object value = e.attributes.get(aggregator.getObjectValue());
      if (value != null) {
        values.add(value);
      }
    }
    if (values.isEmpty()) { return null; }
    if (kind.equals("min")) { return Collections.min(values, ManagerUtilInternal::compare); }
    if (kind.equals("max")) { return Collections.max(values, ManagerUtilInternal::compare); }
    long wholeSum = 0;
    double sum = 0;
    boolean whole = true;
    for (Object value : values) {
      if (!(value instanceof Number)) { throw new IllegalArgumentException("Cannot " + kind + " " + value); }
      whole &= value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
      wholeSum += ((Number) value).longValue();
      sum += ((Number) value).doubleValue();
    }
    return kind.equals("sum") ? (whole ? (Object) wholeSum : (Object) sum) : (Object) (sum / values.size());
  }

}

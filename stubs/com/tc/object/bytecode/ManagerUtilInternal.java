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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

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
    indexes.computeIfAbsent(cacheName, name -> new LinkedHashMap<String, Entry>())
        .put(key, new Entry(key, value, new LinkedHashMap<String, Object>(attributes)));
  }

  public static SearchQueryResults<NonGroupedQueryResult> executeQuery(String cachename, List<Object[]> queryStack,
      boolean includeKeys, boolean includeValues, Set<String> attributeSet, List<NVPair> sortAttributes,
      List<NVPair> aggregators, int maxResults, int batchSize, boolean strongConsistency) {
    try {
      List<Entry> matches = match(cachename, queryStack, sortAttributes);
      List<NonGroupedQueryResult> results = new ArrayList<NonGroupedQueryResult>();
      for (Entry e : limit(matches, maxResults)) {
        results.add(new NonGroupedQueryResult(includeKeys ? e.key : null, e.value, attributes(e, attributeSet),
                                              sortValues(e, sortAttributes)));
      }
      return new SearchQueryResults<NonGroupedQueryResult>(results, aggregate(aggregators, matches), includeValues,
                                                           !matches.isEmpty(), null);
    } catch (IllegalArgumentException | ClassCastException e) {
      return new SearchQueryResults<NonGroupedQueryResult>(null, null, false, false, e.getMessage());
    }
  }

  /**
   * One result per distinct combination of group-by values among the matches, in sort order; it shows the attributes
   * and sort values of its group's first entry.
   */
  public static SearchQueryResults<GroupedQueryResult> executeQuery(String cachename, List<Object[]> queryStack,
      Set<String> attributeSet, Set<String> groupByAttributes, List<NVPair> sortAttributes, List<NVPair> aggregators,
      int maxResults, int batchSize, boolean strongConsistency) {
    try {
      List<Entry> matches = match(cachename, queryStack, sortAttributes);
      Map<List<Object>, List<Entry>> groups = matches.stream().collect(Collectors.groupingBy(
          e -> groupByAttributes.stream().map(e.attributes::get).collect(Collectors.toList()),
          LinkedHashMap::new, Collectors.toList()));
      List<GroupedQueryResult> results = new ArrayList<GroupedQueryResult>();
      for (List<Entry> group : limit(new ArrayList<List<Entry>>(groups.values()), maxResults)) {
        Entry first = group.get(0);
        List<Aggregator> groupAggregators = new ArrayList<Aggregator>();
        for (Object result : aggregate(aggregators, group)) {
          groupAggregators.add(new Aggregator(result));
        }
        results.add(new GroupedQueryResult(attributes(first, attributeSet), sortValues(first, sortAttributes),
                                           new LinkedHashSet<NVPair>(pairs(first, groupByAttributes)),
                                           groupAggregators));
      }
      return new SearchQueryResults<GroupedQueryResult>(results, Collections.emptyList(), false, !matches.isEmpty(),
                                                        null);
    } catch (IllegalArgumentException | ClassCastException e) {
      return new SearchQueryResults<GroupedQueryResult>(null, null, false, false, e.getMessage());
    }
  }

  private static synchronized List<Entry> match(String cachename, List<Object[]> queryStack,
                                                List<NVPair> sortAttributes) {
    if (!indexes.containsKey(cachename)) {
      throw new IllegalArgumentException("Nothing is indexed under cache " + cachename);
    }
    List<Entry> matches = new ArrayList<Entry>();
    for (Entry e : indexes.get(cachename).values()) {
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
   * Evaluates the query stack from pos to the end of the current group, left to right: and() and or() join the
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
    String op = (String) criterion[0];
    Object value = attributes.get(criterion[1]);
    if (value == null) { return false; }
    if (op.endsWith("like")) { return like(value, criterion[2]) == op.equals("ilike"); }
    int c = compare(value, criterion[2]);
    switch (op) {
      case "term":
        return c == 0;
      case "notEqualTerm":
        return c != 0;
      case "greaterThan":
        return c > 0;
      case "greaterThanEqual":
        return c >= 0;
      case "lessThan":
        return c < 0;
      case "lessThanEqual":
        return c <= 0;
      default: // between: criterion[1] against criterion[2], criterion[3] against criterion[4]
        Object upper = attributes.get(criterion[3]);
        if (upper == null) { return false; }
        int high = compare(upper, criterion[4]);
        return (c > 0 || c == 0 && (Boolean) criterion[5]) && (high < 0 || high == 0 && (Boolean) criterion[6]);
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
   * Case-insensitive match of the whole text: '*' stands for any run of characters, '?' for one character.
   */
  private static boolean like(Object value, Object pattern) {
    StringBuilder regex = new StringBuilder();
    for (char c : ((String) pattern).toCharArray()) {
      regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
    }
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
        .matcher((String) value).matches();
  }

  private static List<NVPair> pairs(Entry e, Collection<String> names) {
    return names.stream().map(name -> new NVPair(name, e.attributes.get(name))).collect(Collectors.toList());
  }

  private static List<NVPair> attributes(Entry e, Set<String> attributeSet) {
    Set<String> names = new LinkedHashSet<String>(e.attributes.keySet());
    if (!attributeSet.contains(SearchBuilder.ALL_ATTRIBUTES)) {
      names.retainAll(attributeSet);
    }
    return pairs(e, names);
  }

  private static List<NVPair> sortValues(Entry e, List<NVPair> sortAttributes) {
    return pairs(e, sortAttributes.stream().map(NVPair::getName).collect(Collectors.toList()));
  }

  /**
   * count counts the entries; the others read the attribute on the entries that have it, and give null when none
   * has. sum stays a long while every value is a whole number. A value of the wrong type is an error.
   */
  private static List<Object> aggregate(List<NVPair> aggregators, List<Entry> entries) {
    List<Object> results = new ArrayList<Object>();
    for (NVPair aggregator : aggregators) {
      String kind = aggregator.getName();
      List<Object> values = entries.stream().map(e -> e.attributes.get(aggregator.getObjectValue()))
          .filter(v -> v != null).collect(Collectors.toList());
      if (kind.equals("count") || values.isEmpty()) {
        results.add(kind.equals("count") ? (Object) entries.size() : null);
      } else if (kind.equals("min") || kind.equals("max")) {
        results.add(kind.equals("min") ? Collections.min(values, ManagerUtilInternal::compare)
            : Collections.max(values, ManagerUtilInternal::compare));
      } else {
        long wholeSum = 0;
        double sum = 0;
        boolean whole = true;
        for (Object value : values) {
          whole &= value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
          wholeSum += ((Number) value).longValue();
          sum += ((Number) value).doubleValue();
        }
        results.add(kind.equals("average") ? (Object) (sum / values.size()) : whole ? (Object) wholeSum : sum);
      }
    }
    return results;
  }

}

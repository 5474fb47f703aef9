package org.quarorio.search;

import com.tc.exception.TCObjectNotFoundException;
import com.tc.object.ObjectID;
import com.tc.object.bytecode.Manageable;
import com.tc.object.bytecode.ManagerUtil;
import com.tc.object.bytecode.ManagerUtilInternal;
import com.tc.search.SearchQueryResults;
import com.terracottatech.search.GroupedQueryResult;
import com.terracottatech.search.IndexQueryResult;
import com.terracottatech.search.NVPair;
import com.terracottatech.search.NonGroupedQueryResult;
import com.terracottatech.search.aggregator.Aggregator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quarorio.cache.TerracottaDistributedCache;
import org.quarorio.cache.TimestampedValue;

/**
 * Search Builder implementation.
 */
public class SearchBuilder {

  private final TerracottaDistributedCache              tdc;
  /**
   * Every fluent method forwards to this builder and returns this, so calls chain. Call order
   * builds the query.
   */
  private final com.terracottatech.search.SearchBuilder searchBuilder;
  private final boolean                                 strongConsistency;

  /**
   * Always throws: a search needs a cache to resolve values against.
   */
  public SearchBuilder() {
    throw new UnsupportedOperationException();
  }

  public SearchBuilder(TerracottaDistributedCache tdc) {
    // Defaults strongConsistency to false.
    this(tdc, false);
  }

  public SearchBuilder(TerracottaDistributedCache tdc, boolean strongConsistency) {
    this.tdc = tdc;
    this.searchBuilder = new com.terracottatech.search.SearchBuilder();
    this.strongConsistency = strongConsistency;
  }

  /**
   * Set if stored keys are to be returned by search.
   *
   * @param include Stored keys will be returned in search results when set to
   *        true
   * @return SearchBuilder
   */
  public SearchBuilder includeKeys(boolean include) {
    searchBuilder.includeKeys(include);
    return this;
  }

  /**
   * Set if stored values are to be returned by search.
   *
   * @param include Stored values will be returned in search results when set to
   *        true
   * @return SearchBuilder
   */
  public SearchBuilder includeValues(boolean include) {
    searchBuilder.includeValues(include);
    return this;
  }

  /**
   * Set this attributeName as the ascending sorting column
   *
   * @param attributeName Attribute to be used for sorting results
   * @return SearchBuilder
   */
  public SearchBuilder attributeAscending(String attributeName) {
    searchBuilder.attributeAscending(attributeName);
    return this;
  }

  /**
   * Set this attributeName as the descending sorting column
   *
   * @param attributeName Attribute to be used for sorting results
   * @return SearchBuilder
   */
  public SearchBuilder attributeDescending(String attributeName) {
    searchBuilder.attributeDescending(attributeName);
    return this;
  }

  /**
   * Sets the group-by attribute
   *
   * @param attributeName The attribute to group-by the search results across
   * @return SearchBuilder
   */
  public SearchBuilder groupBy(String attributeName) {
    searchBuilder.groupBy(attributeName);
    return this;
  }

  /**
   * Sets the attribute
   *
   * @param attributeName The attribute to be returned as part of search
   * @return SearchBuilder
   */
  public SearchBuilder attribute(String attributeName) {
    searchBuilder.attribute(attributeName);
    return this;
  }

  /**
   * Request all attributes
   *
   * @return SearchBuilder
   */
  public SearchBuilder all() {
    searchBuilder.all();
    return this;
  }

  /**
   * AND the previous expression with current expression
   *
   * @return SearchBuilder
   */
  public SearchBuilder and() {
    searchBuilder.and();
    return this;
  }

  /**
   * OR the previous expression with current expression
   *
   * @return SearchBuilder
   */
  public SearchBuilder or() {
    searchBuilder.or();
    return this;
  }

  /**
   * Condition to the starting of a group expression
   *
   * @return SearchBuilder
   */
  public SearchBuilder beginGroup() {
    searchBuilder.beginGroup();
    return this;
  }

  /**
   * Ending a group condition
   *
   * @return SearchBuilder
   */
  public SearchBuilder endGroup() {
    searchBuilder.endGroup();
    return this;
  }

  /**
   * Filter the objects whose attribute value is like the given pattern.
   *
   * @param name Attribute to check against
   * @param value Pattern to match with
   * @return SearchBuilder
   */
  public SearchBuilder ilike(String name, Object value) {
    searchBuilder.ilike(name, value);
    return this;
  }

  /**
   * Filter the objects whose attribute value is not like the given pattern.
   *
   * @param name Attribute to check against
   * @param regex Pattern not to match
   * @return SearchBuilder
   */
  public SearchBuilder notIlike(String name, String regex) {
    searchBuilder.notIlike(name, regex);
    return this;
  }

  /**
   * Drill-in to objects greater than the value
   *
   * @param name Attribute to check against
   * @param value Value to be compared with
   * @return SearchBuilder
   */
  public SearchBuilder greaterThan(String name, Object value) {
    searchBuilder.greaterThan(name, value);
    return this;
  }

  /**
   * Drill-in to objects greater than equal to the value
   *
   * @param name Attribute to check against
   * @param value Value to be compared with
   * @return SearchBuilder
   */
  public SearchBuilder greaterThanEqual(String name, Object value) {
    searchBuilder.greaterThanEqual(name, value);
    return this;
  }

  /**
   * Drill-in to objects lesser than the value
   *
   * @param name Attribute to check against
   * @param value Value to be compared with
   * @return SearchBuilder
   */
  public SearchBuilder lessThan(String name, Object value) {
    searchBuilder.lessThan(name, value);
    return this;
  }

  /**
   * Drill-in to objects lesser than equal to the value
   *
   * @param name Attribute to check against
   * @param value Value to be compared with
   * @return SearchBuilder
   */
  public SearchBuilder lessThanEqual(String name, Object value) {
    searchBuilder.lessThanEqual(name, value);
    return this;
  }

  /**
   * Drill-in for objects whose attribute values lie between the lower and upper limits.
   *
   * @param name1 Attribute for the lower limit
   * @param value1 Lower limit of the search value
   * @param name2 Attribute for the upper limit
   * @param value2 Upper limit of the search value
   * @param minInclusive Lower limit inclusive
   * @param maxInclusive Upper limit inclusive
   * @return SearchBuilder
   */
  public SearchBuilder between(String name1, Object value1, String name2, Object value2, boolean minInclusive,
                               boolean maxInclusive) {
    searchBuilder.between(name1, value1, name2, value2, minInclusive, maxInclusive);
    return this;
  }

  /**
   * Filter the objects whose attribute value matches value.
   *
   * @param attributeName Attribute for filter
   * @param value Value to match with
   * @return SearchBuilder
   */
  public SearchBuilder term(String attributeName, Object value) {
    searchBuilder.term(attributeName, value);
    return this;
  }

  /**
   * Filter the objects whose attribute value does not match value.
   *
   * @param attributeName Attribute for filter
   * @param value Value not to match
   * @return SearchBuilder
   */
  public SearchBuilder notEqualTerm(String attributeName, Object value) {
    searchBuilder.notEqualTerm(attributeName, value);
    return this;
  }

  /**
   * Aggregate count the objects matched.
   *
   * @return SearchBuilder
   */
  public SearchBuilder count() {
    searchBuilder.count();
    return this;
  }

  /**
   * Aggregate sum the objects matched.
   *
   * @param attributeName attribute to aggregate on
   * @return SearchBuilder
   */
  public SearchBuilder sum(String attributeName) {
    searchBuilder.sum(attributeName);
    return this;
  }

  /**
   * Aggregate average the objects matched.
   *
   * @param attributeName attribute to aggregate on
   * @return SearchBuilder
   */
  public SearchBuilder average(String attributeName) {
    searchBuilder.average(attributeName);
    return this;
  }

  /**
   * Aggregate return the maximum among objects matched.
   *
   * @param attributeName attribute to aggregate on
   * @return SearchBuilder
   */
  public SearchBuilder max(String attributeName) {
    searchBuilder.max(attributeName);
    return this;
  }

  /**
   * Aggregate return the minimum among objects matched.
   *
   * @param attributeName attribute to aggregate on
   * @return SearchBuilder
   */
  public SearchBuilder min(String attributeName) {
    searchBuilder.min(attributeName);
    return this;
  }

  /**
   * Sets the maximum number of results to be returned.
   *
   * @param max Max number of results returned for the search
   * @return SearchBuilder
   */
  public SearchBuilder maxResults(int max) {
    searchBuilder.maxResults(max);
    return this;
  }

  /**
   * Builds the query and runs it on the named cache. If any groupBy attribute was set, the grouped
   * overload is used, and that overload is not given includeKeys or includeValues. An error result
   * becomes a SearchException before any result is read.
   */
  public SearchBuilderResults executeQuery(String cachename, int batchSize) throws SearchException {
    com.terracottatech.search.SearchBuilder.Search search = searchBuilder.build();
    boolean isGrouped = !search.getGroupByAttrs().isEmpty();
    SearchQueryResults<? extends IndexQueryResult> searchQueryResults;
    if (isGrouped) {
      searchQueryResults = ManagerUtilInternal.executeQuery(cachename, search.getQueryStack(), search.getAttributes(),
                                                            search.getGroupByAttrs(), search.getSortAttributes(),
                                                            search.getAggregatorList(), search.getMaxResults(),
                                                            batchSize, strongConsistency);
    } else {
      searchQueryResults = ManagerUtilInternal.executeQuery(cachename, search.getQueryStack(), search.isIncludeKeys(),
                                                            search.isIncludeValues(), search.getAttributes(),
                                                            search.getSortAttributes(), search.getAggregatorList(),
                                                            search.getMaxResults(), batchSize, strongConsistency);
    }
    if (searchQueryResults.isError()) { throw new SearchException(searchQueryResults.getErrorMessage()); }
    List<SearchBuilderResult> results = new ArrayList<SearchBuilderResult>();
    for (IndexQueryResult queryResult : searchQueryResults.getResults()) {
      // Each result's kind must match the grouping chosen above. The assert runs only with
      // assertions enabled. Without it, a mismatch shows up as a ClassCastException in the cast
      // below.
      assert (isGrouped == GroupedQueryResult.class.isInstance(queryResult));
      results.add(!isGrouped ? new NonGroupedSearchBuilderResult((NonGroupedQueryResult) queryResult, tdc)
          : new GroupedSearchBuilderResult((GroupedQueryResult) queryResult));
    }
    // Query-level aggregator results travel here, separate from the per-group aggregates held by
    // grouped results.
    return new SearchBuilderResults(searchQueryResults.getAggregatorResults(), results, searchQueryResults
        .isFirstBatchPrefetched(), searchQueryResults.anyCriteriaMatched());
  }

  /**
   * Holds one executed query's outcome. The lists are stored as passed.
   */
  public static final class SearchBuilderResults {
    private final List<Object>                aggregatorResults;
    private final List<SearchBuilderResult>   results;
    private final boolean                     isFirstBatchPrefetched;
    private final boolean                     anyCriteriaMatched;

    public SearchBuilderResults(List<Object> aggregatorResults, List<SearchBuilderResult> results,
                                boolean isFirstBatchPrefetched, boolean anyCriteriaMatched) {
      this.aggregatorResults = aggregatorResults;
      this.results = results;
      this.isFirstBatchPrefetched = isFirstBatchPrefetched;
      this.anyCriteriaMatched = anyCriteriaMatched;
    }

    public List<Object> getAggregatorResults() {
      return aggregatorResults;
    }

    public List<SearchBuilderResult> getResults() {
      return results;
    }

    public boolean isFirstBatchPrefetched() {
      return isFirstBatchPrefetched;
    }

    public boolean anyCriteriaMatched() {
      return anyCriteriaMatched;
    }

  }

  /**
   * Copies the named attributes and the sort-attribute values out of an index result.
   */
  public abstract static class SearchBuilderResult {

    private final Map<String, Object> attributes;
    private final Object[]            sortAttributes;
    private final static Object[]     EMPTY_OBJECT_ARRAY = {};

    private SearchBuilderResult(IndexQueryResult result) {
      // With no attributes, this is the shared immutable empty map. The loop below then never
      // runs, so put is never reached on it, but callers cannot add to it.
      this.attributes = result.getAttributes().isEmpty() ? Collections.EMPTY_MAP : new HashMap<String, Object>();
      for (NVPair p : result.getAttributes()) {
        this.attributes.put(p.getName(), p.getObjectValue());
      }
      final int numSortAttributes = result.getSortAttributes().size();
      // The values keep the result's sort order. For example, two sort attributes give an array of
      // length 2, and none gives the shared empty array.
      this.sortAttributes = numSortAttributes > 0 ? new Object[numSortAttributes] : EMPTY_OBJECT_ARRAY;
      int pos = 0;
      for (NVPair p : result.getSortAttributes()) {
        this.sortAttributes[pos++] = p.getObjectValue();
      }
    }

    public Map<String, Object> getAttributes() {
      return this.attributes;
    }

    public Object[] getSortAttributes() {
      return this.sortAttributes;
    }

    public abstract String getKey();

    public abstract Object getValue();

    public abstract void preFetchValue();

    public abstract Map<String, Object> getGroupByValues();

    public abstract List<Object> getAggregatorResults();

  }

  /**
   * Result of a groupBy query. It has no single key or value, so getKey, getValue and
   * preFetchValue always throw.
   */
  private static final class GroupedSearchBuilderResult extends SearchBuilderResult {

    private final List<Object>         aggregatorResults;
    private final Map<String, Object> groupByValues;

    private GroupedSearchBuilderResult(GroupedQueryResult result) {
      super(result);
      final Set<NVPair> groupedAttrs = result.getGroupedAttributes();
      // A grouped result must carry at least one group-by value.
      if (groupedAttrs.isEmpty()) { throw new IllegalStateException("Group by query result has no grouped attributes."); }
      this.groupByValues = new HashMap<String, Object>(groupedAttrs.size());
      for (NVPair nv : groupedAttrs) {
        this.groupByValues.put(nv.getName(), nv.getObjectValue());
      }

      final List<Aggregator> aggrResults = result.getAggregators();
      // The shared immutable empty list is used when there are no aggregators. The loop does not
      // run in that case.
      this.aggregatorResults = aggrResults.isEmpty() ? Collections.EMPTY_LIST : new ArrayList<Object>(aggrResults
          .size());
      for (Aggregator agg : aggrResults) {
        aggregatorResults.add(agg.getResult());
      }
    }

    @Override
    public List<Object> getAggregatorResults() {
      return this.aggregatorResults;
    }

    @Override
    public Map<String, Object> getGroupByValues() {
      return this.groupByValues;
    }

    @Override
    public String getKey() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object getValue() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void preFetchValue() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Result of a plain query. It keeps the key and the ObjectID of the value that matched when the
   * query ran. The value object itself is only read on getValue.
   */
  private static final class NonGroupedSearchBuilderResult extends SearchBuilderResult {

    private final String key;
    private final ObjectID value;
    private final TerracottaDistributedCache tdc;

    private NonGroupedSearchBuilderResult(NonGroupedQueryResult result, TerracottaDistributedCache tdc) {
      super(result);
      this.key = result.getKey();
      // The value is held as an ObjectID built from its long form.
      this.value = new ObjectID(result.getValue().toLong());
      this.tdc = tdc;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    /**
     * Only grouped results have group-by values.
     */
    @Override
    public Map<String, Object> getGroupByValues() {
      throw new UnsupportedOperationException();
    }

    @Override
    public List<Object> getAggregatorResults() {
      // Per-result aggregates exist only for grouped results. Query-level ones are on
      // SearchBuilderResults.
      return Collections.EMPTY_LIST;
    }

    /**
     * Returns null when the key is null, the cache has no entry, the object is not found, or the
     * key now maps to an object other than the one matched by the query.
     */
    @Override
    public Object getValue() {
      try {
        if (key == null) { return null; }
        final TimestampedValue val = tdc.unlockedGetTimestampedValue(key, true);
        return val != null && valid(val) ? val : null;
      } catch (TCObjectNotFoundException onfe) {
        return null;
      }
    }

    /**
     * Cache values must be Manageable. Any other type throws AssertionError whether or not
     * assertions are enabled.
     */
    private boolean valid(TimestampedValue val) {
      if (!(val instanceof Manageable)) { throw new AssertionError("Expected " + Manageable.class.getName()
                                                                   + " but got " + val.getClass().getName()); }
      return ((Manageable) val).__tc_managed().getObjectID().equals(this.value);
    }

    @Override
    public void preFetchValue() {
      // Prefetches by the ObjectID captured at query time, not by the key. If the key has since
      // been remapped, getValue still filters the result out.
      ManagerUtil.preFetchObject(this.value);
    }

  }

}

/*
 * Before each test, fills the people cache with five entries and then checks SearchBuilder against
 * it: a filtered, sorted and limited query, grouped aggregates, query-level aggregates, like and
 * between criteria, and a SearchException for a cache name with nothing indexed.
 */
package org.quarorio.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.quarorio.cache.TerracottaDistributedCache;
import org.quarorio.search.SearchBuilder.SearchBuilderResult;
import org.quarorio.search.SearchBuilder.SearchBuilderResults;

public class SearchBuilderTest {

  private final TerracottaDistributedCache cache = new TerracottaDistributedCache("people");

  @Before
  public void fill() {
    put("a", 30, "Paris");
    put("b", 25, "Oslo");
    put("c", 41, "Rome");
    put("d", 52, "Rome");
    put("e", 19, "Oslo");
  }

  private void put(String key, int age, String city) {
    Map<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("age", age);
    attributes.put("city", city);
    // The stored value is the key in capitals, such as D for d.
    cache.put(key, key.toUpperCase(), attributes);
  }

  /**
   * Keys come in result order; the lists asserted below expect that, with no sort given, the order
   * of the puts, a to e, is kept.
   */
  private List<String> keys(SearchBuilder search) throws SearchException {
    List<String> keys = new ArrayList<String>();
    for (SearchBuilderResult result : search.includeKeys(true).executeQuery("people", 10).getResults()) {
      keys.add(result.getKey());
    }
    return keys;
  }

  @Test
  public void plainQueryGivesSortedKeysAttributesAndValues() throws SearchException {
    // Trace: age over 20 drops e (19); Rome or Oslo then keeps b 25, c 41 and d 52; age descending
    // gives d, c, b, and maxResults 2 keeps d and c. attribute("city") limits each result's
    // attributes to city, and c's sort value is its age, 41.
    SearchBuilderResults results = new SearchBuilder(cache).includeKeys(true).attribute("city").greaterThan("age", 20)
        .and().beginGroup().term("city", "Rome").or().term("city", "Oslo").endGroup().attributeDescending("age")
        .maxResults(2).executeQuery("people", 10);
    assertTrue(results.anyCriteriaMatched());
    SearchBuilderResult first = results.getResults().get(0);
    assertEquals(Arrays.asList("d", "c"), Arrays.asList(first.getKey(), results.getResults().get(1).getKey()));
    assertEquals(Collections.singletonMap("city", "Rome"), first.getAttributes());
    assertArrayEquals(new Object[] {41}, results.getResults().get(1).getSortAttributes());
    assertSame(cache.unlockedGetTimestampedValue("d", true), first.getValue());
    // Putting d again stores a new TimestampedValue, and the earlier result is expected to give
    // null instead of the value it pointed at.
    put("d", 52, "Rome");
    assertNull(first.getValue());
  }

  @Test
  public void groupedQueryGivesEachGroupItsAggregates() throws SearchException {
    // Sorted by city, the groups are Oslo (b 25, e 19), Paris (a 30) and Rome (c 41, d 52); Oslo
    // averages 22.0 and Rome 46.5, each with a count of 2.
    List<SearchBuilderResult> groups = new SearchBuilder(cache).groupBy("city").count().average("age")
        .attributeAscending("city").executeQuery("people", 10).getResults();
    assertEquals(3, groups.size());
    assertEquals(Collections.singletonMap("city", "Oslo"), groups.get(0).getGroupByValues());
    assertEquals(Arrays.asList(2, 22.0), groups.get(0).getAggregatorResults());
    assertEquals(Arrays.asList(2, 46.5), groups.get(2).getAggregatorResults());
  }

  @Test
  public void plainQueryGivesQueryLevelAggregates() throws SearchException {
    SearchBuilderResults results = new SearchBuilder(cache).lessThanEqual("age", 41).count().sum("age").min("age")
        .max("age").average("age").executeQuery("people", 10);
    // The ages up to 41 are 30, 25, 41 and 19: count 4, sum 115 as a long, min 19, max 41 and
    // average 115 / 4 = 28.75.
    assertEquals(Arrays.asList(4, 115L, 19, 41, 28.75), results.getAggregatorResults());
  }

  @Test
  public void likeAndBetweenCriteria() throws SearchException {
    // Case-insensitive: p matches P, ? the a, R the r and * the rest, so only Paris fits.
    assertEquals(Arrays.asList("a"), keys(new SearchBuilder(cache).ilike("city", "p?R*")));
    assertEquals(Arrays.asList("a", "b", "e"), keys(new SearchBuilder(cache).notIlike("city", "r*")));
    // With the lower bound included and the upper excluded, 25 and 30 qualify but 41 does not; the
    // next line flips both bounds, so 30 and 41 qualify but 25 does not.
    assertEquals(Arrays.asList("a", "b"), keys(new SearchBuilder(cache).between("age", 25, "age", 41, true, false)));
    assertEquals(Arrays.asList("a", "c"), keys(new SearchBuilder(cache).between("age", 25, "age", 41, false, true)));
  }

  @Test(expected = SearchException.class)
  public void queryOnACacheWithNothingIndexedFails() throws SearchException {
    new SearchBuilder(cache).executeQuery("nowhere", 10);
  }

}

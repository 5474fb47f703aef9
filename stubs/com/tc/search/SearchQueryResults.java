// Stand-in for the clustered runtime's answer to a search: results and aggregates, or an error message.
package com.tc.search;

import com.terracottatech.search.IndexQueryResult;

import java.util.List;

public class SearchQueryResults<T extends IndexQueryResult> {

  private final List<T> results;
  private final List<Object> aggregatorResults;
  private final boolean firstBatchPrefetched;
  private final boolean anyCriteriaMatched;
  private final String errorMessage;

  public SearchQueryResults(List<T> results, List<Object> aggregatorResults, boolean firstBatchPrefetched,
                            boolean anyCriteriaMatched, String errorMessage) {
    this.results = results;
    this.aggregatorResults = aggregatorResults;
    this.firstBatchPrefetched = firstBatchPrefetched;
    this.anyCriteriaMatched = anyCriteriaMatched;
    this.errorMessage = errorMessage;
  }

  public boolean isError() {
    return errorMessage != null;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public List<T> getResults() {
    return results;
  }

  public List<Object> getAggregatorResults() {
    return aggregatorResults;
  }

  public boolean isFirstBatchPrefetched() {
    return firstBatchPrefetched;
  }

  public boolean anyCriteriaMatched() {
    return anyCriteriaMatched;
  }

}

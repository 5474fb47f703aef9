// Stand-in for the search server's aggregator, as it comes back: its result.
package com.terracottatech.search.aggregator;

public class Aggregator {

  private final Object result;

  public Aggregator(Object result) {
    this.result = result;
  }

  public Object getResult() {
    return result;
  }

}

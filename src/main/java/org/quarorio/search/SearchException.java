package org.quarorio.search;

/**
 * A search that could not be run.
 */
public class SearchException extends Exception {

  public SearchException(String message) {
    super(message);
  }

}

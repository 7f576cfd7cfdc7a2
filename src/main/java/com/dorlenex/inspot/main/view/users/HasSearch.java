package com.dorlenex.inspot.main.view.users;

/**
 * Interface to be used by adapters in order to filter data
 */
public interface HasSearch {
  /**
   * Implementations filter their shown data using the given value.
   */
  void search( String query );
  
}

package com.iflytek.home.app.visibility_list.calculator;

/**
 * Interface that calculates visibility of list items
 */
public interface ListItemsVisibilityCalculator {

  void onScrolled(int scrollDistance);

  /**
   * The single-item calculator settles on the most visible item here.
   */
  void onScrollStateIdle();
}

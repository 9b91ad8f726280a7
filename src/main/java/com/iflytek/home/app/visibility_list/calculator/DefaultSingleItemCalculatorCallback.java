/*
 * The default callback for the single-active-item calculator: it forwards activation and
 * deactivation to the ListItem itself.
 */
package com.iflytek.home.app.visibility_list.calculator;

import android.view.View;

import com.iflytek.home.app.visibility_list.items.ListItem;

public class DefaultSingleItemCalculatorCallback implements SingleListViewItemActiveCalculator.Callback<ListItem> {

  /**
   * A null list item, as in an empty ListItemData, is skipped silently in both methods.
   */
  @Override public void activateNewCurrentItem(ListItem listItem, View view, int position) {
    if (listItem != null) {
      listItem.setActive(view, position);
    }
  }

  @Override public void deactivateCurrentItem(ListItem listItem, View view, int position) {
    if (listItem != null) {
      listItem.deactivate(view, position);
    }
  }
}

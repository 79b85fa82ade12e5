/*
 * Callback receiving the new number of selected list items.
 */
package com.valbenex.view;

public interface OnSelectedItemCountChangedListener {
  void onNewCount(int count);
}

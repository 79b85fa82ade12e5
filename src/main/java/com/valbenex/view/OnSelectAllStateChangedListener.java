/*
 * Callback reporting when a list enters or leaves the all-selected state.
 */
package com.valbenex.view;

public interface OnSelectAllStateChangedListener {
  //true表示列表中的item处于全选状态
  void onStateChanged(boolean selected);
}

/*
 * Callback reporting a click on a list item's view and its position.
 */
package com.valbenex.view;

import android.view.View;

public interface OnItemClickListener {
  void onClick(View v, int position);
}

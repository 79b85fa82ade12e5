/*
 * Draws divider lines from one drawable around items of a RecyclerView. getItemOffsets reserves
 * space to the right and below every item, sized by the drawable's intrinsic width and height.
 * onDraw works only with a GridLayoutManager. It paints a left strip and a bottom strip for data
 * items and only the bottom strip for header items, choosing by the adapter's view holder types;
 * other holders get no lines.
 */
package com.valbenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenex.R;
import com.valbenex.adapter.RemoteFileAdapter;

public class RemoteFileItemDecoration extends RecyclerView.ItemDecoration {
  private static final String TAG = "RemoteFileItemDecoration";
  /**
   * Loaded once in the constructor; its intrinsic width sets vertical strip thickness and its
   * intrinsic height sets horizontal strip thickness.
   */
  private Drawable decoration;

  public RemoteFileItemDecoration(Context context) {
    decoration = context.getResources().getDrawable(R.drawable.ae_shape_remote_file_decoration);
  }

  @Override
  public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
      @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    // The same offset applies to every item, headers included, whether or not a line is drawn for
    // it.
    outRect.set(0, 0, decoration.getIntrinsicWidth(), decoration.getIntrinsicHeight());
  }

  @Override
  public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
    // Other layout managers get the offsets but no drawing.
    if (!(parent.getLayoutManager() instanceof GridLayoutManager)) return;
    int left, top, right, bottom;
    RecyclerView.ViewHolder holder;
    RecyclerView.LayoutParams params;
    View child;
    int count = parent.getChildCount();
    for (int i = 0; i < count; i++) {
      child = parent.getChildAt(i);
      holder = parent.getChildViewHolder(child);
      params = (RecyclerView.LayoutParams) child.getLayoutParams();
      if (holder instanceof RemoteFileAdapter.DataViewHolder) {
        // Vertical strip left of the item: with child left 100, no margin and width 2, it spans x
        // 98 to 100 and reaches the width beyond the top and bottom edges.
        left = child.getLeft() - params.leftMargin - decoration.getIntrinsicWidth();
        top = child.getTop() - params.topMargin - decoration.getIntrinsicWidth();
        right = left + decoration.getIntrinsicWidth();
        bottom = child.getBottom() + params.bottomMargin + decoration.getIntrinsicWidth();
        decoration.setBounds(left, top, right, bottom);
        decoration.draw(c);

        // Horizontal strip under the item, running the drawable width past both side edges so it
        // meets neighbouring strips at corners.
        left = child.getLeft() - params.leftMargin - decoration.getIntrinsicWidth();
        top = child.getBottom() + params.bottomMargin;
        right = child.getRight() + params.rightMargin + decoration.getIntrinsicWidth();
        bottom = top + decoration.getIntrinsicHeight();
        decoration.setBounds(left, top, right, bottom);
        decoration.draw(c);
      } else if (holder instanceof RemoteFileAdapter.HeaderViewHolder) {
        // Header rows get only the bottom line, computed the same way as for data items.
        left = child.getLeft() - params.leftMargin - decoration.getIntrinsicWidth();
        top = child.getBottom() + params.bottomMargin;
        right = child.getRight() + params.rightMargin + decoration.getIntrinsicWidth();
        bottom = top + decoration.getIntrinsicHeight();
        decoration.setBounds(left, top, right, bottom);
        decoration.draw(c);
      }
    }
  }
}

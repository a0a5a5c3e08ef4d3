/*
 * Reserves space above each group's first item for its header and draws the headers over the list.
 * Header views are created once per header id, measured to the list's inner width and cached, so
 * offsets and drawing use the same heights. The topmost visible child always gets a header pinned
 * at the top padding, pushed up when the next group's header comes close.
 */
package com.velrotor.reader.ui.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves room above the first item of each group for the group's header and draws the headers there; the header of
 * the group at the top stays pinned until the next group's header pushes it out.
 */
public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {
  private final StickyRecyclerHeadersAdapter adapter;
  private final LongSparseArray<View> headers = new LongSparseArray<>();

  public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    int position = parent.getChildAdapterPosition(view);
    // Only an item whose header id differs from the previous item's gets a top offset, equal to
    // its header's height; items without an adapter position get none.
    outRect.set(0, position != RecyclerView.NO_POSITION && startsGroup(position) ? getHeader(parent, position).getHeight() : 0, 0, 0);
  }

  @Override
  public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      int position = parent.getChildAdapterPosition(child);
      // The topmost visible child draws its group's header even when it is not the group's first
      // item; later children draw only when they start a group.
      if (position == RecyclerView.NO_POSITION || (i > 0 && !startsGroup(position))) {
        continue;
      }
      View header = getHeader(parent, position);
      int top = child.getTop() - header.getHeight();
      if (i == 0) {
        top = Math.max(parent.getPaddingTop(), top);
        for (int j = 1; j < parent.getChildCount(); j++) {
          View next = parent.getChildAt(j);
          int nextPosition = parent.getChildAdapterPosition(next);
          if (nextPosition != RecyclerView.NO_POSITION && startsGroup(nextPosition)) {
            // Keeps the pinned header just above the next one: with next.getTop() = 100 and both
            // headers 40 high, top is at most 100 - 40 - 40 = 20.
            top = Math.min(top, next.getTop() - getHeader(parent, nextPosition).getHeight() - header.getHeight());
            break;
          }
        }
      }
      canvas.save();
      canvas.translate(parent.getPaddingLeft(), top);
      header.draw(canvas);
      canvas.restore();
    }
  }

  private boolean startsGroup(int position) {
    return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
  }

  @SuppressWarnings("unchecked")
  private View getHeader(RecyclerView parent, int position) {
    long id = adapter.getHeaderId(position);
    View header = headers.get(id);
    if (header == null) {
      RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
      adapter.onBindHeaderViewHolder(holder, position);
      header = holder.itemView;
      ViewGroup.LayoutParams params = header.getLayoutParams();
      int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
      // Uses the fixed layout height when one is set, otherwise lets the header take its natural
      // height.
      header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
          params != null && params.height > 0 ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY)
              : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
      header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
      headers.put(id, header);
    }
    return header;
  }
}

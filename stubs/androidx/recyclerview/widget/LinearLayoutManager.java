/*
 * Stand-in for androidx.recyclerview's LinearLayoutManager (an AAR): the orientation of a
 * RecyclerView's list, its visible items and scrolling to an item.
 */
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = RecyclerView.HORIZONTAL;
    public static final int VERTICAL = RecyclerView.VERTICAL;
    final int orientation;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public int findFirstVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.findVisible(true);
    }

    public int findLastVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.findVisible(false);
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        if (recyclerView == null) return;
        final RecyclerView rv = recyclerView;
        // Before the first layout the items have no place yet; the scroll then waits for it.
        if (rv.isLaidOut()) rv.scrollToPositionWithOffset(position, offset);
        else rv.post(() -> rv.scrollToPositionWithOffset(position, offset));
    }
}

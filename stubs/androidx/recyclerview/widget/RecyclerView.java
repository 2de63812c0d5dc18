/*
 * Stand-in for androidx.recyclerview's RecyclerView (an AAR, which Maven puts on no class path): a
 * list that creates and binds one holder per item of its adapter, lays the items out in a row or a
 * column (its LinearLayoutManager's orientation) with the item decorations' offsets, and scrolls
 * by drag or by call. It keeps all holders bound (no recycling); partial updates rebind with their
 * payloads.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final State state = new State();
    private float lastTouch;
    private boolean dragging;

    public RecyclerView(Context context) {
        super(context);
    }

    /**
     * Ignored in this stub; androidx keeps the flag and uses it in its layout decisions.
     */
    public void setHasFixedSize(boolean fixed) {
    }

    /**
     * Ignored, so items never animate here; androidx runs the given animator, by default a
     * DefaultItemAnimator, on item changes.
     */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void setLayoutManager(LayoutManager manager) {
        layoutManager = manager;
        manager.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * A null adapter throws a NullPointerException here, whereas androidx accepts null to clear
     * the list.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerViews.add(this);
        rebuild();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public int getChildAdapterPosition(View child) {
        for (int i = 0; i < holders.size(); i++) if (holders.get(i).itemView == child) return i;
        return -1;
    }

    /**
     * Anything but a LinearLayoutManager set to HORIZONTAL, including no layout manager at all,
     * gives a vertical column here; androidx lays out no items without a layout manager.
     */
    boolean isHorizontal() {
        return layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).orientation == HORIZONTAL;
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        removeAllViews();
        holders.clear();
        if (adapter == null) return;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            holder.owner = this;
            holder.position = i;
            holder.adapter = adapter;
            holders.add(holder);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            addView(holder.itemView, lp instanceof LayoutParams ? lp : new LayoutParams(lp == null ? LayoutParams.WRAP_CONTENT : lp.width, lp == null ? LayoutParams.WRAP_CONTENT : lp.height));
            adapter.onBindViewHolder(holder, i, Collections.emptyList());
        }
        requestLayout();
        invalidate();
    }

    @SuppressWarnings("unchecked")
    void rebind(int start, int count, Object payload) {
        for (int i = start; i < start + count && i < holders.size(); i++) {
            List<Object> payloads = payload == null ? Collections.emptyList() : Collections.singletonList(payload);
            adapter.onBindViewHolder(holders.get(i), i, payloads);
        }
        requestLayout();
        invalidate();
    }

    private Rect offsets(View child) {
        Rect out = new Rect();
        for (ItemDecoration decoration : decorations) {
            Rect r = new Rect();
            decoration.getItemOffsets(r, child, this, state);
            out.left += r.left;
            out.top += r.top;
            out.right += r.right;
            out.bottom += r.bottom;
        }
        return out;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int along = 0, across = 0;
        boolean horizontal = isHorizontal();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : horizontal || lp.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
            int h = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : !horizontal || lp.height == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(heightSpec) - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
            child.measure(w, h);
            Rect o = offsets(child);
            if (horizontal) {
                along += child.getMeasuredWidth() + o.left + o.right + lp.leftMargin + lp.rightMargin;
                across = Math.max(across, child.getMeasuredHeight() + o.top + o.bottom);
            } else {
                along += child.getMeasuredHeight() + o.top + o.bottom + lp.topMargin + lp.bottomMargin;
                across = Math.max(across, child.getMeasuredWidth() + o.left + o.right);
            }
        }
        int contentW = (horizontal ? along : across) + getPaddingLeft() + getPaddingRight();
        int contentH = (horizontal ? across : along) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(contentW, widthSpec), resolveSize(contentH, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean horizontal = isHorizontal();
        int x = getPaddingLeft(), y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Rect o = offsets(child);
            int left = x + o.left + lp.leftMargin, top = y + o.top + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            if (horizontal) x = left + child.getMeasuredWidth() + o.right + lp.rightMargin;
            else y = top + child.getMeasuredHeight() + o.bottom + lp.bottomMargin;
        }
        clampScroll();
    }

    private int contentEnd() {
        if (getChildCount() == 0) return 0;
        View last = getChildAt(getChildCount() - 1);
        return isHorizontal() ? last.getRight() + getPaddingRight() - getWidth() : last.getBottom() + getPaddingBottom() - getHeight();
    }

    /**
     * Scrolling moves this view's own scroll offset, so getScrollX and getScrollY change; androidx
     * keeps them at zero, ignores scrollTo and shifts its children instead.
     */
    private void clampScroll() {
        int max = Math.max(0, contentEnd());
        if (isHorizontal()) scrollTo(Math.max(0, Math.min(getScrollX(), max)), 0);
        else scrollTo(0, Math.max(0, Math.min(getScrollY(), max)));
    }

    /**
     * Jumps at once and reports IDLE straight away; androidx animates the scroll and passes
     * through SCROLL_STATE_SETTLING.
     */
    public void smoothScrollBy(int dx, int dy) {
        scrollBy(dx, dy);
        clampScroll();
        notifyScrolled(dx, dy);
        notifyState(SCROLL_STATE_IDLE);
    }

    /**
     * Also a jump with no animation, unlike androidx's smooth scroll run by the layout manager.
     */
    public void smoothScrollToPosition(int position) {
        scrollToPositionWithOffset(position, 0);
        notifyState(SCROLL_STATE_IDLE);
    }

    void scrollToPositionWithOffset(int position, int offset) {
        if (position < 0 || position >= getChildCount()) return;
        View child = getChildAt(position);
        if (isHorizontal()) scrollTo(child.getLeft() - getPaddingLeft() - offset, 0);
        else scrollTo(0, child.getTop() - getPaddingTop() - offset);
        clampScroll();
        notifyScrolled(0, 0);
    }

    private void notifyScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrolled(this, dx, dy);
    }

    private void notifyState(int newState) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) listener.onScrollStateChanged(this, newState);
    }

    /** Index of the first (or last) item that shows at least partly, -1 without items. */
    int findVisible(boolean first) {
        int start = isHorizontal() ? getScrollX() : getScrollY();
        int end = start + (isHorizontal() ? getWidth() : getHeight());
        int found = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int a = isHorizontal() ? child.getLeft() : child.getTop();
            int b = isHorizontal() ? child.getRight() : child.getBottom();
            if (b > start && a < end) {
                if (first) return i;
                found = i;
            }
        }
        return found;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastTouch = isHorizontal() ? event.getX() : event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float pos = isHorizontal() ? event.getX() : event.getY();
            // A fixed 16-pixel threshold; androidx uses the scaled touch slop from
            // ViewConfiguration.
            if (Math.abs(pos - lastTouch) > 16) {
                dragging = true;
                notifyState(SCROLL_STATE_DRAGGING);
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pos = isHorizontal() ? event.getX() : event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch = pos;
                return true;
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (lastTouch - pos);
                lastTouch = pos;
                if (isHorizontal()) scrollBy(delta, 0);
                else scrollBy(0, delta);
                clampScroll();
                notifyScrolled(isHorizontal() ? delta : 0, isHorizontal() ? 0 : delta);
                return true;
            // Lifting the finger only ends the drag; androidx can fling from the release velocity
            // and then settle.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                notifyState(SCROLL_STATE_IDLE);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public static class State {
    }

    public abstract static class ItemAnimator {
    }

    /**
     * Decorations only add offsets here; androidx also calls onDraw and onDrawOver on them, which
     * this class lacks.
     */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        RecyclerView owner;
        Adapter<?> adapter;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getLayoutPosition() {
            return position;
        }

        public final Adapter<?> getBindingAdapter() {
            return adapter;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> recyclerViews = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : recyclerViews) if (rv.adapter == this) rv.rebuild();
        }

        public final void notifyItemChanged(int position) {
            notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemChanged(int position, Object payload) {
            notifyItemRangeChanged(position, 1, payload);
        }

        public final void notifyItemRangeChanged(int start, int count, Object payload) {
            for (RecyclerView rv : recyclerViews) if (rv.adapter == this) rv.rebind(start, count, payload);
        }
    }
}

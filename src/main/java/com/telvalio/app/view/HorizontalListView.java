/*
 * Lays out one child per adapter position in a single row and scrolls it by changing scrollX.
 * setAdapter and the data-set observer both call fill, which rebuilds every child and wires its
 * click and long click to its adapter position. onMeasure sums the child widths and takes the
 * tallest height. onLayout places the children side by side and records mMaxScroll. The touch
 * methods turn sideways drags into scrolls clamped to 0..mMaxScroll.
 */
package com.telvalio.app.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of the adapter's views, left to right, scrolled by dragging sideways. Child i is the view
 * of position i. A tap on a child reaches the OnItemClickListener, a long press the
 * OnItemLongClickListener, each with the child's position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /**
     * The distance in pixels a finger must move sideways before a touch counts as a drag.
     */
    private final int mTouchSlop;
    private float mLastX;
    private boolean mDragging;
    /**
     * The largest scrollX, set in each onLayout; it is 0 when the children fit.
     */
    private int mMaxScroll;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter's observer is removed so its changes no longer rebuild this row.
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        // A new adapter starts at the left edge.
        scrollTo(0, 0);
        fill();
    }

    // Rebuilds one child per adapter position.
    private void fill() {
        removeAllViewsInLayout();
        for (int i = 0; mAdapter != null && i < mAdapter.getCount(); i++) {
            final int position = i;
            // No convertView is passed, so each fill asks the adapter for fresh views.
            View child = mAdapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured per child, so a tap reports the index the child had
                    // when fill ran.
                    performItemClick(v, position, mAdapter.getItemId(position));
                }
            });
            child.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    OnItemLongClickListener listener = getOnItemLongClickListener();
                    // Returning false when no listener is set leaves the long press unconsumed.
                    return listener != null && listener.onItemLongClick(HorizontalListView.this, v, position, mAdapter.getItemId(position));
                }
            });
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Children without LayoutParams get the default ones, because onMeasure reads
            // params.width and params.height.
            addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
        }
        // Needed because removeAllViewsInLayout and addViewInLayout do not request a layout
        // themselves.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int vertical = getPaddingTop() + getPaddingBottom();
        int width = getPaddingLeft() + getPaddingRight();
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // A child with a fixed width is measured to exactly that width. wrap_content or
            // match_parent (negative values) are measured UNSPECIFIED, so the child takes its
            // natural width and the row can be wider than the view.
            child.measure(params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    getChildMeasureSpec(heightMeasureSpec, vertical, params.height));
            width += child.getMeasuredWidth();
            height = Math.max(height, child.getMeasuredHeight());
        }
        // resolveSize caps the summed width at the parent's limit; the extra width becomes scroll
        // range in onLayout.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height + vertical, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Example: children 1000 px wide with 10 px padding on each side give x = 1010, so a 300
        // px view gets mMaxScroll = 1010 + 10 - 300 = 720.
        mMaxScroll = Math.max(0, x + getPaddingRight() - (right - left));
        // Pulls the scroll back when the content has shrunk, so no empty space shows at the right.
        scrollTo(Math.min(getScrollX(), mMaxScroll), 0);
    }

    // A sideways drag past the touch slop is taken from the children, so it scrolls instead of
    // clicking.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A down is never intercepted, so children still receive it and can be tapped.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mLastX) > mTouchSlop) {
            mDragging = true;
            mLastX = ev.getX();
            // Stops a scrolling parent from taking the drag once this row has claimed it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Returning true sends the children a cancel, which stops their pending click.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Moving the finger 20 px left gives mLastX - x = 20, so scrollX grows by 20 and the
            // row follows the finger.
            int x = getScrollX() + (int) (mLastX - ev.getX());
            scrollTo(Math.max(0, Math.min(x, mMaxScroll)), 0);
            mLastX = ev.getX();
        }
        // Always consumes the event, so later moves of a touch that started on empty space also
        // arrive here.
        return true;
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    // The row keeps no selection.
    @Override
    public void setSelection(int position) {
    }
}

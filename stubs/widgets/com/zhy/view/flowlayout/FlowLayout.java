// Stand-in for zhy's FlowLayout: lays its children out left to right, wrapping to a new row when one
// is full, with their margins.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    private int widest;

    /**
     * The AttributeSet only reaches ViewGroup, so the library's tag_gravity attribute is ignored
     * and rows are always left-aligned.
     */
    public FlowLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int max = mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int height = place(max - getPaddingLeft() - getPaddingRight(), widthMeasureSpec, heightMeasureSpec, false);
        // An AT_MOST width takes the whole offered width here, while the library measures such a
        // layout as its widest row plus padding.
        int width = mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST ? max : widest;
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        place(r - l - getPaddingLeft() - getPaddingRight(), 0, 0, true);
    }

    /** Measures (or lays out) the children in rows no wider than max; returns the rows' height. */
    private int place(int max, int wSpec, int hSpec, boolean layout) {
        int x = 0, y = 0, rowHeight = 0;
        widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (c.getVisibility() == GONE) continue;
            if (!layout) measureChildWithMargins(c, wSpec, 0, hSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) c.getLayoutParams();
            int w = c.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int h = c.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (x > 0 && x + w > max) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            if (layout) {
                int left = getPaddingLeft() + x + lp.leftMargin, top = getPaddingTop() + y + lp.topMargin;
                c.layout(left, top, left + c.getMeasuredWidth(), top + c.getMeasuredHeight());
            }
            x += w;
            widest = Math.max(widest, x + getPaddingLeft() + getPaddingRight());
            rowHeight = Math.max(rowHeight, h);
        }
        return y + rowHeight;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) { return new MarginLayoutParams(getContext(), attrs); }

    @Override
    protected LayoutParams generateDefaultLayoutParams() { return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) { return new MarginLayoutParams(p); }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) { return p instanceof MarginLayoutParams; }
}

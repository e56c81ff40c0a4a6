// Stand-in for zhy's TagFlowLayout: a FlowLayout showing its TagAdapter's views. A click on a tag
// toggles its checked state and tells the adapter (onSelected / unSelected); the adapter's preset
// positions start checked. Tag views see the checked state through duplicateParentState.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;
import java.util.HashSet;
import java.util.Set;

public class TagFlowLayout extends FlowLayout {
    private TagAdapter<?> adapter;
    private final Set<Integer> selected = new HashSet<>();

    /**
     * The library's max_select attribute is ignored, so any number of tags can be checked at once.
     */
    public TagFlowLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    public TagAdapter<?> getAdapter() { return adapter; }

    public void setAdapter(TagAdapter<?> adapter) {
        this.adapter = adapter;
        adapter.onChanged = this::rebuild;
        rebuild();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void rebuild() {
        removeAllViews();
        selected.clear();
        TagAdapter a = adapter;
        for (int i = 0; i < a.getCount(); i++) {
            View view = a.getView(this, i, a.getItem(i));
            TagView tag = new TagView(getContext());
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            tag.setLayoutParams(lp instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) lp)
                    : generateDefaultLayoutParams());
            view.setDuplicateParentStateEnabled(true);
            tag.addView(view, new FrameLayout.LayoutParams(-1, -1));
            addView(tag);
            final int position = i;
            tag.setOnClickListener(v -> toggle(position));
            if (a.getPreset().contains(i)) {
                setChecked(i, true);
                a.onSelected(i, view);
            }
        }
    }

    private void setChecked(int position, boolean checked) {
        if (checked) selected.add(position);
        else selected.remove(position);
        ((TagView) getChildAt(position)).setChecked(checked);
    }

    private void toggle(int position) {
        View view = ((TagView) getChildAt(position)).getChildAt(0);
        boolean check = !selected.contains(position);
        setChecked(position, check);
        if (check) adapter.onSelected(position, view);
        else adapter.unSelected(position, view);
    }

    static class TagView extends FrameLayout implements Checkable {
        private static final int[] CHECKED = {android.R.attr.state_checked};
        private boolean checked;

        TagView(Context context) { super(context); }

        @Override
        public void setChecked(boolean checked) {
            this.checked = checked;
            refreshDrawableState();
        }

        @Override
        public boolean isChecked() { return checked; }

        @Override
        public void toggle() { setChecked(!checked); }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            int[] state = super.onCreateDrawableState(extraSpace + 1);
            return checked ? mergeDrawableStates(state, CHECKED) : state;
        }
    }
}

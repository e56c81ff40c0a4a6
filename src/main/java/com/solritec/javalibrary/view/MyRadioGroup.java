/*
 * Keeps a single selection across RadioButtons nested at any depth under this layout. After
 * inflation, a depth-first walk hooks every RadioButton to one shared listener and records any
 * pre-checked id. When a button becomes checked, its id is stored, a second walk unchecks every
 * other button, and the group's listener is told.
 */
package com.solritec.javalibrary.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A radio group whose RadioButtons may sit in nested layouts (rows): checking one unchecks the
 * others, wherever they are in the group.
 */
public class MyRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }

    private OnCheckedChangeListener listener;
    private int checkedId = View.NO_ID;

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the XML children exist; RadioButtons added later in code are never hooked.
        forEachButton(this, true);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    /**
     * -1 (View.NO_ID) while no button is checked.
     */
    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    private final CompoundButton.OnCheckedChangeListener buttonListener = (button, isChecked) -> {
        // Unchecks made by the walk arrive here with isChecked false and return at once. A button
        // with no id has View.NO_ID, so checking it is ignored while nothing is checked.
        if (!isChecked || button.getId() == checkedId) {
            return;
        }
        checkedId = button.getId();
        forEachButton(this, false);
        if (listener != null) {
            listener.onCheckedChanged(this, checkedId);
        }
    };

    /**
     * Hooks every RadioButton below the group, or unchecks all but the checked one.
     */
    private void forEachButton(ViewGroup group, boolean hook) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                if (hook) {
                    button.setOnCheckedChangeListener(buttonListener);
                    // If several buttons start checked, the last one met depth-first wins.
                    if (button.isChecked()) checkedId = button.getId();
                } else if (button.getId() != checkedId) {
                    button.setChecked(false);
                }
            } else if (child instanceof ViewGroup) {
                forEachButton((ViewGroup) child, hook);
            }
        }
    }
}

/*
 * Binds the paper row layout. It exposes typed fields for the thumbnail, selection view and two
 * time texts, plus one variable, isRealTime, which drives the visibility of the tagged text in
 * slot 1. Setting the variable raises bit 0x1, notifies property listeners and requests a rebind.
 * executeBindings then swaps the flags out under the lock and applies VISIBLE or GONE from the
 * stored value.
 */
package com.solritec.smartnote.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solritec.smartnote.R;

/**
 * Binding for item_paper: exposes the thumbnail, selection mark and time texts, and shows the
 * real-time mark while isRealTime is true.
 */
public class ItemPaperBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Views without expressions are found by id; index 1 is the tagged real-time mark.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.thumbnail, 2);
        sViewsWithIds.put(R.id.viewSelected, 3);
        sViewsWithIds.put(R.id.createAt, 4);
        sViewsWithIds.put(R.id.modifiedAt, 5);
    }
    // views
    @NonNull
    public final android.widget.TextView createAt;
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    public final android.widget.TextView modifiedAt;
    @NonNull
    public final android.widget.ImageView thumbnail;
    @NonNull
    public final android.view.View viewSelected;
    // variables
    private boolean mIsRealTime;
    /**
     * Dirty bits: 0x1 means isRealTime changed, 0x2 means full rebind.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ItemPaperBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Six slots: 0 is the root and 1 the tagged real-time text, while 2 to 5 come from the id
        // map.
        final Object[] bindings = mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds);
        this.createAt = (android.widget.TextView) bindings[4];
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the layout tags once the views are mapped; setRootTag below ties the binding to
        // the root.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.modifiedAt = (android.widget.TextView) bindings[5];
        this.thumbnail = (android.widget.ImageView) bindings[2];
        this.viewSelected = (android.view.View) bindings[3];
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the full-rebind bit, replacing the initial all-ones value.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Returns true from construction until the first executeBindings, and again after each
        // setIsRealTime or invalidateAll.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 2 (isRealTime) is accepted.
        if (2 == variableId) {
            // A null value fails the unboxing cast with NullPointerException.
            setIsRealTime((boolean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setIsRealTime(boolean isRealTime) {
        // The field is written before the flag is raised under the lock, so a rebind that sees 0x1
        // reads the new value.
        this.mIsRealTime = isRealTime;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Tells property-change callbacks that id 2 (isRealTime) changed, before the rebind is
        // requested.
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    public boolean getIsRealTime() {
        return mIsRealTime;
    }

    @Override
    protected void executeBindings() {
        // Because the flags are swapped under the lock, a set made during this pass raises a fresh
        // bit for the next pass.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean isRealTime = mIsRealTime;
        int isRealTimeViewVISIBLEViewGONE = 0;

        // Mask 0x3 covers both a changed isRealTime and a full rebind. After setIsRealTime(true)
        // the flags are 0x1, so slot 1 becomes VISIBLE. After only invalidateAll they are 0x2, and
        // the default false gives GONE.
        if ((dirtyFlags & 0x3L) != 0) {
                // read isRealTime ? View.VISIBLE : View.GONE
                isRealTimeViewVISIBLEViewGONE = ((isRealTime) ? (View.VISIBLE) : (View.GONE));
        }
        // batch finished
        if ((dirtyFlags & 0x3L) != 0) {
            // This is the only view this binding writes; the other views are left to callers.
            this.mboundView1.setVisibility(isRealTimeViewVISIBLEViewGONE);
        }
    }
    @NonNull
    public static ItemPaperBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
            return android.databinding.DataBindingUtil.<ItemPaperBinding>inflate(inflater, R.layout.item_paper, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ItemPaperBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ItemPaperBinding.inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemPaperBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
            // Inflates without a parent, so the result must then pass bind's tag check.
            return ItemPaperBinding.bind(inflater.inflate(R.layout.item_paper, null, false), bindingComponent);
    }
    @NonNull
    public static ItemPaperBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemPaperBinding bind(@NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemPaperBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The view must carry this layout's tag. Any other view throws instead of being bound.
        if (!"layout/item_paper_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemPaperBinding(bindingComponent, view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}

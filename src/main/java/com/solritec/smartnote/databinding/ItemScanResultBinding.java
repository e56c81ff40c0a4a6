/*
 * Binds one scan-result list row: the device name and address texts come from a NotepadScanResult,
 * and an icon is shown or hidden by a nullable connected flag. Each setter stores its value, marks
 * a dirty bit and asks for a rebind, and executeBindings later refreshes only the views whose bits
 * are set. Bit 0x1 stands for connected, 0x2 for scanResult and 0x4 for a full refresh. Instances
 * come from the static inflate and bind factories, which check the root view's layout tag before
 * constructing.
 */
package com.solritec.smartnote.databinding;

import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solritec.smartnote.R;

import io.solritec.notepad.NotepadScanResult;

public class ItemScanResultBinding extends android.databinding.ViewDataBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    public final android.widget.TextView deviceAddress;
    @NonNull
    public final android.widget.TextView deviceName;
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.ImageView mboundView3;
    // variables
    @Nullable
    private Boolean mConnected;
    @Nullable
    private NotepadScanResult mScanResult;
    /**
     * Starts with every bit set, so hasPendingBindings reports true even before the constructor's
     * invalidateAll narrows it to 0x4.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ItemScanResultBinding(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // mapBindings collects the four bound views into slots 0 to 3; the casts below depend on
        // that slot order.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.deviceAddress = (android.widget.TextView) bindings[2];
        // Each mapped view's tag is cleared once it has been found, so the binding tag does not
        // stay on it.
        this.deviceAddress.setTag(null);
        this.deviceName = (android.widget.TextView) bindings[1];
        this.deviceName.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView3 = (android.widget.ImageView) bindings[3];
        this.mboundView3.setTag(null);
        setRootTag(root);
        // Forces the first executeBindings to fill every view, even if no variable is ever set.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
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
        // Id 1 goes to connected and id 3 to scanResult, the same ids the setters pass to
        // notifyPropertyChanged; any other id returns false, and a value of the wrong type fails
        // the cast.
        if (1 == variableId) {
            setConnected((Boolean) variable);
        }
        else if (3 == variableId) {
            setScanResult((NotepadScanResult) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setConnected(@Nullable Boolean connected) {
        this.mConnected = connected;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Nullable
    public Boolean getConnected() {
        return mConnected;
    }
    public void setScanResult(@Nullable NotepadScanResult scanResult) {
        this.mScanResult = scanResult;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    @Nullable
    public NotepadScanResult getScanResult() {
        return mScanResult;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The flags are copied and cleared under the lock, so a setter running during the view
            // updates marks fresh work instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.Boolean connected = mConnected;
        NotepadScanResult scanResult = mScanResult;
        int connectedViewVISIBLEViewGONE = 0;
        java.lang.String scanResultName = null;
        java.lang.String scanResultAddress = null;

        // Mask 0x5 is true for a connected change or a full refresh; for example, after only
        // setScanResult the flags are 0x2, so this block and the visibility update are skipped.
        if ((dirtyFlags & 0x5L) != 0) {
                // read connected, null counts as false
                boolean safeUnboxConnected = safeUnbox(connected);
            if((dirtyFlags & 0x5L) != 0) {
                if(safeUnboxConnected) {
                        // Bits 0x10 and 0x8 record in the local copy whether the visible or the
                        // gone branch was taken.
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }
                // read connected ? View.VISIBLE : View.GONE
                connectedViewVISIBLEViewGONE = ((safeUnboxConnected) ? (View.VISIBLE) : (View.GONE));
        }
        // Mask 0x6 covers a scanResult change or a full refresh; when scanResult is null both
        // texts stay null and the views are cleared.
        if ((dirtyFlags & 0x6L) != 0) {
                if (scanResult != null) {
                    // read scanResult.name
                    scanResultName = scanResult.getName();
                    // read scanResult.address
                    scanResultAddress = scanResult.getAddress();
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {
            TextViewBindingAdapter.setText(this.deviceAddress, scanResultAddress);
            TextViewBindingAdapter.setText(this.deviceName, scanResultName);
        }
        if ((dirtyFlags & 0x5L) != 0) {
            this.mboundView3.setVisibility(connectedViewVISIBLEViewGONE);
        }
    }
    @NonNull
    public static ItemScanResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
            return android.databinding.DataBindingUtil.<ItemScanResultBinding>inflate(inflater, R.layout.item_scan_result, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ItemScanResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return ItemScanResultBinding.inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemScanResultBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
            return ItemScanResultBinding.bind(inflater.inflate(R.layout.item_scan_result, null, false), bindingComponent);
    }
    @NonNull
    public static ItemScanResultBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemScanResultBinding bind(@NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ItemScanResultBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Only a root carrying this layout's tag is accepted; any other view, including one with
        // no tag, throws.
        if (!"layout/item_scan_result_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new ItemScanResultBinding(bindingComponent, view);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (the super constructor gets 0), so there are never
        // field changes to react to.
        return false;
    }
}

// Stand-in for the data-binding runtime's ViewDataBinding, the base of the generated binding
// classes: maps a layout's views to binding slots (root tag "layout/<name>_0", tags "binding_<n>",
// or ids given by the class), schedules a rebind on the main thread when a variable changes, and
// notifies property callbacks (Observable from the served base library).
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ViewDataBinding implements Observable {
    /** The layouts a binding includes; the app's bindings include none. */
    protected static class IncludedLayouts {
    }

    private final View root;
    private final List<OnPropertyChangedCallback> callbacks = new CopyOnWriteArrayList<>();
    private boolean rebindPending;
    private final Runnable rebind = () -> {
        synchronized (this) { rebindPending = false; }
        executePendingBindings();
    };

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    public View getRoot() { return root; }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public void executePendingBindings() {
        if (hasPendingBindings()) executeBindings();
    }

    protected void requestRebind() {
        synchronized (this) {
            if (rebindPending) return;
            rebindPending = true;
        }
        new Handler(Looper.getMainLooper()).post(rebind);
    }

    /**
     * The runtime keys this tag by its own id resource on API 14 and up, while this stub replaces
     * the view's plain tag.
     */
    protected void setRootTag(View view) { view.setTag(this); }

    @Override
    public void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) { callbacks.add(callback); }

    @Override
    public void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) { callbacks.remove(callback); }

    public void notifyPropertyChanged(int fieldId) {
        for (OnPropertyChangedCallback c : callbacks) c.onPropertyChanged(this, fieldId);
    }

    protected static boolean safeUnbox(Boolean b) { return b != null && b; }

    protected static Object[] mapBindings(DataBindingComponent component, View root, int numBindings,
                                          IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        map(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void map(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        Object tag = view.getTag();
        int index = -1;
        // The runtime takes a root layout tag's slot from the digits after its last underscore and
        // honours such a tag only on the root. Here any view tagged layout/ goes to slot 0.
        if (tag instanceof String && ((String) tag).startsWith("layout/")) index = 0;
        else if (tag instanceof String && ((String) tag).startsWith("binding_")) index = Integer.parseInt(((String) tag).substring(8));
        else if (viewsWithIds != null && view.getId() != View.NO_ID) index = viewsWithIds.get(view.getId(), -1);
        if (index >= 0 && index < bindings.length && bindings[index] == null) bindings[index] = view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) map(((ViewGroup) view).getChildAt(i), bindings, viewsWithIds);
    }
}

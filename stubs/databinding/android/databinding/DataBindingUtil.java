// Stand-in for the data-binding runtime's DataBindingUtil. Without the binding compiler's mapper,
// a layout is bound by the class the compiler would name for it: layout item_scan_result ->
// <R package>.databinding.ItemScanResultBinding, through its static bind(View, DataBindingComponent).
package android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DataBindingUtil {
    private static DataBindingComponent defaultComponent;

    public static DataBindingComponent getDefaultComponent() { return defaultComponent; }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, layoutId, parent, attachToParent, defaultComponent);
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent, DataBindingComponent component) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // The runtime binds every child the inflation added, which matters for a merge root. This
        // stub binds only the last child.
        if (attachToParent && parent != null) view = parent.getChildAt(parent.getChildCount() - 1);
        android.content.res.Resources res = view.getResources();
        StringBuilder name = new StringBuilder(res.getResourcePackageName(layoutId)).append(".databinding.");
        for (String part : res.getResourceEntryName(layoutId).split("_"))
            if (!part.isEmpty()) name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        try {
            return (T) Class.forName(name.append("Binding").toString())
                    .getMethod("bind", View.class, DataBindingComponent.class).invoke(null, view, component);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // The runtime's mapper gives null for a layout it has no binding for, while this stub
            // throws when the class is missing.
            throw new IllegalArgumentException("no binding class for layout " + res.getResourceEntryName(layoutId), e);
        }
    }
}

// Stand-in for zhy's TagAdapter: gives a TagFlowLayout its tag views and the positions to show
// selected, and hears which tags the user selects or unselects.
package com.zhy.view.flowlayout;

import android.view.View;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    private final List<T> data;
    private final Set<Integer> preset = new HashSet<>();
    Runnable onChanged;

    public TagAdapter(List<T> data) { this.data = data; }

    public int getCount() { return data == null ? 0 : data.size(); }

    public T getItem(int position) { return data.get(position); }

    public abstract View getView(FlowLayout parent, int position, T t);

    public void onSelected(int position, View view) {}

    public void unSelected(int position, View view) {}

    public void setSelectedList(Set<Integer> positions) {
        preset.clear();
        if (positions != null) preset.addAll(positions);
        notifyDataChanged();
    }

    Set<Integer> getPreset() { return preset; }

    public void notifyDataChanged() {
        if (onChanged != null) onChanged.run();
    }
}

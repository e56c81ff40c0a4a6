// Stands in for Realm's RealmList: a plain list; a managed one belongs to a stored object, and changing it is a
// change of the store that results (and linking objects) follow.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    private final List<E> items = new ArrayList<>();
    transient Store store;

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        E old = items.set(index, element);
        changed();
        return old;
    }

    @Override
    public void add(int index, E element) {
        items.add(index, element);
        changed();
    }

    @Override
    public E remove(int index) {
        E old = items.remove(index);
        changed();
        return old;
    }

    void replace(List<? extends E> with) {
        items.clear();
        items.addAll(with);
        changed();
    }

    private void changed() {
        modCount++;
        if (store != null) store.version++;
    }
}

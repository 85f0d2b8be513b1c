/*
 * Lets a holder append a batch of items or drop them all.
 */
package jp.co.belvirio.android.util.adapter;

import java.util.Collection;

public interface Addable<T> {
    public void addItems(Collection<T> items);

    public void clear();

}

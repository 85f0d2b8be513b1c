/*
 * Lets a holder replace its contents from either a cursor or a list.
 */
package jp.co.belvirio.android.util.adapter;

import android.database.Cursor;

import java.util.ArrayList;

public interface Changeable<T> {
    public void changeItems(Cursor cursor);

    public void changeItems(ArrayList<T> items);
}

/*
 * Callback for a click on a list row, with its position and item.
 */
package com.pelbevan.ex.videx;

import android.view.View;

public interface OnItemClickListener<T> {
    void OnItemClick(View view, int position, T item);
}

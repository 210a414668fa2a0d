/*
 * A click listener for list items that carries two integers chosen by the adapter, such as an item
 * id and its album id or row position, and hands them to a callback together with the clicked view.
 */
package com.bridenia.View.misc;

import android.view.View;

public class OnItemClickListener implements View.OnClickListener {
    private final int itemPosition;
    private final int clickedPosition;
    private final OnItemClickCallback onItemClickCallback;

    public OnItemClickListener(int itemPosition, int clickedPosition, OnItemClickCallback onItemClickCallback) {
        this.itemPosition = itemPosition;
        this.clickedPosition = clickedPosition;
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public void onClick(View view) {
        if (onItemClickCallback != null)
            onItemClickCallback.onItemClicked(view, itemPosition, clickedPosition);
    }

    public interface OnItemClickCallback {
        void onItemClicked(View view, int itemPosition, int clickedPosition);
    }
}

package com.elvalio.itelmobiledialer.util;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe-to-remove for the contact lists: a row swiped left or right is reported to the list's
 * adapter, which asks the user to confirm before anything is deleted.
 */
public final class RecyclerTouchHelper {

    /**
     * Gets the adapter position of the swiped row; the receiver decides whether the row goes.
     */
    public interface RecyclerSwipeCallback {
        void onItemSwiped(int position);
    }

    private RecyclerTouchHelper() {
    }

    public static void attachTo(Activity activity, RecyclerView recyclerView, final RecyclerSwipeCallback callback) {
        ItemTouchHelper.SimpleCallback swipe = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView rv, @NonNull RecyclerView.ViewHolder from, @NonNull RecyclerView.ViewHolder to) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                callback.onItemSwiped(viewHolder.getAdapterPosition());
            }
        };
        new ItemTouchHelper(swipe).attachToRecyclerView(recyclerView);
    }
}

/*
 * RecyclerView adapter data observer that stores an int anchor given at construction and overrides
 * onChanged.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public final class ListChangeObserver extends RecyclerView.AdapterDataObserver {
    public final int anchor;

    public ListChangeObserver(int i) {
        this.anchor = i;
    }

    private final void notifyLayoutChanged() {
    }

    private final void resetSelection() {
    }

    @Override
    public final void onChanged() {
    }
}

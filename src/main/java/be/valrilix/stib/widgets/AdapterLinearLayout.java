/*
 * Keeps the child views of a vertical LinearLayout in step with a ViewAdapter. updateViews
 * rebuilds the children from the adapter and passes each existing child back as convertView so it
 * can be reused. An AdapterDataObserver exists only while the view is attached to a window, and it
 * reruns updateViews whenever the adapter calls notifyDataSetChanged. setAdapter and the attach
 * and detach callbacks register and unregister that observer so it follows the current adapter.
 */
package be.valrilix.stib.widgets;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Extension of {@link LinearLayout} that allows its contents to be managed by a {@link ViewAdapter}.
 */
public class AdapterLinearLayout extends LinearLayout {
    private ViewAdapter adapter;
    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow, so setAdapter also uses
     * it to tell whether the view is attached.
     */
    private AdapterDataObserver observer;

    public AdapterLinearLayout(Context context) {
        this(context, null);
    }

    public AdapterLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Requires a non-null adapter and works in three passes: rebind shared positions, append extra
     * items, then drop surplus children; with 5 children and a count of 3, positions 0 to 2 are
     * rebound and children 4 then 3 are removed.
     */
    void updateViews() {
        ViewAdapter adapter = this.adapter;
        int oldCount = getChildCount();
        int newCount = adapter.getCount();
        int minCount = Math.min(oldCount, newCount);
        for (int i = 0; i < minCount; i++) {
            View oldView = getChildAt(i);
            View newView = adapter.getView(i, oldView, this);
            // A child is swapped only when the adapter returned a different view instead of
            // reusing convertView.
            if (oldView != newView) {
                removeViewAt(i);
                addView(newView, i);
            }
        }
        for (int i = minCount; i < newCount; i++) {
            addView(adapter.getView(i, null, this));
        }
        // Removing from the end keeps the lower indices valid while the loop runs.
        for (int i = oldCount - 1; i >= minCount; i--) {
            removeViewAt(i);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        observer = new AdapterDataObserver();
        if (adapter != null) {
            // Changes made while detached were never observed, so the children are synced before
            // registering.
            updateViews();
            adapter.observable.registerObserver(observer);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (adapter != null) {
            adapter.observable.unregisterObserver(observer);
        }
        observer = null;
    }

    public void setAdapter(ViewAdapter adapter) {
        if (this.adapter != adapter) {
            if (this.adapter != null && observer != null) {
                this.adapter.observable.unregisterObserver(observer);
            }

            // Old children are cleared even when the new adapter is null, which leaves the layout
            // empty.
            removeAllViews();

            this.adapter = adapter;
            // When the view is detached, filling the children waits until onAttachedToWindow.
            if (adapter != null && observer != null) {
                updateViews();
                adapter.observable.registerObserver(observer);
            }
        }
    }

    class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            updateViews();
        }
    }

    public static abstract class ViewAdapter {
        /**
         * Package-private, so only this layout registers observers on it.
         */
        final DataSetObservable observable = new DataSetObservable();

        public abstract int getCount();

        public abstract View getView(int position, View convertView, ViewGroup parent);

        public void notifyDataSetChanged() {
            observable.notifyChanged();
        }
    }
}

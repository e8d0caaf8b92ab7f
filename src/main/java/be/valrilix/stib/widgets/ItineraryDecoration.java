package be.valrilix.stib.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import be.valrilix.stib.R;

/**
 * Draws the route of an itinerary list as a vertical line in the line's color, through the stop
 * indicators at the start of the stop names. It runs from the first stop to the last one and is
 * drawn below the rows, so the indicators cover it.
 */
public class ItineraryDecoration extends RecyclerView.ItemDecoration {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect indicatorRect = new Rect();
    private RecyclerView recyclerView;
    private boolean animating;

    public ItineraryDecoration(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // 4dp wide
        linePaint.setStrokeWidth(4 * recyclerView.getResources().getDisplayMetrics().density);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        recyclerView.invalidateItemDecorations();
    }

    /**
     * Redraws the line after the stops changed. When animated, the line follows the rows while the
     * item animations move them.
     */
    public void update(boolean animate) {
        animating = animate;
        recyclerView.invalidateItemDecorations();
    }

    /**
     * Removes the decoration from its list and drops the reference to it.
     */
    public void detach() {
        recyclerView.removeItemDecoration(this);
        // After detach, setLineColor and update throw NullPointerException.
        recyclerView = null;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Taken from the state rather than the visible children, so the last stop is known even
        // when it is off screen.
        int lastPosition = state.getItemCount() - 1;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            TextView nameView = (TextView) child.findViewById(R.id.stop_name);
            // Rows without an adapter position, such as rows being removed, and rows without a
            // stop name get no segment.
            if (position == RecyclerView.NO_POSITION || nameView == null) {
                continue;
            }
            // Index 0 of the relative drawables is the start one, which is on the left or the
            // right depending on layout direction.
            Drawable indicator = TextViewCompat.getCompoundDrawablesRelative(nameView)[0];
            if (indicator == null) {
                continue;
            }
            // The indicator is the start compound drawable: its center is half its width inside
            // the start padding of the name.
            indicatorRect.set(0, 0, nameView.getWidth(), nameView.getHeight());
            // Moves the name's bounds into the list's coordinates, the ones the canvas draws in.
            parent.offsetDescendantRectToMyCoords(nameView, indicatorRect);
            float x;
            if (ViewCompat.getLayoutDirection(nameView) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                // Name right edge 1000, padding 48 and indicator 32 wide give x = 1000 - 48 - 16 =
                // 936.
                x = indicatorRect.right - nameView.getPaddingRight() - indicator.getBounds().width() / 2f;
            } else {
                // Name left edge 0, padding 16 and indicator 24 wide give x = 0 + 16 + 12 = 28.
                x = indicatorRect.left + nameView.getPaddingLeft() + indicator.getBounds().width() / 2f;
            }
            // The translation is added so the line follows rows that item animations move.
            float translationY = child.getTranslationY();
            float top = child.getTop() + translationY;
            float bottom = child.getBottom() + translationY;
            // The name's vertical center stands for the indicator's center.
            float center = indicatorRect.exactCenterY() + translationY;
            // The line starts at the first stop and ends at the last one.
            c.drawLine(x, position == 0 ? center : top, x, position == lastPosition ? center : bottom, linePaint);
        }
        if (animating) {
            if (parent.isAnimating()) {
                // Moving rows do not redraw the list itself, so it is redrawn on each frame.
                ViewCompat.postInvalidateOnAnimation(parent);
            } else {
                // Per-frame redraws stop once the item animations end.
                animating = false;
            }
        }
    }
}

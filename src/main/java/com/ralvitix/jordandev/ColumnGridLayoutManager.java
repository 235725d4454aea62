/*
 * Picks a grid column count so tiles on the attached RecyclerView stay close to a reference tile
 * width. On attach, the manager keeps a weak reference to the view and hands the computed count
 * straight to GridLayoutManager, while its own field keeps the count set through setSpanCount. If
 * the view has no width yet, a one-shot global layout listener repeats the computation after
 * layout. Detach clears the reference, so the count asked for is used unchanged.
 */
package com.ralvitix.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Subclass of {@link GridLayoutManager} to automatically determine number of columns based on width.
 *
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak, so the manager does not keep a detached view alive; replaced on attach and cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        // Starts empty so computeSpanCount returns the count asked for until the manager is
        // attached.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int originalSpanCount) {
        RecyclerView recyclerView = this.recyclerViewRef.get();
        if(null != recyclerView) {
            if(recyclerView.getWidth() == 0) {
                // Not laid out yet: recompute once the layout is done.
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new SpanCountListener(recyclerView)
                );
            } else {
                Context context = recyclerView.getContext();
                int bestMatchingSpanCount = originalSpanCount;
                if(DisplayUtils.isColumnAdjustmentEnabled(context)) {
                    // Reference tile width, e.g. a reference width of 1080 with 3 columns gives
                    // 360.
                    final int mosaicTileWidth = DisplayUtils.getReferenceWidth(context) / originalSpanCount;
                    int minSpanCount = originalSpanCount;
                    // Only counts from the requested one up to eight more are tried, since the
                    // loop stops before this bound; the result never drops below the request.
                    int maxSpanCount = originalSpanCount+9;
                    int minDifference = Integer.MAX_VALUE;
                    int previousDifference = Integer.MAX_VALUE;

                    // Pick the span count whose tile width is closest to the reference tile width.
                    for(int i = minSpanCount; i < maxSpanCount; i++) {
                        int tileWidth = recyclerView.getWidth() / i;
                        int difference = Math.abs(tileWidth - mosaicTileWidth);
                        if(difference < minDifference) {
                            minDifference = difference;
                            bestMatchingSpanCount = i;
                        } else if(difference > previousDifference) {
                            // Stops once differences start growing past the best; e.g. width 1440
                            // against 360 gives differences 120, 0, then 72, so the loop ends and
                            // returns 4.
                            break;
                        }
                        previousDifference = difference;
                    }
                }
                return bestMatchingSpanCount;
            }
        }
        // Reached with no attached view or a zero width.
        return originalSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // The computed count goes to GridLayoutManager alone, so the field keeps the count asked
        // for and each attach computes from it.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<>(null);

    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the base for every later computation.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            View recyclerView = this.recyclerView;

            //noinspection deprecation
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the listener runs only once per registration.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // If the width is still zero, computeSpanCount registers another listener.
            ColumnGridLayoutManager.super.setSpanCount(
                    computeSpanCount(spanCount)
            );
        }
    }
}

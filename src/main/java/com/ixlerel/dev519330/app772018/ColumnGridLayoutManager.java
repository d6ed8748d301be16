package com.ixlerel.dev519330.app772018;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout that, in landscape, picks the span count whose cell width comes closest to the
 * portrait cell width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * Mirrors the span count most recently passed to setSpanCount, i.e. the default. The computed
     * counts are applied through super.setSpanCount, so every recomputation starts from the default.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * defaultSpanCount must be positive because it is a divisor below.
     */
    protected final int computeSpanCount(int defaultSpanCount) {

        // Check the corresponding recycler
        final RecyclerView r = recyclerRef.get();
        if (r == null) {
            return defaultSpanCount;
        }
        // Each call made before layout adds another listener. Each one removes itself after its
        // first callback.
        if (r.getWidth() == 0) {

            // If the recycler width has not been computed yet (equal to 0), add a listener to re-compute the span count whenever the recycler is layouted
            r.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(r));

            // Keep the current value
            return defaultSpanCount;
        }

        // Width already known - update the span count

        final Context c = r.getContext();
        if (ScreenUtils.isLandscape(c)) {
            int calculatedSpanCount = defaultSpanCount;
            final int currentRecyclerWidth = r.getWidth();

            // Reference cell width: the portrait width split into the default span count
            final int portWidth = ScreenUtils.getPortraitWidth(c);
            // Example: portrait width 1080 and default 2 give a cell width of 540.
            final int cellWidth = portWidth / defaultSpanCount;

            int minDiff = Integer.MAX_VALUE;
            int prevDiff = minDiff;
            // Tries default through default+8 and stops once the difference starts growing. With
            // width 1920: 2→960 (diff 420), 3→640 (100), 4→480 (60), 5→384 (156 > 60, stop), so
            // the result is 4.
            for (int i = 0; i < 9; ++i) {
                final int spanCount = defaultSpanCount + i;

                // Test this new span count
                final int newCellWidth = currentRecyclerWidth / spanCount; // Compute the new cell width
                final int diffWidth = Math.abs(newCellWidth - cellWidth); // Compute the difference to the reference cell width

                // Check whether this difference is smaller
                if (diffWidth < minDiff) {
                    minDiff = diffWidth;
                    calculatedSpanCount = spanCount;
                } else if (diffWidth > prevDiff) {
                    break;
                }

                // Iterate
                prevDiff = diffWidth;
            }

            // Return the span count
            return calculatedSpanCount;
        } else {
            r.getWidth();

            // Keep the default span count
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With no recycler attached, computeSpanCount returns the default unchanged.
        recyclerRef = new WeakReference<>(null);
    }

    // Updates the span count
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView r) {
            recyclerView = r;
        }


        // Updates the span count whenever the recycler view width is known
        @Override
        public final void onGlobalLayout() {
            // Remove itself as a listener
            final RecyclerView r = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN). Older versions
            // need the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                r.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                r.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Set the new span count

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}

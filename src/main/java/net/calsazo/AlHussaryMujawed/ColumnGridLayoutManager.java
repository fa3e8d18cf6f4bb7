/*
 * Sets a GridLayoutManager's column count from the attached RecyclerView's width instead of
 * keeping a fixed count. On attach it computes the count at once. If the view has not been
 * measured yet, it registers a one-shot global layout listener that computes it after layout. Each
 * computation starts from the first span count stored by setSpanCount and, on adaptive-grid
 * themes, tries larger counts to match a reference column width.
 */
package net.calsazo.AlHussaryMujawed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The base count, stored by the first setSpanCount call and used as the starting point of
     * every computation.
     */
    protected int spanCount;
    /**
     * A weak reference so the manager does not keep a detached view alive. While it is empty,
     * computeColumnCount returns the default unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

    /**
     * Removes itself on its first callback, so each registration recomputes only once. Each
     * zero-width computation adds a new listener.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView mRecyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            mRecyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint({ "NewApi", "WrongConstant" })
        @Override
        public final void onGlobalLayout() {
            RecyclerView recyclerView = mRecyclerView;
            // Below API 16 only the older removal method exists.
            if (android.os.Build.VERSION.SDK_INT < 16) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(computeColumnCount(spanCount));
        }

    }

    // -------------------------------------------------------------------

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // -------------------------------------------------------------------

    protected final int computeColumnCount(int defaultSpanCount) {
        int numColumns = defaultSpanCount;
        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) return numColumns;
        // A width of 0 means the view has not been laid out. The default is returned for now, and
        // the listener applies the real count after layout.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
        } else {
            final Context context = recyclerView.getContext();
            // Without an adaptive grid the default count is kept.
            if (ThemeUtils.isAdaptiveGrid(context)) {
                numColumns = defaultSpanCount;
                final int width = recyclerView.getWidth();
                final int rsrcCols = defaultSpanCount;
                // For example, with a base of 2 and a grid width of 800, the target is 400. At
                // width 1080, 2 columns give 540 (diff 140), 3 give 360 (diff 40, best), and 4
                // give 270 (diff 130, which is larger than 40), so the loop stops at 3.
                final int targetColumnWidth = ThemeUtils.getGridWidth(context) / rsrcCols;
                int bestDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;
                // Pick the column count whose column width comes closest to the reference width
                for (int i = 0; i < 9; i++) {
                    final int cols = rsrcCols + i;
                    final int diff = Math.abs((width / cols) - targetColumnWidth);
                    if (diff < bestDiff) {
                        bestDiff = diff;
                        numColumns = cols;
                    } else if (diff > prevDiff) {
                        break;
                    }
                    prevDiff = diff;
                }
            }
        }
        return numColumns;
    }

    // -------------------------------------------------------------------
    // GridLayoutManager method overrides

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference must be stored before computing, because computeColumnCount reads it.
        recyclerRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeColumnCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing it makes later computations fall back to the default until the next attach.
        recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The constructor's count is kept, so every recomputation starts from it.
        if (this.spanCount == 0) this.spanCount = spanCount;
    }

}

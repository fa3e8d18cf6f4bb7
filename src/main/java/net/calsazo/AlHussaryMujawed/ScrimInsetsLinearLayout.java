/*
 * Paints a drawable over the strips of this linear layout that the system window insets cover. The
 * drawable is read from layout attributes, the insets are stored by fitSystemWindows, which also
 * turns drawing on, and draw then paints four bands over the children. The drawable's callback
 * points at the view only while it is attached to a window.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that draws a scrim over the window insets.
 * The scrim is the drawable given in the layout attributes.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;

    private Rect insetsRect;
    /**
     * One Rect is reused for every band, so draw allocates nothing per frame.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // This reads the frame layout's styleable, so all three scrim layouts share one attribute
        // set.
        final TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attributesArray == null)
            return;

        // Index 0 is that styleable's first attribute; if it is unset this is null and no scrim is
        // painted.
        scrimDrawable = attributesArray.getDrawable(0);

        attributesArray.recycle();

        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);
        final int width = getWidth();
        final int height = getHeight();

        if (insetsRect != null && scrimDrawable != null) {
            final int restoreCount = c.save();
            // Translating by the scroll offset cancels it, keeping the bands at the visible edges
            // while content scrolls.
            c.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insetsRect.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            // Bottom
            scrimBounds.set(0, height - insetsRect.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            // Left
            scrimBounds.set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
            // Side bands run only between the top and bottom bands, so no corner is painted twice:
            // with height 1920, top 63 and bottom 126, the sides cover y 63..1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            // Right
            scrimBounds.set(width - insetsRect.right, insetsRect.top, width, height - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);

            c.restoreToCount(restoreCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied into a Rect this view owns.
        insetsRect = new Rect(insets);
        // Drawing is turned on only if a drawable was read; returning true marks the insets as
        // consumed.
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable's invalidations then redraw this layout; the link is removed on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }
}

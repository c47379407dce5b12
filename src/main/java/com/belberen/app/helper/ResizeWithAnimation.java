/*
 * An Animation that changes the view's real layout width on every frame instead of transforming
 * how it is drawn. The starting width is read when the object is built, so it must be created
 * after the view has been laid out; before layout getWidth is 0 and the width grows from zero.
 */
package com.belberen.app.helper;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

//-----------------------------------------------------------------------------
// Changes a view's width step by step
//-----------------------------------------------------------------------------
public class ResizeWithAnimation extends Animation {

    private final View view;
    private final int startWidth;
    private final int targetWidth;

    /**
     * Animates the view's layout width from its current width to width pixels and leaves it
     * there; the duration is set by the caller.
     */
    public ResizeWithAnimation(View view, int width) {
        this.view = view;
        this.startWidth = view.getWidth();
        this.targetWidth = width;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: start 100, target 300, interpolatedTime 0.5 gives 200; at 1.0 it gives exactly
        // 300. The cast drops any fraction.
        view.getLayoutParams().width =
                startWidth + (int) ((targetWidth - startWidth) * interpolatedTime);
        // Setting the width on the LayoutParams alone does not re-measure the view; requestLayout
        // makes the new width take effect.
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

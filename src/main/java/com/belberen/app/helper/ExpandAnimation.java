/*
 * The constructor reads the view's visibility once to pick a direction and to set up the start and
 * end margins. applyTransformation then moves the margin each frame and requests a layout, so one
 * instance animates one direction only and each toggle needs a new one.
 */
package com.belberen.app.helper;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

//-----------------------------------------------------------------------------
// Opens or closes a view by sliding its bottom margin
//-----------------------------------------------------------------------------
public class ExpandAnimation extends Animation {

    /**
     * Read by the friend row as soon as the animation is built: true when the view shows now and
     * this animation hides it, false when it is hidden now and this animation opens it.
     */
    public boolean mIsVisibleAfter;

    private final View mAnimatedView;
    private final ViewGroup.MarginLayoutParams mViewLayoutParams;
    private final int mMarginStart;
    private final int mMarginEnd;

    /**
     * A hidden (not VISIBLE) view is made visible at once and opens from a bottom margin of minus
     * its height to 0; a visible view closes from its margin to minus its height and is then GONE.
     * The view's layout params must be margin params.
     */
    public ExpandAnimation(View view, int duration) {
        setDuration(duration);
        mAnimatedView = view;
        mViewLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        mIsVisibleAfter = view.getVisibility() == View.VISIBLE;

        // A view that was never laid out (GONE from the start) is measured for its height.
        int height = view.getHeight();
        if (height == 0) {
            // A fixed positive height is measured exactly, while 0 and the wrap or match values
            // are measured unbounded. For example, height 120 gives 120, and WRAP_CONTENT gives
            // the content's height.
            int heightSpec = mViewLayoutParams.height > 0
                    ? View.MeasureSpec.makeMeasureSpec(mViewLayoutParams.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), heightSpec);
            height = view.getMeasuredHeight();
        }
        if (mIsVisibleAfter) {
            // Closing starts from the current margin, not from 0, so a margin of 8 moves from 8 to
            // minus the height.
            mMarginStart = mViewLayoutParams.bottomMargin;
            mMarginEnd = -height;
        } else {
            mMarginStart = -height;
            mMarginEnd = 0;
            // The margin is set before the view becomes visible, so its first frame is already
            // fully tucked away.
            mViewLayoutParams.bottomMargin = mMarginStart;
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // A linear step: for height 100, opening at time 0.25 gives -100 + (int)(100 × 0.25) =
            // -75.
            mViewLayoutParams.bottomMargin = mMarginStart
                    + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
        } else {
            // The last frame sets the exact end margin, so no rounding from the int cast is left
            // over.
            mViewLayoutParams.bottomMargin = mMarginEnd;
            if (mIsVisibleAfter)
                mAnimatedView.setVisibility(View.GONE);
        }
        mAnimatedView.requestLayout();
    }
}

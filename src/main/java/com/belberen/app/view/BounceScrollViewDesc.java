package com.belberen.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

//-----------------------------------------------------------------------------
// ScrollView that bounces past its ends and reports its scroll position
//-----------------------------------------------------------------------------
public class BounceScrollViewDesc extends ScrollView {

    /**
     * How far, in dp, the content may be pulled past the top or bottom before it springs back.
     */
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 200;

    private int mMaxYOverscrollDistance;
    private ScrollViewDescListener scrollViewListener = null;

    public BounceScrollViewDesc(Context context) {
        super(context);
        init(context);
    }

    public BounceScrollViewDesc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
    }

    /**
     * The listener gets every scroll change, also the negative y of a pull past the top
     * (the gift description photo follows it).
     */
    public void setScrollViewListener(ScrollViewDescListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                   int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}

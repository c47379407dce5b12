/*
 * Adds a second kind of listener, a ScrollViewDescListener, to BounceScrollView and keeps its
 * bounce. Because onScrollChanged calls super first, a ScrollViewListener set through the parent
 * class's setter is also still called.
 */
package com.belberen.app.view;

import android.content.Context;
import android.util.AttributeSet;

//-----------------------------------------------------------------------------
// BounceScrollView of the gift descriptions, reporting to a ScrollViewDescListener
//-----------------------------------------------------------------------------
public class BounceScrollViewDesc extends BounceScrollView {

    /**
     * Separate from the parent's private field of the same name. setScrollViewListener below is an
     * overload, so which field gets set depends on the type of the argument.
     */
    private ScrollViewDescListener scrollViewListener = null;

    public BounceScrollViewDesc(Context context) {
        super(context);
    }

    public BounceScrollViewDesc(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener gets every scroll change (the gift description photo follows it).
     */
    public void setScrollViewListener(ScrollViewDescListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // super fires the parent's listener, if one is set, before this one.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}

/*
 * Callback receiving new and previous scroll positions from a BounceScrollView.
 */
package com.belberen.app.view;

public interface ScrollViewListener {
    void onScrollChanged(BounceScrollView scrollView, int x, int y, int oldX, int oldY);
}

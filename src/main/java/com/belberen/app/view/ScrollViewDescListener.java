/*
 * Callback receiving new and previous scroll positions from a BounceScrollViewDesc.
 */
package com.belberen.app.view;

public interface ScrollViewDescListener {
    void onScrollChanged(BounceScrollViewDesc scrollView, int x, int y, int oldX, int oldY);
}

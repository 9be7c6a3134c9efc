/*
 * Makes a WebView act as a nested-scrolling child, passing every NestedScrollingChild call to a
 * NestedScrollingChildHelper using touch-type scrolling. onTouchEvent turns each vertical move
 * into a pre-scroll offered to the parent, an estimate of the WebView's own scroll, and a dispatch
 * of the leftover distance, then hands an offset copy of the event to the WebView. lastMotionY and
 * nestedOffsetY carry state across one gesture and are reset on ACTION_DOWN, while the two int
 * arrays are reused buffers the helper fills on each dispatch.
 */
package com.melridex.terbaru;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {

  public static final String TAG = NestedScrollWebView.class.getSimpleName();
  /**
   * Output buffers reused across moves; index 1 holds the vertical value the helper writes after a
   * dispatch.
   */
  private final int[] scrollOffset = new int[2];
  private final int[] scrollConsumed = new int[2];
  private int lastMotionY;
  private int nestedOffsetY;
  private NestedScrollingChildHelper childHelper;

  public NestedScrollWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initNestedScrolling();
  }

  public NestedScrollWebView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initNestedScrolling();
  }

  private void initNestedScrolling() {
    this.childHelper = new NestedScrollingChildHelper(this);
    // Must follow the helper's creation, because setNestedScrollingEnabled is overridden to call
    // childHelper and would fail while it is still null.
    setNestedScrollingEnabled(true);
  }

  @Override
  public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
    return this.childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
  }

  @Override
  public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
    return this.childHelper.dispatchNestedPreFling(velocityX, velocityY);
  }

  @Override
  public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
    return this.childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
  }

  @Override
  public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                      int dyUnconsumed, int[] offsetInWindow) {
    return this.childHelper
        .dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
  }

  @Override
  public boolean hasNestedScrollingParent() {
    return this.childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
  }

  @Override
  public boolean isNestedScrollingEnabled() {
    return this.childHelper.isNestedScrollingEnabled();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean hasEvent = false;
    // A copy that ACTION_MOVE shifts by each new window offset and forwards, leaving the original
    // event untouched by those extra shifts.
    MotionEvent touchEvent = MotionEvent.obtain(event);
    int action = event.getActionMasked();
    if (action == MotionEvent.ACTION_DOWN) {
      this.nestedOffsetY = 0;
    }
    // y is read before the offset shift, so lastMotionY and deltaY are measured in the view's own
    // coordinates.
    int y = (int) event.getY();
    // Shifts the event and its copy by how far nested parents have moved this view, keeping
    // coordinates stable during the gesture.
    event.offsetLocation(0, this.nestedOffsetY);
    touchEvent.offsetLocation(0, this.nestedOffsetY);
    switch (action) {
      case MotionEvent.ACTION_DOWN:
        this.lastMotionY = y;
        startNestedScroll(View.SCROLL_AXIS_VERTICAL);
        hasEvent = super.onTouchEvent(event);
        break;
      case MotionEvent.ACTION_MOVE:
        // Positive when the finger moves up: last 300 and now 260 give deltaY 40, a request to
        // scroll content down by 40 px.
        int deltaY = this.lastMotionY - y;
        // The parent's share is removed from deltaY before this view scrolls.
        if (dispatchNestedPreScroll(0, deltaY, this.scrollConsumed, this.scrollOffset)) {
          deltaY -= this.scrollConsumed[1];
          touchEvent.offsetLocation(0, this.scrollOffset[1]);
          this.nestedOffsetY += this.scrollOffset[1];
        }
        int oldY = getScrollY();
        // Subtracting how far the view moved in the window keeps the next move from counting that
        // shift as finger travel.
        this.lastMotionY = y - this.scrollOffset[1];
        // Only the top bound is checked: with oldY 10 and deltaY -30, newScrollY is 0, dyConsumed
        // -10, and the remaining -20 is offered to the parent.
        int newScrollY = Math.max(0, oldY + deltaY);
        int dyConsumed = newScrollY - oldY;
        int dyUnconsumed = deltaY - dyConsumed;
        if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, this.scrollOffset)) {
          this.lastMotionY -= this.scrollOffset[1];
          touchEvent.offsetLocation(0, this.scrollOffset[1]);
          this.nestedOffsetY += this.scrollOffset[1];
        }
        // The WebView performs its own scroll from the shifted copy; dyConsumed is only reported
        // to the parent, never applied here.
        hasEvent = super.onTouchEvent(touchEvent);
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_DOWN:
      case MotionEvent.ACTION_POINTER_UP:
      case MotionEvent.ACTION_CANCEL:
        // A second finger going down or up ends the nested scroll as release and cancel do, so
        // later moves in that gesture find no nested parent until the next ACTION_DOWN.
        stopNestedScroll();
        hasEvent = super.onTouchEvent(event);
        break;
    }
    // Recycled only once the WebView is done with it, so the pool cannot hand it out meanwhile.
    touchEvent.recycle();
    return hasEvent;
  }

  @Override
  public void setNestedScrollingEnabled(boolean enabled) {
    this.childHelper.setNestedScrollingEnabled(enabled);
  }

  @Override
  public boolean startNestedScroll(int axes) {
    return this.childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
  }

  @Override
  public void stopNestedScroll() {
    this.childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
  }
}

/*
 * Turns touch gestures into callbacks: a horizontal fling calls next (right to left) or prev (left
 * to right). The four-argument constructor also enables vertical mode, which passes a
 * non-horizontal fling's velocityY under "vy" and each scroll's distanceY under "dy" to their
 * callbacks.
 */
package com.selleto.gtap.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.HashMap;

public class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

  private static final int SWIPE_MIN_DISTANCE = 120;
  private static final int SWIPE_MAX_OFF_PATH = 250;
  private static final int SWIPE_THRESHOLD_VELOCITY = 200;
  private CallBack prev;
  private CallBack next;
  private CallBack fling;
  private CallBack scroll;
  private boolean scrollVertical;

  public SwipeDetector(CallBack prev, CallBack next) {
    this.prev = prev;
    this.next = next;
    scrollVertical = false;
  }

  public SwipeDetector(CallBack prev, CallBack next,
      CallBack fling, CallBack scroll) {
    this.prev = prev;
    this.next = next;
    this.fling = fling;
    this.scroll = scroll;
    scrollVertical = true;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX,
      final float velocityY) {
    boolean ret = false;
    try {
      // Only in horizontal mode is a fling dropped when it drifts more than 250 pixels vertically.
      if (!scrollVertical
          && (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH))
        return ret;
      // right to left swipe
      if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
          && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        // For example, a start x of 400, an end x of 250 and a velocityX of -300 give 150 > 120
        // and 300 > 200, so next runs.
        next();
        ret = true;
      } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
          && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
        prev();
        ret = true;
      } else if (scrollVertical) {
        fling(velocityY);
      }
    } catch (Exception e) {
      // nothing
    }
    return ret;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2,
      float distanceX, float distanceY) {
    // In two-argument mode scroll is null, so scroll events are consumed without a callback.
    scroll(distanceY);
    return true;
  }

  private void next() {
    if (next != null)
      next.execute(null);
  }

  private void prev() {
    if (prev != null)
      prev.execute(null);
  }

  private void fling(float velocityY) {
    if (fling != null) {
      HashMap<String, Object> param = new HashMap<String, Object>();
      param.put("vy", velocityY);
      fling.execute(param);
    }
  }

  private void scroll(float distanceY) {
    if (scroll != null) {
      HashMap<String, Object> param = new HashMap<String, Object>();
      param.put("dy", distanceY);
      scroll.execute(param);
    }
  }

}

/*
 * Base activity that sizes views against a 640-unit reference width, fades views in and out, and
 * builds four 300 ms horizontal slide animations up front. Fades go through setTimeout. They reach
 * the view only after passing through the app's handler and a background task, then back to the UI
 * thread. The outToRightAnimation field calls onBackCallback when it finishes, so a caller sets
 * that field before the slide ends.
 */
package com.selleto.gtap;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.DelayedTask;
import com.selleto.gtap.utils.Task;

import java.util.HashMap;

public class AppActivity extends Activity {
   @Override
	protected void onCreate(Bundle savedInstanceState) {
    	
      // The builders only create objects, and onBackCallback is read only when an animation ends,
      // so running them before super.onCreate is harmless. Each field holds one instance, reused
      // on every view it is started on.
      inFromLeftAnimation = inFromLeftAnimation();
      outToRightAnimation = outToRightAnimation();
      inFromRightAnimation = inFromRightAnimation();
      outToLeftAnimation = outToLeftAnimation();
      
      super.onCreate(savedInstanceState);
      app = (TapApp) getApplication();
   }

   public TapApp app;

   /**
    * Called with an empty map when outToRightAnimation ends; null means no call is made.
    */
   public CallBack onBackCallback;

   public void log(String message) {
      Log.d(getClass().getSimpleName(), message);
   }

   public void error(Exception e) {
      Log.e(getClass().getSimpleName(), e.getMessage(), e);
   }

   /**
    * The cast means the Application must be a TapApp; the task then runs through its scheduler after
    * delay ms.
    */
   public void setTimeout(Task task, int delay) {
      ((TapApp) getApplication()).setTimeout(AppActivity.this, task, delay);
   }
   
   @SuppressWarnings("deprecation")
public void setSize(int id, int w, int h) {
      // The id must name a ViewGroup or the cast throws; an id with no view gives null and then a
      // NullPointerException in setSize.
      ViewGroup view = (ViewGroup) findViewById(id);
      setSize(view, w, h);
   }   

   @SuppressWarnings("deprecation")
public void setSize(ViewGroup view, int w, int h) {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      ViewGroup.LayoutParams params = view.getLayoutParams();
      // Both sides scale by screen width over 640, so shapes keep their aspect ratio: on a
      // 1080-pixel-wide screen, w = 320 gives 540 and h = 160 gives 270.
      params.width = (metrics.widthPixels * w) / 640;
      params.height = (metrics.widthPixels * h) / 640;
      getWindow().getDecorView().invalidate();
   }

   @SuppressWarnings("deprecation")
public int pixel640(int px) {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // Example: 1080 pixels wide and px = 64 gives 108; integer division truncates any remainder.
      return (metrics.widthPixels * px) / 640;
   }   
   
   @SuppressWarnings("deprecation")
public void setMargin(int id, int left, int top, int right, int bottom) {
      ViewGroup view = (ViewGroup) findViewById(id);
      setMargin(view, left, top, right, bottom);
   }

   @SuppressWarnings("deprecation")
public void setMargin(ViewGroup view, int left, int top, int right, int bottom) {
      DisplayMetrics metrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(metrics);
      left = (metrics.widthPixels*left)/640; 
      top = (metrics.widthPixels*top)/640;
      right = (metrics.widthPixels*right)/640;
      bottom = (metrics.widthPixels*bottom)/640;
      // Margins are set only when the params are RelativeLayout or LinearLayout ones; any other
      // params type is left as it was.
      if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
         ((RelativeLayout.LayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
      }
      if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
         ((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(left, top, right, bottom);
      }
      getWindow().getDecorView().invalidate();
   }

   @SuppressWarnings("deprecation")
public int setMarginAuto(int idTp, int idBt) {
      ViewGroup tp = null;
      ViewGroup bt = null;
      // An id of 0 skips the lookup, so that side is left unsized.
      if (idTp != 0) tp = (ViewGroup) findViewById(idTp);
      if (idBt != 0) bt = (ViewGroup) findViewById(idBt);
      return setMarginAuto(tp, bt);
   }
   
   @SuppressWarnings("deprecation")
public int setMarginAuto(ViewGroup tp, ViewGroup bt) {
      int sdkVersion = Build.VERSION.SDK_INT;
      // On API levels 11 through 14, nothing is resized and 0 is returned.
      if (sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1 && sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) return 0;
      Rect stackRect = new Rect();
      getWindow().getDecorView().getWindowVisibleDisplayFrame(stackRect);
      int winHeight = stackRect.bottom - stackRect.top;
      int winWidth = stackRect.right - stackRect.left;
      // Content height for a 640 by 960 design is 1.5 times the visible width, and the rest is
      // split evenly above and below. Example: a 720 by 1280 frame gives 1080, so padding is 100.
      // A frame shorter than 1.5 times its width gives a negative padding.
      int marginRelative = ((winWidth * 960) / 640);
      int padding = (winHeight - marginRelative) / 2;
      if (tp != null) {
         ViewGroup.LayoutParams params = tp.getLayoutParams();
         params.height = padding;
      }
      if (bt != null) {
         ViewGroup.LayoutParams params = bt.getLayoutParams();
         params.height = padding;
      }
      getWindow().getDecorView().invalidate();
      return padding;
   }

   public void fadeOut(final View view, final long duration) {
      // The check runs on the caller's thread before the scheduled work, so only a view that is
      // visible at call time is faded.
      if (view.getVisibility() == View.INVISIBLE || view.getVisibility() == View.GONE)
         return;
      setTimeout(new DelayedTask() {
         @Override
        public void execute() throws Exception {
            runOnUiThread(new Runnable() {
               @SuppressWarnings("deprecation")
               @Override
				public void run() {
                  Animation fadeIntoBlack = new AlphaAnimation(1.0f, 0.0f);
                  fadeIntoBlack.setDuration(duration);
                  view.startAnimation(fadeIntoBlack);
                  view.setVisibility(View.INVISIBLE);

               }
            });
         }
      }, 0);
   }

   public void fadeIn(final View view, final long duration) {
      // Any view not already VISIBLE is faded in, so INVISIBLE and GONE both qualify.
      if (view.getVisibility() == View.VISIBLE)
         return;
      setTimeout(new DelayedTask() {
         @Override
         public void execute() throws Exception {
             runOnUiThread(new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
				public void run() {
                   Animation fadeFromBlack = new AlphaAnimation(0.0f, 1.0f);
                   fadeFromBlack.setDuration(duration);
                   view.startAnimation(fadeFromBlack);
                   view.setVisibility(View.VISIBLE);
                }
             });
          }
      }, 0);
   }

   
   
   public Animation inFromLeftAnimation;
   public Animation outToRightAnimation;
   public Animation outToLeftAnimation;
   public Animation inFromRightAnimation;

   /**
    * Shared duration, in milliseconds, of all four slide animations.
    */
   private static final long FLIPPER_ANIM_DURATION = 300;

	private Animation inFromLeftAnimation() {
		// RELATIVE_TO_PARENT values are fractions of the parent's size: -1.0 starts one full
		// parent width to the left and 0 ends in place.
		Animation inFromLeft = new TranslateAnimation(
		Animation.RELATIVE_TO_PARENT, -1.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f,
		Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(FLIPPER_ANIM_DURATION);
		inFromLeft.setInterpolator(new LinearInterpolator());
		return inFromLeft;
	}

	private Animation outToRightAnimation() {
		Animation outtoRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 1.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f,
			Animation.RELATIVE_TO_PARENT, 0.0f);
			outtoRight.setDuration(FLIPPER_ANIM_DURATION);
			outtoRight.setInterpolator(new LinearInterpolator());
			outtoRight.setAnimationListener(new Animation.AnimationListener() {
		
			@Override
			public void onAnimationStart(Animation animation) {};
		
			@Override
			public void onAnimationRepeat(Animation animation) {};
		
			@Override
			public void onAnimationEnd(Animation animation) {
				// The callback is read when the slide ends, not when the animation is built, so
				// setting it later still takes effect.
				if (onBackCallback!=null)
				onBackCallback.execute(new HashMap<String, Object>());
			};
		});
		return outtoRight;
	}

   private Animation inFromRightAnimation() {
      // Mirror of the left-in slide: it starts one parent width to the right.
      Animation inFromRight = new TranslateAnimation(
            Animation.RELATIVE_TO_PARENT, +1.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f,
            Animation.RELATIVE_TO_PARENT, 0.0f);
      inFromRight.setDuration(FLIPPER_ANIM_DURATION);
      inFromRight.setInterpolator(new LinearInterpolator());
      return inFromRight;
   }

   private Animation outToLeftAnimation() {
      // Ends one parent width to the left and, unlike outToRightAnimation, has no end listener.
      Animation outtoLeft = 
            new TranslateAnimation(
                  Animation.RELATIVE_TO_PARENT, 0.0f,
                  Animation.RELATIVE_TO_PARENT,	-1.0f,
                  Animation.RELATIVE_TO_PARENT, 0.0f,
                  Animation.RELATIVE_TO_PARENT, 0.0f);
      outtoLeft.setDuration(FLIPPER_ANIM_DURATION);
      outtoLeft.setInterpolator(new LinearInterpolator());
      return outtoLeft;
   }
}

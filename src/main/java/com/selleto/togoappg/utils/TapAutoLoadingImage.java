/*
 * Shows a progress view until a bitmap arrives, then shows the bitmap, optionally fading it in. It
 * expects an ImageView as first child and optionally a progress view as second; setParams, or
 * clear lazily, must bind them before the other methods run. setUpImage may be called from any
 * thread because it posts its work to the activity's UI thread.
 */
package com.selleto.togoappg.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selleto.togoappg.ImageManager;

public class TapAutoLoadingImage extends RelativeLayout {

	public View progress;
	public ImageView image;
	Activity context;
	private Animation animation;

	public TapAutoLoadingImage(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		// Any Context that is not an Activity makes construction throw ClassCastException;
		// runOnUiThread needs the activity.
		this.context = (Activity) context;
	}

	public TapAutoLoadingImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TapAutoLoadingImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void setParams(Animation animation) {
		image = (ImageView) this.getChildAt(0);
		try {
			// With no second child getChildAt returns null, and each use of progress checks for
			// null.
			progress = this.getChildAt(1);
		} catch (Exception e) {
		}
		this.animation = animation;
	}

	public void setUpImage(final Bitmap thumb, final boolean fade) {
		this.context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// The fade is used only when an animation was supplied and the caller asked
					// for it; otherwise the bitmap appears at once.
					if (animation!=null && fade) {
						image.setImageBitmap(thumb);
						if(progress!=null){
						progress.setVisibility(View.GONE);
						}
						runFadeAnimation(image, 300, true,animation);
					} else {
						image.setImageBitmap(thumb);
						image.setVisibility(View.VISIBLE);
						if(progress!=null){
						progress.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					Log.e("TapAutoLoadingImage", " ERRORE  thumb ", e);
				}
			}
		});
	}

	/**
	 * Returns the view to its loading state; unlike setUpImage it runs on the calling thread.
	 */
	public void removeImage() {
		try {
			image.setImageBitmap(null);
			if(progress!=null){
			progress.setVisibility(View.VISIBLE);
			}
			image.setVisibility(View.INVISIBLE);
		} catch (Exception e) {
			Log.e("TapAutoLoadingImage", " ERRORE  thumb ", e);
		}

	}


	public void setBlank() {
		if(progress!=null){
		progress.setVisibility(View.GONE);
		}
		image.setVisibility(View.INVISIBLE);
	}

	public void clear() {
		if (image == null) {
			setParams(ImageManager.getAnimation());
		}
		image.setImageBitmap(null);
	}

	public void runFadeAnimation(final View target, long duration,
			final boolean inOrOut, Animation animation) {
		// Duration and listener are set on the passed instance itself, so a shared Animation keeps
		// the last call's settings. With inOrOut true, as setUpImage passes, the target stays
		// visible after the animation ends.
		animation.setDuration(duration);

		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				if (!inOrOut) {
					target.setVisibility(View.INVISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});

		target.setVisibility(View.VISIBLE);
		target.startAnimation(animation);
	}
}

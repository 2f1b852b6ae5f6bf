package com.selleto.togoappg;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.selleto.gtap.AppActivity;
import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.CommonUtility;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * Side menu built on a RelativeLayout. The left menu and the container for header and content
 * share the same origin. Opening moves the menu from -width to 0 and the container from 0 to the
 * menu width, both through translationX. isOpen is set as soon as an animation starts, not when it
 * ends.
 */
public class MenuSlider extends RelativeLayout {

	private CallBack slideOpenFunction;
	private CallBack slideCloseFunction;
	CommonUtility cu;
	private final int DEFAULT_SLIDE_TIME = 300;
	private boolean enableContentOnMenuOpened = false;
	private AppActivity mActivty;
	private LayoutInflater inflater;
	private RelativeLayout leftMenu;
	private RelativeLayout contentMenu;
	private RelativeLayout contentHeader;
	private RelativeLayout contentMenuContainer;
	private boolean isOpen;
	private RelativeLayout disablerContentView;
	private GestureDetector gestureScanner;
	private int slideTime;
	private static final String TAG = "MenuSlider";

	public MenuSlider(Context context) {
		super(context);
		slideOpenFunction = null;
		slideCloseFunction = null;
		slideTime = DEFAULT_SLIDE_TIME;
	}

	public MenuSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		slideOpenFunction = null;
		slideCloseFunction = null;
		slideTime = DEFAULT_SLIDE_TIME;
	}

	public MenuSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		slideOpenFunction = null;
		slideCloseFunction = null;
		slideTime = DEFAULT_SLIDE_TIME;
	}

	public RelativeLayout getLeftMenu() {
		return leftMenu;
	}

	public RelativeLayout getContentMenu() {
		return contentMenu;
	}

	public RelativeLayout getContentHeader() {
		return contentHeader;
	}

	public RelativeLayout getContentMenuContainer() {
		return contentMenuContainer;
	}

	public void setSlideOpen(CallBack slideOpen) {
		this.slideOpenFunction = slideOpen;
	}

	/**
	 * Imposta un ascoltatore personalizzato per lo swipe
	 */
	public void setCustomSwipe(GestureDetector.SimpleOnGestureListener sg) {
		// Uses the activity stored by init, so call it after init. It replaces whatever detector
		// was set before.
		this.gestureScanner = new GestureDetector(this.mActivty, sg);
	}

	public void disableSwipe() {
		this.gestureScanner = null;
	}

	/**
	 * Restituisce true se il menu è aperto
	 */
	public boolean isOpen() {
		return this.isOpen;
	}

	/**
	 * Abilita i clik sul contenuto quando la scrollbar è aperta
	 */
	public void enableContentOnMenuOpened() {
		this.enableContentOnMenuOpened = true;
	}

	/**
	 * Disabilita i clik sul contenuto quando la scrollbar è aperta
	 */
	public void disableContentOnMenuOpened() {
		this.enableContentOnMenuOpened = false;
	}

	public void setSlideClose(CallBack slideClose) {
		this.slideCloseFunction = slideClose;
	}

	/**
	 * Change slideTime
	 */
	public void setSlideTime(int slide) {
		slideTime = slide;
	}

	/**
	 * Views are built in a fixed order. The content container must exist before setHeader adds the
	 * header to it. The header and cu must exist before changeContent, which unbinds through cu
	 * and places content below the header.
	 */
	public void init(AppActivity act, int layoutLeft, CallBack initMenuView, int layoutContentView, CallBack initContentView, int layoutHeader, CallBack initHeader, int idBtnMenu) {

		mActivty = act;
		cu = new CommonUtility(act);
		inflater = LayoutInflater.from(mActivty);

		LayoutParams fillLayout2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		disablerContentView = new RelativeLayout(mActivty);

		fillLayout2.addRule(RelativeLayout.BELOW, R.id.headerView);
		disablerContentView.setLayoutParams(fillLayout2);
		disablerContentView.setVisibility(View.GONE); // gone per default
		disablerContentView.setId(R.id.disablerContentView);
		disablerContentView.setClickable(true); // blocco il click

		/**
		 * MENU BAR _LEFT (menu lato sinistro)
		 */

		leftMenu = new RelativeLayout(mActivty);
		leftMenu.setId(R.id.menuLeftView);
		LayoutParams wrapLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		addView(leftMenu, wrapLayout);
		inflater.inflate(layoutLeft, leftMenu);

		/**
		 * CONTAINER PER CONTENUTO (header + view centrale)
		 */
		LayoutParams fillLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contentMenuContainer = new RelativeLayout(mActivty);
		contentMenuContainer.setId(R.id.contentViewContainer);
		addView(contentMenuContainer, fillLayout);

		/**
		 * HEADER (top bar)
		 */
		setHeader(layoutHeader, initHeader);

		/**
		 * CONTENT MENU
		 */
		// aggiungo menu centrale
		contentMenu = new RelativeLayout(mActivty);
		contentMenu.setId(R.id.contentView);
		LayoutParams ml = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		ml.addRule(RelativeLayout.BELOW, R.id.headerView);
		contentMenu.setLayoutParams(ml);
		contentMenuContainer.addView(contentMenu);
		changeContent(layoutContentView, initContentView);

		/**
		 * menu button
		 */
		View btnMenu = findViewById(idBtnMenu);
		// The button is looked up only inside this view, so it must come from one of the inflated
		// layouts; otherwise btnMenu is null and this call throws.
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickBtnMenu();
			}
		});

		/***
		 * Chiamate le funzioni di inizializzazione dei menu
		 */
		// inizializzo il menu
		if (initMenuView != null)
			initMenuView.execute(null);

		// inizializzo l'header
		if (initHeader != null)
			initHeader.execute(null);

		// chiudo il menu dopo 100ms
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Widths are 0 until the first layout pass. The 100 ms delay lets leftMenu be
				// measured, so this zero-length slide moves it fully off screen and the view
				// starts closed.
				slideToLeft(0);
			}
		}, 100);

	}

	public void onClickBtnMenu() {
		if (this.isOpen)
			this.close();
		else
			this.open();
	}

	private void setHeader(int layoutHeader, CallBack initHeader) {

		LayoutParams hl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		hl.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		contentHeader = new RelativeLayout(mActivty);
		contentHeader.setId(R.id.headerView);
		contentHeader.setLayoutParams(hl);
		inflater.inflate(layoutHeader, contentHeader);
		contentMenuContainer.addView(contentHeader);

	}

	public void changeContent(int newView, CallBack initView) {

		// se esiste una vista precedente, la unbindo in modo da svuotare la
		// memoria
		cu.unbindDrawables(this.contentMenu);
		// This also detaches the disabler, which is why it can be added again at the end. Adding
		// it last keeps it above the new content. Its visibility is kept, so a shown disabler
		// still covers the new content.
		this.contentMenu.removeAllViews();
		inflater.inflate(newView, this.contentMenu);

		// inizializzo il passo personalizzato
		if (initView != null)
			initView.execute(null);

		// rimetto il disabler
		this.contentMenu.addView(this.disablerContentView);
	}

	/**
	 * Chiude il menu con time di slide
	 * 
	 * @param time
	 */
	public void slideToLeft(long time) {

		// Both widths are read at call time; with a width of 0 nothing moves. A time of 0 puts
		// both views straight at their end positions.
		ObjectAnimator.ofFloat(leftMenu, "translationX", 0, -leftMenu.getWidth()).setDuration(time).start();
		ObjectAnimator.ofFloat(contentMenuContainer, "translationX", leftMenu.getWidth(), 0).setDuration(time).start();
		isOpen = false;

	}

	public void slideToRight(long time) {
		AccelerateDecelerateInterpolator ad = new AccelerateDecelerateInterpolator();
		ObjectAnimator obj1 = ObjectAnimator.ofFloat(leftMenu, "translationX", -leftMenu.getWidth(), 0).setDuration(time);
		obj1.setInterpolator(ad);
		ObjectAnimator obj2 = ObjectAnimator.ofFloat(contentMenuContainer, "translationX", 0, leftMenu.getWidth()).setDuration(time);
		obj2.setInterpolator(ad);
		obj1.start();
		obj2.start();
		isOpen = true;
	}

	public void close(int time) {
		closeMenu(time);
	}

	public void close() {
		closeMenu(slideTime);
	}

	/**
	 * If already closed it only logs, so the close callback runs once per actual close. The
	 * disabler is found by id inside contentMenu, so this relies on changeContent having added it
	 * back.
	 */
	private void closeMenu(int time) {

		if (isOpen()) {
			// close menu
			slideToLeft(time);

			// se avevo impostato il metodo per la chiusura del menu lo eseguo
			if (this.slideCloseFunction != null) {
				this.slideCloseFunction.execute(null);
			}

			// se non ho abilitato il contenuto attivo, devo rendere la vista
			// invisibile
			if (!enableContentOnMenuOpened) {
				this.contentMenu.findViewById(R.id.disablerContentView).setVisibility(View.GONE);
			}

		} else {
			Log.v(TAG, "menu already closed");
		}
	}

	public void open(int time) {
		openMenu(time);
	}

	public void open() {
		openMenu(slideTime);
	}

	/**
	 * If already open it only logs. The disabler is shown only while content clicks are disabled;
	 * being clickable, it takes the taps meant for the content under it.
	 */
	private void openMenu(int time) {

		if (!isOpen()) {

			// open menu
			slideToRight(time);

			// se avevo impostato il metodo per l'apertura del menu lo eseguo
			if (this.slideOpenFunction != null) {
				this.slideOpenFunction.execute(null);
			}

			// se non ho abilitato il contenuto attivo, devo aggiungere
			// l'overlay del disabler
			if (!enableContentOnMenuOpened) {
				this.contentMenu.findViewById(R.id.disablerContentView).setVisibility(View.VISIBLE);
			}

		} else {
			Log.v(TAG, "menu already opened");
		}

	}

	/**
	 * Ascoltatore default dello swipe
	 */
	public void setDefaultSwipeListener() {
		GestureDetector.SimpleOnGestureListener sg = new DefaultGestureListener();
		this.gestureScanner = new GestureDetector(this.mActivty, sg);
	}

	/**
	 * Override del default touch
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (this.gestureScanner != null) {
			// The default listener's onDown returns true on every down, so ACTION_DOWN is excluded
			// from interception. Children still receive the touch, and only a later event the
			// detector reports as handled, such as a fling, is taken from them. With no detector
			// every touch passes through.
			boolean result = this.gestureScanner.onTouchEvent(ev);
			// Always handle the case of the touch gesture being complete
			if (ev.getAction() != MotionEvent.ACTION_DOWN && result) {
				// Consume the event
				return true;
			}
			// Do not consume the event
			return false;
		}
		return false;
	}

	/***
	 * Classe per l'ascoltatore dei gesture per lo swipe
	 */
	private class DefaultGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Distance is in pixels and speed in pixels per second, with no density scaling.
		 */
		private static final int SWIPE_THRESHOLD = 50;
		private static final int SWIPE_VELOCITY_THRESHOLD = 50;

		// swipe a sinistra/destra
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// A fling counts only when horizontal movement exceeds vertical and both distance and
			// speed pass 50. For example, diffX=120, diffY=40, velocityX=300 opens the menu, and
			// diffX=-120 closes it. Any exception ends in false.
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();

				// cerco il vettore con valore maggiore
				if (Math.abs(diffX) > Math.abs(diffY)) {

					// swipe a destra o sinistra
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {

						if (diffX > 0) {
							// swipe da sinistra verso destra
							open();
						} else {

							// swipe da destra verso sinistra
							close();
						}
						// This returns true even when open or close only logs because the menu is
						// already in that state.
						return true;
					}
				}

			} catch (Exception exception) {
			}
			return false;
		}

		// Override the onDown() to return true in your SimpleOnGestureListener
		// implementation,
		// because every gesture begins with an onDown() message.
		@Override
		public boolean onDown(MotionEvent event) {
			// Return true so that the onFling() is not missed
			return true;
		}

	}

}

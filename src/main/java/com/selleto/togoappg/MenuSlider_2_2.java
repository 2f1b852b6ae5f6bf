package com.selleto.togoappg;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selleto.gtap.utils.CallBack;
import com.selleto.gtap.utils.CommonUtility;

/**
 * Side menu built on a HorizontalScrollView. A horizontal root holds the menu and the content
 * container side by side. Open means scroll position 0, and closed means scrolled by the menu
 * width. Only the menu button and flings move it.
 */
public class MenuSlider_2_2 extends HorizontalScrollView {

	CommonUtility cu;

	CallBack endInit;

	private LayoutInflater inflater;

	private RelativeLayout leftMenu;
	private RelativeLayout contentMenu;
	private RelativeLayout contentHeader;
	private RelativeLayout contentMenuContainer;

	private boolean isOpen;
	private boolean enableContentOnMenuOpened = false;
	private Activity mActivty;
	private DisplayMetrics m;
	private DefaultGestureListener listener;
	private GestureDetector gestureScanner;

	private View btnMenu;
	private CallBack initContentView;
	private LinearLayout root;
	private RelativeLayout disablerContentView;

	private CallBack slideOpenFunction = null;
	private CallBack slideCloseFunction = null;

	private static final String TAG = "MenuSlider";
	private int layoutContentView;

	public MenuSlider_2_2(Context context) {
		super(context);
		init(context);
	}

	public MenuSlider_2_2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MenuSlider_2_2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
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

	/**
	 * Clicks the menu button, whose handler flips between open and closed, only while the menu is
	 * open. Does nothing before initialize sets btnMenu.
	 */
	public void close() {
		if (btnMenu != null && isOpen)
			btnMenu.performClick();
	}

	/**
	 * Same toggle through the button as close(), only while the menu is closed.
	 */
	public void open() {
		if (btnMenu != null && !isOpen)
			btnMenu.performClick();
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

	public void initialize(Activity act, int layoutLeft, CallBack initMenuView, int layoutContentView, CallBack initContentView, int layoutHeader, CallBack initHeader, int idBtnMenu) {
		this.initialize(act, layoutLeft, initMenuView, layoutContentView, initContentView, layoutHeader, initHeader, idBtnMenu, null);
	}

	public void initialize(Activity act, int layoutLeft, CallBack initMenuView, int layoutContentView, CallBack initContentView, int layoutHeader, CallBack initHeader, int idBtnMenu, CallBack endInit) {

		mActivty = act;
		cu = new CommonUtility(act);
		inflater = LayoutInflater.from(mActivty);

		// provo a capire la risoluzione per i dispositivi
		m = new DisplayMetrics();
		// Read once here; SizeCallbackForMenu uses these metrics for the landscape width.
		mActivty.getWindowManager().getDefaultDisplay().getMetrics(m);

		// salvo riferimenti
		this.endInit = endInit;
		this.layoutContentView = layoutContentView;
		this.initContentView = initContentView;

		/** root */
		root = new LinearLayout(mActivty);
		root.setOrientation(LinearLayout.HORIZONTAL); // di default
		root.setId(R.id.top);

		/** disabler (Layer trasparente per impedire il click) */
		RelativeLayout.LayoutParams fillLayout2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		disablerContentView = new RelativeLayout(mActivty);
		fillLayout2.addRule(RelativeLayout.BELOW, R.id.headerView);
		disablerContentView.setLayoutParams(fillLayout2);
		disablerContentView.setVisibility(View.GONE); // gone per default
		disablerContentView.setId(R.id.disablerContentView);
		disablerContentView.setBackgroundColor(Color.TRANSPARENT);
		disablerContentView.setClickable(true); // blocco il click

		/** menu */
		leftMenu = new RelativeLayout(mActivty);

		/** init menu view a sinistra */
		leftMenu.setId(R.id.menu);
		// These WRAP_CONTENT sizes hold only until the first layout, when MyOnGlobalLayoutListener
		// adds menu and container again with explicit widths.
		LinearLayout.LayoutParams wrapLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		root.addView(leftMenu, wrapLayout);
		inflater.inflate(layoutLeft, leftMenu);

		/** content menu container (contiene anche MenuHeader) */
		LinearLayout.LayoutParams fillLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentMenuContainer = new RelativeLayout(mActivty);
		contentMenuContainer.setId(R.id.app);
		root.addView(contentMenuContainer, fillLayout);

		// aggiungo root al framelayout
		addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		/** menu header (top bar) */
		setHeader(layoutHeader, initHeader);

		/** aggiungo menu centrale (content view) */
		contentMenu = new RelativeLayout(mActivty);
		contentMenu.setId(R.id.contentView);
		RelativeLayout.LayoutParams ml = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ml.addRule(RelativeLayout.BELOW, R.id.headerView);
		contentMenu.setLayoutParams(ml);
		contentMenuContainer.addView(contentMenu);
		changeContent(layoutContentView, initContentView);

		/** scrollbar property */
		setHorizontalFadingEdgeEnabled(false);
		setVerticalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		/** swipe listener */
		listener = new DefaultGestureListener();
		// The listener is kept so enableSwipeEffect can rebuild the detector after
		// disableSwipeEffect.
		gestureScanner = new GestureDetector(mActivty, listener);

		/** il bottone menu */
		btnMenu = findViewById(idBtnMenu);
		// The listener's constructor resets isOpen to false. The button must come from one of the
		// inflated layouts, or btnMenu is null here.
		btnMenu.setOnClickListener(new ClickListenerForScrolling(this, leftMenu));

		/** inizializzo view menu */
		View[] children = { leftMenu, contentMenuContainer };
		int scrollToViewIdx = 1;
		// Index 1 makes the first layout scroll past the menu, so the view starts closed.
		initViews(children, root, scrollToViewIdx, new SizeCallbackForMenu(btnMenu));

		/*** chiamate alle funzioni di inizializzazione dei menu */

		// inizializzo il menu
		if (initMenuView != null)
			initMenuView.execute(null);

		// inizializzo l'header
		if (initHeader != null)
			initHeader.execute(null);

	}

	private void setHeader(int layoutHeader, CallBack initHeader) {

		RelativeLayout.LayoutParams hl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
		this.contentMenu.removeAllViews();
		inflater.inflate(newView, this.contentMenu);

		// inizializzo il passo personalizzato
		if (initView != null)
			initView.execute(null);

		// rimetto il disabler
		this.contentMenu.addView(this.disablerContentView);
	}

	void init(Context context) {
	}

	public void initViews(View[] children, ViewGroup parent, int scrollToViewIdx, SizeCallback sizeCallback) {
		ViewTreeObserver vto = this.getViewTreeObserver();
		MyOnGlobalLayoutListener listener = new MyOnGlobalLayoutListener(parent, children, scrollToViewIdx, sizeCallback);
		vto.addOnGlobalLayoutListener(listener);
	}

	public boolean isOpen() {
		return this.isOpen;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false without calling super turns off the scroll view's own drag scrolling.
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The default listener does not override onDown, so a down is never intercepted. A
		// detected fling returns true and takes the gesture from the children.
		return this.gestureScanner != null ? this.gestureScanner.onTouchEvent(ev) : false;
	}

	/**
	 * Abilita lo swipe
	 */
	public void enableSwipeEffect() {
		// Needs the listener created in initialize.
		this.gestureScanner = new GestureDetector(this.mActivty, this.listener);
	}

	/**
	 * Disabilita lo swipe
	 */
	public void disableSwipeEffect() {
		this.gestureScanner = null;
	}

	/**
	 * Callback chiamato quando devo chiudere un menu
	 * 
	 * @param slideClose
	 */
	public void setSlideClose(CallBack slideClose) {
		this.slideCloseFunction = slideClose;
	}

	public void setSlideOpen(CallBack slideOpen) {
		this.slideOpenFunction = slideOpen;
	}

	/**
	 * Scorre fino a nascondere il menu
	 */
	public void forceClose() {
		// Scrolls with no close callback; the menu counts as closed and the disabler goes.
		int menuWidth = leftMenu.getMeasuredWidth();
		smoothScrollTo(menuWidth, 0);
		isOpen = false;
		disablerContentView.setVisibility(View.GONE);
	}

	class ClickListenerForScrolling implements OnClickListener {
		HorizontalScrollView scrollView;
		View menu;

		public ClickListenerForScrolling(HorizontalScrollView scrollView, View menu) {
			super();
			this.scrollView = scrollView;
			this.menu = menu;
			isOpen = false;
		}

		@Override
		public void onClick(View v) {
			// Width is read at click time, after the global layout has fixed the sizes.
			int menuWidth = menu.getMeasuredWidth();
			// Ensure menu is visible
			menu.setVisibility(View.VISIBLE);
			// Callbacks run as soon as the scroll starts, not when it ends.
			if (!isOpen) {
				// Scroll to 0 to reveal menu
				int left = 0;
				this.scrollView.smoothScrollTo(left, 0);
				if (slideOpenFunction != null)
					slideOpenFunction.execute(null);

				// se non ho abilitato il contenuto attivo, devo aggiungere
				// l'overlay del disabler
				if (!enableContentOnMenuOpened)
					contentMenu.findViewById(R.id.disablerContentView).setVisibility(View.VISIBLE);

			} else {
				// Scroll to menuWidth so menu isn't on screen.
				int left = menuWidth;
				this.scrollView.smoothScrollTo(left, 0);
				if (slideCloseFunction != null)
					slideCloseFunction.execute(null);

				// se non ho abilitato il contenuto attivo, devo rendere la
				// vista invisibile
				if (!enableContentOnMenuOpened)
					contentMenu.findViewById(R.id.disablerContentView).setVisibility(View.GONE);

			}
			// Flips after every click, including those from open(), close() and flings.
			isOpen = !isOpen;

		}
	}

	class MyOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		public MyOnGlobalLayoutListener(ViewGroup parent, View[] children, int scrollToViewIdx, SizeCallback sizeCallback) {
			this.parent = parent;
			this.children = children;
			this.scrollToViewIdx = scrollToViewIdx;
			this.sizeCallback = sizeCallback;
		}

		ViewGroup parent;
		View[] children;
		int scrollToViewIdx;
		int scrollToViewPos = 0;
		SizeCallback sizeCallback;

		@Override
		public void onGlobalLayout() {
			HorizontalScrollView me = MenuSlider_2_2.this;

			// Removed first so that the re-adding below, which triggers another layout, does not
			// run this again.
			me.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			sizeCallback.onGlobalLayout();

			// rimuovo i child dal parent
			this.parent.removeViewsInLayout(0, this.children.length);

			int w = me.getMeasuredWidth();
			int h = me.getMeasuredHeight();

			int[] dims = new int[2];
			scrollToViewPos = 0;
			for (int i = 0; i < children.length; i++) {

				// scrollToViewPos sums the widths of the children before scrollToViewIdx. For
				// example, w=480 and btnWidth=60 give a 420 px menu and a 480 px content, so the
				// position is 420.
				sizeCallback.getViewSize(i, w, h, dims);
				children[i].setVisibility(View.VISIBLE);
				this.parent.addView(children[i], dims[0], dims[1]);

				if (i < this.scrollToViewIdx)
					scrollToViewPos += dims[0];

			}

			MenuSlider_2_2 view = MenuSlider_2_2.this;
			Handler handler = new Handler();
			// Posted so the scroll runs after the new sizes are laid out; endInit follows 100 ms
			// later.
			handler.post(new Runnable() {
				public void run() {

					view.scrollTo(scrollToViewPos, 0);

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							// lancio il metodo end inizializzazione
							if (endInit != null)
								endInit.execute(null);

						}
					}, 100);
				}
			});

		}
	}

	public interface SizeCallback {
		void onGlobalLayout();

		void getViewSize(int idx, int w, int h, int[] dims);
	}

	/**
	 * btnWidth is the strip of content left visible beside the open menu: the button width plus
	 * its left margin counted on both sides.
	 */
	class SizeCallbackForMenu implements SizeCallback {
		int btnWidth;
		View btnSlide;

		public SizeCallbackForMenu(View btnSlide) {
			super();
			this.btnSlide = btnSlide;
		}

		@Override
		public void onGlobalLayout() {
			btnWidth = btnSlide.getMeasuredWidth();

			Configuration conf = mActivty.getResources().getConfiguration();
			// se e' in landscape
			if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {

				// 300dp di menu
				int menuWidthDp = 300;
				// In landscape the strip is the screen width minus 300dp, so the menu is about
				// 300dp when this view spans the screen. For example, widthPixels 1280 at density
				// 2 gives 1280 - 600 = 680.
				btnWidth = (int) (m.widthPixels - (menuWidthDp * m.density));
			}

			// The button's parent must give it margin layout params; otherwise this cast throws.
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) btnSlide.getLayoutParams();
			if (lp != null) {
				// conto il margine sinistro anche a destra
				btnWidth += 2 * lp.leftMargin;
			}
			System.out.println("btnWidth=" + btnWidth);

		}

		@Override
		public void getViewSize(int idx, int w, int h, int[] dims) {

			dims[0] = w;
			dims[1] = h;

			// Only child 0, the menu, is narrowed. The content container always gets the full
			// width and height.
			if (idx == 0) {
				dims[0] = w - btnWidth;
				return;
			}

		}
	}

	/***
	 * Classe per l'ascoltatore dei gesture per lo swipe
	 */
	private class DefaultGestureListener extends GestureDetector.SimpleOnGestureListener {

		// swipe a sinistra/destra
		private static final int SWIPE_THRESHOLD = 50;
		private static final int SWIPE_VELOCITY_THRESHOLD = 50;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			Log.v("mylog", "onFling");

			// A rightward fling only opens and a leftward one only closes. Once the thresholds are
			// passed, both return true even when no click happens. Any exception ends in false.
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();

				// cerco il vettore con valore maggiore
				if (Math.abs(diffX) > Math.abs(diffY)) {

					// swipe a destra o sinistra
					if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD && btnMenu != null) {

						// right
						if (diffX > 0 && !isOpen) {
							btnMenu.performClick();
						}

						// left
						else if (diffX < 0 && isOpen) {
							btnMenu.performClick();
						}

						Log.v("mylog", "swipe");
						return true;
					}
				}

			} catch (Exception exception) {
			}
			return false;
		}

	}

}

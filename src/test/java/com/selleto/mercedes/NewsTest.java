/*
 * Checks the News list of the start screen against the content server: a first page of 25 items
 * with titles, dates and a thumbnail cached on disk; a reload from the header's right button;
 * loading the next page once the list is scrolled to its end; the no-network warning; and opening
 * a row's detail. The @Before method builds the home activity and waits until the list has an
 * adapter, because the feed arrives later than setup. Every test relies on that first page being
 * present.
 */
package com.selleto.mercedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selleto.Hosts;
import com.selleto.gtap.utils.Utils;
import com.selleto.togoappg.CntListView;
import com.selleto.togoappg.utils.TapAutoLoadingImage;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The News section of the start screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	HomeActivity home;
	CntListView list;

	@Before
	public void start() {
		Hosts.startServer();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		list = (CntListView) home.findViewById(R.id.lv_news);
		Hosts.waitFor("news", () -> list.getAdapter() != null);
	}

	@Test
	public void listsAPageOfNewsWithCachedThumbnails() {
		// One page holds 25 items; the scroll test expects 28 after the next page, which adds 3.
		assertEquals(25, list.getAdapter().getCount());
		Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("1001", first.get("id"));
		TextView title = (TextView) list.getChildAt(0).findViewById(R.id.tvNewsRowTitle);
		assertEquals(first.get("title"), title.getText().toString());
		assertEquals(first.get("date"), ((TextView) list.getChildAt(0).findViewById(R.id.tvNeswRowHeader)).getText().toString());

		// Thumbnails are cached under the external cache dir in news/<id>/, named by the MD5 of
		// the icon URL.
		File thumb = new File(home.getExternalCacheDir(), "news/1001/" + Utils.MD5EncodeString((String) first.get("icoUrl")));
		TapAutoLoadingImage image = (TapAutoLoadingImage) list.getChildAt(0).findViewById(R.id.ivNewsRowImage);
		// The wait needs both a non-empty cache file and a bitmap in the row's image view.
		Hosts.waitFor("thumbnail", () -> thumb.length() > 0 && image.image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void reloadsNextPageAndWarnsOffline() {
		ListAdapter firstPage = list.getAdapter();
		home.findViewById(R.id.header_button_right).performClick();
		// A reload installs a new adapter object, so an identity comparison with the first one
		// shows it has finished.
		Hosts.waitFor("reload", () -> list.getAdapter() != firstPage);

		// the list stopped at its end asks for the next page
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		// First visible row 20 plus 5 visible rows equals the 25 total, so the last row is on
		// screen; the idle state then triggers the next page request.
		scroll.onScroll(list, 20, 5, 25);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Hosts.waitFor("next page", () -> list.getAdapter().getCount() == 28);

		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the next reload find the device offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		home.findViewById(R.id.header_button_right).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.error_no_network), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void rowOpensTheDetailAtItsPosition() {
		list.getChildAt(1).performClick();
		Hosts.idle(Duration.ofMillis(600));
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertNotNull(detail);
		assertEquals(NewsDetailsActivity.class.getName(), detail.getComponent().getClassName());
		// The detail gets the clicked position, 1, and the whole page of 25 items.
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals(25, ((java.util.List<?>) detail.getSerializableExtra("Item")).size());
	}
}

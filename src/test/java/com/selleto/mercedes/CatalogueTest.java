/*
 * Drives HomeActivity's side menu into the brochure list and the models list, and on into
 * GalleryActivity and MediaActivity. openSection taps a menu row and waits until the chosen list
 * or grid has an adapter and laid-out children; click taps a row and idles 600 ms so the resulting
 * download, dialog or started activity is in place. Started activities are read from the
 * Robolectric shadow instead of launched, and the gallery is built from the intent the models list
 * produced.
 */
package com.selleto.mercedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.selleto.Hosts;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Brochures, the models catalogue and the gallery. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	HomeActivity home;

	@Before
	public void start() {
		// Reuses FavoritesTest's setup, which starts the server and builds the home activity.
		home = FavoritesTest.home();
	}

	@Test
	public void brochureDownloadsThenOpensInAPdfViewer() {
		// Row 2 of the side menu opens the brochures; the served list has three.
		ListView list = openSection(home, 2, R.id.lv_brochure);
		assertEquals(3, list.getAdapter().getCount());
		click(list.getChildAt(0));
		// The first tap downloads the PDF and then starts an ACTION_VIEW intent of type
		// application/pdf on the saved file.
		Hosts.waitFor("pdf", () -> shadowOf(home).peekNextStartedActivity() != null);
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(new File(view.getData().getPath()).length() > 0);

		// a cached brochure opens with no download, even offline; another one can't be had
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		click(list.getChildAt(0));
		// Offline, the same brochure opens the same file again without downloading.
		assertEquals(view.getData(), shadowOf(home).getNextStartedActivity().getData());
		click(list.getChildAt(1));
		// An uncached brochure offline shows the no-network dialog instead.
		assertEquals(home.getString(R.string.error_no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// checkActivities(true) makes startActivity fail when nothing resolves the intent, which
		// the app answers with the no_pdf_app toast.
		shadowOf(home.getApplication()).checkActivities(true);
		click(list.getChildAt(0));
		assertEquals(home.getString(R.string.no_pdf_app), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void modelOpensItsGalleryOfImagesThenVideos() {
		ListView list = openSection(home, 3, R.id.lv_models);
		assertEquals(3, list.getAdapter().getCount());
		click(list.getChildAt(0));
		Intent start = shadowOf(home).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), start.getComponent().getClassName());
		// The started intent carries the tapped car's map under "Item", with its "images" and
		// "videos" lists.
		Map<?, ?> car = (Map<?, ?>) start.getSerializableExtra("Item");

		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, start).setup().get();
		GridView grid = (GridView) gallery.findViewById(R.id.gvModels);
		int images = ((List<?>) car.get("images")).size();
		// The grid lists all images first, then all videos.
		assertEquals(images + ((List<?>) car.get("videos")).size(), grid.getAdapter().getCount());
		Hosts.idle(Duration.ofMillis(100));
		// The last image cell hides the play button and the first video cell shows it, marking the
		// border between the two.
		assertEquals(View.GONE, grid.getChildAt(images - 1).findViewById(R.id.btnPlay).getVisibility());
		assertEquals(View.VISIBLE, grid.getChildAt(images).findViewById(R.id.btnPlay).getVisibility());

		grid.getChildAt(1).findViewById(R.id.ivModelsRowImage).performClick();
		Intent media = shadowOf(gallery).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
		// Tapping the second cell opens MediaActivity at position 1 with every grid item.
		assertEquals(1, media.getIntExtra("position", -1));
		assertEquals(grid.getAdapter().getCount(), ((List<?>) media.getSerializableExtra("Items")).size());
	}

	/** Opens the side menu's section at that row and waits for its list or grid to fill. */
	@SuppressWarnings("unchecked")
	static <T extends AbsListView> T openSection(HomeActivity home, int row, int id) {
		// Idles first so the menu rows exist before getChildAt reads them.
		Hosts.idle(Duration.ofMillis(200));
		((ListView) home.findViewById(R.id.lv_left_menu)).getChildAt(row).performClick();
		// Unchecked cast: the caller picks T to match the view found under that id.
		T list = (T) home.findViewById(id);
		Hosts.waitFor("section", () -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	private static void click(View row) {
		row.performClick();
		Hosts.idle(Duration.ofMillis(600));
	}
}

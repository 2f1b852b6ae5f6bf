package com.selleto.mercedes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.selleto.Hosts;
import com.selleto.gtap.utils.Utils;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Favourites: the star saves the news and its cached images, the section lists it, un-starring deletes and reloads. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	/** Starts the app, waits for the news list and taps its first row: the detail intent the app builds. */
	static Intent firstNewsIntent(HomeActivity home) {
		ListView list = (ListView) home.findViewById(R.id.lv_news);
		Hosts.waitFor("news list", () -> list.getChildCount() > 0);
		list.getChildAt(0).performClick();
		Hosts.idle(Duration.ofMillis(600));
		return shadowOf(home).getNextStartedActivity();
	}

	static HomeActivity home() {
		Hosts.startServer();
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** The cached file of an image url in the detail's folder for news 1001. */
	static File cached(android.content.Context c, String dir, Object url) {
		return new File(c.getExternalCacheDir(), dir + "/1001/" + Utils.MD5EncodeString(url.toString()));
	}

	@Test
	public void starSavesListsAndUnstarDeletesAndReloads() {
		HomeActivity home = home();
		Intent detail = firstNewsIntent(home);
		NewsDetailsActivity news = Robolectric.buildActivity(NewsDetailsActivity.class, detail).setup().get();
		@SuppressWarnings("unchecked")
		Map<String, Object> item = ((java.util.List<Map<String, Object>>) detail.getSerializableExtra("Item")).get(0);
		Hosts.waitFor("cached images", () -> cached(news, "news", item.get("icoUrl")).length() > 0 && cached(news, "news", item.get("imageUrl")).length() > 0);

		news.findViewById(R.id.ib_header_right_first).performClick();
		assertTrue(news.findViewById(R.id.ib_header_right_first).isSelected());
		assertTrue(new File(news.getExternalCacheDir(), "favorite/1001/1001").isFile());
		for (String k : new String[] { "icoUrl", "imageUrl" })
			assertEquals(cached(news, "news", item.get(k)).length(), cached(news, "favorite", item.get(k)).length());

		// the detail opened again starts starred
		assertTrue(Robolectric.buildActivity(NewsDetailsActivity.class, detail).setup().get().findViewById(R.id.ib_header_right_first).isSelected());

		// the Favourites section lists it
		ListView menu = (ListView) home.findViewById(R.id.lv_left_menu);
		menu.getChildAt(5).performClick();
		ListView list = (ListView) home.findViewById(R.id.lv_news);
		Hosts.waitFor("favourites", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		Hosts.idle(Duration.ofMillis(100));
		assertEquals(item.get("title"), ((TextView) list.getChildAt(0).findViewById(R.id.tvNewsRowTitle)).getText().toString());

		// un-starring deletes the folder, broadcasts, and the open list reloads empty
		news.findViewById(R.id.ib_header_right_first).performClick();
		assertFalse(news.findViewById(R.id.ib_header_right_first).isSelected());
		assertFalse(new File(news.getExternalCacheDir(), "favorite/1001").exists());
		Hosts.waitFor("favourites reloaded", () -> list.getAdapter().getCount() == 0);

		// a news with no imageUrl and no icoUrl is saved all the same
		HashMap<String, Object> bare = new HashMap<>(item);
		bare.remove("imageUrl");
		bare.remove("icoUrl");
		NewsDetailsActivity plain = Robolectric.buildActivity(NewsDetailsActivity.class, new Intent().putExtra("Item", bare)).setup().get();
		plain.findViewById(R.id.ib_header_right_first).performClick();
		assertTrue(plain.findViewById(R.id.ib_header_right_first).isSelected());
		assertTrue(new File(plain.getExternalCacheDir(), "favorite/1001/1001").isFile());
	}
}

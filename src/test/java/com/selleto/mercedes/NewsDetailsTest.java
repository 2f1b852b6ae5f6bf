/*
 * Opens the first news detail with the intent FavoritesTest builds from the start screen, then
 * checks its text, its article HTML, its image pager and swipe navigation. The @Before method
 * keeps the activity and the item map for both tests. The item is entry 0 of the whole list sent
 * under "Item", which travels with a position. A horizontal swipe starts the detail for the
 * neighbouring position and finishes the current one.
 */
package com.selleto.mercedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.selleto.Hosts;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A news detail opened from the News list. */
@RunWith(RobolectricTestRunner.class)
public class NewsDetailsTest {

	NewsDetailsActivity detail;
	Map<String, Object> item;

	@Before
	public void openFirstNews() {
		Intent intent = FavoritesTest.firstNewsIntent(FavoritesTest.home());
		detail = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
		// "Item" carries the whole news list, so the shown item is taken at index 0, the first
		// news.
		item = ((List<Map<String, Object>>) intent.getSerializableExtra("Item")).get(0);
	}

	@Test
	public void showsTheNewsWithItsImagePager() {
		assertEquals(item.get("title"), text(R.id.tvTitle));
		assertEquals(item.get("category"), text(R.id.tvSubTitle));
		assertEquals(item.get("date"), text(R.id.tvDate));
		// The article is loaded as data with a base URL, so the item's content is checked as
		// contained in the wrapping HTML, not as equal to it.
		String html = shadowOf((WebView) detail.findViewById(R.id.wvArticle)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains((String) item.get("content")));

		MercedesImagesViewPager pager = (MercedesImagesViewPager) detail.findViewById(R.id.pager);
		assertEquals(3, pager.pager.getAdapter().getCount()); // the main image, then the two of "images"
		// There is one page indicator child per pager page, three here.
		assertEquals(3, ((ViewGroup) detail.findViewById(R.id.pages)).getChildCount());
		View page = pager.pager.getChildAt(0);
		// The first page hides its previous arrow.
		assertEquals(View.GONE, page.findViewById(R.id.ivNewsDetailPrev).getVisibility());
		page.findViewById(R.id.ivNewsDetailNext).performClick();
		// The next arrow moves the pager to page 1.
		assertEquals(1, pager.actualPage());

		page.findViewById(R.id.ivNewsDetailsImage).performClick();
		Intent media = shadowOf(detail).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
		// The first page's image opens MediaActivity at position 0.
		assertEquals(0, media.getIntExtra("position", -1));

		page.findViewById(R.id.ivNewsDetailMoreMultimedia).performClick();
		Hosts.idle(Duration.ofMillis(200));
		assertEquals(GalleryActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void swipesToTheNextAndPreviousNews() {
		// A right-to-left swipe from x 600 to 100 on the decor view asks for the next news, at
		// position 1.
		MediaActivityTest.swipe(detail.getWindow().getDecorView(), 600, 100, 300);
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("position", -1));
		// The current detail finishes, so moving through news does not stack details.
		assertTrue(detail.isFinishing());

		NewsDetailsActivity second = Robolectric.buildActivity(NewsDetailsActivity.class, next).setup().get();
		assertEquals(((List<Map<String, Object>>) next.getSerializableExtra("Item")).get(1).get("title"),
				((TextView) second.findViewById(R.id.tvTitle)).getText().toString());
		MediaActivityTest.swipe(second.getWindow().getDecorView(), 100, 600, 300);
		// A left-to-right swipe on the second detail goes back to position 0.
		assertEquals(0, shadowOf(second).getNextStartedActivity().getIntExtra("position", -1));
	}

	/**
	 * Reads the text of a TextView in the first detail.
	 */
	private String text(int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}
}

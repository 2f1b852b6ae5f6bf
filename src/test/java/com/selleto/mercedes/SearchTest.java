package com.selleto.mercedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.selleto.Hosts;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Smart search, the tech section, search results and a tech item. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	HomeActivity home;

	@Before
	public void server() {
		Hosts.startServer();
	}

	@Test
	public void smartSearchTogglesBrandAndTypeFilters() {
		// Menu section 1 holds the smart search, with brands in gvCategories and types in
		// gvMotorClass.
		GridView brands = CatalogueTest.openSection(home = FavoritesTest.home(), 1, R.id.gvCategories);
		GridView types = (GridView) home.findViewById(R.id.gvMotorClass);
		View mercedes = brands.getChildAt(0);
		mercedes.performClick();
		Hosts.idle(Duration.ofMillis(50));
		// After the pause, the clicked brand cell has the "on" background colour.
		assertEquals(home.getResources().getColor(R.color.bg_smart_search_item_on), ((ColorDrawable) brands.getChildAt(0).getBackground()).getColor());
		brands.getChildAt(1).performClick();
		brands.getChildAt(1).performClick(); // off again
		types.getChildAt(1).performClick();
		((EditText) home.findViewById(R.id.etSearchField)).setText("classe");
		home.findViewById(R.id.ibtSearch).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		// The filters are the brand and type names still selected, in click order: brand 0 and
		// type 1, since brand 1 was toggled off.
		assertEquals(Arrays.asList("Mercedes-Benz", "Van"), search.getSerializableExtra("filters"));
		assertEquals("classe", search.getStringExtra("searchField"));
		// Smart search sends "news" as the section.
		assertEquals("news", search.getStringExtra("section"));

		// The right header button clears every filter and the text, so the IME search action
		// afterwards sends an empty list and an empty string.
		home.findViewById(R.id.header_button_right).performClick();
		((EditText) home.findViewById(R.id.etSearchField)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		search = shadowOf(home).getNextStartedActivity();
		assertEquals(Arrays.asList(), search.getSerializableExtra("filters"));
		assertEquals("", search.getStringExtra("searchField"));
	}

	@Test
	public void techSectionGivesCategoryModelAndWeatherFilters() {
		GridView categories = CatalogueTest.openSection(home = FavoritesTest.home(), 4, R.id.gvCategories);
		GridView models = (GridView) home.findViewById(R.id.gvMotorClass);
		GridView weather = (GridView) home.findViewById(R.id.gvWeather);
		// A model cell shows the smart_search_prefix string, a space and the model name.
		assertEquals(home.getString(R.string.smart_search_prefix) + " A",
				((TextView) models.getChildAt(0).findViewById(R.id.tvMercedestechItemContent)).getText().toString());
		categories.getChildAt(0).performClick();
		// Categories allow several choices, so cells 0 and 5 are both kept.
		categories.getChildAt(5).performClick();
		models.getChildAt(0).performClick();
		models.getChildAt(6).performClick(); // one model only: GLA replaces A
		weather.getChildAt(2).performClick();
		home.findViewById(R.id.ibtSearch).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		// Each tech filter has a field prefix (f1 category, f2 model, f3 weather) and is listed in
		// click order.
		assertEquals(Arrays.asList("f1=Motore", "f1=Freni", "f2=GLA", "f3=Neve"), search.getSerializableExtra("filters"));
		assertEquals("mercedestech", search.getStringExtra("section"));
	}

	@Test
	public void resultsListTheFeedOrSayNothingWasFound() {
		SearchResultActivity results = search("news", "amg", "Auto");
		ListView list = (ListView) results.findViewById(R.id.lv_news);
		Hosts.waitFor("results", () -> list.getAdapter() != null);
		// The text "amg" with the filter "Auto" yields 4 results from the feed.
		assertEquals(4, list.getAdapter().getCount());
		list.getChildAt(0).performClick();
		Hosts.idle(Duration.ofMillis(600));
		// Here "Item" is a single map, the clicked row's news, not the whole list.
		assertEquals("1002", ((Map<?, ?>) shadowOf(results).getNextStartedActivity().getSerializableExtra("Item")).get("id"));

		// A search with no matches shows the empty text instead of rows.
		SearchResultActivity none = search("news", "nessuna-notizia");
		Hosts.waitFor("empty text", () -> none.findViewById(R.id.tvResultSearchEmpty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void techItemOpensItsModelsLinksAndTechUrls() {
		// Two category filters and no text select the tech items; row 0 is opened.
		NewsDetailsActivity item = openTechItem(search("mercedestech", "", "f1=Sicurezza", "f1=Freni"), 0);
		assertEquals("Assistente di frenata attivo", ((TextView) item.findViewById(R.id.tvTitle)).getText().toString());

		GridView models = (GridView) item.findViewById(R.id.gvMotorClass);
		// This item lists three models.
		assertEquals(3, models.getAdapter().getCount());
		models.getChildAt(0).performClick();
		Hosts.idle(Duration.ofMillis(600));
		Intent search = shadowOf(item).getNextStartedActivity();
		// A model cell starts a new tech search filtered by that model alone.
		assertEquals(Arrays.asList("f2=C"), search.getSerializableExtra("filters"));
		assertEquals("mercedestech", search.getStringExtra("section"));

		ListView links = (ListView) item.findViewById(R.id.lv_news);
		assertEquals(2, links.getAdapter().getCount());
		// getView renders row 0 on its own, so the check does not depend on the list having been
		// laid out.
		View link = links.getAdapter().getView(0, null, links);
		assertEquals(((Map<?, ?>) links.getAdapter().getItem(0)).get("description"), ((TextView) link.findViewById(R.id.tvNewsRowFooter)).getText().toString());
		link.performClick();
		Hosts.idle(Duration.ofMillis(600));
		// A related link opens the item with code T006.
		assertEquals("T006", ((Map<?, ?>) shadowOf(item).getNextStartedActivity().getSerializableExtra("Item")).get("code"));

		WebView body = (WebView) item.findViewById(R.id.wvArticle);
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "tech://T003");
		// peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below can
		// still take it.
		Hosts.waitFor("tech link", () -> shadowOf(item).peekNextStartedActivity() != null);
		assertEquals("T003", ((Map<?, ?>) shadowOf(item).getNextStartedActivity().getSerializableExtra("Item")).get("code"));
		shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "tech://T999");
		Hosts.waitFor("no item dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(item.getString(R.string.no_search_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** Search results as the app opens them: after its start screen. */
	static SearchResultActivity search(String section, String text, String... filters) {
		Robolectric.buildActivity(HomeActivity.class).setup();
		// The filters are sent as a string list, empty when none are given.
		Intent intent = new Intent().putExtra("filters", new java.util.ArrayList<String>(Arrays.asList(filters)))
				.putExtra("searchField", text).putExtra("section", section);
		return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
	}

	/** Clicks a tech row of the results, which fetches the item first, and opens its detail. */
	static NewsDetailsActivity openTechItem(SearchResultActivity results, int row) {
		ListView list = (ListView) results.findViewById(R.id.lv_news);
		Hosts.waitFor("results", () -> list.getAdapter() != null);
		list.getChildAt(row).performClick();
		Hosts.idle(Duration.ofMillis(600));
		// The row click fetches the item first, so the detail start is waited for after the pause.
		Hosts.waitFor("tech item", () -> shadowOf(results).peekNextStartedActivity() != null);
		Intent detail = shadowOf(results).getNextStartedActivity();
		// The opened item carries techLinks, which shows it is the fetched item and not just the
		// row's map.
		assertTrue(((HashMap<?, ?>) detail.getSerializableExtra("Item")).containsKey("techLinks"));
		return Robolectric.buildActivity(NewsDetailsActivity.class, detail).setup().get();
	}
}

/*
 * Checks the start activity's side menu and section title under Robolectric. A fresh activity
 * shows the first menu title and stores "news" as the section in the application object. The
 * header button and horizontal swipes open and close the MenuSlider_2_2 root. A section picked
 * from the menu list is still titled and selected after the activity is recreated.
 */
package com.selleto.mercedes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selleto.Hosts;
import com.selleto.togoappg.MenuSlider_2_2;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start screen, its side menu and the section kept on recreation. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Before
	public void server() {
		// Runs before each test, so the content server is up before any activity is built.
		Hosts.startServer();
	}

	@Test
	public void startsOnNewsWithSixSectionMenuThatOpensAndCloses() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		MenuSlider_2_2 root = (MenuSlider_2_2) home.findViewById(R.id.root);
		ListView menu = (ListView) home.findViewById(R.id.lv_left_menu);
		// The menu adapter holds exactly six rows, so adding or removing a section breaks this
		// count.
		assertEquals(6, menu.getAdapter().getCount());
		assertEquals(home.getString(R.string.title_menu_1), ((TextView) home.findViewById(R.id.tvMenuSection)).getText().toString());
		// The current section is kept on the MercedesTechApp instance, not on the activity, so it
		// is read through getApplication().
		assertEquals("news", ((MercedesTechApp) home.getApplication()).section);

		home.findViewById(R.id.header_button).performClick();
		assertTrue(root.isOpen());
		// The header button stays selected while the menu is open.
		assertTrue(home.findViewById(R.id.header_button).isSelected());
		home.findViewById(R.id.header_button).performClick();
		assertFalse(root.isOpen());

		// a fling to the right opens the menu, one to the left closes it
		MediaActivityTest.swipe(root, 10, 400, 100);
		assertTrue(root.isOpen());
		// Swipes from x 400 back to 10 at y 100, the mirror of the opening gesture.
		MediaActivityTest.swipe(root, 400, 10, 100);
		assertFalse(root.isOpen());

		// close() keeps a closed menu closed; forceClose() closes an open one and lifts the disabler
		root.close();
		assertFalse(root.isOpen());
		root.open();
		root.forceClose();
		assertFalse(root.isOpen());
		// Besides closing, forceClose hides the disabler view laid over the content.
		assertEquals(View.GONE, home.findViewById(R.id.disablerContentView).getVisibility());
	}

	@Test
	public void chosenSectionSurvivesRecreation() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = controller.get();
		ListView menu = (ListView) home.findViewById(R.id.lv_left_menu);
		// The pause lets the menu rows be laid out first, since getChildAt returns null for an
		// index that has no child yet.
		Hosts.idle(Duration.ofMillis(200));
		// Row index 2 is the third section: its key is "brochure" and its title is
		// R.string.title_menu_3.
		menu.getChildAt(2).performClick(); // brochures
		assertEquals("brochure", ((MercedesTechApp) home.getApplication()).section);

		// recreate() rebuilds the activity, so home is read again from the controller; the old
		// reference is the destroyed instance.
		home = controller.recreate().get();
		assertEquals(home.getString(R.string.title_menu_3), ((TextView) home.findViewById(R.id.tvMenuSection)).getText().toString());
		// The adapter's selected row is restored to 2 as well, not just the title text.
		assertEquals(2, ((HomeActivity.MenuListAdapter) ((ListView) home.findViewById(R.id.lv_left_menu)).getAdapter()).getSelectedItem());
	}
}

/*
 * A single test drives the side-menu demo. The header button opens the menu and changes the title.
 * An even song row puts content_view1 with its own list, and an odd row replaces that content
 * after a fade.
 */
package com.selleto.togoappg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.selleto.Hosts;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The side-menu demo. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void menuOfSongsSwapsTheContent() {
		MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
		MenuSlider root = (MenuSlider) demo.findViewById(R.id.root);
		TextView title = (TextView) demo.findViewById(R.id.tvTitleHeader);
		ListView songs = (ListView) demo.findViewById(R.id.listView);
		// The song list starts with 100 rows.
		assertEquals(100, songs.getAdapter().getCount());
		assertEquals("start", title.getText().toString());

		demo.findViewById(R.id.header_button).performClick();
		assertTrue(root.isOpen());
		assertEquals("Open", title.getText().toString());

		// an even row puts content_view1 with its own list
		songs.performItemClick(null, 4, 4);
		assertEquals("Close", title.getText().toString());
		ListView content = (ListView) demo.findViewById(R.id.listView1);
		assertEquals("content item Song 7", ((TextView) content.getAdapter().getView(7, null, content).findViewById(R.id.tvTitle)).getText().toString());

		// an odd row fades the content out, then puts content_view2
		root.open();
		songs.performItemClick(null, 3, 3);
		// 2500 ms of idle time lets the fade finish before the swapped content is checked.
		Hosts.idle(Duration.ofMillis(2500));
		// listView1 belonged to content_view1, so its absence shows that content was replaced.
		assertNull(demo.findViewById(R.id.listView1));
		assertNotNull(root.getContentMenu().getChildAt(0));
	}
}

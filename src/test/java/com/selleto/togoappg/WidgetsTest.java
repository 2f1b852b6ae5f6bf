/*
 * Robolectric tests for FragmentUtils' message dialogs, CustomNumberPicker, TogoAppListView's end
 * messages and CntJSONListAdapter. Each test builds widgets on a plain FragmentActivity. Callbacks
 * are made by note and record into the shared log list, so each test's assertions on log check
 * both which callbacks ran and in what order.
 */
package com.selleto.togoappg;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selleto.gtap.utils.CallBack;
import com.selleto.togoappg.utils.FragmentUtils;
import com.selleto.togoappg.utils.TogoAppListView;
import com.selleto.togoappg.widget.CustomNumberPicker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** FragmentUtils' dialogs, CustomNumberPicker, TogoAppListView and CntJSONListAdapter. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * JUnit 4 makes a new instance for each test, so every test gets a fresh activity and an empty
	 * log.
	 */
	final FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	final List<String> log = new ArrayList<>();

	CallBack note(String s) {
		// Records the name, adding "?" when the callback is given a non-null value; a log of plain
		// names shows each callback got null.
		return p -> log.add(s + (p == null ? "" : "?"));
	}

	Dialog shown() {
		// Runs queued main-thread work so a posted dialog is showing before the latest one is
		// read.
		ShadowLooper.idleMainLooper();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void showDialogRunsTheCallbackOfTheButtonPressedAndCloses() {
		FragmentUtils.showDialog(a, "Delete?", "Yes", "No", note("ok"), note("ko"), android.R.style.TextAppearance_Medium);
		Dialog d = shown();
		assertEquals("Delete?", ((TextView) d.findViewById(R.id.message)).getText().toString());
		assertEquals("No", ((TextView) d.findViewById(R.id.btnKo)).getText().toString());
		d.findViewById(R.id.btnKo).performClick();
		// Idling lets the dismissal take effect before isShowing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		FragmentUtils.showDialog(a, "Delete?", "Yes", "No", note("ok"), note("ko"), android.R.style.TextAppearance_Medium);
		shown().findViewById(R.id.btnOk).performClick();
		// "ko" comes first because No was pressed in the first dialog and Yes in the second.
		assertEquals(List.of("ko", "ok"), log);
	}

	@Test
	public void showAlertHasOnlyAnOkButton() {
		FragmentUtils.showAlert(a, "Saved", note("ok"), android.R.style.TextAppearance_Small);
		Dialog d = shown();
		// The cancel button stays in the layout but is GONE.
		assertEquals(View.GONE, d.findViewById(R.id.btnKo).getVisibility());
		assertEquals("Ok", ((TextView) d.findViewById(R.id.btnOk)).getText().toString());
		d.findViewById(R.id.btnOk).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertEquals(List.of("ok"), log);
	}

	@Test
	public void alertIsShownAgainAfterRecreation() {
		// The controller is kept so that the activity can be recreated below.
		ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentUtils.showAlert(c.get(), "Saved", android.R.style.TextAppearance_Small);
		shown();
		c.recreate();
		// After recreate the alert is shown again with the same text and button.
		Dialog d = shown();
		assertEquals("Saved", ((TextView) d.findViewById(R.id.message)).getText().toString());
		assertEquals("Ok", ((TextView) d.findViewById(R.id.btnOk)).getText().toString());
	}

	@Test
	public void numberPickerGoesUpAndDownButNeverBelowZero() {
		// This constructor takes an attribute set, as inflation from XML would.
		CustomNumberPicker np = new CustomNumberPicker(a, Robolectric.buildAttributeSet().build());
		np.setup(a, 1, note("changed"), android.R.style.TextAppearance_Large);
		TextView text = np.findViewById(R.id.numberPickerText);
		assertEquals("1", text.getText().toString());
		np.findViewById(R.id.numberPickerUpBtn).performClick();
		assertEquals("2", text.getText().toString());
		// From 2, three down clicks give 1, 0 and 0, because the value stops at zero. Four clicks
		// in all leave three log entries, so one click does not report a change.
		for (int i = 0; i < 3; i++)
			np.findViewById(R.id.numberPickerDownBtn).performClick();
		assertEquals(0, np.getValue());
		assertEquals("0", text.getText().toString());
		assertEquals(List.of("changed", "changed", "changed"), log);
		// one made in code has the same views
		CustomNumberPicker coded = new CustomNumberPicker(a);
		// A null callback is accepted.
		coded.setup(a, 5, null, android.R.style.TextAppearance_Large);
		assertEquals("5", ((TextView) coded.findViewById(R.id.numberPickerText)).getText().toString());
	}

	@Test
	public void listSendsOneEndMessageUntilReset() {
		List<Integer> whats = new ArrayList<>();
		TogoAppListView list = new TogoAppListView(a);
		// The handler records each message's what value.
		list.init(new Handler(Looper.getMainLooper(), m -> whats.add(m.what)));
		list.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		a.setContentView(list);
		ShadowLooper.idleMainLooper();
		list.requestLayout();
		ShadowLooper.idleMainLooper();
		// After two layout passes only one message, what 1, has arrived.
		assertEquals(List.of(1), whats);
		list.resetAfterServerRequest();
		list.requestLayout();
		ShadowLooper.idleMainLooper();
		// resetAfterServerRequest lets the next layout send a message again, this time with what
		// 2.
		assertEquals(List.of(1, 2), whats);
	}

	@Test
	public void jsonAdapterListsTheArraysObjects() throws Exception {
		// The array has three entries, but the middle one is a number and not an object.
		CntJSONListAdapter ad = new CntJSONListAdapter(a, R.layout.row_listview, new JSONArray("[{\"t\":\"one\"},7,{\"t\":\"two\"}]")) {
			public void refresh() {
			}

			protected Object buildViewHolder(View row) {
				return row.findViewById(R.id.tvTitle);
			}

			protected void customizeView(View row, Object holder, int position) {
				((TextView) holder).setText(getItem(position).optString("t"));
			}
		};
		// Only the two objects are counted, so position 1 is the second object, "two".
		assertEquals(2, ad.getCount());
		View row = ad.getView(1, null, new android.widget.ListView(a));
		assertEquals("two", ((TextView) row).getText().toString());
		// A passed-in row is reused and refilled, even with a null parent.
		assertSame(row, ad.getView(0, row, null));
		assertEquals("one", ((TextView) row).getText().toString());
	}
}

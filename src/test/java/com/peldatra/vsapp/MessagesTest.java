/*
 * Tests of MainActivity's message pages on messages written straight to the app's database through
 * save_message. Each test stores messages first and then calls open, which builds a new
 * MainActivity in main; every helper reads from that activity, so open must come before them. Rows
 * are read from ApplistView, where child 0 is the network-warning header. Context menus are driven
 * by label through the latest AlertDialog, and column runs SQL on the same database to check flags
 * and tables. Spinner selection uses the real framework path for the whole class.
 */
package com.peldatra.vsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.common.VsdMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** Messages pages (menu rows 0 and 3) on messages stored through VsdApp.save_message. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * Both are in seconds, matching the timestamps passed to VsdMessage; NOW - 3 * DAY is three
	 * days before the test started.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000, DAY = 86400;
	/**
	 * Replaced on each open; the helpers below always use the activity built last.
	 */
	private MainActivity main;

	/** Robolectric's spinner otherwise calls the listener at once and the framework calls it again. */
	@BeforeClass
	public static void realSpinnerSelection() {
		// Set in @BeforeClass so it holds before any activity is built, and cleared after the
		// class so other test classes keep Robolectric's default.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void fakeSpinnerSelection() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void listShowsNewestFirstThenThePictureAndLeavingClearsTheBadge() throws Exception {
		// Holds the picture server's reply so the test can first see the row before the image
		// arrives.
		final CountDownLatch release = new CountDownLatch(1);
		// The 7 by 5 size tells the fetched picture apart from the placeholder.
		BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The fixed port must match the URL stored with "Newer"; backlog 0 lets the system choose
		// its default.
		HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 9911), 0);
		pictures.createContext("/p.png", ex -> {
			// The handler blocks until the test releases it; an interrupt only ends the wait
			// early.
			try { release.await(); } catch (InterruptedException e) { }
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		pictures.start();
		try {
			// "Older" is stored first with an earlier timestamp, yet the list must show it second.
			open(store("Older", "MISS", "Missed", NOW - 3 * DAY, "", false),
					store("Newer", "EVENT", "Events", NOW, "http://127.0.0.1:9911/p.png", false));
			assertEquals(Arrays.asList("Newer", "Older"), texts(R.id.message_title));
			assertEquals(Arrays.asList("Newer text", "Older text"), texts(R.id.content));
			assertTrue(texts(R.id.date_text).get(0).startsWith("Today "));
			// Row 0 is "Newer", whose fetch is still held, so its icon is not yet 7 pixels wide.
			assertTrue(picture(0).getWidth() != 7); // the placeholder until the fetch is done
			TextView badge = (TextView) menuRow(0).findViewById(R.id.menu_list_item_unread_count);
			assertEquals(View.VISIBLE, badge.getVisibility());
			// Both stored messages count as unread.
			assertEquals("2", badge.getText().toString());

			release.countDown();
			// The image loads off the main thread, so waitFor polls until the row shows it.
			TestSupport.waitFor(() -> picture(0).getWidth() == 7);
			assertEquals(5, picture(0).getHeight());

			// Opening menu row 3 must reset the unread count to 0 and hide the badge on row 0.
			clickMenu(3);
			assertEquals(0, TestSupport.app().getMessageNum());
			assertEquals(View.GONE, ((TextView) menuRow(0).findViewById(R.id.menu_list_item_unread_count)).getVisibility());
		} finally {
			// Released again in finally so a failed assertion cannot leave the handler thread
			// blocked; counting down a latch already at zero does nothing.
			release.countDown();
			pictures.stop(0);
		}
	}

	@Test
	public void spinnerAndCategoryIconFilterTheList() {
		// One message in each of three categories, 100 seconds apart, so the newest-first order is
		// fixed.
		open(store("Miss one", "MISS", "Missed", NOW - 300, "", false),
				store("Event one", "EVENT", "Events", NOW - 200, "", false),
				store("PK one", "PK", "Pk", NOW - 100, "", false));
		List<String> all = Arrays.asList("PK one", "Event one", "Miss one");
		assertEquals(all, texts(R.id.message_title));
		// Spinner position 1 keeps only the MISS message.
		select(1);
		assertEquals(Arrays.asList("Miss one"), texts(R.id.message_title));
		select(3); // Monthly has no messages: a toast, and the list stays
		assertEquals("No messages in Monthly", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Miss one"), texts(R.id.message_title));
		select(0);
		assertEquals(all, texts(R.id.message_title));

		// Row 1 is "Event one"; tapping its category icon filters the list to that category and
		// selects it in the spinner.
		row(1).findViewById(R.id.message_category_icon).performClick();
		idle();
		assertEquals(Arrays.asList("Event one"), texts(R.id.message_title));
		assertEquals("Events", ((TextView) spinner().getSelectedView()).getText().toString());
		// After the filter "Event one" is row 0, and tapping its icon again shows every message.
		row(0).findViewById(R.id.message_category_icon).performClick();
		idle();
		assertEquals(all, texts(R.id.message_title));
	}

	@Test
	public void updownExpandsAndTheStateColumnKeepsIt() {
		open(store("Notice", "MISS", "Missed", NOW, "", false));
		// A message starts collapsed, with its content hidden.
		assertEquals(View.GONE, row(0).findViewById(R.id.content).getVisibility());
		row(0).findViewById(R.id.updown_button).performClick();
		idle();
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.content).getVisibility());
		// Expanding writes 1 to the message's state column, which is what the reopened page reads.
		assertEquals("1", column("SELECT state FROM messages"));

		clickMenu(0); // the page opened anew keeps the message expanded
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.content).getVisibility());
		// Tapping the title area collapses the row and writes 0 back.
		row(0).findViewById(R.id.message_titile_layout).performClick();
		idle();
		assertEquals(View.GONE, row(0).findViewById(R.id.content).getVisibility());
		assertEquals("0", column("SELECT state FROM messages"));
	}

	@Test
	public void starCollectsAndUncollects() {
		long id = store("Notice", "MISS", "Missed", NOW, "", false);
		open(id);
		// Each star tap flips the collect flag and adds or removes the message's row in
		// collection.
		star(0);
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
		assertEquals("1", column("SELECT collect FROM messages"));
		// With one collected message, group_concat yields just its id.
		assertEquals(String.valueOf(id), column("SELECT group_concat(message_id) FROM collection"));
		star(0);
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
		assertEquals("0", column("SELECT collect FROM messages"));
		assertEquals("0", column("SELECT count(*) FROM collection"));
	}

	@Test
	public void longPressSharesCollectsTheCategoryAndDeletesOnlyWhatIsNotCollected() throws Exception {
		open(store("E1", "EVENT", "Events", NOW - 200, "", false),
				store("E2", "EVENT", "Events", NOW - 100, "", false),
				store("M1", "MISS", "Missed", NOW, "", false));
		// By the labels these tests pick: 0 shares, 1 collects the category, 2 deletes the message
		// and 3 opens the delete submenu.
		String[] items = main.getResources().getStringArray(R.array.message_contenxt_menu_array);

		// Row 0 is "M1", the newest message.
		longPress(0, items[0]);
		// The started intent wraps the send intent in EXTRA_INTENT, as a chooser does; the stream
		// points at a PNG snapshot of the row.
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		File snapshot = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(snapshot.length() > 0);

		// Row 1 is "E2"; collecting its category collects both events, and waitFor allows for this
		// finishing off the main thread.
		longPress(1, items[1]);
		TestSupport.waitFor(() -> "2".equals(column("SELECT count(*) FROM collection")));
		// The inner ORDER BY fixes the order group_concat joins the titles in.
		assertEquals("E1,E2", column("SELECT group_concat(title) FROM (SELECT title FROM messages WHERE collect = 1 ORDER BY title)"));

		// With no labels the menu only opens, so its items can be checked.
		longPress(1);
		assertFalse(menuItems().contains(items[2])); // a collected message offers no "delete this message"
		// Closes the menu left open by the long press with no label.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Row 0, "M1", is not collected, so its menu offers delete.
		longPress(0, items[2]);
		assertEquals("Delete this message?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(3, texts(R.id.message_title).size()); // nothing goes before the confirmation
		confirm();
		// Only "M1" goes; both collected events stay, newest first.
		assertEquals(Arrays.asList("E2", "E1"), texts(R.id.message_title));
	}

	@Test
	@Config(qualifiers = "h800dp") // room for all five rows
	public void deleteSubmenuAsksFirstAndKeepsCollectedMessages() {
		// Three messages from 80 days ago within 200 seconds of each other, one from 40 days ago
		// and one from now; the list shows them as Today, Month, Day, Event, Kept.
		open(store("Kept", "EVENT", "Events", NOW - 80 * DAY - 200, "", false),
				store("Event", "EVENT", "Events", NOW - 80 * DAY - 100, "", false),
				store("Day", "MISS", "Missed", NOW - 80 * DAY, "", false),
				store("Month", "MISS", "Missed", NOW - 40 * DAY, "", false),
				store("Today", "PK", "Pk", NOW, "", false));
		// Row 4 is "Kept", the oldest, which is now collected and so survives every delete below.
		star(4);
		String[] items = main.getResources().getStringArray(R.array.message_contenxt_menu_array);
		String[] deletes = main.getResources().getStringArray(R.array.message_contenxt_submenu_array);

		// Row 3 is "Event"; "Kept" is in Events too but stays because it is collected.
		longPress(3, items[3], deletes[0]); // this category: Events
		assertEquals("Delete all messages in Events?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals(Arrays.asList("Today", "Month", "Day", "Kept"), texts(R.id.message_title));
		// After that delete row 2 is "Day"; "Kept" falls on the same day but stays because it is
		// collected.
		longPress(2, items[3], deletes[2]); // up to the day of "Day"
		confirm();
		assertEquals(Arrays.asList("Today", "Month", "Kept"), texts(R.id.message_title));
		// "Month", 40 days old, lies before the current month, while "Today" does not.
		longPress(0, items[3], deletes[1]); // before this month
		confirm();
		assertEquals(Arrays.asList("Today", "Kept"), texts(R.id.message_title));
		longPress(0, items[3], deletes[3]); // all
		confirm();
		assertEquals(Arrays.asList("Kept"), texts(R.id.message_title));
	}

	@Test
	public void collectedListFiltersRemovesAndSharesTheMessage() throws Exception {
		// "Miss one" is 100 seconds older than "Event one", so it is row 1 and "Event one" row 0.
		long miss = store("Miss one", "MISS", "Missed", NOW - 100, "", false);
		open(miss, store("Event one", "EVENT", "Events", NOW, "", false));
		star(0);
		star(1);
		// Menu row 3 opens the favorites page, titled "Favorites".
		clickMenu(3);
		assertEquals("Favorites", main.getTitle().toString());
		assertEquals(Arrays.asList("Event one", "Miss one"), texts(R.id.message_title));
		select(1);
		assertEquals(Arrays.asList("Miss one"), texts(R.id.message_title));
		// The date exactly as shown is kept to compare with the exported HTML.
		String shown = texts(R.id.date_text).get(0);
		// In the favorites menu, 0 removes the message from favorites and 1 shares it as HTML.
		String[] items = main.getResources().getStringArray(R.array.collect_message_contenxt_menu_array);

		longPress(0, items[1]);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", send.getType());
		String html = new String(Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()), "UTF-8");
		// The HTML is passed as the failure message so a failing check prints it.
		assertTrue(html, html.contains(">Miss one</h4>" + shown + "</div>") && html.contains("<div>Miss one text</div>"));

		longPress(0, items[0]); // the category empties, so the page falls back to ALL
		assertEquals(Arrays.asList("Event one"), texts(R.id.message_title));
		// Removing from favorites clears the message's collect flag and its collection row,
		// leaving the other message's row.
		assertEquals("0", column("SELECT collect FROM messages WHERE _id = " + miss));
		assertEquals("1", column("SELECT count(*) FROM collection"));
	}

	@Test
	public void upgradeRowStarUncollectsACollectedUpgrade() {
		// Stores user 42 before saving, since the message is saved directly here and not through
		// store.
		TestSupport.storeUser(42, 7, "Demo");
		TestSupport.app().save_message(new VsdMessage("New version", "{\"version_code\":2,\"version_name\":\"1.1\","
				+ "\"description\":\"Faster\",\"url\":\"http://127.0.0.1:9901/vsapp.apk\"}", "TEXT", "AKP_UPGRADE",
				"Upgrade", NOW, 0, "SYS", 42, "Sys", "", "", false));
		open();
		// The first tap collects the upgrade message.
		star(0);
		assertEquals("1", column("SELECT collect FROM messages"));
		open(); // the page opened again binds the row afresh
		// The second tap, on a freshly bound row, must uncollect it and remove its collection row.
		star(0);
		assertEquals("0", column("SELECT collect FROM messages"));
		assertEquals("0", column("SELECT count(*) FROM collection"));
	}

	@Test
	public void contentTapOpensTargetUrlWithSecuredParameters() {
		// The secured message is newer, so it is row 0.
		open(storeTarget("Plain", NOW - 100, "http://127.0.0.1:9901/about.html?lang=en", false),
				storeTarget("Secured", NOW, "http://127.0.0.1:9901/about.html?id=5", true));
		TestSupport.app().user_password = "p&w #1"; // as check_online_state reads it from the user's row
		row(0).findViewById(R.id.content).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// the stored user's name and password as query parameters, encoded
		assertEquals("http://127.0.0.1:9901/about.html?id=5&username=Demo&pwd=p%26w%20%231", view.getDataString());
		// Decoding the query parameter gives back the raw password.
		assertEquals("p&w #1", view.getData().getQueryParameter("pwd"));
		row(1).findViewById(R.id.content).performClick();
		// A message that is not secured opens its target URL unchanged.
		assertEquals("http://127.0.0.1:9901/about.html?lang=en", shadowOf(main).getNextStartedActivity().getDataString());
	}

	// ---- helpers ----

	private long store(String title, String category, String name, long ts, String image, boolean secured) {
		// Plain messages carry no target URL.
		return storeTarget(title, category, name, ts, image, "", secured);
	}

	private long storeTarget(String title, long ts, String target, boolean secured) {
		// Target messages use the AD category with no image.
		return storeTarget(title, "AD", "Ads", ts, "", target, secured);
	}

	private long storeTarget(String title, String category, String name, long ts, String image, String target, boolean secured) {
		// With no database helper yet, a user is stored first so save_message has a database to
		// write to.
		if (TestSupport.app().getDbHelper() == null)
			TestSupport.storeUser(42, 7, "Demo");
		TestSupport.app().save_message(new VsdMessage(title, title + " text", "TEXT", category, name, ts, 1, "ORG", 42,
				"Org", image, target, secured));
		// The highest _id is taken as the id of the message just saved.
		return Long.parseLong(column("SELECT max(_id) FROM messages"));
	}

	/** Opens the main screen (menu row 0, the message list) once the messages are stored. */
	private void open(long... stored) {
		// Each call builds a new activity, which reads the stored messages; the idle lets the work
		// it posts finish.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String column(String sql) {
		// Returns the first column of the first row, or null when the query returns no rows; the
		// cursor is closed either way.
		Cursor c = TestSupport.app().getDbHelper().getReadableDatabase().rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private View menuRow(int i) {
		// The menu list is the ListFragment in menu_frame; a child index matches a menu position
		// only while that list is not scrolled.
		return ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView().getChildAt(i);
	}

	private void clickMenu(int i) {
		// The menu ListView is taken as the row's parent so the click goes through its item
		// listener.
		ListView menu = (ListView) menuRow(i).getParent();
		menu.performItemClick(menu.getChildAt(i), i, i);
		idle();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.ApplistView);
	}

	private Spinner spinner() {
		return (Spinner) main.findViewById(R.id.message_category_spinner);
	}

	private void select(int position) {
		// With real spinner selection the listener runs through the framework, so the idle is
		// needed before checking the list.
		spinner().setSelection(position);
		idle();
	}

	/** The i-th message row on screen (list position 0 is the network-warning header). */
	private View row(int i) {
		// Adds 1 to skip the header and subtracts the first visible position; for example message
		// 2 with position 0 first on screen is child 3.
		return list().getChildAt(i + 1 - list().getFirstVisiblePosition());
	}

	private void star(int i) {
		row(i).findViewById(R.id.collect_button).performClick();
		idle();
	}

	private android.graphics.Bitmap picture(int i) {
		// The cast fails if the icon is not a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) row(i).findViewById(R.id.message_category_icon)).getDrawable()).getBitmap();
	}

	private List<String> texts(int id) {
		List<String> out = new ArrayList<String>();
		// Starts at 1 to skip the header and covers only rows on screen, which is why one test
		// asks for a taller screen.
		for (int i = 1; i < list().getChildCount(); i++)
			out.add(((TextView) list().getChildAt(i).findViewById(id)).getText().toString());
		return out;
	}

	/** Long-presses row i, then picks each label in turn from the context menu (and its submenu). */
	private void longPress(int i, String... labels) {
		row(i).performLongClick();
		idle();
		for (String label : labels) {
			// A label is found by its text, so the array order in the dialog need not be known; a
			// missing label gives index -1.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItems().indexOf(label));
			idle();
		}
	}

	private static List<String> menuItems() {
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++)
			out.add(items.getItemAtPosition(i).toString());
		return out;
	}

	private static void confirm() {
		// Presses the dialog's positive button and lets the delete it triggers run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}

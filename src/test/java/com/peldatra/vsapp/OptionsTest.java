/*
 * Two Robolectric tests: subscribe options hosted in MainActivity, and the photo viewer. The first
 * signs in to the local stub, stores three options as false, loads them into the app and shows
 * SubscribeOptionsFragment. It then checks the boxes against those choices, saves them, and
 * confirms that an unrelated preference survives the save. Next it taps apply twice, waits for the
 * fetch threads to end, and checks the staff rows stored in service_staff and the service page's
 * list. The second test writes a PNG to the cache, opens the viewer on its path, checks the HTML
 * loaded into the WebView and closes the viewer with back.
 */
package com.peldatra.vsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.activity.PhotoWebViewActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.fragment.AppMenuFragment;
import com.peldatra.vsapp.fragment.SubscribeOptionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;
import java.util.concurrent.Callable;

/** Subscribe options (hosted in the main screen) and the photo viewer. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Test
	public void subscribeOptionsShowSavedChoicesAndApplyFetchesTheStaffList() throws Exception {
		// The stub must run and the local host must be chosen before sign-in, which talks to it.
		TestSupport.stub();
		TestSupport.useLocalHost();
		TestSupport.signIn("demo", "demo");
		final VsdApp app = TestSupport.app();
		// Only three options are set false; the others are left to their default, which the checks
		// below expect as true.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SUBOPT_AD", false)
				.putBoolean("SUBOPT_MISS", false).putBoolean("SUBOPT_LOWBATTERY", false).commit();
		app.get_subscribe_options(); // as the app loads them when it starts

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SubscribeOptionsFragment options = new SubscribeOptionsFragment();
		// The fragment is swapped into the main screen, and the idle lets the transaction run
		// before the boxes are read.
		main.switchContent(options, 1);
		shadowOf(Looper.getMainLooper()).idle();
		int[] boxes = { R.id.ad_check, R.id.event_check, R.id.miss_check, R.id.upload_check, R.id.timeout_check,
				R.id.impact_check, R.id.lowbattery_check, R.id.summary_check };
		// In the same order as boxes: false for the three options set above and true for the rest.
		boolean[] saved = { false, true, false, true, true, true, false, true };
		for (int i = 0; i < boxes.length; i++)
			assertEquals("box " + i, saved[i], ((CheckBox) main.findViewById(boxes[i])).isChecked());
		// saving the boxes keeps the app's other settings, such as the unread count
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The unread count key includes the user id, so it is per user.
		prefs.edit().putInt(VsdApp.UNREAD_OGP_MESSAGE_COUNT + app.user_id, 3).commit();
		((CheckBox) main.findViewById(R.id.ad_check)).setChecked(true);
		// Calling save_subopts directly saves the box states without tapping apply.
		options.save_subopts();
		assertTrue(prefs.getBoolean("SUBOPT_AD", false));
		assertFalse(prefs.getBoolean("SUBOPT_MISS", true));
		assertEquals(3, prefs.getInt(VsdApp.UNREAD_OGP_MESSAGE_COUNT + app.user_id, 0));

		// tapped twice before the first fetch ends: both fetches' threads end
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		main.findViewById(R.id.apply_button).performClick();
		main.findViewById(R.id.apply_button).performClick();
		// Polls until no thread with the fetch name is left from the two taps.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestSupport.threadsLeft(before, "VSAPP_HTTP_THREAD_FOR_GET_CUSTOMOER_SERVICE_STAFF_LIST") == 0;
			}
		});
		assertEquals(0, TestSupport.threadsLeft(before, "VSAPP_HTTP_THREAD_FOR_GET_CUSTOMOER_SERVICE_STAFF_LIST"));
		// The rows of service_staff, ordered by id, in the form built by staff.
		assertEquals("1 EC Eng Support,2 TS Tech Support,3 BA Billing,4 CP Complaints,", staff(app));
		// the stub sends no staff_icon: each row keeps the app's default icon as a data URI
		assertEquals(4, DatabaseUtils.longForQuery(app.getDbHelper().getReadableDatabase(),
				"select count(*) from service_staff where icon like 'data:image/png;base64,_%'", null));

		// the service page lists the four staff rows with their type's name
		ListView menu = ((AppMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		// Menu row 1 opens the service page.
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.ApplistView);
		assertEquals(5, list.getChildCount()); // net-warning header and four staff
		// Row 1 is the first staff row after the header; its title is the name of the EC service
		// type.
		assertEquals(app.getString(R.string.service_ec), ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText());
		assertEquals(app.getString(R.string.service_cp), ((TextView) list.getChildAt(4).findViewById(R.id.title)).getText());
	}

	@Test
	public void photoViewerShowsTheImageFileAndClosesOnBack() throws Exception {
		// A 400 by 200 PNG is written to the app's cache so the viewer has a real file.
		File photo = new File(TestSupport.app().getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent intent = new Intent(TestSupport.app(), PhotoWebViewActivity.class)
				.putExtra("title", "Photo").putExtra("path", photo.getPath());
		PhotoWebViewActivity viewer = Robolectric.buildActivity(PhotoWebViewActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The shadow records the last loadDataWithBaseURL call, so base URL and HTML can be
		// checked directly.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) viewer.findViewById(R.id.web_view))
				.getLastLoadDataWithBaseURL();
		assertEquals("file://" + photo.getPath(), page.baseUrl);
		// The HTML is passed as the failure message so a failing check prints it.
		assertTrue(page.data, page.data.startsWith("<HTML><IMG src=\"file://" + photo.getPath() + "\""));

		// Back is sent as a down event and then an up event, as a key press is.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.isFinishing());
	}

	/**
	 * Joins each staff row as "id type name," in id order, for example "1 EC Eng Support,".
	 */
	private static String staff(VsdApp app) {
		Cursor c = app.getDbHelper().getReadableDatabase()
				.rawQuery("select id, service_type, name from service_staff order by id", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext())
			rows.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(',');
		c.close();
		return rows.toString();
	}
}

/*
 * Robolectric tests of the host list screen, reached from the login form's setting menu, with
 * TestSupport supplying the stub server and the shared VsdApp. Robolectric builds each activity
 * the test reaches by hand from the intent the previous one started, and the test hands the
 * new-host form's result back itself. The checks read the visible rows of ApplistView: their
 * address text and which row shows the default marker. The first test then signs in to check the
 * address the login uses, and the second changes the default and deletes through taps and the
 * long-press dialog.
 */
package com.peldatra.vsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.vsapp.activity.HostsCursorListActivity;
import com.peldatra.vsapp.activity.LoginActivity;
import com.peldatra.vsapp.activity.NewHostEditActivity;
import com.peldatra.vsapp.app.VsdApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the server host from the login form's "setting" menu. */
@RunWith(RobolectricTestRunner.class)
public class HostsTest {
	@Test
	public void addedDefaultHostIsListedAtOnceAndUsedForLogin() throws Exception {
		TestSupport.stub();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.menu_item_setting).performClick();
		// Robolectric records the started activity without running it, so the hosts screen is
		// built from that captured intent.
		Intent toHosts = shadowOf(login).getNextStartedActivity();
		HostsCursorListActivity hosts = Robolectric.buildActivity(HostsCursorListActivity.class, toHosts).setup().get();

		// action-mode "add" opens the new-host form; save a default host 127.0.0.1
		hosts.findViewById(R.id.menu_item_add_host).performClick();
		// The add action starts the form for a result; the captured request's intent also serves
		// as the key for receiveResult below.
		Intent toNew = shadowOf(hosts).getNextStartedActivityForResult().intent;
		NewHostEditActivity form = Robolectric.buildActivity(NewHostEditActivity.class, toNew).setup().get();
		((EditText) form.findViewById(R.id.new_host_name)).setText("Local stub");
		((EditText) form.findViewById(R.id.new_host_addr)).setText("127.0.0.1");
		((CheckBox) form.findViewById(R.id.new_host_default)).setChecked(true);
		form.findViewById(R.id.new_host_save).performClick();
		assertTrue(form.isFinishing());
		// Separately built activities get no results from each other, so the form's result code
		// and data are handed to the hosts screen, and the idle lets the list refresh it posts
		// run.
		shadowOf(hosts).receiveResult(toNew, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		ListView list = (ListView) hosts.findViewById(R.id.ApplistView);
		// The new host is expected as the third row, after the two hosts the list already held.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("127.0.0.1", addrOf(list, 2));
		// A result of 2 means exactly one row, the new one, shows the default marker.
		assertEquals(2, defaultRow(list));

		// the default host is the address the login talks to: the stub answers
		TestSupport.signIn("alice", "alice-pass");
		// After sign-in the app's HOST holds the default host's address, and online shows the stub
		// answered there.
		assertEquals("127.0.0.1", TestSupport.app().HOST);
		assertTrue(TestSupport.app().online);
	}

	@Test
	public void tapAndLongPressMenuMakeDefaultOrDelete() {
		TestSupport.useLocalHost();
		HostsCursorListActivity hosts = Robolectric.buildActivity(HostsCursorListActivity.class).setup().get();
		ListView list = (ListView) hosts.findViewById(R.id.ApplistView);
		VsdApp app = TestSupport.app();

		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// HOST is checked after get_default_host runs, so it shows the host the tap made default.
		app.get_default_host();
		assertEquals("cn.patrolhost.example", app.HOST);
		assertEquals(1, defaultRow(list));

		longPressMenu(list, 2, 0); // "make default" on the local host
		app.get_default_host();
		assertEquals("127.0.0.1", app.HOST);
		assertEquals(2, defaultRow(list));

		// Deleting row 0 leaves two rows, and the former row 1 moves up to position 0.
		longPressMenu(list, 0, 1); // "delete" the first host
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("cn.patrolhost.example", addrOf(list, 0));
	}

	/**
	 * The row index is a child index of the ListView, which matches the adapter position only
	 * while the list is not scrolled; the first idle lets the dialog show and the second runs the
	 * chosen item's work.
	 */
	private static void longPressMenu(ListView list, int row, int item) {
		list.getChildAt(row).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String addrOf(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.host_addr)).getText().toString();
	}

	/**
	 * Returns the index of the only visible marker, -1 when none shows and -2 when more than one
	 * does; for example markers on rows 1 and 2 set found to 1 and then to -2.
	 */
	private static int defaultRow(ListView list) {
		int found = -1;
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i).findViewById(R.id.host_default_marked).isShown())
				found = found == -1 ? i : -2;
		return found;
	}
}

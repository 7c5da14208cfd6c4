/*
 * Robolectric tests for the account flows, run against a local stub server that TestSupport.stub
 * and useLocalHost set up. Each test drives real activities and then checks the master "clients"
 * table, the app object's fields, started activities and services, and toasts. Clicks often post
 * their work, so the main looper is idled before results are read. Logins run on a background
 * thread, so TestSupport.waitFor polls a condition until it holds. The private helpers at the end
 * open MainActivity, click menu rows, count client rows with an SQL where clause, and read the
 * stub server's session count.
 */
package com.peldatra.vsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.vsapp.activity.ChangePasswordActivity;
import com.peldatra.vsapp.activity.HostsCursorListActivity;
import com.peldatra.vsapp.activity.LoginActivity;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.activity.UserCursorListActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.fragment.AppMenuFragment;
import com.peldatra.vsapp.fragment.MessageListFragment;
import com.peldatra.vsapp.receiver.VsdJobScheduleReceiver;
import com.peldatra.vsapp.service.MqttService;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Accounts: login, demo login, launch routing, logout, re-login, stored users, change password. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * A correct password must finish the form and open Main. It must also leave one client row
	 * that is default and online, and open a per-user database named after the user id. The job
	 * receiver must be enabled, and the menu header must show the full name the stub returns.
	 */
	@Test
	public void signInStoresOnlineDefaultUserAndOpensMainWithName() throws Exception {
		TestSupport.stub();
		TestSupport.useLocalHost();
		LoginActivity login = TestSupport.signIn("alice", "alice-pass");
		assertTrue(login.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		// All three conditions sit in one where clause, so a count of 1 proves they hold on the
		// same row.
		assertEquals(1, clients("user_id = 101 and is_default = 1 and online = 1"));
		VsdApp app = TestSupport.app();
		assertNotNull(app.getDbHelper());
		// For example, user id 101 gives the database file "101.db".
		assertEquals("101.db", app.getDbHelper().getDatabaseName());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, VsdJobScheduleReceiver.class)));

		MainActivity main = openMain();
		assertEquals("Alice Chen", ((TextView) main.findViewById(R.id.menu_list_username)).getText().toString());
	}

	/**
	 * Covers two failure paths: a wrong password gives login_failure, and no network gives
	 * network_invalid. Both must keep the form open and store no client row.
	 */
	@Test
	public void signInFailuresShowTheirToastAndStayOnForm() throws Exception {
		TestSupport.stub();
		TestSupport.useLocalHost();
		LoginActivity login = TestSupport.signIn("alice", "wrong");
		assertEquals(login.getString(R.string.login_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(0, clients(null));

		// The reset ensures the second toast check cannot pass on the toast from the first
		// attempt.
		ShadowToast.reset();
		ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the connectivity manager reports that the device is
		// offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		login = TestSupport.signIn("alice", "alice-pass");
		assertEquals(login.getString(R.string.network_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertEquals(0, clients(null));
	}

	@Test
	public void demoButtonLogsInDemoAccountWithWelcomeMessage() throws Exception {
		TestSupport.stub();
		TestSupport.useLocalHost();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// with the server down the demo account can't be fetched: the failure toast, and the dialog goes
		StubServer.current().stop();
		// finally restarts the server even if the wait throws, so the second click below and later
		// code have a server to reach.
		try {
			login.findViewById(R.id.signin_demo_button).performClick();
			TestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.getLatestToast() != null;
				}
			});
		} finally {
			StubServer.start();
		}
		assertEquals(login.getString(R.string.login_failure), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With the server back up, the same button must now log in the demo account (id 42).
		login.findViewById(R.id.signin_demo_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		VsdApp app = TestSupport.app();
		assertEquals(42, app.user_id);
		assertTrue(app.online);
		// The Welcome message must be in the per-user database that getDbHelper opens, not in the
		// master one.
		Cursor m = app.getDbHelper().getReadableDatabase().query("messages", null, "title = ?", new String[] { "Welcome" }, null, null, null);
		assertEquals(1, m.getCount());
		m.close();
	}

	/**
	 * Launch routing depends on the default user's online flag. With user 42 stored by
	 * TestSupport.storeUser, launching skips the form, and once every row is offline the form is
	 * shown, filled with that user's name.
	 */
	@Test
	public void launcherGoesToMainWhenDefaultUserOnlineElseShowsForm() throws Exception {
		TestSupport.storeUser(42, 7, "Demo User");
		Activity first = Robolectric.buildActivity(Launcher.launcherClass(), Launcher.launcherIntent()).setup().get();
		assertTrue(first.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

		ContentValues off = new ContentValues();
		off.put("online", false);
		// A null where clause updates every row, so every stored user is offline.
		TestSupport.app().getMasterDbHelper().getWritableDatabase().update("clients", off, null, null);
		Activity again = Robolectric.buildActivity(Launcher.launcherClass(), Launcher.launcherIntent()).setup().get();
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("Demo User", ((TextView) again.findViewById(R.id.user_full_name)).getText().toString());
	}

	/**
	 * Logging out from settings must ask for confirmation. It must then end the server session,
	 * mark the row offline, stop MqttService and close Main.
	 */
	@Test
	public void settingsLogoutAfterConfirmEndsSessionAndClosesMain() throws Exception {
		TestSupport.stub();
		TestSupport.useLocalHost();
		TestSupport.signIn("alice", "alice-pass");
		// The sign-in above opened exactly one server session.
		assertTrue(stubPage().contains("Live sessions: 1"));
		MainActivity main = openMain();
		// Row 2 is the user settings page, which holds the logout, host and change-password
		// controls.
		clickMenuRow(main, 2);
		main.findViewById(R.id.logout_button).performClick();
		// Idling lets the click's posted work show the confirmation dialog before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.logout_confirm), shadowOf(confirm).getMessage().toString());
		// The clear ensures getNextStartedService below returns the service started by the logout.
		shadowOf(TestSupport.app()).clearStartedServices();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The session is ended in the background, so the test polls the stub page until the count
		// drops.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return stubPage().contains("Live sessions: 0");
			}
		});

		assertTrue(stubPage().contains("Live sessions: 0"));
		// The row is kept and only marked offline.
		assertEquals(1, clients("user_id = 101 and online = 0"));
		Intent stop = shadowOf(TestSupport.app()).getNextStartedService();
		assertEquals(MqttService.class.getName(), stop.getComponent().getClassName());
		assertEquals("com.peldatra.vsapp.MqttService.STOP", stop.getAction());
		assertTrue(main.isFinishing());
	}

	/**
	 * Signing in as another account from settings must make that account the default and online
	 * one and clear the default flag on the old row. It must also end the old session, show the
	 * message list, and put the new name in the menu header.
	 */
	@Test
	public void settingsSignInSwitchesAccountAndShowsItsMessages() throws Exception {
		TestSupport.stub();
		TestSupport.useLocalHost();
		TestSupport.signIn("alice", "alice-pass");
		MainActivity main = openMain();
		clickMenuRow(main, 2);
		main.findViewById(R.id.host_icon).performClick();
		// The host icon must open the host list, but the settings form stays in place for the
		// sign-in below.
		assertEquals(HostsCursorListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		((EditText) main.findViewById(R.id.login_user_name)).setText("lilei");
		((EditText) main.findViewById(R.id.login_user_pwd)).setText("lilei-pass");
		main.findViewById(R.id.signin_button).performClick();
		final VsdApp app = TestSupport.app();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});

		assertEquals(main.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertEquals(102, app.user_id);
		assertEquals(1, clients("user_id = 102 and is_default = 1 and online = 1"));
		assertEquals(1, clients("user_id = 101 and is_default = 0"));
		assertTrue(stubPage().contains("Live sessions: 1")); // alice's session was ended
		assertTrue(content(main) instanceof MessageListFragment);
		assertEquals("李雷", ((TextView) main.findViewById(R.id.menu_list_username)).getText().toString());
	}

	/**
	 * A failed sign-in must end its login thread. A sign-in still running while the screen is
	 * recreated must also end its thread and store the account.
	 */
	@Test
	public void settingsSignInEndsItsThreadAndFinishesWhenTheScreenIsRecreated() throws Exception {
		TestSupport.stub();
		TestSupport.useLocalHost();
		TestSupport.signIn("alice", "alice-pass");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		clickMenuRow(screen.get(), 2);
		// This set of threads alive before any click is passed to TestSupport.threadsLeft together
		// with the login thread's name.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		((EditText) screen.get().findViewById(R.id.login_user_name)).setText("lilei");
		((EditText) screen.get().findViewById(R.id.login_user_pwd)).setText("wrong");
		screen.get().findViewById(R.id.signin_button).performClick();
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for both the toast and the thread ensures the failed attempt has fully
				// wound down before the next click.
				return ShadowToast.getLatestToast() != null && TestSupport.threadsLeft(before, LOGIN_THREAD) == 0;
			}
		});
		assertEquals(screen.get().getString(R.string.login_failure), ShadowToast.getTextOfLatestToast());
		assertEquals(0, TestSupport.threadsLeft(before, LOGIN_THREAD));

		((EditText) screen.get().findViewById(R.id.login_user_pwd)).setText("lilei-pass");
		screen.get().findViewById(R.id.signin_button).performClick();
		screen.recreate(); // rotated while the login runs
		// The wait needs the thread gone even though the activity that started it was destroyed.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return TestSupport.threadsLeft(before, LOGIN_THREAD) == 0;
			}
		});
		assertEquals(0, TestSupport.threadsLeft(before, LOGIN_THREAD));
		// The login begun before recreation still stores user 102 as default and online.
		assertEquals(1, clients("user_id = 102 and is_default = 1 and online = 1"));
	}

	/**
	 * A long press with its single dialog item deletes one stored user. The action-mode delete
	 * item then removes every remaining user. After each deletion the table, the adapter and the
	 * header count all agree.
	 */
	@Test
	public void storedUsersListDeletesOneByLongPressAndAllFromTheBar() {
		TestSupport.storeUser(42, 7, "Demo User");
		TestSupport.storeUser(101, 11, "Alice Chen");
		UserCursorListActivity users = Robolectric.buildActivity(UserCursorListActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) users.findViewById(R.id.ApplistView);
		// The two stored users give two visible rows.
		assertEquals(2, list.getChildCount());

		list.getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // its one item, delete this user
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, clients(null));
		assertEquals(1, list.getAdapter().getCount());
		// The header text ends with the remaining count in full-width parentheses.
		assertTrue(TestSupport.texts(users.getWindow().getDecorView()).contains("ACME 用户列表 （1）"));

		// TestSupport.actionModeItem triggers the delete item of the activity's action mode.
		TestSupport.actionModeItem(users, R.id.menu_message_item_delete);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, clients(null));
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(TestSupport.texts(users.getWindow().getDecorView()).contains("ACME 用户列表 （0）"));
	}

	/**
	 * threadsLeft counts the login threads by this name.
	 */
	private static final String LOGIN_THREAD = "MQTT_HTTP_THREAD_FOR_GET_SUBTOPICLIST";

	/**
	 * On the login form, the user icon opens the stored-user list for a result. Picking a row
	 * returns result 100, and feeding that result back switches the form to the picked user and
	 * fills in their login id.
	 */
	@Test
	public void userIconListsStoredUsersAndShowsThePickedOne() throws Exception {
		TestSupport.storeUser(42, 7, "Demo User");
		ContentValues other = new ContentValues();
		other.put("user_id", 101);
		other.put("login_id", "alice");
		other.put("user_name", "Alice Chen");
		other.put("org_name", "Harbor Patrol");
		other.put("icon", "data:image/png;base64,");
		TestSupport.app().getMasterDbHelper().getWritableDatabase().insert("clients", "_id", other);
		ContentValues off = new ContentValues();
		off.put("online", false);
		// Marking every row offline makes the launcher show the form instead of jumping to Main.
		TestSupport.app().getMasterDbHelper().getWritableDatabase().update("clients", off, null, null);

		Activity login = Robolectric.buildActivity(Launcher.launcherClass(), Launcher.launcherIntent()).setup().get();
		assertEquals("Demo User", ((TextView) login.findViewById(R.id.user_full_name)).getText().toString());
		login.findViewById(R.id.user_icon).performClick();
		// The list is started for a result, so the pick can come back through receiveResult below.
		Intent toList = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(UserCursorListActivity.class.getName(), toList.getComponent().getClassName());

		UserCursorListActivity users = Robolectric.buildActivity(UserCursorListActivity.class, toList).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) users.findViewById(R.id.ApplistView);
		assertEquals(2, list.getChildCount());
		assertEquals("Harbor Patrol", ((TextView) list.getChildAt(1).findViewById(R.id.user_type)).getText().toString());
		// Row 1 is the second stored user, the one inserted by hand with its organisation name.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(users.isFinishing());
		assertEquals(100, shadowOf(users).getResultCode());

		// receiveResult delivers the list's result intent the way the system would after the list
		// finishes.
		shadowOf(login).receiveResult(toList, 100, shadowOf(users).getResultIntent());
		assertEquals("Alice Chen", ((TextView) login.findViewById(R.id.user_full_name)).getText().toString());
		assertEquals("alice", ((EditText) login.findViewById(R.id.login_user_name)).getText().toString());
	}

	/**
	 * The update must touch only the signed-in user's row. User 101, stored with the same old
	 * password, keeps 'pw'.
	 */
	@Test
	public void changePasswordStoresTheNewPassword() throws Exception {
		final ChangePasswordActivity change = openChangePassword();
		typePasswords(change, "pw", "n3w-pass", "n3w-pass");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return change.isFinishing();
			}
		});
		assertTrue(change.isFinishing());
		assertEquals(1, clients("user_id = 42 and user_password = 'n3w-pass'"));
		assertEquals(1, clients("user_id = 101 and user_password = 'pw'"));
	}

	/**
	 * Each refusal is checked straight after the click, so these checks run without waiting on a
	 * background thread. A wrong old password must also leave the stored password unchanged.
	 */
	@Test
	public void changePasswordRefusesEmptyMismatchedAndWrongOld() {
		ChangePasswordActivity change = openChangePassword();
		typePasswords(change, "pw", "", "");
		assertEquals("密码不能为空！", ShadowToast.getTextOfLatestToast());
		typePasswords(change, "pw", "n3w-pass", "other");
		assertEquals("两次输入的新密码不一致！", ShadowToast.getTextOfLatestToast());
		typePasswords(change, "not-pw", "n3w-pass", "n3w-pass");
		assertEquals("原密码错！", ShadowToast.getTextOfLatestToast());
		// Idling runs any posted work, so the check that the screen stays open is not premature.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(change.isFinishing());
		assertEquals(1, clients("user_id = 42 and user_password = 'pw'"));
	}

	/** Signed in as user 42 (user 101 stored too): menu row 2, then the change-password button. */
	private static ChangePasswordActivity openChangePassword() {
		// User 101 is stored and then demoted before 42 is stored. That leaves 42 as the only
		// default, online user, so Main opens signed in as 42.
		TestSupport.storeUser(101, 11, "Alice Chen");
		ContentValues notDefault = new ContentValues();
		notDefault.put("is_default", false);
		notDefault.put("online", false);
		TestSupport.app().getMasterDbHelper().getWritableDatabase().update("clients", notDefault, null, null);
		TestSupport.storeUser(42, 7, "Demo User");
		MainActivity main = openMain();
		clickMenuRow(main, 2);
		main.findViewById(R.id.change_password_button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
	}

	/**
	 * Fills the old password and the two new ones, then presses confirm.
	 */
	private static void typePasswords(Activity change, String old, String new1, String new2) {
		((EditText) change.findViewById(R.id.login_user_pwd0)).setText(old);
		((EditText) change.findViewById(R.id.login_user_pwd1)).setText(new1);
		((EditText) change.findViewById(R.id.login_user_pwd2)).setText(new2);
		change.findViewById(R.id.confirm_button).performClick();
	}

	private static MainActivity openMain() {
		// setup() runs the lifecycle through resume. Idling then runs the menu fragment's posted
		// work, so the first page is in place.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static void clickMenuRow(MainActivity main, int row) {
		AppMenuFragment menu = (AppMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		ListView list = menu.getListView();
		// The row number is passed as both position and id. The row must be a visible child of the
		// list.
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static long clients(String where) {
		// A null where clause counts every row.
		return DatabaseUtils.queryNumEntries(TestSupport.app().getMasterDbHelper().getReadableDatabase(), "clients", where);
	}

	/** The stub server's status page, which counts its live sessions. */
	private static String stubPage() throws Exception {
		InputStream in = new URL("http://127.0.0.1:9901/about.html").openStream();
		try {
			// The "\\A" delimiter makes next() return the whole stream as one token.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}
}

package com.peldatra.vsapp;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.peldatra.vsapp.app.VsdApp;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.TextView;

import com.peldatra.vsapp.activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test setup: the app, its default host and a stored user, kept as the app keeps them. */
public final class TestSupport {
	private TestSupport() {
	}

	public static VsdApp app() {
		return (VsdApp) RuntimeEnvironment.getApplication();
	}

	/** The stub server, started once for the test JVM and emptied for each test. */
	public static StubServer stub() throws Exception {
		StubServer stub = StubServer.current() != null ? StubServer.current() : StubServer.start();
		stub.reset();
		return stub;
	}

	/** Idles the main looper until done is true, while the app's background threads work. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in through the login form, as a user does, and waits for its answer. */
	public static LoginActivity signIn(String name, String password) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user_name)).setText(name);
		((EditText) login.findViewById(R.id.login_user_pwd)).setText(password);
		login.findViewById(R.id.signin_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing() || ShadowToast.getLatestToast() != null;
			}
		});
		return login;
	}

	/** Live threads named name that are not in before (a Thread.getAllStackTraces() key set). */
	public static int threadsLeft(Set<Thread> before, String name) {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals(name) && !before.contains(t))
				n++;
		return n;
	}

	/** Taps an item of an activity's action-mode bar (the bar's own menu, shown or in its overflow). */
	public static void actionModeItem(Activity activity, int id) {
		ActionMenuView bar = findActionModeMenu(activity.getWindow().getDecorView());
		assertNotNull(bar);
		assertTrue(bar.getMenu().performIdentifierAction(id, 0));
	}

	/** Every text shown under view, such as an action-mode bar's title. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	private static ActionMenuView findActionModeMenu(View view) {
		if (view instanceof ActionMenuView && view.getParent().getClass().getSimpleName().equals("ActionBarContextView"))
			return (ActionMenuView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = findActionModeMenu(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Makes 127.0.0.1 (the stub server) the default host, as the host screen stores it. */
	public static void useLocalHost() {
		SQLiteDatabase db = app().getMasterDbHelper().getWritableDatabase();
		ContentValues off = new ContentValues();
		off.put("is_default", false);
		db.update("hosts", off, null, null);
		ContentValues host = new ContentValues();
		host.put("name", "Local stub");
		host.put("addr", "127.0.0.1");
		host.put("is_default", true);
		db.insert("hosts", "_id", host);
		app().get_default_host();
	}

	/** Stores a default, online clients row (as a login leaves it) and loads it into the app. */
	public static void storeUser(int user_id, int api_user_id, String user_name) {
		ContentValues values = new ContentValues();
		values.put("device_uuid", "11111111-2222-3333-4444-555555555555");
		values.put("session_uuid", "no-session");
		values.put("api_user_id", api_user_id);
		values.put("user_password", "pw");
		values.put("login_id", user_name);
		values.put("user_id", user_id);
		values.put("user_name", user_name);
		values.put("icon", "data:image/png;base64,");
		values.put("org_id", 1);
		values.put("is_default", true);
		values.put("online", true);
		app().getMasterDbHelper().getWritableDatabase().insert("clients", "_id", values);
		app().check_online_state();
	}
}

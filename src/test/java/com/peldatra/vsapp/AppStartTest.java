/*
 * Robolectric checks of start-up behaviour. With nothing stored, the launcher must open the login
 * form. With a stored user, each menu row must put its own page in MainActivity's content frame.
 * Database files left at older schema versions must gain every later column and index when opened.
 */
package com.peldatra.vsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.peldatra.vsapp.activity.LoginActivity;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.fragment.AboutFragment;
import com.peldatra.vsapp.fragment.AppMenuFragment;
import com.peldatra.vsapp.fragment.CollectedMessageListFragment;
import com.peldatra.vsapp.fragment.MessageListFragment;
import com.peldatra.vsapp.fragment.ServiceStaffCursorFragment;
import com.peldatra.vsapp.fragment.UserSettingFragment;
import com.peldatra.vsapp.sqlite.DataDefine;
import com.peldatra.vsapp.sqlite.VsdSqliteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherIntentOpensLoginForm() throws Exception {
		// Nothing is stored, so the launcher activity must be the login form itself.
		Activity activity = Robolectric.buildActivity(Launcher.launcherClass(), Launcher.launcherIntent()).setup().get();
		assertTrue(activity instanceof LoginActivity);
		assertNotNull(activity.findViewById(R.id.login_user_name));
		assertNotNull(activity.findViewById(R.id.login_user_pwd));
		assertNotNull(activity.findViewById(R.id.signin_button));
		assertNotNull(activity.findViewById(R.id.signin_demo_button));
	}

	@Test
	public void mainActivitySwitchesContentThroughEachMenuRow() {
		TestSupport.storeUser(42, 7, "Demo User");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(main) instanceof MessageListFragment);

		AppMenuFragment menu = (AppMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		ListView list = menu.getListView();
		Class<?>[] pages = { MessageListFragment.class, ServiceStaffCursorFragment.class,
				UserSettingFragment.class, CollectedMessageListFragment.class, AboutFragment.class };
		// The loop runs from the last row to the first. Row 0's page is already shown at start, so
		// clicking it last checks a real switch away from another page.
		for (int i = pages.length - 1; i >= 0; i--) {
			list.performItemClick(list.getChildAt(i), i, i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pages[i], content(main).getClass());
			// switchContent records the clicked row as the selected position.
			assertEquals(i, main.selected_menu_position);
		}
	}

	@Test
	public void olderDatabaseFilesGetEveryLaterColumnOnStart() {
		VsdApp app = TestSupport.app();
		// The open master helper is closed so its file can be replaced by the old-format copy.
		app.getMasterDbHelper().close();
		// The master database is rebuilt at version 3, before the later columns existed.
		SQLiteDatabase master = oldFile(app.getDatabasePath(DataDefine.DB_MASTER_NAME), 3,
				"create table clients(_id integer primary key autoincrement not null, device_uuid char(36), "
						+ "session_uuid char(36), api_user_id integer, user_password char(36), login_id varchar(36), "
						+ "user_id integer, icon text, user_name varchar(128) not null, user_email varchar(128), "
						+ "ogp_base_url varchar(128), org_id integer, org_name varchar(128), online boolean default 0, "
						+ "is_default boolean default 0)",
				"create table hosts (_id integer primary key autoincrement not null, name varchar(64), "
						+ "addr varchar(64), is_default boolean default 0)",
				"INSERT INTO clients (user_id, user_name, is_default) VALUES (42, 'Demo User', 1)");
		master.close();
		// check_online_state opens the master database, which upgrades it, and loads the default
		// user from it.
		app.check_online_state();
		assertEquals("Demo User", app.user_name);
		assertNull(app.ogp_about_url);

		// Message databases are built at versions 6 to 9, each with only the columns of its
		// version. For example, a version 7 file has collect but no state column and no index.
		// Opening it must add state, message_category_name, the collection column and the index.
		for (int version = 6; version <= 9; version++) {
			SQLiteDatabase old = oldFile(app.getDatabasePath("v" + version + ".db"), version,
					"create table messages(_id integer primary key autoincrement not null, media_type varchar(64), "
							+ "message_category varchar(64), title varchar(256), message_content text, image_url varchar(256), "
							+ "target_url varchar(256), secured boolean default 0"
							+ (version >= 7 ? ", collect boolean default 0" : "") + (version >= 8 ? ", state integer default 0" : "")
							+ ", timestamp integer)",
					"create table service_chat(_id integer primary key autoincrement not null, id integer, title varchar(256)"
							+ (version >= 7 ? ", collect boolean default 0" : "") + ")");
			if (version >= 8) // a file from 7 has no index yet
				old.execSQL("CREATE INDEX message_index_timestamp ON messages(timestamp DESC)");
			if (version >= 9)
				old.execSQL("create table collection(_id integer primary key autoincrement not null, message_id integer unique, "
						+ "message_category varchar(64), title varchar(256), collect boolean default 0, timestamp integer)");
			old.close();
			// Opening through VsdSqliteHelper makes it compare the stored version with its own and
			// upgrade the file.
			SQLiteDatabase db = new VsdSqliteHelper(app, "v" + version + ".db").getReadableDatabase();
			// Each query throws if a named column is missing, so these lines act as assertions.
			// The cursors are closed at once.
			db.rawQuery("SELECT collect, state, message_category_name FROM messages", null).close();
			db.rawQuery("SELECT collect FROM service_chat", null).close();
			db.rawQuery("SELECT message_category_name FROM collection", null).close();
			// The timestamp index must be present on every version, including version 6 and 7
			// files, which had none.
			assertEquals(1, DatabaseUtils.longForQuery(db,
					"SELECT count(*) FROM sqlite_master WHERE type = 'index' AND name = 'message_index_timestamp'", null));
			db.close();
		}
	}

	private static SQLiteDatabase oldFile(File file, int version, String... statements) {
		// Deleting first ensures no leftover file from an earlier run mixes old and new tables.
		SQLiteDatabase.deleteDatabase(file);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String sql : statements)
			db.execSQL(sql);
		// setVersion writes SQLite's user_version, the number an open helper compares with its own
		// version to decide whether to upgrade.
		db.setVersion(version);
		return db;
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}

/*
 * Robolectric tests that sign in against the local stub server on a simulated Wi-Fi network, then
 * drive the About page's version check and APK download, and the MQTT upgrade notice that the app
 * turns into a message-list row. Two custom shadows stand in for DownloadManager: DeviceDownloads
 * keeps each enqueued request pending with an unknown size and fills in cursor columns the library
 * shadow lacks, and LegacyRequest puts public-dir destinations under external storage and lets a
 * test end a download with finish(). Each test first resets the stub, makes it the default host
 * and signs in; the download() helper finds the request by the id the app stores in its
 * preferences. Only the push test starts MqttService, and stopPush destroys it afterwards.
 */
package com.peldatra.vsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.fragment.AppMenuFragment;
import com.peldatra.vsapp.service.MqttService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

/** About page version check and upgrade, and the upgrade push in the message list, against the stub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { UpgradeTest.DeviceDownloads.class, UpgradeTest.LegacyRequest.class })
public class UpgradeTest {
	private VsdApp app;
	// Stays null except in the push test, so stopPush has nothing to destroy in the other tests.
	private ServiceController<MqttService> mqtt;

	@Before
	public void signInOnWifi() throws Exception {
		// The stub must be emptied and made the default host before signIn sends the login form,
		// and the network type set first, so sign-in already sees a connected Wi-Fi network.
		TestSupport.stub();
		TestSupport.useLocalHost();
		app = TestSupport.app();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		TestSupport.signIn("demo", "demo");
	}

	@After
	public void stopPush() {
		if (mqtt != null)
			mqtt.destroy();
	}

	@Test
	public void aboutOnWifiOffersTheStubsNewerVersion() throws Exception {
		// Row 4 of the side menu is About, as the badge check at the end of this test confirms.
		final MainActivity main = openMenuRow(4);
		// The version check answers off the main thread, so the button only becomes visible after
		// waitFor has idled the looper a few times.
		waitVisible(main, R.id.download_button);

		assertEquals("Ver 1.0", text(main, R.id.app_version));
		// The suffix is the version_name that the stub's FETCH_NEW_VERSION_APK_INFO returns, and
		// the stub returns it only when its configured version_code is above the
		// current_version_code the app sent.
		assertEquals("Upgrade to 1.1-stub", text(main, R.id.download_button));
		assertTrue(app.has_apk_upgrade);
		assertEquals(View.VISIBLE, main.findViewById(R.id.web_view_about).getVisibility());
		assertEquals("http://127.0.0.1:9901/about.html", shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
		// the menu list is redrawn on the next page switch: the About row then carries the badge
		tapMenuRow(main, 0);
		// getChildAt(4) is the fifth visible child, which matches adapter position 4 only while
		// the menu is not scrolled.
		TextView badge = (TextView) menuList(main).getChildAt(4).findViewById(R.id.menu_list_item_unread_count);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void aboutShowsNoButtonWhenCurrentAndAsksNothingOffWifi() throws Exception {
		// A versionCode of 2 makes the installed build at least as new as the stub's offer, so the
		// stub answers with is_last_version true and no version fields.
		installedVersion(2);
		MainActivity main = openMenuRow(4);
		waitVisible(main, R.id.web_view_about);
		assertEquals(View.GONE, main.findViewById(R.id.download_button).getVisibility());
		assertFalse(app.has_apk_upgrade);

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// A fresh activity is built, so the About page is set up again under the mobile network.
		main = openMenuRow(4);
		assertEquals(View.VISIBLE, main.findViewById(R.id.text_view_about).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.web_view_about).getVisibility());
		assertNull(shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void aboutUpgradeDownloadsTheStubsApkAndRefusesItAsInvalid() throws Exception {
		MainActivity main = openMenuRow(4);
		waitVisible(main, R.id.download_button);
		main.findViewById(R.id.download_button).performClick();
		// download() waits for the app to store its download id, then returns that request's
		// LegacyRequest shadow.
		LegacyRequest download = download();
		assertEquals("http://127.0.0.1:9901/vsapp.apk", download.getUri().toString());
		// The DOWNLOAD folder under external storage comes from
		// LegacyRequest.setDestinationInExternalPublicDir, not from the library shadow.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "DOWNLOAD/vsapp.apk").getPath(),
				download.getDestination().getPath());

		// The shadowed DownloadManager fetches nothing, so the test reads the stub's body itself
		// and hands it to finish().
		InputStream in = new URL(download.getUri().toString()).openStream();
		download.finish(readAll(in));
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !app.has_apk_upgrade;
			}
		});
		// the stub serves a placeholder, not an APK: the package check refuses it
		assertEquals(app.getString(R.string.upgrade_invalid_package), ShadowToast.getTextOfLatestToast());
		// No installer activity was started for the refused file.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());

		// upgrading again, the user leaves About before the download ends
		tapMenuRow(main, 4);
		waitVisible(main, R.id.download_button);
		main.findViewById(R.id.download_button).performClick();
		download = download();
		tapMenuRow(main, 0);
		// The content of this second download does not matter, because the app no longer shows
		// About when it finishes.
		download.finish(new byte[] { 1 });
		// No view changes when this download ends, so the test instead waits until the shared
		// AsyncTask pool has no active tasks.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
			}
		});
		assertTrue(app.has_apk_upgrade); // left for About to offer again
	}

	@Test
	public void upgradePushBecomesARowWhoseDownloadGoesToTheInstaller() throws Exception {
		// the installed build is 0: a notice of version 1 is newer, one of version 0 is not
		installedVersion(0);
		// create() and startCommand(flags 0, startId 1) run the service with ACTION_START;
		// mqtt_online then signals that its MQTT client is connected.
		mqtt = Robolectric.buildService(MqttService.class, new Intent(MqttService.ACTION_START)).create().startCommand(0, 1);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.mqtt_online;
			}
		});
		// These notices are published only after the client is online: the stub publishes with
		// retained set to false, so the broker keeps no copy for a client that subscribes later.
		StubServer.publish("APK_UPGRADE/1", notice(0));
		StubServer.publish("APK_UPGRADE/1", notice(1));
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return upgradeRows() > 0;
			}
		});
		assertEquals(1, upgradeRows());

		MainActivity main = openMain();
		ListView list = (ListView) main.findViewById(R.id.ApplistView);
		// The last child is the upgrade row; the first is the net-warning header.
		View row = list.getChildAt(list.getChildCount() - 1);
		assertEquals(2, list.getChildCount()); // the net-warning header and the one upgrade row
		assertEquals("1.1-push", ((TextView) row.findViewById(R.id.version_name)).getText().toString());

		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// Off Wi-Fi the button only shows the not_wifi_network toast and enqueues nothing.
		row.findViewById(R.id.upgrade_btn).performClick();
		assertEquals(app.getString(R.string.not_wifi_network), ShadowToast.getTextOfLatestToast());
		setNetwork(ConnectivityManager.TYPE_WIFI);
		row.findViewById(R.id.upgrade_btn).performClick();
		LegacyRequest download = download();
		assertEquals("http://127.0.0.1:9901/vsapp.apk", download.getUri().toString());

		// DownloadManager has the file, a real archive of this package at version 1 (the build's resources)
		Properties config = new Properties();
		config.load(getClass().getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
		download.finish(readAll(new FileInputStream(config.getProperty("android_resource_apk"))));
		// The shadow leaves a request pending until finish(), so the test sends
		// ACTION_DOWNLOAD_COMPLETE itself with the enqueued id.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download.getId()));
		// Idling runs the broadcast receiver and anything it posts on the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer gets the downloads content URI for this id, not the file path under
		// external storage.
		assertEquals("content://downloads/all_downloads/" + download.getId(), install.getData().toString());
		assertEquals(0, upgradeRows());
	}

	// ---- helpers ----

	private void installedVersion(int code) {
		// Editing the shadow's package info changes the versionCode that getPackageInfo reports
		// for this package.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = code;
	}

	private long upgradeRows() {
		// The category is spelled as the notices in notice() spell it, so only rows created from
		// those notices are counted.
		return DatabaseUtils.longForQuery(app.getDbHelper().getReadableDatabase(),
				"select count(*) from messages where message_category = 'AKP_UPGRADE'", null);
	}

	private static String notice(int version_code) {
		// The inner JSON becomes a quoted string in "content"; version_name is "1." plus the code
		// plus "-push", so code 1 gives "1.1-push".
		String content = "{\"version_code\":" + version_code + ",\"version_name\":\"1." + version_code
				+ "-push\",\"description\":\"Pushed upgrade\",\"url\":\"http://127.0.0.1:9901/vsapp.apk\"}";
		return "{\"from_id\":0,\"to_id\":42,\"from_type\":\"SYS\",\"message_category\":\"AKP_UPGRADE\","
				+ "\"media_type\":\"TEXT\",\"title\":\"New version\",\"timestamp\":0,\"content\":"
				+ org.json.JSONObject.quote(content) + "}";
	}

	/** The download the app has enqueued, under the id it keeps in its preferences. */
	private LegacyRequest download() throws Exception {
		// If the key never appears, waitFor gives up after 400 rounds of 25 ms, and getLong then
		// returns its default of 0.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.contains("VsdApkDownloadId");
			}
		});
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		return Shadow.extract(shadowOf(dm).getRequest(prefs.getLong("VsdApkDownloadId", 0)));
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// The loop ends when read returns -1 at the end of the stream.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network reports as connected and available, with subtype 0 and the given type.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private MainActivity openMenuRow(int row) {
		MainActivity main = openMain();
		tapMenuRow(main, row);
		return main;
	}

	/** The main screen, with what the sign-in started already taken off the started-activity list. */
	private static MainActivity openMain() {
		// setup() creates, starts and resumes the activity; idling then runs the work it posted.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// This clears earlier starts, so a later getNextStartedActivity returns only what the
		// test's own actions started.
		shadowOf(main).clearNextStartedActivities();
		return main;
	}

	private static void tapMenuRow(MainActivity main, int row) {
		ListView list = menuList(main);
		// Position and id are both the row index; getChildAt(row) must be a visible child for the
		// click to have a view.
		list.performItemClick(list.getChildAt(row), row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView menuList(MainActivity main) {
		return ((AppMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
	}

	// The wait does not fail by itself when the view stays hidden; the assertions after it do.
	private static void waitVisible(final MainActivity main, final int id) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * DownloadManager as a device gives it to this app (targetSdk 22, legacy storage). Robolectric's shadow
	 * refuses non-standard public dirs such as "/DOWNLOAD/" whatever the targetSdk, resolves them against the
	 * file system root, and has no local file name, media type or int sizes. Here the file goes under external
	 * storage, a request starts pending with an unknown size (-1), and the test ends it with finish().
	 */
	@Implements(DownloadManager.class)
	public static class DeviceDownloads extends ShadowDownloadManager {
		@Implementation
		protected long enqueue(DownloadManager.Request request) {
			// The library shadow records the request; it is then reset to pending with a total
			// size of -1 (unknown) until finish() runs.
			long id = super.enqueue(request);
			LegacyRequest r = Shadow.extract(request);
			r.setStatus(DownloadManager.STATUS_PENDING);
			r.setTotalSize(-1);
			return id;
		}

		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// The media type column gets the made-up index 100, beyond the wrapped cursor's own
			// columns, so getString can recognise it.
			return new CursorWrapper(super.query(query)) {
				private LegacyRequest row() {
					// row() looks up the request whose id is in the cursor's current row.
					return Shadow.extract(getRequest(getLong(getColumnIndex(DownloadManager.COLUMN_ID))));
				}

				public int getColumnIndex(String name) {
					// Every other column keeps the wrapped cursor's index, so an unknown name
					// still gives -1.
					return name.equals(DownloadManager.COLUMN_MEDIA_TYPE) ? 100 : super.getColumnIndex(name);
				}

				public int getColumnIndexOrThrow(String name) {
					// Delegating to getColumnIndex means an unknown column gives -1 here instead
					// of an exception.
					return getColumnIndex(name);
				}

				public String getString(int i) {
					// String.valueOf turns a missing MIME type into the text "null".
					return i == 100 ? String.valueOf(row().getMimeType())
							: i == getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME) ? row().getDestination().getPath()
							: super.getString(i);
				}

				public int getInt(int i) {
					// Only the status column is read as an int; the other columns go through
					// getLong, so sizes stored as longs, such as the total of -1, still come back
					// as ints.
					return i == super.getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(i) : (int) getLong(i);
				}
			};
		}
	}

	@Implements(DownloadManager.Request.class)
	public static class LegacyRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		private DownloadManager.Request request;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// dirType is used as a path under external storage, so "/DOWNLOAD/" names a DOWNLOAD
			// folder there.
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			// The folder is created here, so finish() can write the file without creating it.
			dir.mkdirs();
			setDestinationFromBase(dir, subPath);
			return request;
		}

		/** The download succeeds with these bytes written where the request said. */
		void finish(byte[] bytes) throws Exception {
			FileOutputStream out = new FileOutputStream(getDestination().getPath());
			out.write(bytes);
			out.close();
			// Both sizes equal the body length, for example 1 for the one-byte body, so a query
			// sees a complete download.
			setTotalSize(bytes.length);
			setBytesSoFar(bytes.length);
			setStatus(DownloadManager.STATUS_SUCCESSFUL);
		}
	}
}

package com.peldatra.vsapp;

import static java.util.Arrays.asList;
import static com.peldatra.vsapp.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.vsapp.activity.DummyActivity;
import com.peldatra.vsapp.activity.LoginActivity;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.fragment.ServiceStaffCursorFragment;
import com.peldatra.vsapp.service.ImsIntentService;
import com.peldatra.vsapp.service.ImsJobSchedService;
import com.peldatra.vsapp.service.ImsRtcAlarmSchedService;
import com.peldatra.vsapp.service.MqttService;
import com.peldatra.vsapp.util.DateFormatUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private VsdApp app;
	private ServiceController<MqttService> mqtt;
	private int startId = 1;

	@Before
	public void setUp() throws Exception {
		app = TestSupport.app();
		TestSupport.stub();
		TestSupport.useLocalHost();
	}

	@After
	public void tearDown() {
		if (mqtt != null)
			mqtt.destroy(); // disconnects, so no client of this test stays on the broker
	}

	@Test
	public void loginConnectsAndSubscribesStopDisconnects() throws Exception {
		connect();
		final ImageView photo = (ImageView) Robolectric.buildActivity(MainActivity.class).setup().get()
				.findViewById(R.id.menu_list_userphoto);
		assertEquals(255, photo.getImageAlpha());

		// one notice on each subscribed topic, after one for another user
		StubServer.publish("PSN101/event", notice("EVENT", "for alice", ""));
		StubServer.publish("ORG3/event", notice("EVENT", "for the org", ""));
		StubServer.publish("PSN42/event", notice("EVENT", "for demo", ""));
		StubServer.publish("APK_UPGRADE/1", new JSONObject(notice("AKP_UPGRADE", "New version", "")).put("content",
				"{\"version_code\":2,\"version_name\":\"1.1\",\"description\":\"Fixes\",\"url\":\"http://127.0.0.1:9901/vsapp.apk\"}").toString());
		StubServer.publish("SRV42/7/reply", chat("Re: hi"));
		waitFor(() -> announced() == 4);
		assertEquals(asList("for the org", "for demo", "New version"), column("SELECT title FROM messages ORDER BY _id"));
		assertEquals(asList("Re: hi"), column("SELECT title FROM service_chat"));

		// Settings' re-login stops push first
		app.sendBroadcast(new Intent("com.peldatra.vsapp.JOB_SCHEDULE_STOP"));
		List<Intent> sent = follow();
		assertEquals(MqttService.ACTION_STOP, sent.get(0).getAction());
		run(sent.get(0));
		waitFor(() -> photo.getImageAlpha() == 128);
		assertEquals(128, photo.getImageAlpha());
		assertFalse(app.mqtt_online);
	}

	@Test
	public void pushedNoticesAreStoredCountedNotifiedAndAnnounced() throws Exception {
		final byte[] png = Files.readAllBytes(new File("res/drawable/dumy_picture.png").toPath());
		HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pictures.createContext("/event.png", ex -> {
			ex.sendResponseHeaders(200, png.length);
			ex.getResponseBody().write(png);
			ex.close();
		});
		pictures.start();
		String image_url = "http://127.0.0.1:" + pictures.getAddress().getPort() + "/event.png";
		connect();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		StubServer.publish("PSN42/bad", "not a JSON notice");
		StubServer.publish("PSN42/text", notice("EVENT", "Plain notice", ""));
		StubServer.publish("PSN42/event", notice("EVENT", "Patrol event", ",\"imageURL\":\"" + image_url + "\""));
		StubServer.publish("PSN42/upload", notice("UPLOAD", "Upload", ",\"event_timestamp\":1700000000"));
		waitFor(() -> announced() == 3 && column("SELECT image_url FROM message_pictures").size() == 1);
		pictures.stop(0);

		assertEquals(asList("Plain notice", "Patrol event", "Upload"), column("SELECT title FROM messages ORDER BY _id"));
		assertEquals(asList("", image_url, ""), column("SELECT image_url FROM messages ORDER BY _id"));
		String event_time = DateFormatUtil.getDateTimeString(app, new Date(1700000000L * 1000));
		assertEquals("Event time: " + event_time + "\nCheckpoint 3 missed",
				column("SELECT message_content FROM messages WHERE title = 'Upload'").get(0));
		Cursor picture = app.getDbHelper().getReadableDatabase().rawQuery("SELECT picture FROM message_pictures", null);
		picture.moveToFirst();
		assertArrayEquals(png, picture.getBlob(0));
		picture.close();

		assertEquals(3, app.getMessageNum());
		ListView menu = (ListView) main.findViewById(android.R.id.list);
		assertEquals("3", ((TextView) menu.getChildAt(0).findViewById(R.id.menu_list_item_unread_count)).getText().toString());
		assertEquals("UPLOAD", notificationIntent().getStringExtra("group_type"));
		assertEquals(3, announced());
	}

	@Test
	public void serviceChatNoticeCountsForItsStaffAndOpensServicePage() throws Exception {
		connect();
		StubServer.publish("PSN42/text", notice("EVENT", "Plain notice", ""));
		StubServer.publish("SRV42/7/reply", chat("Re: hi"));
		waitFor(() -> announced() == 2);

		Cursor row = app.getDbHelper().getReadableDatabase().rawQuery(
				"SELECT id, service_type, name, message_content, direction FROM service_chat", null);
		row.moveToFirst();
		assertEquals(1, row.getInt(0));
		assertEquals("EC", row.getString(1));
		assertEquals("Eng", row.getString(2));
		assertEquals("Hi, how can I help?", new String(row.getBlob(3), "UTF-8"));
		assertEquals(1, row.getInt(4));
		row.close();
		assertEquals(asList("EC 1 Re: hi"), column("SELECT service_type || ' ' || unread || ' ' || desc FROM service_staff WHERE unread > 0"));

		// tapping the notification opens the service page first, though a message is unread too
		Intent tapped = notificationIntent();
		assertEquals("SERVICE_CHAT", tapped.getStringExtra("group_type"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ServiceStaffCursorFragment);
	}

	@Test
	public void keepAliveAlarmPingsLiveConnectionAndReconnectsDroppedOne() throws Exception {
		connect();
		// the app is launched again while online: that arms the keep-alive alarm
		Robolectric.buildActivity(LoginActivity.class).setup();
		for (Intent i : follow())
			assertEquals(MqttService.ACTION_START, i.getAction());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(360000, alarm.interval);

		// it fires on a live connection: the wake-up PINGREQ goes out and the broker's PINGRESP completes it
		alarms.fireAlarm(alarm);
		List<Intent> sent = follow();
		assertEquals(1, sent.size());
		run(sent.get(0));
		waitFor(() -> pingsCompleted() == 1);
		assertEquals(1, pingsCompleted());
		StubServer.publish("PSN42/text", notice("EVENT", "After the ping", ""));
		waitFor(() -> announced() == 1);
		assertEquals(asList("After the ping"), column("SELECT title FROM messages"));
		assertEquals(0, broadcasts(MqttService.MQTT_ONLINE_STATE_CHANGE, "online", false)); // no connection loss

		// the connection drops while the network is away; when the alarm next fires, it reconnects
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MqttClient other = new MqttClient("tcp://127.0.0.1:1883", app.client_uuid, new MemoryPersistence());
		MqttConnectOptions same = new MqttConnectOptions();
		same.setUserName(app.client_uuid);
		same.setPassword(app.session_uuid.toCharArray());
		other.connect(same); // the broker drops the app's connection with the same client id
		waitFor(() -> !app.mqtt_online);
		assertFalse(app.mqtt_online);
		other.disconnect();
		other.close();
		shadowOf(cm).setActiveNetworkInfo(network);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm()); // the repeating alarm, rescheduled
		sent = follow();
		assertEquals(MqttService.ACTION_START, sent.get(0).getAction());
		run(sent.get(0));
		waitFor(() -> app.mqtt_online);
		assertTrue(app.mqtt_online);

		// the service's stop action cancels the alarm
		Robolectric.buildService(ImsRtcAlarmSchedService.class,
				new Intent(ImsRtcAlarmSchedService.ACTION_STOP, null, app, ImsRtcAlarmSchedService.class)).create().startCommand(0, 1);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void bootStartsPushThroughEveryReceiverAndTheJob() throws Exception {
		TestSupport.signIn("demo", "demo");
		follow(); // the login's own start is not run: the device reboots
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		List<Intent> sent = follow();
		assertEquals(3, sent.size()); // .VsdReceiver, VsdJobScheduleReceiver's alarm service, receiver.VsdReceiver's chain
		for (Intent i : sent) {
			assertEquals(MqttService.ACTION_START, i.getAction());
			run(i);
		}
		waitFor(() -> app.mqtt_online);
		assertTrue(app.mqtt_online);
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

		// the job receiver.VsdReceiver scheduled runs ImsJobSchedService, which starts the same chain
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
		ImsJobSchedService jobs = Robolectric.buildService(ImsJobSchedService.class).create().get();
		assertTrue(jobs.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
				false, false, false, null, null, null)));
		sent = follow();
		assertEquals(1, sent.size());
		assertEquals(MqttService.ACTION_START, sent.get(0).getAction());
		run(sent.get(0)); // taken on the live connection, where the null action used to crash the service
	}

	@Test
	public void taskRemovalBringsPushBackUp() throws Exception {
		connect();
		int online = broadcasts(MqttService.MQTT_ONLINE_STATE_CHANGE, "online", true);
		mqtt.get().onTaskRemoved(new Intent(app, LoginActivity.class)); // the user swipes the app away
		mqtt.destroy(); // and its service goes with it
		mqtt = null;
		List<Intent> sent = follow();
		assertEquals(1, sent.size());
		assertEquals(MqttService.ACTION_START, sent.get(0).getAction());
		run(sent.get(0));
		waitFor(() -> broadcasts(MqttService.MQTT_ONLINE_STATE_CHANGE, "online", true) > online);
		StubServer.publish("PSN42/text", notice("EVENT", "After the restart", ""));
		waitFor(() -> announced() == 1);
		assertEquals(asList("After the restart"), column("SELECT title FROM messages"));
	}

	// ---- helpers ----

	/** Logs in as demo and runs MqttService for the START the app sends after login, until it is online. */
	private void connect() throws Exception {
		TestSupport.signIn("demo", "demo");
		List<Intent> sent = follow(); // STOP before the login, START after it
		assertEquals(MqttService.ACTION_START, sent.get(sent.size() - 1).getAction());
		run(sent.get(sent.size() - 1));
		waitFor(() -> app.mqtt_online);
		assertTrue(app.mqtt_online);
	}

	/** Delivers intent to MqttService (created on first use), as the host does for startService. */
	private void run(Intent intent) {
		if (mqtt == null)
			mqtt = Robolectric.buildService(MqttService.class, intent).create();
		mqtt.withIntent(intent).startCommand(0, startId++);
	}

	/**
	 * Runs what the app started on the way to MqttService (ImsIntentService, ImsRtcAlarmSchedService,
	 * DummyActivity) as the host would, and returns the intents that reached MqttService, in order.
	 */
	private List<Intent> follow() throws Exception {
		ShadowApplication shadow = shadowOf(app);
		List<Intent> toMqtt = new ArrayList<Intent>();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent i; (i = shadow.getNextStartedService()) != null || (i = shadow.getNextStartedActivity()) != null;) {
			String name = i.getComponent().getClassName();
			if (name.equals(MqttService.class.getName()))
				toMqtt.add(i);
			else if (name.equals(ImsRtcAlarmSchedService.class.getName()))
				Robolectric.buildService(ImsRtcAlarmSchedService.class, i).create().startCommand(0, 1);
			else if (name.equals(DummyActivity.class.getName()))
				Robolectric.buildActivity(DummyActivity.class, i).create();
			else if (name.equals(ImsIntentService.class.getName())) {
				final ImsIntentService service = Robolectric.buildService(ImsIntentService.class, i).create().startCommand(0, 1).get();
				waitFor(() -> shadowOf(service).getStopSelfId() == 1); // its worker thread has handed the intent on
				Robolectric.buildActivity(DummyActivity.class, shadow.getNextStartedActivity()).create();
			}
		}
		return toMqtt;
	}

	private static String notice(String category, String title, String more) {
		return "{\"from_id\":0,\"to_id\":42,\"from_type\":\"SYSTEM\",\"message_category\":\"" + category
				+ "\",\"category_name\":\"Events\",\"media_type\":\"TEXT\",\"title\":\"" + title
				+ "\",\"content\":\"Checkpoint 3 missed\",\"timestamp\":1700000002,\"targetURL\":\"\",\"secured\":false" + more + "}";
	}

	private static String chat(String title) {
		return "{\"from_id\":1,\"to_id\":42,\"from_type\":\"EC\",\"from_name\":\"Eng\",\"message_category\":\"SERVICE_CHAT\","
				+ "\"media_type\":\"TEXT\",\"title\":\"" + title + "\",\"content\":\"Hi, how can I help?\",\"timestamp\":1700000001}";
	}

	/** One column of a query on the user's DB, as strings. */
	private List<String> column(String sql) {
		List<String> values = new ArrayList<String>();
		Cursor c = app.getDbHelper().getReadableDatabase().rawQuery(sql, null);
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}

	/** What tapping the app's notification (id 321) opens. */
	private Intent notificationIntent() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent[] stack = shadowOf(shadowOf(nm).getNotification(321).contentIntent).getSavedIntents();
		Intent opened = stack[stack.length - 1];
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		return opened;
	}

	/** Wake-up pings whose token the broker's PINGRESP completed: Paho then reports deliveryComplete. */
	private static int pingsCompleted() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MqttService.DEBUG_TAG))
			if (item.msg.startsWith("deliveryComplete"))
				n++;
		return n;
	}

	/** MQTT_NEW_MESSAGE broadcasts, the last thing the service does for each stored notice. */
	private int announced() {
		return broadcasts(MqttService.MQTT_NEW_MESSAGE_ACTION, MqttService.MQTT_MESSAGE_ARRIVED, true);
	}

	/** How many broadcasts of action carried extra = value. */
	private int broadcasts(String action, String extra, boolean value) {
		int n = 0;
		// copied under the list's lock, as the service's threads add to it
		for (Intent i : new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()))
			if (action.equals(i.getAction()) && i.getBooleanExtra(extra, !value) == value)
				n++;
		return n;
	}
}

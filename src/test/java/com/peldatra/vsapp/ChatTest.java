/*
 * Robolectric tests drive the customer-service chat through its screens against a StubServer fake,
 * then check three things: the views, the local service_chat and service_staff tables, and the
 * messages the stub received. Every test signs in first. Most tests then open the main screen, tap
 * menu item 1 to reach the staff list, tap a staff row, and build ChattingCursorActivity from the
 * intent that tap started. Incoming notices reach the app through StubServer.publish once
 * connectPush has brought MqttService online. Sends and pushes finish off the main thread, so
 * checks poll with waitFor, and idle runs queued main-looper work before views are read.
 */
package com.peldatra.vsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatra.vsapp.activity.ChatShowImageActivity;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.activity.UserInformationActivity;
import com.peldatra.vsapp.activity.WebViewActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.chat.ChattingCursorActivity;
import com.peldatra.vsapp.chat.RecordUtil;
import com.peldatra.vsapp.fragment.AppMenuFragment;
import com.peldatra.vsapp.service.MqttService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Customer-service chat: staff list, text and emoji, voice, images, incoming, cards, avatar, context menu. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Row 0 is a header, which is why the title loop reads child i + 1. The TS row's chat carries
	 * staff_id 2, and notice() gives EC the id 1 and TS the id 2.
	 */
	private static final int EC_ROW = 1, TS_ROW = 2; // list rows under the header
	/**
	 * The stub records every message the app posts; tests read that record through messages() and
	 * clear it with reset().
	 */
	private StubServer stub;
	private VsdApp app;

	/**
	 * Runs before each test. The ids the tests expect in sent messages (from_id 42, api_user_id 7)
	 * come from this demo session.
	 */
	@Before
	public void signIn() throws Exception {
		stub = TestSupport.stub();
		TestSupport.useLocalHost();
		TestSupport.signIn("demo", "demo");
		app = TestSupport.app();
	}

	@Test
	public void staffListShowsTheFourStaffAndATapClearsTheUnreadCountAndOpensTheChat() throws Exception {
		// The push service is destroyed in finally, so a timed-out wait does not leave it running
		// into later code.
		ListView staff = openStaffList();
		ServiceController<MqttService> push = connectPush();
		try {
			// A TS reply on the push topic raises TS's unread count in the list; the wait ends
			// once that row's badge reads 1.
			StubServer.publish("SRV42/7/reply", notice("TS", "TEXT", "Re: your question", "Hi, how can I help?"));
			waitFor(() -> "1".equals(text(staff.getChildAt(TS_ROW), R.id.message_unread_count)));
		} finally {
			push.destroy();
		}
		// Rows 1 to 4 hold the four staff, in this order.
		String[] titles = { "Engineer contact", "Technical support", "Business advice", "Complaints" };
		for (int i = 0; i < 4; i++)
			assertEquals(titles[i], text(staff.getChildAt(i + 1), R.id.title));
		View ts = staff.getChildAt(TS_ROW);
		assertEquals("Re: your question", text(ts, R.id.content));
		assertFalse(text(ts, R.id.date_text).isEmpty());
		assertEquals(View.VISIBLE, ts.findViewById(R.id.message_unread_count).getVisibility());
		assertNotNull(((ImageView) ts.findViewById(R.id.message_group_icon)).getDrawable());
		// EC received no notice, so its badge stays invisible rather than showing zero.
		assertEquals(View.INVISIBLE, staff.getChildAt(EC_ROW).findViewById(R.id.message_unread_count).getVisibility());

		// The tap must reset service_staff.unread to 0 and hide the badge before the chat intent
		// is checked.
		staff.performItemClick(ts, TS_ROW, staff.getItemIdAtPosition(TS_ROW));
		idle();
		assertEquals(0, unread("TS"));
		assertEquals(View.INVISIBLE, staff.getChildAt(TS_ROW).findViewById(R.id.message_unread_count).getVisibility());
		// nextStarted drains the queue of started intents up to the chat, so any other activity
		// started on the way is skipped.
		Intent chat = nextStarted(ChattingCursorActivity.class);
		assertEquals(2, chat.getIntExtra("staff_id", 0));
		assertEquals("TS", chat.getStringExtra("staff_type"));
		assertEquals("Technical support", chat.getStringExtra("staff_name"));
		// The chat screen receives the row's icon resource as well as its id, type and name.
		assertEquals(R.drawable.service_ts, chat.getIntExtra("staff_icon_resid", 0));
	}

	@Test
	public void textWithEmoticonsIsStoredSentAndShownWithTheirImages() throws Exception {
		ChattingCursorActivity chat = openChat(TS_ROW);
		EditText input = (EditText) chat.findViewById(R.id.chat_content);
		// "Shelf" is followed by the delete cell (position 20 of 21), which removes one plain
		// character and leaves "Shel".
		input.append("Shelf");
		chat.findViewById(R.id.chat_emotion).performClick();
		idle();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_select_emotion).getVisibility());
		ViewPager pager = (ViewPager) chat.findViewById(R.id.chat_viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		GridView page1 = (GridView) pager.getChildAt(0), page2 = (GridView) pager.getChildAt(1);
		assertEquals(21, page1.getAdapter().getCount()); // 20 emoticons and the delete cell
		page1.performItemClick(null, 20, 20); // delete takes one plain character
		assertEquals("Shel", input.getText().toString());
		// The cursor is placed at 3, after "Hi ", so the emoticon from page-1 cell 2 is inserted
		// there.
		input.setText("Hi ");
		input.setSelection(3);
		page1.performItemClick(null, 2, 2);
		pager.setCurrentItem(1);
		idle();
		// The page indicators swap backgrounds once the pager moves to page 2.
		assertEquals(R.drawable.page_unfocused, shadowOf(chat.findViewById(R.id.page0_select).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.page_focused, shadowOf(chat.findViewById(R.id.page1_select).getBackground()).getCreatedFromResId());
		// Page-2 cell 0 is inserted and then removed whole by delete, so only the tokens from
		// page-1 cell 2 and page-2 cell 5 remain. Each token is four characters: "Hi " plus "f002"
		// plus "f025" is 11 characters.
		page2.performItemClick(null, 0, 0);
		page2.performItemClick(null, 20, 20); // delete takes the whole token back
		page2.performItemClick(null, 5, 5);
		assertEquals("Hi f002f025", input.getText().toString());
		assertEquals(2, input.getText().getSpans(0, input.length(), ImageSpan.class).length);

		// Sending clears the input at once. In these tests a row's state is 2 once delivered and 1
		// once failed, and row _id 1 is the first message of the chat.
		chat.findViewById(R.id.chat_send).performClick();
		assertEquals("", input.getText().toString());
		waitFor(() -> stub.messages().size() == 1 && state(1) == 2);

		Map<String, Object> sent = stub.messages().get(0);
		// Text messages use the same string for title and content.
		assertEquals("Hi f002f025", sent.get("content"));
		assertEquals("Hi f002f025", sent.get("title"));
		assertEquals("TEXT", sent.get("media_type"));
		assertEquals("SERVICE_CHAT", sent.get("message_category"));
		assertEquals("TS", sent.get("to_type"));
		assertEquals(2, ((Number) sent.get("to_id")).intValue());
		assertEquals(42, ((Number) sent.get("from_id")).intValue());
		assertEquals("INDIVIDUAL", sent.get("from_type"));
		// api_user_id is not in the chat payload itself; the stub copies it from the session
		// headers.
		assertEquals(7, ((Number) sent.get("api_user_id")).intValue()); // the stub took the session headers
		ContentValues row = rows("TS").get(0);
		// A message this user sent is stored with direction 0.
		assertEquals(0, (int) row.getAsInteger("direction"));
		// The local timestamp is not the phone's clock; it is the server_timestamp that the stub
		// returned.
		assertEquals(((Number) sent.get("server_timestamp")).longValue(), (long) row.getAsLong("timestamp"));

		View bubble = row(chat, 0);
		Spanned shown = (Spanned) ((TextView) bubble.findViewById(R.id.chat_item_content)).getText();
		assertEquals("Hi f002f025", shown.toString());
		ImageSpan[] images = shown.getSpans(0, shown.length(), ImageSpan.class);
		assertEquals(2, images.length);
		// The two spans start at 3 and 7: "Hi " is three characters and the first token runs from
		// 3 to 7.
		assertEquals(3, Math.min(shown.getSpanStart(images[0]), shown.getSpanStart(images[1])));
		assertEquals(7, Math.max(shown.getSpanStart(images[0]), shown.getSpanStart(images[1])));
		assertEquals("Demo User", text(bubble, R.id.chat_item_user_name));
		assertEquals(View.GONE, bubble.findViewById(R.id.send_failure_icon).getVisibility());
		assertEquals(View.GONE, bubble.findViewById(R.id.send_progress_bar).getVisibility());
	}

	@Test
	public void messageSentWhileTheServerIsDownIsMarkedFailed() throws Exception {
		ChattingCursorActivity chat = openChat(EC_ROW);
		// The server is restarted in finally, so a failed wait does not leave later tests without
		// one.
		StubServer.current().stop();
		try {
			send(chat, "anyone there?");
			// Row 1 reaching state 1 means the send failed and was recorded as failed rather than
			// lost.
			waitFor(() -> state(1) == 1);
		} finally {
			StubServer.start();
		}
		View bubble = row(chat, 0);
		assertEquals(View.VISIBLE, bubble.findViewById(R.id.send_failure_icon).getVisibility());
		assertEquals(View.GONE, bubble.findViewById(R.id.send_progress_bar).getVisibility());
	}

	@Test
	public void holdingTheTalkButtonSendsVoiceAndTappingTheBubblePlaysIt() throws Exception {
		ChattingCursorActivity chat = openChat(TS_ROW);
		// The record button swaps the text input for the hold-to-talk panel.
		chat.findViewById(R.id.chat_record).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_hold).getVisibility());
		View talk = chat.findViewById(R.id.chat_hold_totalk);
		// The recorder writes to this file in the cache directory. The test fills it by hand,
		// since the shadow recorder writes nothing.
		File recorded = new File(chat.getCacheDir(), "vsd_audio.amr");
		View meter = chat.findViewById(R.id.voice_preasure_iv);

		// A press released at once is rejected with a toast and sends nothing.
		touch(talk, MotionEvent.ACTION_DOWN);
		touch(talk, MotionEvent.ACTION_UP);
		assertEquals("Recording too short", ShadowToast.getTextOfLatestToast());
		// pause idles the looper every 25 ms, so delayed callbacks from the rejected press run out
		// before the next press.
		pause(1000); // the recorder's late "ready" is ignored

		// Robolectric's MediaRecorder writes nothing: the test puts the "recorded" bytes into the
		// file the recorder was given, while the button is held.
		long held = System.currentTimeMillis();
		touch(talk, MotionEvent.ACTION_DOWN);
		byte[] shortVoice = amr(3);
		Files.write(recorded.toPath(), shortVoice);
		// The meter becomes visible once recording has really started, so the bytes are in place
		// before release.
		waitFor(() -> meter.getVisibility() == View.VISIBLE);
		// The wait tops the hold up to about 1100 ms. For example, if 300 ms have passed since
		// held, it pauses 800 ms more.
		pause(1100 - (System.currentTimeMillis() - held));
		touch(talk, MotionEvent.ACTION_UP);
		// Whole seconds from press to release give an upper bound for the duration the app stores.
		int seconds = (int) ((System.currentTimeMillis() - held) / 1000);
		waitFor(() -> stub.messages().size() == 1);

		touch(talk, MotionEvent.ACTION_DOWN);
		byte[] longVoice = amr(9);
		Files.write(recorded.toPath(), longVoice);
		waitFor(() -> meter.getVisibility() == View.VISIBLE);
		// The recorder is read by reflection; its output path and 60000 ms limit show the app
		// configured it.
		MediaRecorder recorder = recorder();
		assertEquals(recorded.getPath(), shadowOf(recorder).getOutputPath());
		assertEquals(60000, shadowOf(recorder).getMaxDuration());
		// Firing the max-duration info here makes the app send the voice as if the limit had been
		// hit, with a duration of 60.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		idle();
		touch(talk, MotionEvent.ACTION_UP); // the limit already sent it
		waitFor(() -> stub.messages().size() == 2 && state(2) == 2);

		List<ContentValues> voice = rows("TS");
		assertEquals(2, voice.size());
		int[] durations = { voice.get(0).getAsInteger("duration"), 60 };
		// The app's duration comes from its own timing, so only a range is checked: at least 1 and
		// at most the measured seconds.
		assertTrue(durations[0] >= 1 && durations[0] <= seconds); // whole seconds held
		byte[][] sounds = { shortVoice, longVoice };
		for (int i = 0; i < 2; i++) {
			assertEquals("VOICE", voice.get(i).getAsString("media_type"));
			assertEquals(durations[i], (int) voice.get(i).getAsInteger("duration"));
			assertArrayEquals(sounds[i], voice.get(i).getAsByteArray("message_content"));
			Map<String, Object> sent = stub.messages().get(i);
			assertEquals("VOICE", sent.get("media_type"));
			// A voice payload is JSON holding the duration and the audio as a data URI.
			JSONObject body = new JSONObject((String) sent.get("content"));
			assertEquals(durations[i], body.getInt("duration"));
			assertArrayEquals(sounds[i], dataUri(body.getString("content"), "data:audio/amr;base64,"));
		}

		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each MediaPlayer the app creates is captured through its shadow.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		File played = new File(chat.getCacheDir(), "voice" + voice.get(0).getAsLong("_id") + ".amr");
		// Playback uses a temporary file named after the row's _id; registering 1000 ms of media
		// for that path lets the shadow player run it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		TextView bubble = (TextView) row(chat, 0).findViewById(R.id.chat_item_content);
		// The bubble shows the duration followed by a double quote, for example 1".
		assertEquals(durations[0] + "\"", bubble.getText().toString());
		bubble.performClick();
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertEquals(DataSource.toDataSource(played.getPath()), players.get(0).getDataSource());
		assertArrayEquals(shortVoice, Files.readAllBytes(played.toPath()));
		// Idling 2 s passes the 1000 ms track length, so the completion callback runs and removes
		// the temporary file.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertFalse(played.exists()); // played to the end: the temporary file is gone
	}

	@Test
	public void pickedAndTakenPicturesAreSentScaledAndABubbleOpensFittedAndSaves() throws Exception {
		// The fake provider is registered under the media store authority, so the camera URI and
		// the photo save reach it.
		MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ChattingCursorActivity chat = openChat(TS_ROW);
		// A 2800 x 1400 picture is picked from the gallery; the second picture comes from the
		// camera.
		sendPicture(chat, jpeg(2800, 1400));
		allowCamera();
		chat.findViewById(R.id.chat_more_take_pic).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera result carries no data: the picture must already sit at the EXTRA_OUTPUT path
		// when the result arrives.
		Files.copy(jpeg(1000, 1600).toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor(() -> stub.messages().size() == 2 && state(2) == 2);

		// Both pictures are halved once: 2800 x 1400 becomes 1400 x 700, and 1000 x 1600 becomes
		// 500 x 800.
		int[][] sizes = { { 1400, 700 }, { 500, 800 } }; // one power-of-two step under 1366 wide / 768 high
		for (int i = 0; i < 2; i++) {
			Map<String, Object> sent = stub.messages().get(i);
			assertEquals("IMAGE", sent.get("media_type"));
			assertEquals("[Photo]", sent.get("title"));
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(dataUri((String) sent.get("content"), "data:image/jpeg;base64,")));
			assertEquals(sizes[i][0], image.getWidth());
			assertEquals(sizes[i][1], image.getHeight());
		}

		View bubble = row(chat, 0);
		assertNotNull(((BitmapDrawable) ((ImageView) bubble.findViewById(R.id.chat_item_content)).getDrawable()).getBitmap());
		bubble.findViewById(R.id.chat_item_content).performClick();
		Intent show = nextStarted(ChatShowImageActivity.class);
		assertEquals("[Photo]", show.getStringExtra("title"));
		// The viewer finds the picture by pk_id, which equals the first TS row's _id.
		long pk_id = show.getLongExtra("pk_id", 0);
		assertEquals((long) rows("TS").get(0).getAsLong("_id"), pk_id);

		ChatShowImageActivity viewer = Robolectric.buildActivity(ChatShowImageActivity.class, show).setup().get();
		ImageView full = (ImageView) viewer.findViewById(R.id.chat_item_show_img);
		Bitmap fitted = ((BitmapDrawable) full.getDrawable()).getBitmap();
		// The viewer keeps the sent picture's 2:1 ratio: full screen width and half that height.
		int screenW = viewer.getResources().getDisplayMetrics().widthPixels;
		assertEquals(screenW, fitted.getWidth());
		assertEquals(screenW / 2, fitted.getHeight());
		View save = viewer.findViewById(R.id.chat_item_show_save);
		// The save button stays hidden until the picture itself is tapped, here at its centre.
		assertEquals(View.GONE, save.getVisibility());
		int[] at = new int[2];
		full.getLocationInWindow(at);
		tap(viewer, at[0] + full.getWidth() / 2, at[1] + full.getHeight() / 2);
		assertEquals(View.VISIBLE, save.getVisibility());

		// The saved file holds the stored bytes unchanged, and the file's path is the DATA column
		// of the row inserted into the media provider.
		save.performClick();
		assertEquals("图片保存成功！", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "ogp").listFiles();
		assertEquals(1, saved.length);
		assertArrayEquals(rows("TS").get(0).getAsByteArray("message_content"), Files.readAllBytes(saved[0].toPath()));
		assertEquals(saved[0].getPath(), media.inserted.get(0).getAsString(MediaStore.Images.ImageColumns.DATA));

		// A tap at x 1, one pixel above the picture, closes the viewer.
		tap(viewer, 1, at[1] - 1); // outside the picture
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void noticesPublishedForThisStaffShowInTheOpenChatAndACardOpensItsPage() throws Exception {
		ChattingCursorActivity chat = openChat(TS_ROW);
		String html = "<h1>Gate 3</h1><p>All clear</p>";
		JSONArray card = new JSONArray().put(new JSONObject().put("title", "Patrol report").put("content", html));
		byte[] picture = Files.readAllBytes(jpeg(40, 20).toPath());
		ServiceController<MqttService> push = connectPush();
		try {
			// Three notices arrive on different topics under SRV42/7, all from TS; the wait ends
			// when all three are in the list.
			StubServer.publish("SRV42/7/reply", notice("TS", "TEXT", "Re: hi", "Hello f001"));
			StubServer.publish("SRV42/7/news", notice("TS", "CARD", "News", card.toString()));
			// a picture as plain base64, without the data-URI marker
			StubServer.publish("SRV42/7/photo", notice("TS", "IMAGE", "[Photo]", Base64.getEncoder().encodeToString(picture)));
			waitFor(() -> chatList(chat).getCount() == 3);
		} finally {
			push.destroy();
		}
		// Notices that arrive while the chat is open do not raise the unread count.
		assertEquals(0, unread("TS")); // the open chat has read them

		View text = row(chat, 0);
		assertEquals("Tech Support", text(text, R.id.chat_item_user_name));
		Spanned shown = (Spanned) ((TextView) text.findViewById(R.id.chat_item_content)).getText();
		assertEquals("Hello f001", shown.toString());
		// Incoming text gets the same emoticon spans as sent text.
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);

		View news = row(chat, 1);
		assertEquals("Patrol report", text(news, R.id.title));
		((View) news.findViewById(R.id.title).getParent()).performClick();
		Intent page = nextStarted(WebViewActivity.class);
		assertEquals("Patrol report", page.getStringExtra("title"));
		assertEquals(html, page.getStringExtra("html"));

		assertArrayEquals(picture, rows("TS").get(2).getAsByteArray("message_content"));

		// The page activity puts the title in its action bar and loads the html as data.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		assertEquals("Patrol report", web.getSupportActionBar().getTitle());
		assertEquals(html, shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void tappingAnAvatarShowsThatPersonsNameAndIcon() throws Exception {
		ChattingCursorActivity chat = openChat(TS_ROW);
		ServiceController<MqttService> push = connectPush();
		try {
			File picture = jpeg(320, 240);
			String content = "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(picture.toPath()));
			// The staff's picture arrives first, so row 0 is the staff and row 1 is the user's own
			// picture.
			StubServer.publish("SRV42/7/reply", notice("TS", "IMAGE", "[Photo]", content));
			waitFor(() -> chatList(chat).getCount() == 1);
		} finally {
			push.destroy();
		}
		sendPicture(chat, jpeg(640, 480));

		String[] names = { "Tech Support", "Demo User" };
		int[] icons = { R.drawable.service_ts, R.drawable.default_user_icon };
		int[] button = { View.VISIBLE, View.GONE };
		for (int i = 0; i < 2; i++) {
			row(chat, i).findViewById(R.id.chat_item_photo).performClick();
			Intent info = nextStarted(UserInformationActivity.class);
			UserInformationActivity user = Robolectric.buildActivity(UserInformationActivity.class, info).setup().get();
			assertEquals(names[i], text(user.getWindow().getDecorView(), R.id.user_full_name));
			Bitmap shown = ((BitmapDrawable) ((ImageView) user.findViewById(R.id.user_icon)).getDrawable()).getBitmap();
			// Only the bitmap size is compared with the expected resource, not its pixels.
			Bitmap expected = ((BitmapDrawable) user.getResources().getDrawable(icons[i], null)).getBitmap();
			assertEquals(expected.getWidth(), shown.getWidth());
			assertEquals(expected.getHeight(), shown.getHeight());
			// The confirm button shows only on the staff's information screen.
			assertEquals(button[i], user.findViewById(R.id.confirm_button).getVisibility());
		}
	}

	@Test
	public void longPressCopiesDeletesAndResendsAndTheBarDeleteClearsThisStaffsChat() throws Exception {
		ChattingCursorActivity chat = openChat(TS_ROW);
		send(chat, "copy me");
		waitFor(() -> state(1) == 2);
		// After reset the stub no longer knows the session, so the next send fails. Reset also
		// empties the message record, which is why the resend later counts as message 1.
		stub.reset(); // the session ends on the server
		send(chat, "resend me");
		waitFor(() -> state(2) == 1);
		assertEquals(View.VISIBLE, row(chat, 1).findViewById(R.id.send_failure_icon).getVisibility());

		assertEquals("[Copy, Delete]", longPress(chat, 0).toString());
		choose("Copy");
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		TestSupport.signIn("demo", "demo"); // a new session
		// Only the failed row offers Resend.
		assertEquals("[Copy, Delete, Resend]", longPress(chat, 1).toString());
		choose("Resend");
		// The resend reuses row _id 2 and turns its state to 2 instead of adding a row.
		waitFor(() -> stub.messages().size() == 1 && state(2) == 2);
		assertEquals("resend me", stub.messages().get(0).get("content"));
		assertEquals(View.GONE, row(chat, 1).findViewById(R.id.send_failure_icon).getVisibility());

		longPress(chat, 0);
		choose("Delete");
		// Delete removes the row from the table as well as from the list, and the remaining row
		// moves up to position 0.
		assertEquals(1, rows("TS").size());
		assertEquals(1, chatList(chat).getCount());
		assertEquals("resend me", text(row(chat, 0), R.id.chat_item_content));

		ServiceController<MqttService> push = connectPush();
		try {
			// An EC notice gives another staff's chat a row, so the bar delete can be shown to
			// spare it.
			StubServer.publish("SRV42/7/reply", notice("EC", "TEXT", "Engineer here", "Engineer here"));
			waitFor(() -> rows("EC").size() == 1);
		} finally {
			push.destroy();
		}
		// The action-bar delete clears every TS row.
		TestSupport.actionModeItem(chat, R.id.menu_message_item_delete);
		idle();
		assertEquals(0, rows("TS").size());
		assertEquals(0, chatList(chat).getCount());
		assertEquals(1, rows("EC").size()); // other staff's chats stay
	}

	// ---- the app's screens, as a user reaches them ----

	private ListView openStaffList() {
		// Menu item 1 switches the main screen to the staff list. The idle calls let the fragment
		// and the list lay out before children are read.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		ListView menu = ((AppMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView();
		menu.performItemClick(menu.getChildAt(1), 1, 1);
		idle();
		return (ListView) main.findViewById(R.id.ApplistView);
	}

	/**
	 * Robolectric only records the start request, so the chat activity is built from that recorded
	 * intent.
	 */
	private ChattingCursorActivity openChat(int staffRow) {
		ListView staff = openStaffList();
		staff.performItemClick(staff.getChildAt(staffRow), staffRow, staff.getItemIdAtPosition(staffRow));
		return Robolectric.buildActivity(ChattingCursorActivity.class, nextStarted(ChattingCursorActivity.class)).setup().get();
	}

	/** Starts MqttService as the app does (START) and waits until it is online with the stub's broker. */
	private ServiceController<MqttService> connectPush() throws Exception {
		// The service is created and sent START with start id 1, as the app does.
		Intent start = new Intent(app, MqttService.class).setAction("com.peldatra.vsapp.MqttService.START");
		ServiceController<MqttService> push = Robolectric.buildService(MqttService.class, start).create().startCommand(0, 1);
		// a connect the broker dropped is tried again by the next START, as the keep-alive alarm sends it
		for (int id = 2; id < 5 && !app.mqtt_online; id++) {
			TestSupport.waitFor(() -> app.mqtt_online);
			if (!app.mqtt_online)
				push.startCommand(0, id);
		}
		assertTrue("timed out", app.mqtt_online);
		return push;
	}

	/** A SERVICE_CHAT notice from staff EC (1) or TS (2) to the demo user, as the server publishes it. */
	private static String notice(String type, String media, String title, String content) throws Exception {
		// Any type other than EC is treated as TS with staff id 2.
		int staff = type.equals("EC") ? 1 : 2;
		return new JSONObject().put("from_id", staff).put("to_id", 42).put("from_type", type)
				.put("from_name", staff == 1 ? "Eng Support" : "Tech Support")
				.put("message_category", "SERVICE_CHAT").put("media_type", media).put("title", title)
				.put("content", content).put("timestamp", System.currentTimeMillis() / 1000).toString();
	}

	/**
	 * send sets the whole input and taps send; callers wait for the result themselves.
	 */
	private static void send(ChattingCursorActivity chat, String text) {
		((EditText) chat.findViewById(R.id.chat_content)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
	}

	/**
	 * The count is taken before picking, so the wait sees exactly one new message whatever was
	 * sent earlier.
	 */
	private void sendPicture(ChattingCursorActivity chat, File picture) throws Exception {
		final int before = stub.messages().size();
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "com.example.gallery";
		gallery.activityInfo.name = "com.example.gallery.Pick";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
		chat.findViewById(R.id.chat_more).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_select).getVisibility());
		chat.findViewById(R.id.chat_more_pic).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The gallery result is a file URI to the prepared JPEG.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitFor(() -> stub.messages().size() == before + 1);
	}

	private void allowCamera() {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// A handler is registered for the capture intent, as with the gallery in sendPicture.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
	}

	/** Long-presses a chat row; returns the titles of the context menu that opens. */
	private static List<String> longPress(ChattingCursorActivity chat, int position) {
		ListView list = chatList(chat);
		// showContextMenuForChild returns false when no menu opens, and the test fails there.
		// Robolectric shows the context menu as the latest AlertDialog.
		assertTrue(list.showContextMenuForChild(row(chat, position)));
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
		return titles;
	}

	/**
	 * Every item in the latest menu whose title matches is clicked, then the looper idles so the
	 * action's work runs.
	 */
	private static void choose(String title) {
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title))
				items.performItemClick(items.getChildAt(i), i, i);
		idle();
	}

	private static ListView chatList(ChattingCursorActivity chat) {
		return (ListView) chat.findViewById(R.id.chat_list);
	}

	/**
	 * Idling first lets the list rebind after cursor changes. Subtracting the first visible
	 * position turns an adapter position into a child index.
	 */
	private static View row(ChattingCursorActivity chat, int position) {
		idle();
		ListView list = chatList(chat);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Started intents are consumed as they are read; if none matches target before the queue runs
	 * out, the test fails.
	 */
	private static Intent nextStarted(Class<? extends Activity> target) {
		for (Intent i; (i = shadowOf(TestSupport.app()).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName()))
				return i;
		throw new AssertionError("no " + target.getSimpleName() + " started");
	}

	/**
	 * The event is at (10, 10), with down time and event time equal. It is recycled after
	 * dispatch, and idle runs whatever it posted.
	 */
	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/**
	 * Only ACTION_DOWN is sent, and it goes through the activity rather than a view, so
	 * activity-level touch handling sees it.
	 */
	private static void tap(Activity activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		activity.dispatchTouchEvent(event);
		event.recycle();
		idle();
	}

	/** The recorder RecordUtil drives (Robolectric's shadow): it reports the 60-s limit as the platform would. */
	private static MediaRecorder recorder() throws Exception {
		Field field = RecordUtil.class.getDeclaredField("mRecorder");
		field.setAccessible(true);
		return (MediaRecorder) field.get(null);
	}

	/**
	 * Stands in for the platform's media provider, which the camera intent (a file URI from an app
	 * targeting SDK 22) and the photo save reach: a file scan hands back the file's own URI, as the
	 * app's platform leaves it, and inserted rows are kept.
	 */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows are kept in insert order. Each insert returns the URI with its 1-based count
		 * appended, for example id 1 for the first.
		 */
		final List<ContentValues> inserted = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		/**
		 * Whatever the method, the reply maps arg, taken as a file path, back to that file's URI.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return scanned;
		}

		public Uri insert(Uri uri, ContentValues values) {
			inserted.add(values);
			return ContentUris.withAppendedId(uri, inserted.size());
		}

		/**
		 * Queries, type lookups, deletes and updates find nothing here.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	// ---- data ----

	private List<ContentValues> rows(String type) {
		// Rows come in _id order, so index 0 is the oldest message of that staff type.
		Cursor c = app.getDbHelper().getReadableDatabase().rawQuery(
				"SELECT * FROM service_chat WHERE service_type = ? ORDER BY _id", new String[] { type });
		List<ContentValues> rows = new ArrayList<ContentValues>();
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			// message_content is read again with getBlob, so tests can compare it as bytes.
			row.put("message_content", c.getBlob(c.getColumnIndex("message_content")));
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/**
	 * Returns -1 while the row does not yet exist, so a wait on it keeps polling.
	 */
	private int state(long pk_id) {
		Cursor c = app.getDbHelper().getReadableDatabase().rawQuery(
				"SELECT state FROM service_chat WHERE _id = ?", new String[] { String.valueOf(pk_id) });
		int state = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return state;
	}

	/**
	 * Reads the unread count of one staff type from service_staff.
	 */
	private int unread(String type) {
		Cursor c = app.getDbHelper().getReadableDatabase().rawQuery(
				"SELECT unread FROM service_staff WHERE service_type = ?", new String[] { type });
		c.moveToFirst();
		int unread = c.getInt(0);
		c.close();
		return unread;
	}

	/**
	 * A view with null text reads as "".
	 */
	private static String text(View parent, int id) {
		CharSequence text = ((TextView) parent.findViewById(id)).getText();
		return text == null ? "" : text.toString();
	}

	/**
	 * The assertion message is the whole URI. The MIME decoder accepts the line breaks that plain
	 * Base64 decoding would reject.
	 */
	private static byte[] dataUri(String uri, String prefix) {
		assertTrue(uri, uri.startsWith(prefix));
		return Base64.getMimeDecoder().decode(uri.substring(prefix.length()));
	}

	/** AMR-NB file bytes: the header and a few silent frames. */
	private static byte[] amr(int frames) {
		byte[] header = "#!AMR\n".getBytes();
		byte[] data = new byte[header.length + frames * 13];
		System.arraycopy(header, 0, data, 0, header.length);
		for (int i = 0; i < frames; i++)
			data[header.length + i * 13] = 0x04;
		return data;
	}

	/**
	 * The picture has one coloured row at height / 2, and the file is deleted when the JVM exits.
	 */
	private static File jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			image.setRGB(x, height / 2, 0xFF3366);
		File file = File.createTempFile("picture", ".jpg");
		file.deleteOnExit();
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/**
	 * Runs every main-looper task that is due now; it does not advance the clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Alternates idle with 25 ms sleeps until millis is reached: 1000 gives 40 rounds. A zero or
	 * negative millis only idles once.
	 */
	private static void pause(long millis) throws Exception {
		for (long waited = 0; waited < millis; waited += 25) {
			idle();
			Thread.sleep(25);
		}
		idle();
	}

	/** TestSupport.waitFor, given up to three of its rounds (the machine may be busy). */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int round = 0; round < 3 && !done.call(); round++)
			TestSupport.waitFor(done);
		assertTrue("timed out", done.call());
	}
}

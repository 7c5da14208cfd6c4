/*
 * Shows the chat history for one staff type, read from the view_service_chat query, and lets the
 * user send text, hold-to-talk voice, gallery photos and camera pictures. Each outgoing message is
 * posted to a background HandlerThread, inserted into service_chat with state 100, then passed to
 * VsdApp.send_message_to_vsapi_server; the row is then updated to state 2 with the server
 * timestamp on success, or to state 1 on failure. Broadcasts follow every insert and state change,
 * and the receivers registered while the activity is visible re-query the view and swap the
 * adapter cursor, which also clears the unread count. Recording progress reaches the UI through
 * the static myHandler, and onDestroy stops the send thread by routing a quit message through
 * mUiHandler.
 */
package com.peldatra.vsapp.chat;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.common.AppTool;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ChattingCursorActivity extends SherlockFragmentActivity {
	/**
	 * Only code mUiHandler acts on; msg.obj must carry the send-thread Handler that is to be told
	 * to quit.
	 */
	private static final int HANDLER_MSG_FINISH = 0;
	/**
	 * Handled by mHandler on the send thread, where it quits that thread's looper so no later
	 * posted work runs.
	 */
	private static final int HANDLER_MSG_QUIT_LOOPER = 100;
	private String TAG = "ChattingActivity";
	private DragListView listView;
	private ChatCursorListAdapter adapter;
	private EditText input;
	private ImageButton pictures, takePic;
	private Button sendButton;
	private Button holdToTalk;
	private ImageView recordImg, more, chatEmotion;
	/**
	 * Each flag is true while its panel is closed, so the next click on its button opens the panel
	 * and flips the flag to false.
	 */
	private boolean selectEmotion = true, selectMore = true, isRecord = true;
	private RelativeLayout holdTalkLayout;
	private LinearLayout moreLayout, emotionLayout;
	private ViewPager viewPager;
	private ImageView emotionPage1, emotionPage2;
	private InputMethodManager imm;
	private ArrayList<GridView> gridsList;
	private ChatViewPagerAdapter pagerAdapter;
	private ChatEmotionGrids chatEmotionGrids;
	protected ActionMode mActionMode;
	private RecordUtil recordUtil;
	private View recording_movement_ll; // 录音动画
	private TextView voice_recording_tips_tv; // 录音提示信息
	private ImageView voice_preasure_iv; // 录音气压图片
	/**
	 * Spinner shown from button press until MyHandler receives message 1, when it is swapped for
	 * the pressure image.
	 */
	private static ProgressBar voice_init_pb;
	/**
	 * Created in onCreate on the main thread. Being public and static, it can take messages from
	 * outside this class; handleMessage covers codes 0, 1 and GONE_LAYOUT.
	 */
	public static MyHandler myHandler;
	/**
	 * Wall-clock milliseconds at ACTION_DOWN; subtracted from endTime at ACTION_UP to get the
	 * voice length.
	 */
	private long startTime;
	private Context context;
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery pick.
	 */
	private final int INTENT_TAKE_PHOTO_FROM_CAMERA = 100;
	private final int INTENT_TAKE_PHOTO_FROM_GALLERY = 200;
	/**
	 * Set true when back or the action-mode close button closes the screen, so onDestroyActionMode
	 * also finishes the activity; reset to false when back only hides panels.
	 */
	private boolean to_finish_activity = false;
	public int staff_id = 0;
	public String staff_type;
	public String staff_name;
	public int staff_icon_resid;
	public String user_icon;
	private int message_count = 0;
	private long endTime;
	/**
	 * Set by MyHandler case 0 once a recording has been stopped and saved automatically, so the
	 * later ACTION_UP does not stop and save it a second time.
	 */
	private boolean isMaxTime = false;
	/**
	 * Set on ACTION_UP so that a late message 1 does not show the recording overlay again after
	 * the finger is lifted.
	 */
	private boolean media_record_stoping = false;
	/**
	 * Every database insert and server send is posted here, so they run off the UI thread and one
	 * at a time in posting order.
	 */
	private HandlerThread send_thread;
	private Handler mHandler;
	
	/**
	 * Bound to the main looper. The quit request it forwards is queued on the send thread behind
	 * any runnables already posted there, so those earlier sends finish before the looper stops.
	 */
	private Handler mUiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {  
	            switch (msg.what) {  
	                case HANDLER_MSG_FINISH: {
	                	Handler handler = (Handler)msg.obj;
	                	handler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER); 
                		break; 
	                }
	                default:  
	                    break;  
	            }  
	        } 
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The cast holds because registerForContextMenu(listView) is what routes long-presses
		// here; the holder is read from the row view's tag.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ChatCursorListAdapter.ViewBaseHolder holder = (ChatCursorListAdapter.ViewBaseHolder) info.targetView.getTag();
		String title = holder.user_name;
		menu.setHeaderTitle(title);

		if (holder.view_type == 0 || holder.view_type == 2) {
			title = getResources().getString(R.string.contex_menu_copy_item);
			menu.add(Menu.NONE, 1, Menu.NONE, title);
		}

		title = getResources().getString(R.string.contex_menu_delete_item);
		menu.add(Menu.NONE, 2, Menu.NONE, title);

		// 发送失败的消息可以重新发送
		if (holder.state == 1 && holder.direction == 0) {
			title = getResources().getString(R.string.contex_menu_resend_item);
			menu.add(Menu.NONE, 3, Menu.NONE, title);
		}
		Log.i(TAG, "onCreateContextMenu old_state: "+ holder.state);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info != null) {
			ChatCursorListAdapter.ViewBaseHolder holder = (ChatCursorListAdapter.ViewBaseHolder) info.targetView.getTag();

			switch (item.getItemId()) {
			case 1:
				Log.i(TAG, "FIRST ");
				copy_text_to_clipboard(holder.contents);
				break;

			case 2:
				Log.i(TAG, "FIRST + 1");
				// Runs synchronously on the UI thread, so the re-query that follows already sees
				// the row gone.
				delete_item(holder.pk_id);
				refresh_adapter();
				adapter.notifyDataSetChanged();
				break;

			case 3:
				Log.i(TAG, "FIRST + 2");
				// Runs later on the send thread; the list changes when that work broadcasts the
				// new state.
				resend_message(holder.pk_id);
				break;

			default:
				break;
			}
			return super.onContextItemSelected(item);
		} else {
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		context = this;
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The thread has to be started before getLooper() returns its looper, and before any click
		// handler can post to mHandler.
		send_thread = new HandlerThread("MQTT_HTTP_THREAD_FOR_SEND_MESSAGE");
		send_thread.start();
		mHandler = new Handler(send_thread.getLooper()){
			@Override  
			public void handleMessage(Message msg) {  
		            switch (msg.what) {  
		                case HANDLER_MSG_QUIT_LOOPER:
		                	this.getLooper().quit();
		                	break;
		                default:  
		                    break;  
		            }
			}
		};
		
		// staff_type picks the conversation shown and is stored on each outgoing row; staff_id is
		// stored in the row's id column and sent as the recipient.
		staff_id = getIntent().getIntExtra("staff_id", 0);
		staff_type = getIntent().getStringExtra("staff_type");
		staff_name = getIntent().getStringExtra("staff_name");
		staff_icon_resid = getIntent().getIntExtra("staff_icon_resid", 0);

		String where = "service_type = ? ";
		String[] args = { staff_type };

		VsdApp vsdApp = (VsdApp) getApplicationContext();
		SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
		user_icon = vsdApp.user_icon;

		// Query the database.
		Cursor cursor = db.query("view_service_chat", null, where, args, null, null, null);
		message_count = cursor.getCount();
		// The adapter owns this cursor from now on; refresh_adapter closes it when swapping in a
		// new one, and onDestroy closes whichever is current.
		adapter = new ChatCursorListAdapter(this, cursor, db);
		init();
		listView.setAdapter(adapter);
		gridsList = new ArrayList<GridView>();
		pagerAdapter = new ChatViewPagerAdapter(gridsList);
		chatEmotionGrids = new ChatEmotionGrids(context, gridsList, input);
		// Two grids, one per pager page, which matches the two indicator dots switched in
		// onPageSelected.
		chatEmotionGrids.initGrid(Expressions.emotiomImgId, Expressions.expressionImgNames);
		chatEmotionGrids.initGrid(Expressions.emotiomImgId1, Expressions.expressionImgNames1);
		recordUtil = new RecordUtil(context, recording_movement_ll);
		myHandler = new MyHandler();
		// Toggles between the hold-to-talk panel with the keyboard hidden and the text field with
		// the keyboard shown, closing the other two panels first.
		recordImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moreLayout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				if (isRecord) {
					holdTalkLayout.setVisibility(View.VISIBLE);
					recordImg.setBackgroundResource(R.drawable.bg_chat_keyboard);
					isRecord = false;
					imm.hideSoftInputFromWindow(recordImg.getWindowToken(), 0);
				} else {
					holdTalkLayout.setVisibility(View.GONE);
					recordImg.setBackgroundResource(R.drawable.bg_chat_audio);
					isRecord = true;
					input.requestFocus();
					imm.showSoftInput(input, 0);
				}
			}
		});
		// Opens or closes the emoticon panel; the keyboard and the other panels are always hidden
		// first.
		chatEmotion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holdTalkLayout.setVisibility(View.GONE);
				moreLayout.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(recordImg.getWindowToken(), 0);
				if (selectEmotion) {
					emotionLayout.setVisibility(View.VISIBLE);
					selectEmotion = false;
				} else {
					emotionLayout.setVisibility(View.GONE);
					selectEmotion = true;
				}
			}
		});
		// Any touch on the text field closes all three panels. Returning false lets the EditText
		// still handle the touch itself, placing the cursor and opening the keyboard.
		input.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				input.requestFocus();
				emotionLayout.setVisibility(View.GONE);
				moreLayout.setVisibility(View.GONE);
				holdTalkLayout.setVisibility(View.GONE);
				return false;
			}
		});
		// Any edit shows Send in place of More; afterTextChanged switches back when the field is
		// empty or whitespace only.
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				sendButton.setVisibility(View.VISIBLE);
				more.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (input.getText().toString().trim().equals("")) {
					sendButton.setVisibility(View.INVISIBLE);
					more.setVisibility(View.VISIBLE);
				}
			}
		});
		// add touch event only for volume to make a recording.
		holdToTalk.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Press starts a recording; release stops it and reads back the file of the same
				// name from the cache directory.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					isMaxTime = false;
					media_record_stoping = false;
					startTime = System.currentTimeMillis();
					recording_movement_ll.setVisibility(View.VISIBLE);
					voice_recording_tips_tv.setText(getString(R.string.chat_device_starting));
					voice_init_pb.setVisibility(View.VISIBLE);
					voice_preasure_iv.setVisibility(View.GONE);
					recordUtil.startRecording("fileRecorder", "vsd_audio.amr");
					break;
				case MotionEvent.ACTION_UP:
					// When isMaxTime is set, MyHandler has already stopped and saved this
					// recording, so the release does nothing further.
					if (!isMaxTime) {
						media_record_stoping = true;
						recordUtil.stopRecording();
						recording_movement_ll.setVisibility(View.GONE);
						endTime = System.currentTimeMillis();
						// Whole seconds, truncated: 2700 ms gives 2.7 and so 2, while 900 ms gives
						// 0, which is rejected as too short and not saved.
						int time = (int) (1.0 * (endTime - startTime) / 1000);
						if (time < 1) {
							String title = getString(R.string.duration_too_short);
							Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
							break;
						} else {
							byte[] content = get_bytes_from_file("vsd_audio.amr");
							String title = getString(R.string.voice_message_title);
							save_message_to_sqlite(title, content, "SERVICE_CHAT", "VOICE", time);
							refresh_adapter();
						}
					}
					break;
				}
				// Returning false leaves the button's own press handling in place.
				return false;
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Send is hidden before the content is checked, so an empty attempt also ends with
				// More shown and a toast.
				sendButton.setVisibility(View.GONE);
				more.setVisibility(View.VISIBLE);
				
				if ((input.getText().toString() != null) && (!input.getText().toString().trim().equals(""))) {
					String str_content = input.getText().toString();
					String title;
					// The title is at most 18 characters: a 25-character message gets its first 18
					// as title, while the duration column receives the full length, 25.
					if (str_content.length() > 18) {
						title = str_content.substring(0, 18);
					} else {
						title = str_content;
					}
					
					// Uses the platform default charset; save_message_to_sqlite and resend_message
					// decode TEXT with new String(content), which uses the same default.
					byte[] content = str_content.getBytes();
					save_message_to_sqlite(title, content, "SERVICE_CHAT", "TEXT", str_content.length());
					input.setText(null);
					// The insert is only queued on the send thread, so this refresh may not show
					// the new row yet; the broadcast sent after the insert triggers another
					// refresh.
					refresh_adapter();
				} else {
					String title = getString(R.string.content_should_not_empty);
					Toast.makeText(context, title, Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Opens or closes the panel holding the photo and camera buttons, hiding the other panels
		// and the keyboard first.
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holdTalkLayout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(recordImg.getWindowToken(), 0);
				if (selectMore) {
					moreLayout.setVisibility(View.VISIBLE);
					selectMore = false;
				} else {
					moreLayout.setVisibility(View.GONE);
					selectMore = true;
				}
			}
		});

		// Launches an image picker only if some app resolves ACTION_PICK for images; the choice
		// comes back to onActivityResult under INTENT_TAKE_PHOTO_FROM_GALLERY.
		pictures.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(intent, INTENT_TAKE_PHOTO_FROM_GALLERY);
				}
			}
		});

		// The camera writes the full photo to pic/ben_temp.jpg on external storage. Every capture
		// reuses that one file, and onActivityResult rebuilds the same path to read it.
		takePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 创建临时文件
				String saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "pic";
				File dirfile = new File(saveDir);
				if (!dirfile.exists()) {
					dirfile.mkdir();
				}

				File file = new File(dirfile, "ben_temp.jpg");
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// 拍照并把照片保存到临时文件
				Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
				if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(takePictureIntent, INTENT_TAKE_PHOTO_FROM_CAMERA);
				}
			}
		});

		// Page 0 starts selected, matching the pager's first page.
		emotionPage1.setBackgroundResource(R.drawable.page_focused);
		emotionPage2.setBackgroundResource(R.drawable.page_unfocused);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					emotionPage1.setBackgroundResource(R.drawable.page_focused);
					emotionPage2.setBackgroundResource(R.drawable.page_unfocused);
					break;
				case 1:
					emotionPage1.setBackgroundResource(R.drawable.page_unfocused);
					emotionPage2.setBackgroundResource(R.drawable.page_focused);
					break;
				default:
					break;
				}
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// Without this call, long-pressing a row would not open onCreateContextMenu.
		this.registerForContextMenu(listView);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case INTENT_TAKE_PHOTO_FROM_CAMERA:
				String saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "pic";
				File file = new File(saveDir, "ben_temp.jpg");
				send_camera_picture(file.getAbsolutePath());
				break;
			case INTENT_TAKE_PHOTO_FROM_GALLERY:
				Uri uri = data.getData();
				send_photo(uri);
				break;
			}
		} else {
			Log.i(TAG, "cancel cancel cancel ");
		}
	}

	/**
	 * Binds every view field; it has to run after setContentView and before any of these fields is
	 * used.
	 */
	private void init() {
		listView = (DragListView) findViewById(R.id.chat_list);
		recordImg = (ImageView) findViewById(R.id.chat_record);
		sendButton = (Button) findViewById(R.id.chat_send);
		holdToTalk = (Button) findViewById(R.id.chat_hold_totalk);
		more = (ImageView) findViewById(R.id.chat_more);
		pictures = (ImageButton) findViewById(R.id.chat_more_pic);
		takePic = (ImageButton) findViewById(R.id.chat_more_take_pic);
		chatEmotion = (ImageView) findViewById(R.id.chat_emotion);
		input = (EditText) findViewById(R.id.chat_content);
		holdTalkLayout = (RelativeLayout) findViewById(R.id.chat_hold);
		moreLayout = (LinearLayout) findViewById(R.id.chat_select);
		emotionLayout = (LinearLayout) findViewById(R.id.chat_select_emotion);
		viewPager = (ViewPager) findViewById(R.id.chat_viewpager);
		emotionPage1 = (ImageView) findViewById(R.id.page0_select);
		emotionPage2 = (ImageView) findViewById(R.id.page1_select);
		recording_movement_ll = findViewById(R.id.recording_movement_ll); // 录音动画
		voice_preasure_iv = (ImageView) findViewById(R.id.voice_preasure_iv); // 录音气压图片
		voice_recording_tips_tv = (TextView) findViewById(R.id.voice_recording_tips_tv); // 录音提示信息
		voice_init_pb = (ProgressBar) findViewById(R.id.voice_init_pb);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (holdTalkLayout.getVisibility() == View.VISIBLE || moreLayout.getVisibility() == View.VISIBLE || emotionLayout.getVisibility() == View.VISIBLE
					|| getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
				// 隐藏录音手势、更多、表情界面
				myHandler.sendEmptyMessage(MyHandler.GONE_LAYOUT);
				to_finish_activity = false;
			} else {
				to_finish_activity = true;
				this.finish();
				mActionMode = null;
			}
		} else {
			if (!getSherlock().dispatchKeyEvent(event)) {
				return super.dispatchKeyEvent(event);
			}
		}
		return true;
	}

	@SuppressLint("HandlerLeak")
	public class MyHandler extends Handler {
		public static final int GONE_LAYOUT = 1001;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GONE_LAYOUT:
				// 隐藏录音手势、更多、表情界面
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				moreLayout.setVisibility(View.GONE);
				emotionLayout.setVisibility(View.GONE);
				holdTalkLayout.setVisibility(View.GONE);
				break;
			case 0:
				recordUtil.stopRecording();
				recording_movement_ll.setVisibility(View.GONE);

				byte[] content = get_bytes_from_file("vsd_audio.amr");
				// The duration is stored as a fixed 60 rather than a measured value, and the title
				// is a literal string rather than the voice_message_title resource used on
				// release.
				save_message_to_sqlite("Voice message...", content, "SERVICE_CHAT", "VOICE", 60);
				refresh_adapter();
				isMaxTime = true;
				break;
			case 1:
				// A message 1 that arrives after ACTION_UP would otherwise reopen the overlay for
				// a recording already stopped.
				if (!media_record_stoping) {
					recording_movement_ll.setVisibility(View.VISIBLE);
					voice_init_pb.setVisibility(View.GONE);
					voice_preasure_iv.setVisibility(View.VISIBLE);
					// Levels go 0, 2500, 5000, 7500 and 10000 in one pass, so the drawable ends at
					// 10000, the highest Drawable level.
					for (int i = 0; i < 5; i++) {
						// 依次设置音量图片的级别
						Drawable d = voice_preasure_iv.getDrawable();
						d.setLevel(i * 2500);
					}
					voice_recording_tips_tv.setText(getString(R.string.chat_device_recording));
					recordUtil.start_amplitude_timer();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		adapter.getCursor().close();
		Message msg = new Message();   
		msg.what = HANDLER_MSG_FINISH;
		msg.obj = mHandler;  
		mUiHandler.sendMessage(msg);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * The action mode, started in onStart, serves as this screen's title bar and shows staff_name.
	 * Its delete item removes every service_chat row for the current staff_type. Closing the mode
	 * finishes the activity only when to_finish_activity was set.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		// Called when the action mode is created; startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.message_contextual_acb, menu);
			return true;
		}

		// Called each time the action mode is shown. Always called after
		// onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			Log.i(TAG, "onPrepareActionMode");
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			VsdApp vsdApp = (VsdApp) getApplicationContext();
			SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
			String where = "service_type = ? ";
			String[] args = { staff_type + "" };
			switch (item.getItemId()) {
			case R.id.menu_item_edit:
				break;
			case R.id.menu_message_item_delete:
				// Delete all the messages from the selected staff
				db.beginTransaction();
				try {
					db.delete("service_chat", where, args);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				// refresh_adapter re-queries the view, so the now-empty conversation appears.
				adapter.notifyDataSetChanged();
				refresh_adapter();
				break;
			default:
				Log.i("com.peldatra.vsapp.MqttService", "InformMessageListActivity: onActionItemClcked default.... ");
				break;
			}
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			if (to_finish_activity) {
				ChattingCursorActivity.this.finish();
			}
			to_finish_activity = false;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		mActionMode = startActionMode(mActionModeCallback);
		mActionMode.setTitle(staff_name);
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		refresh_adapter();
		// Looks up the platform's action-mode close button by name in the android package; when it
		// is not found, the null check skips this hook and the button falls back to
		// onDestroyActionMode.
		int doneButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
		View doneButton = findViewById(doneButtonId);
		if (doneButton != null) {
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChattingCursorActivity.this.to_finish_activity = true;
					ChattingCursorActivity.this.mActionMode = null;
					ChattingCursorActivity.this.finish();
				}
			});
		}

		registerReceiver(mMessageReceiver, new IntentFilter("com.peldatra.vsapp.MQTT_NEW_MESSAGE"));
		registerReceiver(mDeleteReceiver, new IntentFilter("YVDA_DELETE_A_MESSAGE_ACTION"));
		registerReceiver(mUpdateMessageStateReceiver, new IntentFilter("com.peldatra.vsapp.MQTT_UPDATE_MESSAGE_STATE"));
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		registerReceiver(mMessageReceiver, new IntentFilter("com.peldatra.vsapp.MQTT_NEW_MESSAGE"));
		registerReceiver(mDeleteReceiver, new IntentFilter("YVDA_DELETE_A_MESSAGE_ACTION"));
		registerReceiver(mUpdateMessageStateReceiver, new IntentFilter("com.peldatra.vsapp.MQTT_UPDATE_MESSAGE_STATE"));

		refresh_adapter();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mDeleteReceiver);
		unregisterReceiver(mMessageReceiver);
		unregisterReceiver(mUpdateMessageStateReceiver);
		adapter.release_playing();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nm.cancelAll();
		super.onPause();
	}

	/**
	 * Predicts the _id of the next service_chat insert from sqlite_sequence, which records the
	 * last AUTOINCREMENT id issued per table: seq 41 gives 42. With no sequence row yet it returns
	 * 1. The send-thread callers read it just before their own insert and later use it to find the
	 * row again.
	 */
	long get_message_sequence_num() {
		VsdApp vsdApp = (VsdApp) getApplicationContext();
		SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();

		String where = "name=?";
		String[] args = { "service_chat" };
		long count = 0;

		Cursor cursor = db.query("sqlite_sequence", null, where, args, null, null, null);
		while (cursor.moveToNext()) {
			count = cursor.getLong(cursor.getColumnIndex("seq"));
		}
		cursor.close();
		return count + 1;
	}

	/**
	 * Re-queries the view for the current staff_type and swaps the new cursor into the adapter. It
	 * then sets unread to 0 for that staff type, resets the app-wide message count, and broadcasts
	 * MQTT_MESSAGE_RECEIVED. None of the three receivers here listens for that action, so the
	 * broadcast does not bring the refresh back to this screen.
	 */
	private void refresh_adapter() {
		VsdApp vsdApp = (VsdApp) getApplicationContext();
		SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
		String where = "service_type=? ";
		String[] args = { staff_type };

		Cursor cursor = db.query("view_service_chat", null, where, args, null, null, null);
		// swapCursor hands back the previous cursor, which is closed here.
		adapter.swapCursor(cursor).close();
		adapter.notifyDataSetChanged();

		ContentValues values = new ContentValues();
		values.put("unread", 0);

		db.beginTransaction();
		try {
			db.update("service_staff", values, where, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		((VsdApp) getApplication()).mMessageNum = 0;
		Intent intent = new Intent("com.peldatra.vsapp.MQTT_MESSAGE_RECEIVED");
		sendBroadcast(intent);
	}

	/**
	 * Posts the whole save-and-send sequence to the send thread. The row is inserted with state
	 * 100 and a broadcast refreshes the list. The content is then turned into the server payload:
	 * VOICE and IMAGE become base64 data URIs, TEXT is decoded back to a string, and any other
	 * media type sends null.
	 */
	private void save_message_to_sqlite(final String title, final byte[] content, final String message_category, final String media_type, final int duration) {
		// save to local sqlite
		mHandler.post(new Runnable() {
			public void run() {
				VsdApp vsdApp = (VsdApp) getApplicationContext();
				SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
				ContentValues values = new ContentValues();
				// Read before the insert, so it is the _id the insert produces, and it is used
				// after the send to update that same row.
				long pk_id = get_message_sequence_num();
				// Seconds since the epoch, the unit the server timestamp replaces.
				long timestamp = System.currentTimeMillis() / 1000;
				values.put("id", staff_id);
				values.put("service_type", staff_type);
				values.put("direction", 0); // 0: send, 1: receive
				values.put("title", title);
				values.put("message_content", content);
				values.put("media_type", media_type);
				values.put("duration", duration);
				values.put("timestamp", timestamp); // to be update
				values.put("state", 100);

				db.beginTransaction();
				try {
					db.insert("service_chat", BaseColumns._ID, values);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				Intent intent = new Intent("com.peldatra.vsapp.MQTT_UPDATE_MESSAGE_STATE");
				intent.putExtra("MQTT_MESSAGE_ARRIVED", true);
				context.sendBroadcast(intent);

				String content64 = null;
				if (media_type.equals("VOICE")) {
					content64 = "data:audio/amr;base64," + AppTool.ByteArrayToBase64(content);
				} else if (media_type.equals("IMAGE")) {
					String image_base64 = AppTool.ByteArrayToBase64(content);
					content64 = "data:image/jpeg;base64," + image_base64;
				} else if (media_type.equals("TEXT")) {
					content64 = new String(content);
				}

				send_message_to_vsapi_server(pk_id, staff_id, staff_type, message_category, media_type, title, content64, duration, timestamp);
			}
		});
	}

	/**
	 * Reads a file in the cache directory and returns its base64 text, or null when the file
	 * cannot be opened or read. The buffer is sized by available() and filled by a single read
	 * call.
	 */
	public String get_base64_from_file(String fileName) {
		String result = null;
		File f = getCacheDir();
		if (!f.exists()) {
			f.mkdir();
		}

		File file = new File(f, fileName);
		try {
			BufferedInputStream buf_stream = new BufferedInputStream(new FileInputStream(file));
			int length = buf_stream.available();
			byte[] buffer = new byte[length];
			buf_stream.read(buffer, 0, length);
			result = AppTool.ByteArrayToBase64(buffer);
			// 关闭文件流
			buf_stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same read as get_base64_from_file but returns the raw bytes, or null when the file cannot be
	 * opened or read; the voice paths use it on the recording file.
	 */
	public byte[] get_bytes_from_file(String fileName) {
		byte[] buffer = null;
		File f = getCacheDir();
		if (!f.exists()) {
			f.mkdir();
		}

		File file = new File(f, fileName);
		try {
			BufferedInputStream buf_stream = new BufferedInputStream(new FileInputStream(file));
			int length = buf_stream.available();
			buffer = new byte[length];
			buf_stream.read(buffer, 0, length);
			// 关闭文件流
			buf_stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * First decodes only the bounds to choose a sample size, then decodes the image scaled down,
	 * compresses it as JPEG at quality 50, writes it to save_path and returns its base64. Returns
	 * null if writing fails.
	 */
	public String get_base64_from_image_file(String fileName, String save_path) {
		String result = null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		int be = 1;
		// Landscape images are measured against 1366 px of width, portrait and square ones against
		// 768 px of height, with a floor of 1. A 4000x3000 image gives 2; a 3000x4000 one gives 5,
		// which the decoder rounds down to a power of two, 4.
		if (options.outHeight < options.outWidth) {
			be = (int) (options.outWidth / (float) (1366));
			if (be <= 1) {
				be = 1;
			}
		} else {
			be = (int) (options.outHeight / (float) (768));
			if (be <= 1) {
				be = 1;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = be;
		Bitmap thumbnail_bitmap = BitmapFactory.decodeFile(fileName, options);
		byte[] bitmapBytes;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			thumbnail_bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			baos.flush();
			baos.close();
			bitmapBytes = baos.toByteArray();

			File sf = new File(save_path);
			FileOutputStream os = new FileOutputStream(sf);
			os.write(bitmapBytes);
			os.close();
			result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same sample-size rule as get_base64_from_image_file and returns JPEG bytes at
	 * quality 50. A null return means the path could not be decoded as an image; both picture
	 * senders then stop without writing a row.
	 */
	public byte[] get_normal_image_from_image_file(String fileName) {
		byte[] bitmapBytes = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileName, options);
		
		Log.i(TAG, "0000 get normal image outMimeType: " + options.outMimeType);

		int be = 1;
		if (options.outHeight < options.outWidth) {
			be = (int) (options.outWidth / (float) (1366));
			if (be <= 1) {
				be = 1;
			}
		} else {
			be = (int) (options.outHeight / (float) (768));
			if (be <= 1) {
				be = 1;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = be;
		Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
		Log.i(TAG, "1111 get normal image outMimeType: " + options.outMimeType);
		if (bitmap == null) // missing or not an image
			return null;

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
			baos.flush();
			baos.close();
			bitmapBytes = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmapBytes;
	}

	/**
	 * Runs on the send thread and blocks on VsdApp's server call. A positive server timestamp
	 * marks the row state 2 and replaces its local timestamp; anything else marks it state 1,
	 * which enables Resend in the context menu. The broadcast lets the open list show the outcome.
	 */
	private void send_message_to_vsapi_server(final long pk_id, int to_id, String to_type, String message_category, String media_type, String title, String content, int duration, long timestamp) {
		VsdApp vsdApp = (VsdApp) context.getApplicationContext();
		String where = "_id=? ";
		String[] args = { pk_id + "" };

		long server_timestamp = vsdApp.send_message_to_vsapi_server(to_id, to_type, message_category, media_type, title, content, duration, timestamp);

		SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
		ContentValues values = new ContentValues();
		if (server_timestamp > 0) {
			values.put("state", 2);
			values.put("timestamp", server_timestamp);
		} else {
			values.put("state", 1);
		}

		db.beginTransaction();
		try {
			db.update("service_chat", values, where, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Intent intent = new Intent("com.peldatra.vsapp.MQTT_UPDATE_MESSAGE_STATE");
		intent.putExtra("MQTT_MESSAGE_ARRIVED", true);
		context.sendBroadcast(intent); // 信息到达后更新界面
	}

	/**
	 * A file Uri yields its path directly; a content Uri is looked up in the MediaStore DATA
	 * column. Other schemes, or a query that returns no cursor, give null.
	 */
	private String getPathFromUri(Uri uri) {
		String path = null;
		if ("file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else if ("content".equals(uri.getScheme())) {
			ContentResolver contentResolver = this.getContentResolver();
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cr = contentResolver.query(uri, projection, null, null, null);
			if (cr != null) {
				int column_index = cr.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cr.moveToFirst();
				path = cr.getString(column_index);
				cr.close();
			}
		}
		return path;
	}

	/**
	 * Resolves and decodes the picked image on the send thread, then follows the same insert,
	 * broadcast and send sequence as save_message_to_sqlite with media type IMAGE and duration 0.
	 */
	private void send_photo(final Uri uri) {
		Log.e(TAG, "send_photo URL: " + uri.toString());
		mHandler.post(new Runnable() {
			public void run() {
				VsdApp vsdApp = (VsdApp) getApplicationContext();
				SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
				ContentValues values = new ContentValues();

				String path = getPathFromUri(uri);
				// When no path can be resolved, or it holds no image, nothing is inserted or sent.
				if (path != null) {
					File file = new File(path);
					if (!file.exists()) {
						Log.i(TAG, "Not exits 文件：" + file.getPath());
					} else {
						int size = (int) file.length();
					}

					// Both the raw JPEG bytes and their data-URI form are kept: the bytes go into
					// the row, the data URI goes to the server.
					byte[] content = get_normal_image_from_image_file(path);
					if (content == null)
						return;
					String content64 = "data:image/jpeg;base64," + AppTool.ByteArrayToBase64(content);

					long pk_id = get_message_sequence_num();
					long timestamp = System.currentTimeMillis() / 1000;
					String title = getString(R.string.photo_message_title);
					String message_category = "SERVICE_CHAT";
					String media_type = "IMAGE";
					int duration = 0;

					values.put("id", staff_id);
					values.put("service_type", staff_type);
					values.put("direction", 0); // 0: send, 1: receive
					values.put("title", title);
					values.put("message_content", content);
					values.put("media_type", media_type);
					values.put("duration", duration);
					values.put("timestamp", timestamp); // to be update
					values.put("state", 100);

					db.beginTransaction();
					try {
						db.insert("service_chat", BaseColumns._ID, values);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					Intent intent = new Intent("com.peldatra.vsapp.MQTT_UPDATE_MESSAGE_STATE");
					intent.putExtra("MQTT_MESSAGE_ARRIVED", true);
					context.sendBroadcast(intent);

					send_message_to_vsapi_server(pk_id, staff_id, staff_type, message_category, media_type, title, content64, duration, timestamp);
				}
			}
		});
	}

	/**
	 * Same sequence as send_photo, starting from the camera's output file path rather than a Uri.
	 */
	private void send_camera_picture(final String path) {
		mHandler.post(new Runnable() {
			public void run() {
				VsdApp vsdApp = (VsdApp) getApplicationContext();
				SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
				ContentValues values = new ContentValues();

				byte[] content = get_normal_image_from_image_file(path);
				if (content == null)
					return;
				String content64 = "data:image/jpeg;base64," + AppTool.ByteArrayToBase64(content);
				long pk_id = get_message_sequence_num();
				long timestamp = System.currentTimeMillis() / 1000;
				String title = getString(R.string.photo_message_title);
				String message_category = "SERVICE_CHAT";
				String media_type = "IMAGE";
				int duration = 0;

				values.put("id", staff_id);
				values.put("service_type", staff_type);
				values.put("direction", 0); // 0: send, 1: receive
				values.put("title", title);
				values.put("message_content", content);
				values.put("media_type", media_type);
				values.put("duration", duration);
				values.put("timestamp", timestamp); // to be update
				values.put("state", 100);

				db.beginTransaction();
				try {
					db.insert("service_chat", BaseColumns._ID, values);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				Intent intent = new Intent("com.peldatra.vsapp.MQTT_UPDATE_MESSAGE_STATE");
				intent.putExtra("MQTT_MESSAGE_ARRIVED", true);
				context.sendBroadcast(intent);

				send_message_to_vsapi_server(pk_id, staff_id, staff_type, message_category, media_type, title, content64, duration, timestamp);
			}
		});
	}

	/**
	 * Writes the bytes to the voice directory on external storage, creating the directory and the
	 * file when absent; I/O errors are only printed.
	 */
	private void saveFile(String filename, byte[] content) {
		String saveDir = Environment.getExternalStorageDirectory().getPath() + File.separator + "voice";
		File dirfile = new File(saveDir);
		if (!dirfile.exists()) {
			dirfile.mkdir();
		}

		File file = new File(dirfile, filename);
		FileOutputStream fos;
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			fos = new FileOutputStream(file);
			try {
				fos.write(content);
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Places the text on the clipboard as a plain-text clip with no label.
	 */
	private void copy_text_to_clipboard(String content) {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		ClipData clipData = ClipData.newPlainText(null, content);
		clipboardManager.setPrimaryClip(clipData);
	}

	/**
	 * Deletes one service_chat row by _id within a transaction, synchronously on the calling
	 * thread.
	 */
	private void delete_item(long pk_id) {
		VsdApp vsdApp = (VsdApp) context.getApplicationContext();
		SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
		String where = "_id = ? ";
		String[] args = { String.valueOf(pk_id) };
		db.beginTransaction();
		try {
			db.delete("service_chat", where, args);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * On the send thread, reloads a stored message by _id, marks it state 100 with a fresh
	 * timestamp and sends it again under the same pk_id, so the result updates the original row
	 * rather than adding one. If the row no longer exists, nothing is sent.
	 */
	private void resend_message(final long pk_id) {
		mHandler.post(new Runnable() {
			public void run() {
				String where = "_id = ? ";
				String[] args = { String.valueOf(pk_id) };

				VsdApp vsdApp = (VsdApp) getApplicationContext();
				SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();

				Cursor cursor = db.query("view_service_chat", null, where, args, null, null, null);
				if (cursor.moveToFirst()) {
					String title = cursor.getString(cursor.getColumnIndex("title"));
					cursor.getString(cursor.getColumnIndex("service_type"));
					String media_type = cursor.getString(cursor.getColumnIndex("media_type"));
					int duration = cursor.getInt(cursor.getColumnIndex("duration"));
					cursor.getInt(cursor.getColumnIndex("state"));
					String message_category = "SERVICE_CHAT";
					long timestamp = System.currentTimeMillis() / 1000;

					String content64 = null;
					// The content is read in pieces by get_content rather than taken from this
					// cursor.
					byte[] content = get_content(pk_id);
					if (media_type.equals("VOICE")) {
						content64 = "data:audio/amr;base64," + AppTool.ByteArrayToBase64(content);
					} else if (media_type.equals("IMAGE")) {
						String image_base64 = AppTool.ByteArrayToBase64(content);
						content64 = "data:image/jpeg;base64," + image_base64;
					} else if (media_type.equals("TEXT")) {
						content64 = new String(content);
					}

					// 将原消息标记为发送中
					ContentValues values = new ContentValues();
					values.put("state", 100);
					values.put("timestamp", timestamp);
					db.beginTransaction();
					try {
						db.update("service_chat", values, where, args);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					Intent intent = new Intent("com.peldatra.vsapp.MQTT_UPDATE_MESSAGE_STATE");
					intent.putExtra("MQTT_MESSAGE_ARRIVED", true);
					context.sendBroadcast(intent);

					send_message_to_vsapi_server(pk_id, staff_id, staff_type, message_category, media_type, title, content64, duration, timestamp);
				}
				cursor.close();
			}
		});
	}

	/**
	 * Reads a message_content blob in 640 KiB pieces with substr, which counts blob bytes from 1,
	 * keeping each result small enough for a CursorWindow. For a 1,500,000-byte blob the offsets
	 * are 1, 655361 and 1310721, and the last piece is 189,280 bytes, copied at index offset-1. A
	 * length of 0 returns an empty array without running any piece query.
	 */
	public byte[] get_content(long pk_id) {
		VsdApp vsdApp = (VsdApp) getApplicationContext();
		SQLiteDatabase db = vsdApp.getDbHelper().getWritableDatabase();
		String[] args = { pk_id + "" };
		String sql_stmt = "SELECT length(message_content) as len FROM service_chat WHERE _id=? ";

		Cursor len_cursor = db.rawQuery(sql_stmt, args);
		int size = 0;
		while (len_cursor.moveToNext()) {
			size = len_cursor.getInt(len_cursor.getColumnIndex("len"));
		}
		len_cursor.close();

		// 分块读取大字段
		final int WINDOW_SZIE = 640 * 1024;
		byte[] text_buff = new byte[size];
		for (int offset = 1; offset <= size;) {

			sql_stmt = "SELECT substr(message_content, ?, ?) as text_buff FROM service_chat WHERE _id=? ";
			args = new String[] { offset + "", WINDOW_SZIE + "", pk_id + "" };

			Cursor cursor = db.rawQuery(sql_stmt, args);
			while (cursor.moveToNext()) {
				byte[] buff = cursor.getBlob(cursor.getColumnIndex("text_buff"));
				System.arraycopy(buff, 0, text_buff, offset - 1, buff.length);
			}
			offset = offset + WINDOW_SZIE;
			cursor.close();
		}
		return text_buff;
	}

	/**
	 * Refreshes the list only when the MQTT_MESSAGE_ARRIVED extra is true. Receivers registered
	 * this way run on the main thread, which is where refresh_adapter touches the adapter.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean MQTT_MESSAGE_ARRIVED = intent.getBooleanExtra("MQTT_MESSAGE_ARRIVED", false);
			if (MQTT_MESSAGE_ARRIVED) {
				refresh_adapter();
			}
		}
	};

	/**
	 * Catches the state broadcasts sent by this screen's own send path, after each insert and each
	 * server reply, as well as any from elsewhere that carry the same extra.
	 */
	private final BroadcastReceiver mUpdateMessageStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean MQTT_MESSAGE_ARRIVED = intent.getBooleanExtra("MQTT_MESSAGE_ARRIVED", false);
			if (MQTT_MESSAGE_ARRIVED) {
				refresh_adapter();
			}
		}
	};

	/**
	 * Refreshes only when the YVDA_MESSAGE_BE_DELETED extra is true; a broadcast without it leaves
	 * the list as is.
	 */
	private final BroadcastReceiver mDeleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean message_deleted = intent.getBooleanExtra("YVDA_MESSAGE_BE_DELETED", false);
			if (message_deleted) {
				refresh_adapter();
			}
		}
	};
}

/*
 * Records microphone audio to a file in the app's cache directory, plays audio files back and
 * drives a voice-level drawable. The recorder, context and views are static, so each new instance
 * replaces them for every caller, and the constructor must run before startRecording or
 * updateMicStatus. startRecording configures and starts the recorder, then signals
 * ChattingCursorActivity.myHandler: what 1 about half a second after a successful start, what 0
 * when the duration limit is hit. stopRecording cancels the timer set up by start_amplitude_timer
 * and stops the recorder.
 */
package com.peldatra.vsapp.chat;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peldatra.vsapp.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordUtil{
	private static String TAG = "RecorderUtil";
	private static MediaRecorder mRecorder = null;
	private MediaPlayer mPlayer = null;
	private static Context context;
	private static View recording_movement_ll;
	private static TextView voice_recording_tips_tv;
	private static ImageView voice_preasure_iv;
	private static ProgressBar voice_init_pb;
	public final long MAX_TIME = 60;
	
	public RecordUtil(Context context, View recording_movement_ll) {
		mRecorder = new MediaRecorder();
		mPlayer = new MediaPlayer();
		RecordUtil.context = context;
		RecordUtil.recording_movement_ll = recording_movement_ll;
		voice_preasure_iv = (ImageView)recording_movement_ll.findViewById(R.id.voice_preasure_iv);
		voice_recording_tips_tv = (TextView)recording_movement_ll.findViewById(R.id.voice_recording_tips_tv);
		voice_init_pb = (ProgressBar)recording_movement_ll.findViewById(R.id.voice_init_pb);
	}

	public void startRecording(String path, String name){
		// 创建语音文件夹
		File dir = context.getCacheDir();
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = new File(dir, name);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			Log.i(TAG,"创建语音文件："+file.getPath());
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// reset returns the shared recorder to its initial state so it can be configured again for
		// each new recording.
		mRecorder.reset();
		// 设置音频录入源
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置音频输出格式
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		// 设置音频编码方式
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
					ChattingCursorActivity.myHandler.sendEmptyMessage(0);
				}
			}
		});
		// 设置输出文件
		mRecorder.setOutputFile(file.getAbsolutePath());
		// 60 seconds becomes 60000 ms; reaching it triggers the info listener above.
		mRecorder.setMaxDuration((int)MAX_TIME * 1000);
		try {
			mRecorder.prepare();
			mRecorder.start();
			RecordUtil.updateMicStatus();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.e(TAG, "\u032cmRecorder.star failure");
			return; // not recording: no started message
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "\u032cmRecorder.prerare failure");
			return;
		}

		startTimerForStarMediaRecord();

	}

	public void stopRecording() {


		if(get_amplitude_timer != null){
			get_amplitude_timer.cancel();
			get_amplitude_timer = null;
		}

		if (mRecorder != null) {
			try{
				// stop throws a RuntimeException when the recorder is not running or captured no
				// data; catching it lets stopRecording be called in those cases without crashing.
				mRecorder.stop();
			}catch(RuntimeException ex){

			}
		}
	}

	public void startPlaying(String path) {
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
		try {
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopPlaying() {
		if (mPlayer != null) {
			// Releasing and nulling the player makes the next startPlaying allocate a new one.
			mPlayer.release();
			mPlayer = null;
		}
	}

	//用于实时刷新音量大小
	public static void updateMicStatus() {
		if (mRecorder != null) {
			// Maps peak amplitude to a drawable level in 0..10000: amplitude 32767 gives ratio
			// 0.6325, db 70.0, level 10145, clamped to 10000; amplitude 0 gives log10(0) =
			// -infinity, which casts to Integer.MIN_VALUE and clamps to 0.
			double ratio = mRecorder.getMaxAmplitude()/ 51805.5336;
			double db = 0;// 分贝

			db = 20 * Math.log10(ratio / 0.0002);
				 int level = (int)(10000 * db / 69);
				 if(level > 10000){
					 level = 10000;
				 }
				 if(level < 0){
					 level = 0;
				 }
				 RecordUtil.voice_preasure_iv.getDrawable().setLevel(level);
		}
	}

	public static final Handler mHandler = new Handler();
	public static Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	private Timer get_amplitude_timer = null;
	public void start_amplitude_timer()
	{
		get_amplitude_timer = new Timer();
		// First tick after 300 ms, then every 200 ms; each tick posts through mHandler so the
		// drawable is updated on that Handler's looper thread, not the Timer thread.
		get_amplitude_timer.schedule(new TimerTask() {
			public void run() {
				mHandler.post(mUpdateMicStatusTimer);
			}
		}, 300, 200);

	}

	private void startTimerForStarMediaRecord(){
		final Timer mTimer = new Timer();
		// The task cancels its own Timer on the first run, so message 1 is sent once, 500 ms after
		// start.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ChattingCursorActivity.myHandler.sendEmptyMessage(1);
				mTimer.cancel();


			}
		}, 500, 1000);
	}
}

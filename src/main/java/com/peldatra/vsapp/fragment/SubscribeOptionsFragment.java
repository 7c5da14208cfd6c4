/*
 * Shows eight subscription checkboxes filled from the app's sub_opts, plus an apply button that
 * fetches the customer service staff list on a short-lived background thread. onCreateView
 * inflates the layout and creates the view holder, then onStart looks up the views through the
 * activity and copies app state into them. A click on apply starts a HandlerThread, posts the
 * fetch to it, and on completion sends FINISH to the UI handler carrying the worker's handler,
 * which replies with QUIT_LOOPER so the worker's looper quits and its thread ends. save_subopts
 * writes the checkbox states back to sub_opts and persists them through the app.
 */
package com.peldatra.vsapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;

public class SubscribeOptionsFragment extends Fragment {

	/**
	 * Created in onCreateView and filled in onStart; null until the view has been created.
	 */
	private SubOptsViewHolder sub_view_holder = null;
	private static final int HANDLER_MSG_PASSWORD_ERROR = 2;
	private static final int HANDLER_MSG_NETWORK_ERROR = 3;
	/**
	 * FINISH is handled by mUiHandler and QUIT_LOOPER by the worker handler; the two sets of codes
	 * do not overlap.
	 */
	private static final int HANDLER_MSG_FINISH = 0;
	
private static final int HANDLER_MSG_GET_TOPIC_LIST_COMPLETED = 1;
	
	private static final int HANDLER_MSG_QUIT_LOOPER = 100;
	private Handler mHandler;
	/**
	 * The no-argument constructor binds this handler to the looper of the thread that builds the
	 * fragment.
	 */
	private Handler mUiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case HANDLER_MSG_FINISH:
				// Targets the handler of the get_customer_staff_list call that sent it.
				((Handler) msg.obj).sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.subscribe_options, container,
				false);
		getActivity().setTitle(R.string.title_subscribe_option);
		
		sub_view_holder = new SubOptsViewHolder();
		
		return rootView;
	}
	@Override
	public void onStart() {
			super.onStart();
			// Runs on every start, so the boxes are reset from app state each time, and it must
			// precede the listener setup because it assigns bt_apply.
			init_subopts_view();
	        sub_view_holder.bt_apply.setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) {
					Log.i("SubscribeOptionsFragment", "onClick.....");
					get_customer_staff_list(100);
				}
			});
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void init_subopts_view() {
		// Looked up in the whole activity hierarchy, which holds the fragment's inflated layout by
		// the time onStart runs.
		sub_view_holder.cb_ad = (CheckBox)getActivity().findViewById(R.id.ad_check);
		sub_view_holder.cb_event = (CheckBox)getActivity().findViewById(R.id.event_check);
		sub_view_holder.cb_miss = (CheckBox)getActivity().findViewById(R.id.miss_check);
		sub_view_holder.cb_upload = (CheckBox)getActivity().findViewById(R.id.upload_check);
		sub_view_holder.cb_timeout = (CheckBox)getActivity().findViewById(R.id.timeout_check);
		sub_view_holder.cb_impact = (CheckBox)getActivity().findViewById(R.id.impact_check);
		sub_view_holder.cb_lowbattery = (CheckBox)getActivity().findViewById(R.id.lowbattery_check);
		sub_view_holder.cb_summary = (CheckBox)getActivity().findViewById(R.id.summary_check);
		sub_view_holder.bt_apply = (Button)getActivity().findViewById(R.id.apply_button);
		refresh_subopts_view();
	}
	
	/**
	 * All eight fields are copied before save_subscribe_options, so one save persists a complete
	 * set.
	 */
	public void save_subopts() {
		VsdApp app = (VsdApp)getActivity().getApplication();
		app.sub_opts.ad = sub_view_holder.cb_ad.isChecked();
		app.sub_opts.event = sub_view_holder.cb_event.isChecked();
		app.sub_opts.miss = sub_view_holder.cb_miss.isChecked();
		app.sub_opts.upload = sub_view_holder.cb_upload.isChecked();
		app.sub_opts.timeout = sub_view_holder.cb_timeout.isChecked();
		app.sub_opts.impact = sub_view_holder.cb_impact.isChecked();
		app.sub_opts.lowbattery = sub_view_holder.cb_lowbattery.isChecked();
		app.sub_opts.summary = sub_view_holder.cb_summary.isChecked();
		app.save_subscribe_options();
	}
	
	public void refresh_subopts_view() {
		VsdApp app = (VsdApp)getActivity().getApplication();
		sub_view_holder.cb_ad.setChecked(app.sub_opts.ad);
		sub_view_holder.cb_event.setChecked(app.sub_opts.event);
		sub_view_holder.cb_miss.setChecked(app.sub_opts.miss);
		sub_view_holder.cb_upload.setChecked(app.sub_opts.upload);
		sub_view_holder.cb_timeout.setChecked(app.sub_opts.timeout);
		sub_view_holder.cb_impact.setChecked(app.sub_opts.impact);
		sub_view_holder.cb_lowbattery.setChecked(app.sub_opts.lowbattery);
		sub_view_holder.cb_summary.setChecked(app.sub_opts.summary);
	}
	
	public void get_customer_staff_list(int user_id) {
		HandlerThread thread = 
				new HandlerThread("VSAPP_HTTP_THREAD_FOR_GET_CUSTOMOER_SERVICE_STAFF_LIST");
		// The thread must be started before getLooper(), which waits until the thread's looper
		// exists.
		thread.start();
		// Each call replaces mHandler with a new thread's handler; the final copy keeps this
		// call's handler for the Runnable and the FINISH message.
		final Handler handler = mHandler = new Handler(thread.getLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_MSG_QUIT_LOOPER:
					// Quitting the looper lets the HandlerThread's run method return, ending the
					// thread.
					getLooper().quit();
				default:
					break;
				}
			}
		};
		
		// Fetch the staff list off the UI thread, then let the UI handler stop the looper
		final VsdApp app = (VsdApp)getActivity().getApplication();
		mHandler.post(new Runnable() {
			public void run() {
				app.get_customer_staff_list(100);
				// The worker's handler travels as msg.obj, so the UI handler stops this call's
				// thread even if a later click has replaced mHandler.
				mUiHandler.obtainMessage(HANDLER_MSG_FINISH, handler).sendToTarget();
			}
		});
	}
	
	public class SubOptsViewHolder {
		public CheckBox cb_ad;
		public CheckBox cb_event;
		public CheckBox cb_miss;
		public CheckBox cb_upload;
		public CheckBox cb_timeout;
		public CheckBox cb_impact;
		public CheckBox cb_lowbattery;
		public CheckBox cb_summary;
		public Button bt_apply;
	}
}

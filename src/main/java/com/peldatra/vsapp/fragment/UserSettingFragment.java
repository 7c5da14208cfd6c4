/*
 * Drives a login screen that shows the stored default account and the selected host, signs a user
 * in on a background thread and records the result in the "clients" table. A login click shows a
 * blocking progress dialog and broadcasts a stop for scheduled jobs. It then runs the logout and
 * login requests on a fresh HandlerThread. On success the worker rewrites the table so only rows
 * for the signed-in api user are default and online, then hands the app object to the UI handler.
 * That handler stops the worker looper, restarts jobs if online, announces the change and opens
 * the message list. The view fields are looked up in init, which must run before listener wires
 * them, and a receiver registered on attach reloads the default user when a relogin is announced.
 */
package com.peldatra.vsapp.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.activity.ChangePasswordActivity;
import com.peldatra.vsapp.activity.HostsCursorListActivity;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.httpclient.Login;
import com.peldatra.vsapp.httpclient.Logout;

import java.io.File;

public class UserSettingFragment extends Fragment {
    public static final String ARG_PLANET_NUMBER = "planet_number";
    public static final String ACTION_JOB_SCHEDULE = "com.peldatra.vsapp.JOB_SCHEDULE";
    static final String ACTION_JOB_SCHEDULE_STOP = "com.peldatra.vsapp.JOB_SCHEDULE_STOP";
    /**
     * Stays -1 until a default or picked client row is read; that is the value the change-password
     * screen receives when none exists.
     */
    private int user_id = -1;
    private boolean to_finish_activity = false;
    private EditText userName, userPwd;
    private TextView hostName, hostAddr;
    private Button login_btn, logout_btn, change_password_btn;
    private ScrollView mScrollView;
    private ImageView delName, delPwd;
    private CharSequence tempName, tempPwd;
    private ImageButton hostIcon;
    private Login mLogin = null;
    private Logout mLogout = null;
    File sdcardTempFile;

    private ProgressDialog progressDialog;

    private static final int HANDLER_MSG_SET_USR_INFO_FAILURE = 3;
    private static final int HANDLER_MSG_FINISH = 0;
    private static final int HANDLER_MSG_PASSWORD_ERROR  = 2;
    private static final int HANDLER_MSG_NETWORK_ERROR = 3;
    /**
     * Handled only by the per-click worker handler, where it quits that thread's looper.
     */
    private static final int HANDLER_MSG_QUIT_LOOPER = 100;

    private String usericon_base64;
    private boolean there_is_default_user = false;

    private Handler mHandler;

    /**
     * Created without a looper argument, so it binds to the thread that builds the fragment, the
     * main thread, and its cases can touch views. The worker posts FINISH with the VsdApp as
     * msg.obj, or PASSWORD_ERROR.
     */
    private Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_FINISH:
                    // Queued behind the login runnable on the worker's looper, so the quit happens
                    // after the runnable has returned and the thread then ends.
                    mHandler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);
                    VsdApp app = (VsdApp) msg.obj;
                    app.check_online_state();
                    // check_online_state refreshes app.online; only when it is true is the job
                    // schedule restarted, undoing the stop broadcast sent at click time.
                    if (app.online) {
                        Intent intent = new Intent(ACTION_JOB_SCHEDULE);
                        app.sendBroadcast(intent);
                    }
                    if (getActivity() != null) // else the screen, its dialog with it, went away while the login ran
                        progressDialog.dismiss();
                    // Sent through the application context, so it goes out even if the fragment
                    // has lost its activity.
                    Intent userSettingIntent = new Intent("com.peldatra.vsapp.USERSETTING");
                    userSettingIntent.putExtra("user_setting", true);
                    app.sendBroadcast(userSettingIntent);
                    // The toast and fragment switch below need a live activity; without one the
                    // case ends after the broadcasts.
                    if (getActivity() == null)
                        break;
                    String finish = getActivity().getString(R.string.login_success);
                    Toast toast = Toast.makeText(getActivity(), finish, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, -200);
                    toast.show();
                    switch2MessageFragment();
                    break;
                case HANDLER_MSG_PASSWORD_ERROR:
                    mHandler.sendEmptyMessage(HANDLER_MSG_QUIT_LOOPER);
                    if (getActivity() == null)
                        break;
                    progressDialog.dismiss();
                    finish = getActivity().getString(R.string.login_failure);
                    toast = Toast.makeText(getActivity(), finish, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, -200);
                    toast.show();
                    break;
                case HANDLER_MSG_NETWORK_ERROR:
                    progressDialog.dismiss();
                    toast = Toast.makeText(getActivity(), "Network failure", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, -200);
                    toast.show();
                    break;
            }
        }
    };

    /**
     * Reloads the default user whenever a RELOGINED broadcast carries Relogined true; a missing or
     * false extra is ignored.
     */
    private final BroadcastReceiver mLoginedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("Relogined", false)) {
                getDefaultUser();
            }
        }
    };

    @Override
    public void onStart()
    {
        super.onStart();
        // get_default_host refreshes HOST_NAME and HOST, so a host picked in the hosts list
        // appears when the user returns to this screen.
        VsdApp app = (VsdApp) getActivity().getApplicationContext();
        app.get_default_host();
        hostName.setText(app.HOST_NAME);
        hostAddr.setText(app.HOST);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registered on the activity and paired with the unregister in onDetach, so the receiver
        // lives only while the fragment is attached.
        activity.registerReceiver(mLoginedReceiver, new IntentFilter("com.peldatra.vsapp.RELOGINED"));
    }

    @Override
    public void onDetach() {
        // Runs before super.onDetach, while getActivity still returns the activity that registered
        // the receiver.
        getActivity().unregisterReceiver(mLoginedReceiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated here, but init later finds the views through the activity rather than through
        // this root view.
        View rootView = inflater.inflate(R.layout.vsd_setting, container, false);
        String title = getActivity().getString(R.string.setting_title);
        getActivity().setTitle(title);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must run first: listener dereferences the view fields it fills.
        init();
        listener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("UserSettingFragment", "requestCode:" + requestCode + "resultCode:" + resultCode);

        // Only the pair 100/100 is handled; pk_id is the _id of the chosen client row, so a value
        // of 7 reloads the row with _id 7.
        if (requestCode == 100 && resultCode == 100) {
            int pkid = data.getExtras().getInt("pk_id");
            getDefaultUser(pkid);
        }
    }

    private void init() {
        // Lookups go through the activity's view tree, which contains this fragment's layout once
        // the view is attached, hence the call from onActivityCreated.
        hostIcon = (ImageButton) getActivity().findViewById(R.id.host_icon);
        hostName = (TextView) getActivity().findViewById(R.id.host_name);
        hostAddr = (TextView) getActivity().findViewById(R.id.host_addr);

        userName = (EditText) getActivity().findViewById(R.id.login_user_name);
        userPwd = (EditText) getActivity().findViewById(R.id.login_user_pwd);
        delName = (ImageView) getActivity().findViewById(R.id.login_del_name);
        delPwd = (ImageView) getActivity().findViewById(R.id.login_del_pwd);

        login_btn = (Button) getActivity().findViewById(R.id.signin_button);
        logout_btn = (Button) getActivity().findViewById(R.id.logout_button);
        change_password_btn = (Button) getActivity().findViewById(R.id.change_password_button);
        mScrollView = (ScrollView) getActivity().findViewById(R.id.scroll);

        // Fills the user name field and user_id from the stored default row, if there is one.
        getDefaultUser();
    }

    private void listener() {
        login_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = getActivity().getString(R.string.logining);
                String tips = getActivity().getString(R.string.pls_wait);
                // Indeterminate and not cancelable, so the user can't dismiss it; only the UI
                // handler's cases close it.
                progressDialog = ProgressDialog.show(getActivity(), title, tips, true, false);

                // Stops scheduled jobs during the login; FINISH broadcasts ACTION_JOB_SCHEDULE
                // again only if the app ends up online.
                Intent intent = new Intent(ACTION_JOB_SCHEDULE_STOP);
                getActivity().sendBroadcast(intent);

                // A new thread and handler are made per click, so mHandler always refers to the
                // most recent login's worker.
                HandlerThread thread = new HandlerThread("MQTT_HTTP_THREAD_FOR_GET_SUBTOPICLIST");
                thread.start();

                mHandler = new Handler(thread.getLooper()){
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case HANDLER_MSG_QUIT_LOOPER:
                                getLooper().quit();
                                break;
                        }
                    }
                };

                Log.i("com.peldatra.vsapp.MqttService", "login ---> user: " + userName.getText().toString());
                final VsdApp applicationContext = (VsdApp) getActivity().getApplicationContext();
                mLogin = new Login(getActivity());
                mLogout = new Logout(getActivity());
                // The field text is read here on the main thread; the worker only sees the copies
                // stored in mLogin.
                mLogin.setUserName(userName.getText().toString());
                mLogin.setUserPassword(userPwd.getText().toString());

                mHandler.post(new Runnable() {
                    public void run() {
                        VsdApp app = applicationContext;
                        app.get_default_host();
                        // The previous session is logged out before the new login. A true result
                        // from mLogin.execute leads into the block below, which reads its public
                        // fields.
                        mLogout.execute();
                        if(mLogin.execute()) {
                            SQLiteDatabase db = app.getMasterDbHelper().getWritableDatabase();
                            String selection = "api_user_id = ?";
                            // The numeric id becomes a string argument, so api_user_id 42 gives
                            // {"42"}; the cursor is counted later to choose between insert and
                            // update.
                            String[] selectionArgs = {""+mLogin.api_user_id};
                            Cursor cursor = db.query("clients", null, selection, selectionArgs, null, null, null);

                            ContentValues clear_cv = new ContentValues();
                            clear_cv.put("is_default", false);
                            clear_cv.put("online", false);
                            db.beginTransaction();
                            try {
                                // With no where clause, every client row loses its default and
                                // online flags before the signed-in row is marked, so the previous
                                // account stops being default.
                                db.update("clients", clear_cv, null, null);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }

                            ContentValues cv = new ContentValues();
                            cv.put("session_uuid", mLogin.session_uuid);
                            cv.put("user_password", mLogin.user_password);
                            cv.put("login_id", mLogin.user_name);
                            cv.put("api_user_id", mLogin.api_user_id);
                            cv.put("user_name", mLogin.ogp_user_name);
                            cv.put("user_id", mLogin.user_id);
                            cv.put("is_default", true);
                            cv.put("online", true);
                            cv.put("device_uuid", mLogin.device_uuid);
                            cv.put("icon", mLogin.user_icon64);
                            cv.put("ogp_base_url", mLogin.ogp_base_url);
                            cv.put("ogp_about_url", mLogin.ogp_about_url);
                            cv.put("app_share_desc", mLogin.app_share_desc);
                            cv.put("ogp_help_url", mLogin.ogp_help_url);
                            cv.put("ogp_report_url", mLogin.ogp_report_url);
                            cv.put("ogp_sub_url", mLogin.ogp_sub_url);
                            cv.put("org_name", mLogin.org_name);
                            cv.put("org_id", mLogin.org_id);

                            db.beginTransaction();
                            try {
                                // The clearing update above leaves api_user_id untouched, so the
                                // count still tells whether a row for this user exists. A count of
                                // 0 inserts a new row; otherwise the matching rows are overwritten
                                // with cv.
                                if (cursor.getCount() == 0) {
                                    cv.put("api_user_id", mLogin.api_user_id);
                                    // "_id" is the null-column hack, used only if cv were empty.
                                    db.insert("clients", "_id", cv);
                                    db.setTransactionSuccessful();
                                } else {
                                    db.update("clients", cv, selection, selectionArgs);
                                    db.setTransactionSuccessful();
                                }
                            } finally {
                                db.endTransaction();
                            }
                            cursor.close();
                            app.subscribed = false;
                            app.check_online_state();
                            // app travels as msg.obj and is cast back in the FINISH case.
                            mUiHandler.obtainMessage(HANDLER_MSG_FINISH, app).sendToTarget();
                        } else {
                            // Any false result from execute lands here, not only a wrong password;
                            // the UI case then quits the worker looper.
                            mUiHandler.sendEmptyMessage(HANDLER_MSG_PASSWORD_ERROR);
                        }
                    }
                });
            }
        });

        userName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // tempName keeps the latest text so afterTextChanged can test its length. Any edit
                // shows the clear icon, and deleting the last character leaves length 0 and hides
                // it.
                tempName = s;
                delName.setVisibility(View.VISIBLE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (tempName.length() == 0) {
                    delName.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Same pattern as the user name watcher, with tempPwd and delPwd.
        userPwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                delPwd.setVisibility(View.VISIBLE);
                tempPwd = s;
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (tempPwd.length() == 0) {
                    delPwd.setVisibility(View.INVISIBLE);
                }
            }
        });

        // setText("") fires the watcher, which shows the icon in onTextChanged and hides it again
        // in afterTextChanged because the length is 0, so the icon ends hidden.
        delName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delName.setVisibility(View.INVISIBLE);
                userName.setText("");
            }
        });

        delPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delPwd.setVisibility(View.INVISIBLE);
                userPwd.setText("");
            }
        });

        hostIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HostsCursorListActivity.class);
                startActivity(intent);
            }
        });

        logout_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This handler only sends the LOGINOUT broadcast and does no logout work of its
                // own.
                Intent intent = new Intent("com.peldatra.vsapp.LOGINOUT");
                intent.putExtra("logout", true);
                getActivity().sendBroadcast(intent);
            }
        });

        change_password_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                // user_id is -1 when no client row has been loaded.
                intent.putExtra("user_id", user_id);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads the first row flagged is_default and shows its login_id. If no such row exists, the
     * name field and user_id are left unchanged and there_is_default_user is cleared. The host
     * labels are refreshed either way.
     */
    private void getDefaultUser()
    {
        VsdApp app = (VsdApp) getActivity().getApplicationContext();
        SQLiteDatabase db = app.getMasterDbHelper().getWritableDatabase();
        String selection = "is_default = ?";
        // "1" is the flag value the login path stores when it writes is_default true.
        String[] selectionArgs = {"1"};
        Cursor cursor = db.query("clients",
                null,
                selection,
                selectionArgs,
                null, null, null);
        if (cursor.getCount() > 0)
        {
            // If several rows are flagged, only the first one the cursor returns is used.
            cursor.moveToNext();
            cursor.getString(cursor.getColumnIndex("user_name"));
            String login_id = cursor.getString(cursor.getColumnIndex("login_id"));
            cursor.getString(cursor.getColumnIndex("icon"));
            user_id = cursor.getInt(cursor.getColumnIndex("user_id"));

            userName.setText(login_id);
            there_is_default_user = true;
        }
        else
        {
            there_is_default_user = false;
        }
        hostName.setText(app.HOST_NAME);
        hostAddr.setText(app.HOST);
        cursor.close();
    }

    /**
     * Unlike the no-argument overload, this one only updates user_id and the flag; the name field
     * and host labels are left as they are.
     */
    private void getDefaultUser(int pkid)
    {
        VsdApp app = (VsdApp) getActivity().getApplicationContext();
        SQLiteDatabase db = app.getMasterDbHelper().getWritableDatabase();
        String selection = "_id = ?";
        String[] selectionArgs = {pkid+""};
        Cursor cursor = db.query("clients",
                null,
                selection,
                selectionArgs,
                null, null, null);
        if (cursor.getCount() > 0)
        {
            cursor.moveToNext();
            cursor.getString(cursor.getColumnIndex("user_name"));
            cursor.getString(cursor.getColumnIndex("login_id"));
            cursor.getString(cursor.getColumnIndex("icon"));
            int user_id = cursor.getInt(cursor.getColumnIndex("user_id"));

            there_is_default_user = true;
            this.user_id = user_id;
        }
        else
        {
            there_is_default_user = false;
        }
        cursor.close();
    }

    /**
     * Does nothing without an activity. Otherwise it replaces this screen with a
     * MessageListFragment at position 0 through MainActivity.switchContent, so the host must be a
     * MainActivity.
     */
    private void switch2MessageFragment() {
        if (getActivity() != null) {
            Fragment fragment = new MessageListFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PLANET_NUMBER, 0);
            fragment.setArguments(args);

            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.switchContent(fragment, 0);
        }
    }
}

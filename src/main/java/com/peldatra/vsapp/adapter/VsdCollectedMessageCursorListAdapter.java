/*
 * Binds rows of a collection cursor to list items, choosing one of two layouts from each row's
 * message_category column: plain messages, and upgrade messages whose message_content holds JSON
 * with version_name, description and url. newView inflates the layout and stores a ViewHolder as
 * its tag, and bindView fills that holder from the current row, loads an icon from the
 * message_pictures table or a bundled fallback, and wires click handlers. Expand and collapse taps
 * write the row's state to the collection table and broadcast "ICON_BE_CLICKED". The upgrade
 * button enqueues an APK download with DownloadManager, keeps its id in default shared preferences
 * under DL_ID, and polls progress on a background thread that posts percentages to a Handler.
 * While apk_downloading is true, taps on content or description do not open target URLs.
 */
package com.peldatra.vsapp.adapter;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.util.DateFormatUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VsdCollectedMessageCursorListAdapter extends CursorAdapter {
	/**
	 * Set true once an upgrade download is enqueued; every row bound by this adapter checks it
	 * before launching a target URL.
	 */
	public boolean	apk_downloading = false;
	/**
	 * _id of the row whose upgrade button was last pressed; it is assigned before the Wi-Fi check,
	 * so it changes even when no download starts.
	 */
	public long download_pk_id = 0;
	private Context		context;
	private VsdApp      app;
	private SharedPreferences prefs;
	private DownloadManager dm;
	private Resources res;
	/**
	 * The two view type values must stay within 0 to getViewTypeCount() - 1, as the list's view
	 * recycling requires.
	 */
	private final static int GENERAL_MESSAGE = 0;
	private final static int UPGRADE_MESSAGE = 1;
	/**
	 * Message code the polling thread uses when posting a progress percentage to the UI handler.
	 */
	private final static int DOWNLOAD_PROGRESS_UPDATE = 100;
	/**
	 * Preference key holding the DownloadManager id of the latest APK download, so it can be
	 * removed before a new one starts or when it fails.
	 */
	final static private String DL_ID = "VsdApkDownloadId";
	
	public VsdCollectedMessageCursorListAdapter(Context context, Cursor cursor)
	{
		// Auto-requery is off, so the adapter does not requery the cursor itself when the data
		// behind it changes.
		super(context, cursor, false /* no auto-requery */);

		this.context = context;
		this.app = (VsdApp) context.getApplicationContext();
		this.res = context.getResources();
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Reads message_category from the cursor's current row; only "AKP_UPGRADE" gives
	 * UPGRADE_MESSAGE, every other value gives GENERAL_MESSAGE. newView and bindView both rely on
	 * this one test, so a view is always bound by the binder that matches the holder fields it was
	 * built with.
	 */
	private int getItemViewType(Cursor cursor)
	{
		int view_type = GENERAL_MESSAGE;

		String message_category = cursor.getString(cursor.getColumnIndex("message_category"));

		if(message_category.equals("AKP_UPGRADE"))
	    	view_type = UPGRADE_MESSAGE;

	    return view_type;
	}

	@Override
	public int getItemViewType(int position) {
		// getItem moves the adapter's cursor to this position and returns it, so the category is
		// read from that row.
		Cursor cursor = (Cursor)getItem(position);
		return getItemViewType(cursor);
	}

	@Override
	public int getViewTypeCount() {
		// Two types make the list keep separate recycle pools, so an upgrade view is never handed
		// to the general binder or the reverse.
		return 2;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int view_type = getItemViewType(cursor);
		
		// The view passed in was built for the same type, because the list recycles views per
		// getItemViewType(int).
		switch(view_type) {
		case GENERAL_MESSAGE:
			bindGeneralMessageView(view, context, cursor);
			break;
		case UPGRADE_MESSAGE:
			bindUpgradeMessageView(view, context, cursor);
			break;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		View view = null;

		int view_type = getItemViewType(cursor);
		
		// Each builder returns null for a type that is not its own, but this switch only calls
		// each with its matching type.
		switch(view_type) {
		case GENERAL_MESSAGE:
			view = MakeGeneralMessageLayout(context, cursor, view_type);
			break;
		case UPGRADE_MESSAGE:
			view = MakeUpgradeMessageLayout(context, cursor, view_type);
			break;
		}

		
		return view;
	}

	/**
	 * Inflates the general layout without a parent and caches its child views in a ViewHolder set
	 * as the tag, so binding avoids repeated findViewById calls; upgrade-only holder fields stay
	 * null here.
	 */
	private View MakeGeneralMessageLayout(Context context, Cursor cursor, int view_type) {
		View view = null;

		if(view_type != UPGRADE_MESSAGE)
			view = LayoutInflater.from(context).inflate(R.layout.vsd_message_list_item, null);
		else 
			return view;
		
		ViewHolder holder = new ViewHolder();
                
        holder.icon = (ImageView) view.findViewById(R.id.message_category_icon);
		holder.collect = (ImageView) view.findViewById(R.id.collect_button);
		holder.updown = (ImageView) view.findViewById(R.id.updown_button);
        holder.title_layout = (RelativeLayout) view.findViewById(R.id.message_titile_layout);    
		holder.title = (TextView) view.findViewById(R.id.message_title);
		holder.date  = (TextView) view.findViewById(R.id.date_text);
		holder.content = (TextView) view.findViewById(R.id.content);

	    holder.layout = view;
		
		view.setTag(holder);

		return view;
	}

	/**
	 * Inflates the upgrade layout, caching the same common views plus version, description,
	 * button, tips text and progress bar.
	 */
	private View MakeUpgradeMessageLayout(Context context, Cursor cursor, int view_type) {
		View view = null;

		if(view_type == UPGRADE_MESSAGE)
			view = LayoutInflater.from(context).inflate(R.layout.vsd_upgrade_message_list_item, null);
		else 
			return view;

		ViewHolder holder = new ViewHolder();
                
        holder.icon = (ImageView) view.findViewById(R.id.message_category_icon);
		holder.collect = (ImageView) view.findViewById(R.id.collect_button);
		holder.updown = (ImageView) view.findViewById(R.id.updown_button);
        holder.title_layout = (RelativeLayout) view.findViewById(R.id.message_titile_layout);    
		holder.title = (TextView) view.findViewById(R.id.message_title);
		holder.date  = (TextView) view.findViewById(R.id.date_text);
		holder.version_name = (TextView) view.findViewById(R.id.version_name);
		holder.description = (TextView) view.findViewById(R.id.description);
		holder.upgrade_button = (Button) view.findViewById(R.id.upgrade_btn);
		holder.download_tips = (TextView) view.findViewById(R.id.download_tips);
		holder.progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);

	    holder.layout = view;

	    // One listener per inflated view; at click time it reads the holder from the button's
	    // parent tag, so it always sees the data of the latest binding.
	    holder.upgrade_button.setOnClickListener(new UpgradeBtnListener());

		view.setTag(holder);

		return view;
	}

	/**
	 * Fills a general row from the cursor's current position, then attaches listeners that work
	 * only through the holder, because the cursor moves on to other rows after binding.
	 */
	public void bindGeneralMessageView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		int pos = cursor.getPosition();
		int[] colors = {R.color.item_color_0, R.color.item_color_1};
		// Rows alternate background colors by position: position 0 uses item_color_0, position 3
		// uses item_color_1.
		int cindex = pos % 2;
		
		long pk_id = cursor.getLong(cursor.getColumnIndex("_id"));
		long message_id = cursor.getLong(cursor.getColumnIndex("message_id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String text =  cursor.getString(cursor.getColumnIndex("message_content"));
		long timestamp =  cursor.getLong(cursor.getColumnIndex("timestamp"));
		String message_category =  cursor.getString(cursor.getColumnIndex("message_category"));
		String message_category_name = cursor.getString(cursor.getColumnIndex("message_category_name"));
		String image_url =  cursor.getString(cursor.getColumnIndex("image_url"));
		String target_url =  cursor.getString(cursor.getColumnIndex("target_url"));
		// secured is true only when the column holds exactly 1.
		boolean secured = (cursor.getInt(cursor.getColumnIndex("secured")) == 1)? true : false;
		int  state = cursor.getInt(cursor.getColumnIndex("state"));
		String date_str;

		// Timestamps are in seconds; 0 is treated as the current time.
		if(timestamp == 0)
			timestamp = System.currentTimeMillis() / 1000;

		// Seconds are scaled to milliseconds for Date, so a stored 1 becomes 1000 ms.
		Date dt = new java.util.Date(timestamp * 1000);

		date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);

		view.setBackgroundResource(colors[cindex]);
		
		// Looks up a stored picture by image_url; with no match the bundled dumy_picture is used,
		// otherwise the first match's _id is decoded by get_picture_drawable.
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		String where = "image_url = ?";
		String[] args = {image_url};
		String[] columns = {"_id"};
		
		Cursor image_cursor = db.query("message_pictures", columns, where, args, null, null, null);
		BitmapDrawable drawable = null;
		
		if(image_cursor.getCount() == 0) {
			Bitmap bm = BitmapFactory.decodeResource( res, R.drawable.dumy_picture);
			drawable = new BitmapDrawable(res, bm);
		} else {
			image_cursor.moveToFirst();
			long picture_pk_id = image_cursor.getLong(image_cursor.getColumnIndex("_id"));
			
			drawable = get_picture_drawable(picture_pk_id);
		}
		
		// The lookup cursor is closed here on both branches.
		image_cursor.close();
		
		holder.icon.setImageDrawable(drawable);
		holder.title.setText(title);
		
		holder.date.setText(date_str);
		holder.content.setText(text);
		
		// setup local data for later use
		holder.pk_id =  pk_id;
		// These holder values are what the listeners below read later, since the holder outlives
		// this bind.
		holder.message_id = message_id;
		holder.message_category = message_category;
		holder.target_url = target_url;
		holder.image_url =  image_url;
		holder.secured = secured;
		holder.str_title = title;
		holder.state = state;
		holder.is_collected = true;
		holder.message_category_name = message_category_name;
		
		// A state of 0 means collapsed with the content hidden; any other value shows it expanded.
		if(state == 0) {
			holder.content.setVisibility(View.GONE);
			holder.updown.setImageResource(R.drawable.navigationbar_arrow_down);
		} else {
			holder.content.setVisibility(View.VISIBLE);
			holder.updown.setImageResource(R.drawable.navigationbar_arrow_up);
		}

		// General rows always show favorite_selected and mark is_collected true.
		holder.collect.setImageResource(R.drawable.favorite_selected);

		// Toggles the app-wide category filter: tapping the icon of the active category returns to
		// "ALL" with the message_all title, otherwise this row's category and its name become the
		// filter.
		holder.icon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(app.collected_category.equals(holder.message_category)) {
					// close current collected category to return to ALL
					app.collected_category = "ALL";
					app.collected_category_title = app.getResources().getString(R.string.message_all);
				} else {
					app.collected_category = holder.message_category;
					app.collected_category_title = holder.message_category_name;
				}
				
				Intent intent = new Intent("ICON_BE_CLICKED");
				context.sendBroadcast(intent);
			}
		});

		// Flips state between 0 and 1, updates the arrow, and persists the new value.
		// update_item_state already sends ICON_BE_CLICKED, so this tap sends it twice.
		holder.updown.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(this.getClass().getName(), "updown clicked ");

				
				if(holder.state > 0) {
					holder.content.setVisibility(View.GONE);
					holder.state = 0;
					holder.updown.setImageResource(R.drawable.navigationbar_arrow_down);
				} else {
					holder.content.setVisibility(View.VISIBLE);
					holder.state = 1;
					holder.updown.setImageResource(R.drawable.navigationbar_arrow_up);
				}
				
				update_item_state(holder.pk_id, holder.state);
				
				Intent intent = new Intent("ICON_BE_CLICKED");
				context.sendBroadcast(intent);
			}
		});

		// Same toggle as the arrow, sending only the broadcast made by update_item_state.
		holder.title_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.i(this.getClass().getName(), "updown clicked ");

				if(holder.state > 0) {
					holder.content.setVisibility(View.GONE);
					holder.state = 0;
					holder.updown.setImageResource(R.drawable.navigationbar_arrow_down);
				} else {
					holder.content.setVisibility(View.VISIBLE);
					holder.state = 1;
					holder.updown.setImageResource(R.drawable.navigationbar_arrow_up);
				}

				update_item_state(holder.pk_id, holder.state);
			}
		});

		// Opens target_url in a viewer through ACTION_VIEW unless an upgrade download has been
		// started.
		holder.content.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	
				if(!apk_downloading) {
					String url = holder.target_url;

					if(url == null || url.length() <= 7)
						return;

					// check if need to add user name and password info to target url
					if(holder.secured) {
						// For secured rows the app's user name and password are added as username
						// and pwd query parameters; the log line below prints the URL without
						// them.
						url = Uri.parse(url).buildUpon().appendQueryParameter("username", app.user_name)
								.appendQueryParameter("pwd", app.user_password).toString();
					}

					Log.i("goto target URL", "url: " + holder.target_url);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					intent.setData(uri);
					context.startActivity(intent);
				}
			}
		});

		// Returning false leaves the long press unconsumed.
		holder.content.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {

				return false;
			}
		});

		
		holder.title_layout.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {

				return false;
			}
		});
	}
	
	/**
	 * Starts the APK download for the row holding the pressed button, after checking the network.
	 */
	private class UpgradeBtnListener implements OnClickListener {	
		@Override
		public void onClick(View v) {
			final View view = (View) v.getParent();
		    final ViewHolder holder = (ViewHolder) view.getTag();
		    download_pk_id = holder.pk_id;

		    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	    NetworkInfo info = cm.getActiveNetworkInfo();
    	    // With no active network, or one that is not Wi-Fi, a toast is shown and nothing else
    	    // changes besides download_pk_id.
    	    if((info == null) || (info.getType() != ConnectivityManager.TYPE_WIFI)) {
		    	String toast_msg = context.getString(R.string.not_wifi_network);
		    	Toast toast = Toast.makeText(context, toast_msg, Toast.LENGTH_SHORT);
		    	toast.show();
		    	return;
    	    }

			// Created on the clicking thread, so handleMessage runs there and may update the
			// progress bar; the polling thread only posts to it.
			Handler uiHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);	
					
					if(msg.what == DOWNLOAD_PROGRESS_UPDATE) {
						int percent = (Integer)msg.obj;
						
						holder.progress_bar.setProgress(percent);
					} 
				}
			};
		    
			Log.i("OGP Upgrade Message", "category: " + holder.message_category);
			
			// Swaps the button for the tips text and progress bar; bindUpgradeMessageView restores
			// the button whenever the row is rebound.
			holder.upgrade_button.setVisibility(View.GONE);
			holder.download_tips.setVisibility(View.VISIBLE);
			holder.progress_bar.setVisibility(View.VISIBLE);
			
			// Only one download is tracked: the previous id is removed from DownloadManager and
			// from the preferences before the new request.
			if(prefs.contains(DL_ID)) {
				dm.remove(prefs.getLong(DL_ID, 0));
				prefs.edit().remove(DL_ID).commit();
			}
			
			// apk_url was taken from the JSON "url" field by bindUpgradeMessageView.
			String url = holder.apk_url;
			Uri resource = Uri.parse(url);
			DownloadManager.Request request = new DownloadManager.Request(resource);
			// Restricted to Wi-Fi without roaming; the MIME type comes from the URL's file
			// extension.
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			request.setAllowedOverRoaming(false);
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String mimeString = mimeTypeMap.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			request.setMimeType(mimeString);
			request.setNotificationVisibility( DownloadManager.Request.VISIBILITY_VISIBLE );
			request.setVisibleInDownloadsUi(true);
			// The file is saved in the public Download directory as vsapp.apk.
			request.setDestinationInExternalPublicDir("/Download/", "vsapp.apk");
			request.setTitle("OGP app upgrade");

			// The id is stored so queryDownloadStatus can remove a failed download and the next
			// press can remove this one.
			final long id = dm.enqueue(request);
			prefs.edit().putLong(DL_ID, id).commit();
			
			apk_downloading = true;
			
			// Every 200 ms reads the status; paused, running, pending and successful read a
			// percentage and post it, any other status (failed, or 0 when no row exists) ends the
			// loop, and successful ends it after its last post.
			new Thread() {
				@Override
				public void run() {
					try {
						int status;
						do {
							Thread.sleep(200);

							status = queryDownloadStatus(id);
							if((status == DownloadManager.STATUS_PAUSED) ||
								(status == DownloadManager.STATUS_RUNNING) ||
								(status == DownloadManager.STATUS_PENDING) ||
								(status == DownloadManager.STATUS_SUCCESSFUL)) {

								int percent = queryDownloadPercent(id);

								// A percentage of 0 or less is not posted, so the bar keeps its
								// last value.
								if(percent > 0) {
									Message message = new Message();
									message.what = DOWNLOAD_PROGRESS_UPDATE;
									message.obj = percent;
									uiHandler.sendMessage(message);
								}
							}
							else
								break;
						} while (status != DownloadManager.STATUS_SUCCESSFUL);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Fills an upgrade row; message_content must be JSON with version_name, description and url.
	 * If parsing fails or a field is absent, the method logs and returns early, leaving
	 * background, icon, title, date, holder data and listeners from the view's previous binding.
	 */
	public void bindUpgradeMessageView(View view, Context context, Cursor cursor) {
		 
		final ViewHolder holder = (ViewHolder) view.getTag();
		int pos = cursor.getPosition();
		int[] colors = {R.color.item_color_0, R.color.item_color_1};
		int cindex = pos % 2;
		
		long pk_id = cursor.getLong(cursor.getColumnIndex("_id"));
		long message_id = cursor.getLong(cursor.getColumnIndex("message_id"));
		String title = cursor.getString(cursor.getColumnIndex("title"));
		String text =  cursor.getString(cursor.getColumnIndex("message_content"));
		long timestamp =  cursor.getLong(cursor.getColumnIndex("timestamp"));
		String message_category =  cursor.getString(cursor.getColumnIndex("message_category"));
		String message_category_name = cursor.getString(cursor.getColumnIndex("message_category_name"));
		int  state = cursor.getInt(cursor.getColumnIndex("state"));
		String image_url =  cursor.getString(cursor.getColumnIndex("image_url"));
		String target_url =  cursor.getString(cursor.getColumnIndex("target_url"));
		boolean secured = (cursor.getInt(cursor.getColumnIndex("secured")) == 1)? true : false;
		String date_str;

		if(timestamp == 0)
			timestamp = System.currentTimeMillis() / 1000;

		Date dt = new java.util.Date(timestamp * 1000);

		date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);
		
		try
		{
			JSONObject json_obj = new JSONObject(text);

			String version_name = json_obj.getString("version_name");
			String description = json_obj.getString("description");
			String apk_url = json_obj.getString("url");

			holder.description.setText(description);
			holder.version_name.setText(version_name);
			// Stored for UpgradeBtnListener, which builds the download request from it.
			holder.apk_url = apk_url;
		} catch (JSONException e){
			Log.w("OGP Upgrade Message","JSONException: " + e.getMessage());
			return;
		}

		view.setBackgroundResource(colors[cindex]);
		
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		String where = "image_url = ?";
		String[] args = {image_url};
		String[] columns = {"_id"};
		
		Cursor image_cursor = db.query("message_pictures", columns, where, args, null, null, null);
		BitmapDrawable drawable = null;
		
		if(image_cursor.getCount() == 0) {
			// Upgrade rows fall back to the bundled upgrade_app image instead of dumy_picture.
			Bitmap bm = BitmapFactory.decodeResource( res, R.drawable.upgrade_app);
			drawable = new BitmapDrawable(res, bm);
		} else {
			image_cursor.moveToFirst();
			long picture_pk_id = image_cursor.getLong(image_cursor.getColumnIndex("_id"));
			
			drawable = get_picture_drawable(picture_pk_id);
		}
		
		image_cursor.close();
		
		holder.icon.setImageDrawable(drawable);
		holder.title.setText(title);
		
		holder.date.setText(date_str);
		
		// setup local data for later use
		holder.pk_id =  pk_id;
		holder.message_id = message_id;
		holder.message_category = message_category;
		holder.state = state;
		holder.message_category_name = message_category_name;
		holder.target_url = target_url;
		holder.secured = secured;
		// Download widgets are reset on every bind, so a recycled view shows the button again even
		// while a download runs.
		holder.download_tips.setVisibility(View.GONE);
		holder.progress_bar.setVisibility(View.GONE);
		holder.upgrade_button.setVisibility(View.VISIBLE);
		
		if(state == 0) {
			holder.description.setVisibility(View.GONE);
			holder.updown.setImageResource(R.drawable.navigationbar_arrow_down);
		} else {
			holder.description.setVisibility(View.VISIBLE);
			holder.updown.setImageResource(R.drawable.navigationbar_arrow_up);
		}
		
		// Upgrade rows show toolbar_fav_icon_res, and is_collected is left as it was.
		holder.collect.setImageResource(R.drawable.toolbar_fav_icon_res);

		holder.icon.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(app.collected_category.equals(holder.message_category)) {
					// close current collected category to return to ALL
					app.collected_category = "ALL";
					app.collected_category_title = app.getResources().getString(R.string.message_all);
				} else {
					app.collected_category = holder.message_category;
					app.collected_category_title = holder.message_category_name;
				}
				
				Intent intent = new Intent("ICON_BE_CLICKED");
				context.sendBroadcast(intent);
			}
		});

		// Toggles the description between hidden and shown and persists the state, like the
		// general row's arrow.
		holder.updown.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(holder.state > 0) {
					holder.description.setVisibility(View.GONE);
					holder.state = 0;
					holder.updown.setImageResource(R.drawable.navigationbar_arrow_down);
				} else {
					holder.description.setVisibility(View.VISIBLE);
					holder.state = 1;
					holder.updown.setImageResource(R.drawable.navigationbar_arrow_up);
				}
				
				update_item_state(holder.pk_id, holder.state);
			}
		});

		holder.title_layout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(holder.state > 0) {
					holder.description.setVisibility(View.GONE);
					holder.state = 0;
					holder.updown.setImageResource(R.drawable.navigationbar_arrow_down);
				} else {
					holder.description.setVisibility(View.VISIBLE);
					holder.state = 1;
					holder.updown.setImageResource(R.drawable.navigationbar_arrow_up);
				}
				
				update_item_state(holder.pk_id, holder.state);
			}
		});

		// Same URL launch rules as the general row's content tap, including the seven-character
		// minimum and secured parameters.
		holder.description.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	
				if(!apk_downloading) {
					String url = holder.target_url;

					if(url == null || url.length() <= 7)
						return;

					// check if need to add user name and password info to target url
					if(holder.secured) {
						url = Uri.parse(url).buildUpon().appendQueryParameter("username", app.user_name)
								.appendQueryParameter("pwd", app.user_password).toString();
					}

					Log.i("goto target URL", "url: " + holder.target_url);
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(url);
					intent.setData(uri);
					context.startActivity(intent);
				}
			}
		});

		holder.description.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {

				return false;
			}
		});

		
		holder.title_layout.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {

				return false;
			}
		});
	}

    /**
     * Returns 0 when DownloadManager has no row for the id, which the polling loop treats as the
     * end. On STATUS_FAILED it removes the download stored under DL_ID, the latest one enqueued,
     * and clears that key.
     */
    private int queryDownloadStatus(long download_id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(download_id);
        int status = 0;
        Cursor c = dm.query(query);
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
            case DownloadManager.STATUS_FAILED:
                Log.v("down", "STATUS_FAILED");
                dm.remove(prefs.getLong(DL_ID, 0));
                prefs.edit().remove(DL_ID).commit();
            }
        }
        c.close();

        return status;
    }

    /**
     * Computes downloaded bytes times 100 divided by total bytes, widened to long so large files
     * do not overflow int; 5,242,880 of 20,971,520 gives 25. DownloadManager reports -1 for an
     * unknown total, which yields a value of 0 or less that is not posted.
     */
    private int queryDownloadPercent(long download_id) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(download_id);

        Cursor c = dm.query(query);
        int percent = 0;
        if (c.moveToFirst()) {
            int total_size = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int downloaded_size = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

            percent = (int) (((long) downloaded_size * 100) / total_size);
        }

        c.close();

        return percent;
    }

	/**
	 * Reads a picture blob in 640K chunks using SQLite substr, keeping each row read small, then
	 * decodes it. For a 1,500,000-byte blob the offsets are 1, 655361 and 1310721, and the last
	 * chunk holds 189,280 bytes.
	 */
	private BitmapDrawable get_picture_drawable(long pk_id) {
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();
		String[] args = {"" + pk_id };

		// get the size of an image
		String sql_stmt = "SELECT length(picture) as len FROM message_pictures WHERE _id=? ";
		Cursor count_cursor = db.rawQuery(sql_stmt, args);
		int size = 0;
		
	   // size takes the len of the last row; with no row it stays 0, the buffer is empty, decoding
	   // fails and the fallback image is used.
	   while (count_cursor.moveToNext()) {
		   size = count_cursor.getInt(count_cursor.getColumnIndex("len"));
       }

	   count_cursor.close();

		// read the data in several chunks
	   int limit = 640 * 1024; // chunk size : 640K
	   // substr positions start at 1, so the first chunk begins at offset 1.
	   int offset = 1;
	   byte[] image_buff = new byte[size];
	   
	   while(offset <= size) {

		   // get the portion
		   sql_stmt = "SELECT substr(picture, ?, ?) as picture FROM message_pictures WHERE _id=? ";
		   String[] args2 = {""+ offset, ""+limit, ""+pk_id };
		   Cursor cursor = db.rawQuery(sql_stmt, args2);
       
		   while (cursor.moveToNext()) {
			   byte[] buff = cursor.getBlob(cursor.getColumnIndex("picture"));

			   // offset - 1 turns the 1-based SQL position into the 0-based array index.
			   System.arraycopy(buff, 0, image_buff, offset - 1, buff.length);
			   
		   }

		   offset += limit;
	   
		   cursor.close();
	   }

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(image_buff, 0, image_buff.length, options);
		
		// fall back to dumy_picture
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeResource(res, R.drawable.dumy_picture);
		}
		
		return new BitmapDrawable(res, bitmap);
	}
	

	/**
	 * Holder shared by both layouts: content stays null in upgrade views, while version,
	 * description, button, tips and progress stay null in general views.
	 */
	public class ViewHolder {
        public ImageView    icon;
		public ImageView    collect;
		public TextView     title;
        public RelativeLayout  title_layout;
		public ImageView	updown;
		public TextView     content;
		public TextView     date;
		public View 		layout;
		public long 		pk_id;
		public long 		message_id;
		public String       message_category;
		public String		target_url;
		public boolean		secured;
		public String		image_url;
		public String		str_title;
		public int			state;
		public boolean		is_collected;
		public String 		message_category_name;
		public TextView 	version_name;
		public TextView 	description;
		public String		apk_url;
		public Button       upgrade_button;
		public TextView     download_tips;
		public ProgressBar  progress_bar;
	}
	
	/**
	 * Writes the new state to the collection row with this _id inside a transaction, then
	 * broadcasts ICON_BE_CLICKED so receivers can refresh.
	 */
	private void update_item_state(long pk_id, int state) {
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();

		ContentValues values = new ContentValues();

	   	String where = "_id=? ";
		String[] args = {pk_id + ""};
        	
		values.put("state", state);

		db.beginTransaction();
    		
		try {
			db.update("collection", values, where, args);
    			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		Intent intent = new Intent("ICON_BE_CLICKED");
		context.sendBroadcast(intent);
	}
	
}

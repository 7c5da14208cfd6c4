/*
 * Shows one image from a chat message full screen, scaled so its longer side fits the window, and
 * lets the user save it to the photo gallery. The bytes come from the message_content column of
 * the service_chat row whose _id arrives in the pk_id extra. They are read in fixed-size chunks
 * and then decoded. A tap inside the image toggles the save button, and a tap outside it or the
 * back key closes the screen.
 */
package com.peldatra.vsapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.chat.SizeUtil;
import com.peldatra.vsapp.util.SaveImageUtil;

public class ChatShowImageActivity extends Activity{
	private String title;
	private ImageView showImg;
	private Button save;
	private long pk_id;
	/**
	 * When true, the next tap inside the image shows the save button; when false, it hides it.
	 * Each tap inside flips the flag.
	 */
	private boolean isSave;
	private String path;
	private String TAG = "ChatShowImageActivity";
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_item_show_image);
		init();
		
		// context must be set before scaleImg, because get_photo_bitmap reaches the database
		// through context's application object.
		context = this;
		isSave = true;
		title = getIntent().getStringExtra("title");
		pk_id = getIntent().getLongExtra("pk_id", 0);
		showImg.setImageBitmap(scaleImg(pk_id));
		
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Toast toast;	
				// A non-null result from saveToPhotos counts as success.
				if(SaveImageUtil.saveToPhotos(pk_id, context) !=null){
					toast = Toast.makeText(context, "图片保存成功！", Toast.LENGTH_SHORT);
					
				}else{
					toast = Toast.makeText(context, "图片保存失败！", Toast.LENGTH_SHORT);
				}
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}
	private void init() {
		showImg = (ImageView) findViewById(R.id.chat_item_show_img);
		save = (Button) findViewById(R.id.chat_item_show_save);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			int s = SizeUtil.getStatusHeight(this);
			int t = SizeUtil.getTitleBarHeight(this);
			int top = showImg.getTop();
			int left = showImg.getLeft();
			int right = showImg.getRight();
			int bottom = showImg.getBottom();
			Log.i(TAG, "title height=" + t + "top=" + top + " left=" + left + " righy=" + right + " bottom=" + bottom);
			// The view's bounds are measured inside its parent, so the status-bar and title-bar
			// heights are added to its top and bottom before they are compared with the touch's y.
			if(event.getX() > left && event.getX() < right && 
			   event.getY() > top + t + s		&& event.getY() < bottom + t + s){
				if(isSave){
					save.setVisibility(View.VISIBLE);
					isSave = false;
				}else{
					save.setVisibility(View.GONE);
					isSave = true;
				}
			}else{
				finish();
			}
		}
		return super.onTouchEvent(event);
	}
	@SuppressLint("NewApi")
	private Bitmap scaleImg(long pk_id){
		Bitmap bitmap =  get_photo_bitmap( pk_id);
		float scale = 1.0f;
		int w = 0,newWidth = 0;
		int h = 0, newHeight = 0;
		w = bitmap.getWidth();
		h = bitmap.getHeight();
		newWidth = SizeUtil.getWindowWSize(context);
		newHeight = SizeUtil.getWindowHSize(context);
		// scale to fit the longer side of the image to the window
		if(w >= h){
			// For an 800×600 image in a 480-pixel-wide window, scale is 480 / 800 = 0.6 and the
			// result is 480×360.
			scale = (float) newWidth / (float) w;			
		}else{
			scale = (float) newHeight / (float) h;
		}
		Log.i(TAG, scale + "" + w);
		Matrix matrix = new Matrix();		
		matrix.postScale(scale, scale);		
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
	}
	
	private Bitmap get_photo_bitmap( long pk_id_photo){
		VsdApp app = (VsdApp)this.context.getApplicationContext();
		SQLiteDatabase db = app.getDbHelper().getWritableDatabase();

		String[] args = { pk_id_photo + "" };
		// Asks SQLite for the blob's byte length to size the buffer; with no matching row len
		// stays 0, the buffer is empty and decoding gives null.
		String sql_stmt = "SELECT length(message_content) as len FROM service_chat WHERE _id=? ";
		Cursor count_cursor = db.rawQuery( sql_stmt, args );
		int len = 0;
		while (count_cursor.moveToNext()){
		    len = count_cursor.getInt(count_cursor.getColumnIndex("len"));
		}
		count_cursor.close();

		// read the blob in 640 KB chunks
		int chunk_size = 640 * 1024;
		// substr counts from 1, so offset is 1-based and the copy target is offset − 1. With len
		// 1,000,000 and 655,360-byte chunks, reads start at 1 and 655,361, and the second returns
		// the remaining 344,640 bytes, copied from index 655,360.
		int offset=1;

		byte[] image_buffer = new byte[len];
		while( offset <= len ){
			String sql_stmt_photo = "SELECT substr(message_content, ?, ?) as picture FROM service_chat WHERE _id=? ";
			String[] args_photo = { offset+"", chunk_size+"", pk_id_photo + ""  };

			Cursor cursor = db.rawQuery( sql_stmt_photo, args_photo );
			while ( cursor.moveToNext() ){
				byte[] buff = cursor.getBlob(cursor.getColumnIndex("picture"));
				System.arraycopy( buff, 0, image_buffer, offset-1, buff.length );
			}
			offset += chunk_size;
			cursor.close();
		}


		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;

		// A sample size of 1 decodes the image at full resolution.
		opts.inSampleSize = 1;

		Bitmap ext_bitmap=BitmapFactory.decodeByteArray(image_buffer, 0, image_buffer.length, opts );
		if (ext_bitmap == null)
			Log.i(TAG, "bitmap==null" );
		else
			Log.i(TAG, "bitmap!=null" );
		Log.i(TAG, "outMimeType: " + opts.outMimeType);

		return ext_bitmap;

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK) finish();
		return super.onKeyDown(keyCode, event);
	}
	
}

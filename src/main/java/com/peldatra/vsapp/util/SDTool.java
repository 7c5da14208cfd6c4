/*
 * Provides static helpers for external storage and media. One decodes an image file, re-encodes it
 * as a full-quality JPEG and writes it with a timestamped name into the yvda_pic folder on
 * external storage, reporting success as a boolean. The other queries a content URI for video rows
 * and returns the micro thumbnail of the last row found, or null.
 */
package com.peldatra.vsapp.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class SDTool {
	private static String TAG = "SDTool";
	
	private static boolean isSDCardEnable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/** Returns true if successful, false otherwise. */
	public static boolean savePicInLocal(String photo_url) {
		// Stays false unless every step through the flush succeeds. An undecodable file gives a
		// null bitmap, so compress throws and lands in the catch, and exceptions are only printed.
		boolean mFinalResult = false;

		if (photo_url != null) {
			Bitmap photo = BitmapFactory.decodeFile(photo_url);
			if (isSDCardEnable()) {

				FileOutputStream fos = null;
				BufferedOutputStream bos = null;
				ByteArrayOutputStream bytearrayoutputstream = null;
				try {
					bytearrayoutputstream = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100,
							bytearrayoutputstream);
					byte[] photofile = bytearrayoutputstream.toByteArray();

					String mPicDirPath = Environment
							.getExternalStorageDirectory().getPath()
							+ File.separator + "yvda_pic";
					File picDir = new File(mPicDirPath);
					if (!picDir.exists()) {
						picDir.mkdir();
					}

					String mPicPath = mPicDirPath + File.separator
							+ "yvda_chat_" + System.currentTimeMillis() + ".jpg";

					File file = new File(mPicPath);
					file.delete();

					if (!file.exists()) {
						file.createNewFile();
						Log.e("PicDir", file.getPath());
					}
					fos = new FileOutputStream(file);
					bos = new BufferedOutputStream(fos);
					bos.write(photofile);
					bos.flush();
					mFinalResult = true;
				} catch (Exception e) {
					e.printStackTrace();

				} finally {
					// Each close sits in its own try, so one failing close still lets the others
					// run.
					if (bos != null) {
						try {
							bos.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (bytearrayoutputstream != null) {
						try {
							bytearrayoutputstream.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (fos != null) {
						try {
							fos.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

				}

			}
		}

		return mFinalResult;

	}

	public static Bitmap getVideoData(Context context, Uri vidEntry) {
		Cursor cursor = context.getContentResolver().query(vidEntry, null, null,
				null, null);
		int _id;
		Bitmap b = null;
		// Every row is visited and each thumbnail replaces the previous one, so only the last
		// row's thumbnail is returned; a null cursor or no rows gives null.
		while (cursor != null && cursor.moveToNext()) {
			_id = cursor.getInt(cursor
					.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = false;
			// The decoding options ask for undithered 32-bit ARGB pixels.
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			b = MediaStore.Video.Thumbnails.getThumbnail(context
					.getContentResolver(), _id,
					MediaStore.Images.Thumbnails.MICRO_KIND, options);
		}
		if (cursor != null) {
			cursor.close();
		}

		return b;
	}
	
}

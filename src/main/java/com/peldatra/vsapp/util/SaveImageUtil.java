/*
 * Copies images onto external storage and registers each new JPEG path in the MediaStore images
 * table. One overload decodes an image file and re-encodes it into the Yvda folder. The other
 * reads a stored message blob from the app's service_chat table by row id, in chunks, and writes
 * the bytes unchanged into the ogp folder. Both build a timestamped name, create the folder if
 * absent, and return the inserted row's Uri, or null when an I/O step throws.
 */
package com.peldatra.vsapp.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import com.peldatra.vsapp.app.VsdApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveImageUtil {
  private static String TAG = "SaveImageUtil";
  
  /**
   * Writes the decoded image into Yvda as a JPEG and registers that path in MediaStore. A source
   * that can't be decoded, or a failed write, gives null and no MediaStore row.
   */
  public static Uri saveToPhotos(String photo_url, Context context) {
    
    Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    String basePath = Environment.getExternalStorageDirectory().toString()+"/Yvda";
    String fileName = "yvda_"+ System.currentTimeMillis() + ".jpg";
    String fileSavePath = basePath+"/"+fileName;
    File base = new File(basePath);
    if(!base.exists()){
      base.mkdirs();
      Log.i(TAG, "create ===");
    }
    File file = new File(basePath,fileName);         
    try {
      // If the file already exists, createNewFile returns false, nothing is written, and the
      // MediaStore row is still inserted.
      if (file.createNewFile()){
        try (OutputStream fos = new FileOutputStream(file)) {

          Bitmap bitmap = BitmapFactory.decodeFile(photo_url);          
          if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
          } else {
            throw new IOException("cannot decode " + photo_url);
          }         
        }
      }
    } catch (IOException e) {        
      e.printStackTrace();
      return null;
    }
    	    
    
    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(ImageColumns.TITLE, fileName);
    values.put(ImageColumns.DISPLAY_NAME, fileName);
    values.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
    values.put(ImageColumns.DATA, fileSavePath);
    return resolver.insert(external, values);
  }

  /**
   * Exports the message_content blob of the service_chat row with this _id to a .jpg-named file
   * without decoding it, then registers that file in MediaStore.
   */
  public static Uri saveToPhotos(long pk_id, Context context) {

    Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    String basePath = Environment.getExternalStorageDirectory().toString()+"/ogp";
    String fileName = "ogp_"+ System.currentTimeMillis() + ".jpg";
    String fileSavePath = basePath+"/"+fileName;
    File base = new File(basePath);
    if(!base.exists()){
      base.mkdirs();
      Log.i(TAG, "create ===");
    }

    // The cast requires the application object to be VsdApp, which supplies the database helper.
    VsdApp app = (VsdApp) context.getApplicationContext();
    SQLiteDatabase db = app.getDbHelper().getWritableDatabase(); 
    String sql_stmt;

    StringBuilder sb = new StringBuilder();
    sb.append(pk_id);
    String[] selectionArgs = { sb.toString() };
    sql_stmt = "SELECT length(message_content) as len FROM" + " service_chat" + " WHERE _id=? ";
    Cursor count_cursor = db.rawQuery( sql_stmt, selectionArgs);
    int size = 0;
    // If no row matches, size stays 0, the chunk loop is skipped, and an empty file is written.
    while (count_cursor.moveToNext()) {
      size = count_cursor.getInt(count_cursor.getColumnIndex("len"));
    }
    count_cursor.close();

    byte[] image_buff = new byte[size];
    // Chunks bound the size of each returned row. For example, a 1,000,000-byte blob is read at
    // offsets 1 and 655361, and the second read returns the remaining 344,640 bytes.
    int CHUNK_SIZE = 655360;
    long offset = 1;

    // Read the blob in chunks; substr offsets are 1-based
    while (offset <= size) {
      sql_stmt = "SELECT substr(message_content, ?, ?) as picture FROM" + " service_chat" + " WHERE _id=? ";
      StringBuilder sbs = new StringBuilder();
      sbs.append(offset);
      StringBuilder sbi = new StringBuilder();
      sbi.append(CHUNK_SIZE);
      StringBuilder sbk = new StringBuilder();
      sbk.append(pk_id);
      String[] selectionArgss = { sbs.toString(), sbi.toString(), sbk.toString() };
      Cursor cursor = db.rawQuery( sql_stmt, selectionArgss);
      while (cursor.moveToNext()) {
        byte[] buff = cursor.getBlob(cursor.getColumnIndex("picture"));
        // The 1-based offset minus one is the array index, and the copy uses the chunk's actual
        // length, which is shorter for the final chunk.
        System.arraycopy(buff, 0, image_buff, (int) offset - 1, buff.length);
      }
      offset += CHUNK_SIZE;
      cursor.close();
    }


    File file = new File(basePath,fileName);         
    try {
      if (file.createNewFile()){
        try (OutputStream fos = new FileOutputStream(file)) {
          fos.write(image_buff);         
        }
      }
    } catch (IOException e) {        
      e.printStackTrace();
      return null;
    }


    ContentResolver resolver = context.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(ImageColumns.TITLE, fileName);
    values.put(ImageColumns.DISPLAY_NAME, fileName);
    values.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
    values.put(ImageColumns.DATA, fileSavePath);
    return resolver.insert(external, values);



  }




}

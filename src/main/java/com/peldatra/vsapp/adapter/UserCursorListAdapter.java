/*
 * Binds rows of a users cursor to list items that show an avatar, a user name, an organization
 * name and a default marker. The avatar is stored in the icon column as a string, and bindView
 * decodes the Base64 text after the ";base64," marker into a bitmap. newView inflates the item and
 * caches its child views in a ViewHolder tag, which bindView then fills. The holder also keeps the
 * row's primary key.
 */
package com.peldatra.vsapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.CursorAdapter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.vsapp.R;

public class UserCursorListAdapter extends CursorAdapter {

    public class ViewHolder {
        public ImageView icon;
        public TextView user_name;
        public TextView user_type;
        public ImageView default_marked;
        public boolean is_default;
        public int pk_id;
    }
    private Context context;
    private Resources res;

    public UserCursorListAdapter(Context context, Cursor cursor) {
        // With false the adapter does not requery the cursor by itself when the data changes.
        super(context, cursor, false);
        this.context = context;
        this.res = context.getResources();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = null;
        int pk_id;

        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            Log.i("com.peldatra.vsapp.MqttService", "view is null");
        }

        pk_id = cursor.getInt(cursor.getColumnIndex("_id"));
        String user_name = cursor.getString(cursor.getColumnIndex("user_name"));
        // The second line of text shows the org_name column.
        String user_type = cursor.getString(cursor.getColumnIndex("org_name"));
        String icon = cursor.getString(cursor.getColumnIndex("icon"));
        boolean is_default;
        // Only exactly 1 marks the default user.
        if (cursor.getInt(cursor.getColumnIndex("is_default")) == 1) {
            is_default = true;
        } else {
            is_default = false;
        }

        //将图片的string型转换成bitmap
        int offset = icon.indexOf(";base64,") + (";base64,").length();
        // The offset is counted in characters but used as a byte index, so the text before the
        // marker must use single-byte characters.
        byte[] image_base64 = icon.getBytes();
        // Decodes only the characters from the offset to the end of the string.
        byte[] image_png = Base64.decode(image_base64, offset, icon.length()-offset, Base64.DEFAULT);
        // decodeByteArray returns null if the bytes are not a decodable image.
        Bitmap bm = BitmapFactory.decodeByteArray(image_png, 0, image_png.length);
        BitmapDrawable drawable = new BitmapDrawable(res, bm);
        holder.icon.setImageDrawable(drawable);
        holder.user_name.setText(user_name);
        holder.user_type.setText(user_type);
        holder.pk_id = pk_id;

        if (is_default) {
            holder.default_marked.setVisibility(View.VISIBLE);
        } else {
            holder.default_marked.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inf = LayoutInflater.from(context);
        View v = inf.inflate(R.layout.user_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) v.findViewById(R.id.user_icon);
        holder.user_name = (TextView) v.findViewById(R.id.user_name);
        holder.user_type = (TextView) v.findViewById(R.id.user_type);
        // The marker view uses the same id name as the hosts list item.
        holder.default_marked = (ImageView) v.findViewById(R.id.host_default_marked);

        v.setTag(holder);
        return v;
    }

}

/*
 * Binds rows of a service-channel cursor to message-group list items. newView inflates the layout
 * and caches its child views in a ViewHolder tag. bindView reads the row, maps its two-letter
 * service_type code to an icon and a localized title, formats the timestamp as a date string and
 * shows an unread badge. It also stores the row's id, type, title, icon resource and unread count
 * on the holder, so code holding a row view can read them back.
 */
package com.peldatra.vsapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.util.DateFormatUtil;

import java.util.Date;

public class ServiceStaffCursorListAdapter extends CursorAdapter {

    /**
     * Besides the cached views, the holder mirrors values of the bound row that are not otherwise
     * kept on the view.
     */
    public class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView content;
        public TextView date_text;
        public TextView unread_count;
        public int unread_num;
        public int staff_id;
        public String staff_name;
        public String staff_icon;
        public String staff_type;
        public int icon_resid;
    }
    private Context context;
    private Resources res;

    public ServiceStaffCursorListAdapter(Context context, Cursor cursor) {
        // With false the adapter does not requery the cursor itself; a new cursor must be supplied
        // when the data changes.
        super(context, cursor, false);
        this.context = context;
        this.res = context.getResources();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = null;

        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            Log.i("com.peldatra.vsapp.MqttService", "view is null");
        }

        int id = cursor.getInt(cursor.getColumnIndex("id"));
        String type = cursor.getString(cursor.getColumnIndex("service_type"));
        cursor.getString(cursor.getColumnIndex("name"));
        String desc = cursor.getString(cursor.getColumnIndex("desc"));

        // The timestamp is in seconds; it is converted to milliseconds below.
        long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
        int unread_count = cursor.getInt(cursor.getColumnIndex("unread"));

        /* type
        EC = enginner contact
        TS = technical support
        BA = business advice
        CP = complain
        */
        Bitmap bm;
        // These defaults apply to any code other than the four listed, so "XX" gives the EC icon
        // with the title "unknown". service_type must not be null, because equals is called on it.
        bm = BitmapFactory.decodeResource(res, R.drawable.service_ec);
        String title = "unknown";
        int icon_resid = R.drawable.service_ec;
        if (type.equals("EC")) {
            bm = BitmapFactory.decodeResource(res, R.drawable.service_ec);
            title = context.getString(R.string.service_ec);
            icon_resid = R.drawable.service_ec;
        } else if (type.equals("TS")) {
            bm = BitmapFactory.decodeResource(res, R.drawable.service_ts);
            title = context.getString(R.string.service_ts);
            icon_resid = R.drawable.service_ts;
        } else if (type.equals("BA")) {
            bm = BitmapFactory.decodeResource(res, R.drawable.service_ba);
            title = context.getString(R.string.service_ba);
            icon_resid = R.drawable.service_ba;
        } else if (type.equals("CP")) {
            bm = BitmapFactory.decodeResource(res, R.drawable.service_cp);
            title = context.getString(R.string.service_cp);
            icon_resid = R.drawable.service_cp;
        }

        // Wrapping the bitmap with the Resources gives the drawable the display's density.
        BitmapDrawable drawable = new BitmapDrawable(res, bm);

        holder.icon.setImageDrawable(drawable);
        holder.title.setText(title);
        holder.content.setText(desc);

        String date_str = null;
        // A timestamp of zero or less leaves date_str null; setText(null) then shows empty text,
        // which also clears a recycled row's old date.
        if (timestamp > 0) {
            // Seconds become milliseconds as a long, e.g. 1000 becomes 1000000.
            Date dt = new Date(timestamp * 1000);
            date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);
        }
        holder.date_text.setText(date_str);
        // The count text is set even when it is zero; the visibility check below decides whether
        // it shows.
        String text = "" + unread_count;
        holder.unread_count.setText(text);

        holder.unread_num = unread_count;
        holder.staff_id = id;
        holder.icon_resid = icon_resid;
        holder.staff_type = type;
        // staff_name holds the localized service title, not the row's name column.
        holder.staff_name = title;

        if (unread_count > 0) {
            holder.unread_count.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space, so the rows keep the same layout whether or not
            // they have unread messages.
            holder.unread_count.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inf = LayoutInflater.from(context);
        View v = inf.inflate(R.layout.list_item_message_group, null);

        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) v.findViewById(R.id.message_group_icon);
        holder.title = (TextView) v.findViewById(R.id.title);
        holder.content = (TextView) v.findViewById(R.id.content);
        holder.date_text = (TextView) v.findViewById(R.id.date_text);
        holder.unread_count = (TextView) v.findViewById(R.id.message_unread_count);

        v.setTag(holder);
        return v;
    }

}

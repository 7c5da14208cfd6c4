/*
 * Binds rows of a hosts cursor (columns _id, name, addr, is_default) to list items. newView
 * inflates the item layout once and caches its child views in a ViewHolder stored as the view's
 * tag, and bindView fills that holder from the current cursor row. The holder also keeps the row's
 * primary key and default flag, so code holding a row view can read them back, and the default
 * host shows a marker image.
 */
package com.peldatra.vsapp.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatra.vsapp.R;

public class HostsCursorListAdapter extends CursorAdapter {

    private Context context;

    public HostsCursorListAdapter(Context context, Cursor cursor) {
        // Passing false means the adapter does not requery the cursor by itself; a fresh cursor
        // must be supplied when the data changes.
        super(context, cursor, false);
        this.context = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The holder comes from the tag set in newView, so every view bound here must have been
        // created by newView.
        ViewHolder holder = null;
        cursor.getPosition();

        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            Log.i("com.peldatra.vsapp.MqttService", "view is null");
        }

        // Column names must match the query's projection; CursorAdapter also needs the _id column.
        int pk_id = cursor.getInt(cursor.getColumnIndex("_id"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String addr = cursor.getString(cursor.getColumnIndex("addr"));
        boolean is_default;
        // The flag is stored as an integer and only exactly 1 counts as default, so 0 or 2 both
        // give false.
        if (cursor.getInt(cursor.getColumnIndex("is_default")) == 1) {
            is_default = true;
        } else {
            is_default = false;
        }
        holder.pk_id = pk_id;
        holder.is_default = is_default;
        holder.name.setText(name);
        holder.addr.setText(addr);

        if (is_default) {
            holder.default_marked.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the marker's space, so the row layout is the same
            // for default and non-default hosts.
            holder.default_marked.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        LayoutInflater inf = LayoutInflater.from(context);
        // The item is inflated without a parent, so its root layout_ attributes are not resolved
        // against the list.
        View v = inf.inflate(R.layout.yvda_host_list_item, null);

        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) v.findViewById(R.id.host_icon);
        holder.name = (TextView) v.findViewById(R.id.host_name);
        holder.addr = (TextView) v.findViewById(R.id.host_addr);
        holder.default_marked = (ImageView) v.findViewById(R.id.host_default_marked);

        v.setTag(holder);
        return v;
    }

    public static class ViewHolder {
        public ImageView icon;
        public int pk_id;
        public TextView name;
        public TextView addr;
        public ImageView default_marked;
        public boolean is_default;
    }
}

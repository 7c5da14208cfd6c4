/*
 * Supplies the rows of the side menu from two parallel arrays, one of icon resource ids and one of
 * labels, with the row count taken from the icon array. Each getView call highlights the row whose
 * index equals the hosting MainActivity's selected_menu_position, so the context passed in must be
 * that activity. Badges come from the application object: row 0 shows the message count, row 1 the
 * unread service message count, and row 4 shows "1" when an app upgrade is flagged.
 */
package com.peldatra.vsapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.app.VsdApp;

/**
 * Menu适配器
 */
public class MenuListAdapter extends BaseAdapter {
    /**
     * 上下文
     */
    private Context context;
    /**
     * 图片数组
     */
    private int[] images;
    /**
     * 名称数组
     */
    private String[] menu;
    private SharedPreferences prefs;
    private static final String APP_UPGRADE_ID = "VsAppUpgradeID";

    public MenuListAdapter(Context context, int[] images, String[] menu) {
        this.context = context;
        this.images = images;
        this.menu = menu;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public int getCount() {
        // The label array must hold at least as many entries as the icon array, because getView
        // indexes both by the same position.
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object or id is supplied, so callers identify rows by position only.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused as they are; every child below is reset on each call, so a
        // recycled row keeps no highlight or badge from its previous position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.menu_list_item, null);
        }

        RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.menu_list_item_layout);
        ImageView img = (ImageView) convertView.findViewById(R.id.menu_list_item_img);
        ImageView imgLeft = (ImageView) convertView.findViewById(R.id.menu_list_item_imgleft);
        TextView text = (TextView) convertView.findViewById(R.id.menu_list_item_text);

        text.setText(menu[position]);
        img.setImageResource(images[position]);

        // The selection is read at draw time, so a new selection shows only after the rows are
        // redrawn.
        int pos = ((MainActivity) context).selected_menu_position;
        if (position == pos) {
            imgLeft.setVisibility(View.VISIBLE);
            layout.setBackgroundResource(R.color.bg_layout_pressed);
        } else {
            imgLeft.setVisibility(View.INVISIBLE);
            layout.setBackgroundResource(R.color.bg_layout_unpressed);
        }

        TextView unread_view = (TextView) convertView.findViewById(R.id.menu_list_item_unread_count);
        VsdApp app = (VsdApp) context.getApplicationContext();
        // Badge meaning is tied to a fixed row order: 0 is messages, 1 is service messages and 4
        // is the upgrade entry.
        if (position == 0) {    // 消息
            if (app.getMessageNum() > 0) {
                // The count becomes text, e.g. 3 gives "3"; a count of zero or less hides the
                // badge with GONE so it takes no space.
                String mn = "" + app.getMessageNum();
                unread_view.setText(mn);
                unread_view.setVisibility(View.VISIBLE);
            } else {
                unread_view.setVisibility(View.GONE);
            }
        } else if (position == 1) {
            int unread = app.getUnreadServiceMessageNum();
            if (unread > 0) {
                String mn = String.valueOf(unread);
                unread_view.setText(mn);
                unread_view.setVisibility(View.VISIBLE);
            } else {
                unread_view.setVisibility(View.GONE);
            }
        } else if (app.has_apk_upgrade && (position == 4)) {
            unread_view.setText("1");
            unread_view.setVisibility(View.VISIBLE);
        } else {
            unread_view.setVisibility(View.GONE);
        }

        return convertView;
    }
}

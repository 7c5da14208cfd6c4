/*
 * Renders the rows of a chat conversation held in a SQLite cursor, using one of seven layouts
 * picked from each row's media_type and direction columns. newView inflates the layout and stores
 * a holder in its tag. bindView reads the same columns again and routes to the bind method that
 * casts that tag back, so both routings must agree. Message bodies are not taken from the list
 * cursor: they are read from the service_chat table by _id in fixed-size chunks. Voice playback
 * writes the body to a cache file and plays it with MediaPlayer, while playing_holder tracks the
 * one playing row so that a new tap stops the previous one.
 */
package com.peldatra.vsapp.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v4.widget.CursorAdapter;
import android.text.SpannableString;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldatra.vsapp.R;
import com.peldatra.vsapp.activity.ChatShowImageActivity;
import com.peldatra.vsapp.activity.UserInformationActivity;
import com.peldatra.vsapp.activity.WebViewActivity;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.common.AppTool;
import com.peldatra.vsapp.util.DateFormatUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;

public class ChatCursorListAdapter extends CursorAdapter {
    
    static final public String MESSAGE_DELETE_ACTION   = "YVDA_DELETE_A_MESSAGE_ACTION";
    static final public String MESSAGE_DELETED         = "YVDA_MESSAGE_BE_DELETED";

    static final private int HANDLER_MSG_FINISH        = 0;
    static final private int HANDLER_MSG_QUIT_LOOPER   = 100;
    
    /**
     * View type ids returned by getItemViewType. They must stay within 0 to 6, because
     * getViewTypeCount reports 7 and the list uses these values as indexes for its recycling
     * buckets.
     */
    private final static int TEXT_LEFT               = 0;
    private final static int VOICE_LEFT              = 1;
    private final static int TEXT_RIGHT              = 2;
    private final static int VOICE_RIGHT             = 3;
    private final static int CARD_MESSAGE            = 4;
    private final static int IMAGE_LEFT              = 5;
    private final static int IMAGE_RIGHT             = 6;
    
    private String          TAG           = "ChatAdapter";
    private Context         context;
    private Resources       res;
    /**
     * Database passed in by the owner. Only update_item_state writes through it; the chunked
     * readers open their own handle from the application's helper.
     */
    private SQLiteDatabase  db;
    /**
     * Window width from SizeUtil, used only to scale the width of voice bubbles.
     */
    private int             screenW;
    /**
     * Cache directory path. voice_content_to_file writes into that directory and playback opens
     * root + "/" + name, so both must point at the same place.
     */
    private String root;

    public class NewsItem {
        public ImageView      photo_view;
        public TextView       title_view;
        public String         content;
    }
    
    /**
     * Per-row state shared by every layout and stored as the view tag. state is the send state,
     * where 100 shows a spinner and 1 a failure mark on right-side rows.
     */
    public class ViewBaseHolder {
        public TextView       date;
        public int            view_type;
        public long           pk_id;
        public String         user_icon64;
        public String         user_name;
        public int            direction;
        public int            state;
        public ImageView      exclamation_mark = null;
        /**
         * exclamation_mark and progress_bar stay null unless the layout is a right-side one.
         */
        public ProgressBar    progress_bar = null;
        public String         contents;
    }
 
    /**
     * Holder for text and voice rows. mPlayer is non-null only while this row's voice clip is
     * playing through the adapter.
     */
    public class ViewHolder extends ViewBaseHolder {
        public ImageView      photo;
        public TextView       user_name_view;
        public TextView       content;
        public ImageView      voice;
        public int            duration;
        private MediaPlayer   mPlayer;
    }
    
    /**
     * Holder for image rows, where content is the thumbnail ImageView rather than a text view.
     */
    public class PhotoViewHolder extends ViewBaseHolder {
        public ImageView      photo;
        public TextView       user_name_view;
        public String         image_path;
        public ImageView      content;
    }

    /**
     * Holder for card rows. On every bind, view_group is emptied and refilled with one inflated
     * item per card entry.
     */
    public class NewsViewHolder extends ViewBaseHolder {
        public ViewGroup      view_group;
        public NewsItem[]     item_array;
    }

    /**
     * The one voice row currently playing, or null. The click handlers, completion callbacks and
     * release_playing read and reset it, so a tap on any voice row first stops the clip recorded
     * here.
     */
    private ViewHolder playing_holder = null;
    
    public ChatCursorListAdapter(Context context, Cursor c, SQLiteDatabase db) {
        // The false argument turns off automatic requery, so new data reaches the list only when
        // the owner changes the cursor.
        super(context, c, false);
        this.context = context;
        this.db      = db;
        this.res     = context.getResources();
        this.root    =context.getCacheDir().getPath();  
     
        this.screenW = SizeUtil.getWindowWSize(context);
        
    }
    
    /**
     * Maps a row to a view type from its media_type and direction. Direction 1 picks the left
     * layouts and 0 the right ones; any other direction leaves 0, which is TEXT_LEFT. An unknown
     * message type gives -1, the value of AdapterView.ITEM_VIEW_TYPE_IGNORE, so such rows are not
     * recycled. Example: media_type "VOICE" with direction 0 gives message type 1 and then
     * VOICE_RIGHT, 3.
     */
    private int getItemViewType(Cursor cursor) {

        String     smsgtype         = cursor.getString(cursor.getColumnIndex("media_type"));
        int        msgType = getMessageType(smsgtype);
        int        direction        = cursor.getInt(cursor.getColumnIndex("direction"));
        int        view_type = 0;
        
        if (direction == 1) {    // 左
            switch (msgType) {
            case 0: view_type = TEXT_LEFT; break;
            case 1: view_type = VOICE_LEFT; break;
            case 4: view_type = CARD_MESSAGE; break;
            case 5: view_type = IMAGE_LEFT; break;
            // PICTURE (2), VIDEO (3) and unrecognised media types all land here as -1.
            default: view_type = -1;
            }
        }
        if (direction == 0) {   // 右
            switch (msgType) {
            case 0: view_type = TEXT_RIGHT; break;
            case 1: view_type = VOICE_RIGHT; break;
            case 4: view_type = CARD_MESSAGE; break;
            case 5: view_type = IMAGE_RIGHT; break;
            default: view_type = -1;
            }
        }
        return view_type;
    }
   
    /**
     * getItem moves the adapter's cursor to position and returns it, so the private overload reads
     * that row's columns.
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }
  
    /**
     * Must equal the number of view type constants, 0 through 6.
     */
    @Override
    public int getViewTypeCount() {
        return 7;
    }
    
    /**
     * Routes by message type. It must pick the bind method whose holder class newView stored,
     * since each bind method casts the tag. Types 2, 3 and unknown fall to the text path, which
     * matches newView building a text layout for view type -1.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
        String     message_subtype  = cursor.getString(cursor.getColumnIndex("media_type"));
        int        msgType = getMessageType(message_subtype);

        switch (msgType) {
        case 0:     // "TEXT"
        case 1:     // "VOICE"
            bindTextVoiceView(view, context, cursor);
            break;
        case 4:     // CARD
            bindNewsView(view, context, cursor);
            break;
        case 5:     // IMAGE
            bindPhotoView(view, context, cursor);
            break;
        default:
            bindTextVoiceView(view, context, cursor);
            break;
        }
    
    }

    /**
     * Inflates and tags a layout for the row's view type. For -1 the default branch yields the
     * left text layout through MakeTextOrVoiceLayout.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int        view_type = getItemViewType(cursor);
        View       view = null;
        
        switch (view_type) {
        case TEXT_LEFT:
        case VOICE_LEFT:
        case TEXT_RIGHT:
        case VOICE_RIGHT:
            view = MakeTextOrVoiceLayout(context, cursor, view_type);
            break;
        case CARD_MESSAGE:
            view = MakeNewsLayout(context, cursor, view_type);
            break;
        case IMAGE_LEFT:
        case IMAGE_RIGHT:
            view = MakePhotoLayout(context, cursor, view_type);
            break;
        default:
            view = MakeTextOrVoiceLayout(context, cursor, view_type);
            break;
        }
        return view;
    }
    
    /**
     * Returns null for any type except CARD_MESSAGE; newView calls it only with that type. The
     * card entries are added to the container later, by bindNewsView.
     */
    private View MakeNewsLayout(Context context, Cursor cursor, int view_type) {
        
        View                  view         = null;
        
        if (view_type == CARD_MESSAGE) {
            
            view = LayoutInflater.from(context).
                    inflate(R.layout.list_item_news_container, null);
            LinearLayout          content_layout = (LinearLayout) view.findViewById(R.id.chat_item_content);
            
            NewsViewHolder          holder         = new  NewsViewHolder();
            
            holder.date        = (TextView)  view.findViewById(R.id.chat_item_time);
            holder.view_group  = content_layout;
            holder.view_type   = view_type;
            
            view.setTag(holder);
        }
            
        return view;
    }    
    
    /**
     * Inflates one of four chat bubble layouts and records its child views in a ViewHolder. View
     * type -1, or any other unlisted value, gets the left text layout, whose holder then has null
     * failure and progress views.
     */
    private View MakeTextOrVoiceLayout(Context context, Cursor cursor, int view_type) {
        
        View    view = null;

        switch (view_type) {
        case TEXT_LEFT:      // Text message
            view = LayoutInflater.from(context).inflate(R.layout.chat_item_left, null);
            break;
        case VOICE_LEFT:     // Voice message
            view = LayoutInflater.from(context).inflate(R.layout.chat_item_left_voice, null);
            break;
        case TEXT_RIGHT:     // Text Message
            view = LayoutInflater.from(context).inflate(R.layout.chat_item_right, null);
            break;
        case VOICE_RIGHT:    // Voice message
            view = LayoutInflater.from(context).inflate(R.layout.chat_item_right_voice, null);
            break;
        default:
            view = LayoutInflater.from(context).inflate(R.layout.chat_item_left, null);
            break;
        }
        
        ViewHolder    holder = new ViewHolder();
        holder.view_type  = view_type;
        holder.photo      = (ImageView) view.findViewById(R.id.chat_item_photo);
        holder.date       = (TextView)  view.findViewById(R.id.chat_item_time);
        holder.content    = (TextView)  view.findViewById(R.id.chat_item_content);
        holder.voice      = (ImageView) view.findViewById(R.id.chat_item_voice);
        holder.mPlayer    = null;
        holder.user_name_view = (TextView)  view.findViewById(R.id.chat_item_user_name);
        
        // Only the right layouts contain these two views. bindTextVoiceView checks the same two
        // types before it touches them.
        if (view_type == TEXT_RIGHT || view_type == VOICE_RIGHT) {
            holder.exclamation_mark = (ImageView) view.findViewById(R.id.send_failure_icon);
            holder.progress_bar     = (ProgressBar) view.findViewById(R.id.send_progress_bar);
        }
        
        view.setTag(holder);
        
        return view;
    }

    /**
     * Only IMAGE_LEFT and IMAGE_RIGHT may be passed. Any other value leaves view null, and the
     * findViewById calls below then throw a NullPointerException.
     */
    private View MakePhotoLayout(Context context, Cursor cursor, int view_type) {
        
        View    view = null;

        switch (view_type) {
        case IMAGE_LEFT:      // Image message
            view = LayoutInflater.from(context).inflate(R.layout.chat_item_photo_left, null);
            break;
        case IMAGE_RIGHT:     // Image message
            view = LayoutInflater.from(context).inflate(R.layout.chat_item_photo_right, null);
            break;
        default:
            break;
        }
        
        PhotoViewHolder    holder = new PhotoViewHolder();
        holder.view_type  = view_type;
        holder.photo      = (ImageView) view.findViewById(R.id.chat_item_photo);
        holder.date       = (TextView)  view.findViewById(R.id.chat_item_time);
        holder.content    = (ImageView) view.findViewById(R.id.chat_item_content);
        holder.user_name_view = (TextView)  view.findViewById(R.id.chat_item_user_name);
        
        // The failure mark and spinner exist only in the right photo layout. bindPhotoView touches
        // them only for direction 0, which getItemViewType always maps to IMAGE_RIGHT for image
        // rows.
        if (view_type == IMAGE_RIGHT) {
            holder.exclamation_mark = (ImageView) view.findViewById(R.id.send_failure_icon);
            holder.progress_bar     = (ProgressBar) view.findViewById(R.id.send_progress_bar);
        }

        view.setTag(holder);
        
        return view;
    }
    
    /**
     * Binds a text or voice row in three steps: it fills the avatar, name, date and holder fields;
     * sets the body for text, or the width and length label for voice; and wires the tap that
     * plays voice clips. For direction 1 the context must be a ChattingCursorActivity, because its
     * staff_icon_resid is read through a cast.
     */
    public void bindTextVoiceView(final View view, Context context,
            final Cursor cursor) {
        final ViewHolder   holder      = (ViewHolder) view.getTag();
        cursor.getPosition();
        String             message_subtype  = cursor.getString(cursor.getColumnIndex("media_type"));
        final int          msgType     = getMessageType(message_subtype);
        final int          direction        = cursor.getInt(cursor.getColumnIndex("direction"));
        final long         pk_id       = cursor.getInt(cursor.getColumnIndex("_id"));
        final int          duration    = cursor.getInt(cursor.getColumnIndex("duration"));
        int                state       = cursor.getInt(cursor.getColumnIndex("state"));

        int        icon_id;
        String     staff_name    = cursor.getString(cursor.getColumnIndex("name"));
        long       timestamp     = cursor.getLong(cursor.getColumnIndex("timestamp"));

        // Right-side rows keep this default icon. Left rows take the staff icon from the activity,
        // and right rows take their name from the application's user_name instead of the name
        // column.
        icon_id = R.drawable.service_ec;
        if (direction == 1) {     // 左边
          icon_id = ((ChattingCursorActivity) context).staff_icon_resid;
        } else {                  // 右边
          staff_name = ((VsdApp) context.getApplicationContext()).user_name;
        }
        
        Bitmap      bm     = BitmapFactory.decodeResource(res, icon_id);
        BitmapDrawable  drawable    = new BitmapDrawable(res, bm);
        
        // timestamp is stored in seconds and Date wants milliseconds, hence the factor 1000. The
        // multiplication is done on a long.
        Date          dt = new Date(timestamp * 1000);
        String        date_str;
        date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);

        // show information
        holder.photo.setImageDrawable(drawable);
        holder.date.setText(date_str);
        holder.user_name_view.setText(staff_name);
        holder.pk_id      = pk_id;
        holder.duration   = duration;
        holder.direction  = direction;
        holder.user_name  = staff_name;
        holder.state      = state;
        
        // Avatar taps on text and voice rows do nothing.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        if (direction == 0) {     // 右边 
            switch (msgType) {
            case 0:               // TEXT
            {
                String content_str = get_text_content(pk_id);
                // The body text is read by _id through get_text_content. Tokens matching this
                // pattern (f000 to f099, and f100 to f107) are handed to ExpressionUtil to build
                // the spannable that is shown. If that throws, the stack trace is printed and the
                // view keeps whatever text it last held, yet contents is still updated.
                String zhengze="f0[0-9]{2}|f10[0-7]"; 
                try {  
                     SpannableString spannableString = ExpressionUtil.  
                     getExpressionString(context, content_str,zhengze);  
                     holder.content.setText(spannableString);  
                  
                } catch (Exception e) {  
                    e.printStackTrace();  
                } 
                holder.contents     = content_str;
            }
                break;
            case 1:               // VOICE
            {
                // Sets the same idle drawable that stopLastPlaying restores, so a recycled view
                // does not keep a playing icon.
                holder.voice.setImageResource(R.drawable.chatto_voice_playing);

                // adjust content width
                int     contentWidth = (int)((((double)duration) * (screenW - 80)) / 60.0);
                
                if (duration < 10) {
                    if (contentWidth < 135) {
                        contentWidth = 135;
                    }
                }
                else {
                    if (contentWidth < 150) {
                        contentWidth = 150;
                    }
                }
                
                holder.content.setWidth(contentWidth);
                holder.content.setText(duration + "\"");
                
            }
                break;
            default:
                break;
            }
        }
        if (direction == 1) {       // 左边
            switch(msgType) {
            case 0:               // TEXT
            {
                String str = get_text_content(pk_id);
                String zhengze="f0[0-9]{2}|f10[0-7]"; 
                try {  
                     SpannableString spannableString = ExpressionUtil.  
                     getExpressionString(context, str,zhengze);  
                     holder.content.setText(spannableString);  
                  
                } catch (Exception e) {  
                    e.printStackTrace();  
                } 
                holder.contents     = str;
            }
                break;
            case 1:               // VOICE
            {
                holder.voice.setImageResource(R.drawable.chatfrom_voice_playing);
                
                // adjust content width
                int     contentWidth = (int)((((double)duration) * (screenW - 80)) / 60.0);
                if (duration < 10) {
                    if (contentWidth < 135) {
                        contentWidth = 135;
                    }
                }
                else {
                    if (contentWidth < 150) {
                        contentWidth = 150;
                    }
                }
                
                holder.content.setWidth(contentWidth);
                holder.content.setText(duration + "\"");
            }
            break;
            default:
                break;
            }
        }
        
        // Final copies captured by the listeners, so the callbacks reach this bind's views.
        final TextView          content      = holder.content;
        final ImageView         voice        = holder.voice;
        // A tap toggles voice playback; stopLastPlaying runs first and releases whichever row is
        // playing, possibly this one. Trace: tapping A while idle starts A and sets playing_holder
        // to A. Tapping A again releases it, and because holder == playing_holder the else branch
        // runs, leaving nothing playing. Tapping B while A plays stops A and starts B. Text rows
        // skip both branches and do nothing.
        holder.content.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            if (msgType == 1 && direction == 0) {     // voice_to 
                // if I click the view, I should stop any other view
                stopLastPlaying(playing_holder);
                if(holder.mPlayer == null && holder != playing_holder) {
                    content.setBackgroundResource(R.drawable.chat_to_bg_pressed);
                    voice.setVisibility(View.VISIBLE);
                    voice.setImageResource(R.drawable.chatto_sound_play);

                    // The body is copied to voice<pk_id>.amr in the cache directory. The
                    // completion handler and stopLastPlaying later delete that file by the same
                    // name.
                    final String  filename = voice_content_to_file(holder.pk_id);
                    // The drawable set just before must be an AnimationDrawable for this cast. The
                    // animation runs until completion.
                    final AnimationDrawable animationDrawable = (AnimationDrawable) voice.getDrawable();
                    animationDrawable.start();
                    
                    holder.mPlayer = new MediaPlayer();
                    startPlaying(holder.mPlayer, root+"/"+filename);
                    // When the clip ends, the player is released, the temp file deleted, the
                    // bubble restored to its idle look and the marker cleared.
                    holder.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            holder.mPlayer.release();
                            holder.mPlayer = null;
                            animationDrawable.stop();
                            delete_file(filename);
                            
                            content.setBackgroundResource(R.drawable.chat_to_bg_normal);
                            voice.setImageResource(R.drawable.chatto_voice_playing);
                            playing_holder = null;
                        }
                    });
                    playing_holder = holder;
                }
                else
                    playing_holder = null;
            }
            if (msgType == 1 && direction == 1) {     // voice_from 
                // if I click the view, I should stop any other view
                stopLastPlaying(playing_holder);
                // Same flow as right-side clips, using the left bubble and icon drawables.
                if(holder.mPlayer == null && holder != playing_holder) {
                    content.setBackgroundResource(R.drawable.chat_from_bg_pressed);
                    voice.setVisibility(View.VISIBLE);
                    voice.setImageResource(R.drawable.chatfrom_sound_play);
                    final AnimationDrawable animationDrawable = (AnimationDrawable) voice.getDrawable();
                    animationDrawable.start();
                    final String  filename = voice_content_to_file(holder.pk_id);
                    holder.mPlayer = new MediaPlayer();
                    startPlaying(holder.mPlayer, root+"/"+filename);
                    holder.mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            holder.mPlayer.release();
                            holder.mPlayer = null;
                            animationDrawable.stop();
                            delete_file(filename);
                            
                            content.setBackgroundResource(R.drawable.chat_from_bg_normal);
                            voice.setImageResource(R.drawable.chatfrom_voice_playing);
                            playing_holder=null;
                            }
                        }
                    );
                    playing_holder = holder;
                    
                }
                else
                    playing_holder = null;
            }
            }
        });
        
        // Returning false leaves the long press unconsumed.
        holder.content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        
        // Only right-side layouts look up the failure icon and progress bar, so this must stay
        // limited to their view types, where the views are non-null. State 100 shows the spinner,
        // 1 shows the failure mark, and any other state hides both.
        if (holder.view_type == TEXT_RIGHT || holder.view_type == VOICE_RIGHT) {
            if (state == 100) {
                holder.exclamation_mark.setVisibility(View.GONE);
                holder.progress_bar.setVisibility(View.VISIBLE);
            } else if (state == 1) {
                holder.exclamation_mark.setVisibility(View.VISIBLE);
                holder.progress_bar.setVisibility(View.GONE);
            } else {
                holder.exclamation_mark.setVisibility(View.GONE);
                holder.progress_bar.setVisibility(View.GONE);
           }
        }
    }

    /**
     * Binds a card row. The body, read by _id, is parsed as a JSON array, and each entry becomes a
     * tappable item with a title and a thumbnail. Old items are removed first, so a recycled view
     * shows only this row's entries.
     */
    public void bindNewsView(View view, Context context, Cursor cursor) {
        NewsViewHolder      holder      = (NewsViewHolder) view.getTag();
        cursor.getPosition();
        
        String     message_subtype  = cursor.getString(cursor.getColumnIndex("media_type"));
        getMessageType(message_subtype);
        long       pk_id          = cursor.getInt(cursor.getColumnIndex("_id"));
        String     text           = get_text_content(pk_id);
        long       timestamp      = cursor.getLong(cursor.getColumnIndex("timestamp"));
        
        Date          dt = new Date(timestamp * 1000);
        String        date_str; 
        date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);
        
        // show information
        holder.date.setText(date_str);
        
        holder.pk_id         = pk_id;
        holder.view_group.removeAllViews();
        
        try {
            // The row's message_content holds a JSON array of objects with optional title, content
            // and image keys. A missing key yields the literal "NULL". A parse error stops the
            // loop, and items already added stay shown.
            final JSONArray    ja = new JSONArray(text);
            
            for (int i = 0; i < ja.length(); i++) {

                final RelativeLayout.LayoutParams layoutParams = 
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Dividers are full width and 3 pixels high.
                final RelativeLayout.LayoutParams divide_layout = 
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, 3);
                RelativeLayout      item_layout;
                
                // The first entry uses list_item_news_msg_0, and each later entry uses
                // list_item_news_msg_1 after a divider. For three entries the container gets item,
                // divider, item, divider, item.
                if (i > 0) {    // append divide line
                    RelativeLayout          divide_view;
                    divide_view = (RelativeLayout)  LayoutInflater.
                            from(context).inflate(R.layout.list_item_news_divider, null);
                    holder.view_group.addView(divide_view, divide_layout);
                    item_layout = (RelativeLayout) LayoutInflater.from(context).
                            inflate(R.layout.list_item_news_msg_1, null);
                }
                else            // first item
                {
                    item_layout = (RelativeLayout) LayoutInflater.from(context).
                            inflate(R.layout.list_item_news_msg_0, null);
               
                    item_layout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return false;
                        }
                    });
                }
                
                holder.view_group.addView(item_layout, layoutParams);
                
                final ImageView        photo_view =(ImageView) 
                            item_layout.findViewById(R.id.photo);
                
                final TextView         title_view=(TextView) 
                            item_layout.findViewById(R.id.title);
                final String title = ja.getJSONObject(i).optString("title", "NULL");
                    
                // Both html here and html_content below come from the same content key: the first
                // feeds the WebView extra, the second the item's tag.
                final String   html = ja.getJSONObject(i).optString("content", "NULL");              
                
                title_view.setText(title);
                    
                String     photo_base64 = ja.getJSONObject(i).optString("image", "NULL");
                String     html_content = ja.getJSONObject(i).optString("content", "NULL");
                
                item_layout.setTag(html_content);
               
                BitmapDrawable  drawable;
                
                // Only png and jpeg data URIs are decoded. Anything else, including the "NULL"
                // default, shows the default placeholder picture.
                if (-1 != photo_base64.indexOf("data:image/png;base64,") ||
                        -1 != photo_base64.indexOf("data:image/jpeg;base64,")) {
                int      offset;
                byte[]   image_base64;
                byte[]   image_bytes;
                Bitmap   bm;
                    
                // Decoding starts just after ";base64,". For "data:image/png;base64,..." the
                // marker sits at index 14, so the offset is 14 + 8 = 22. Base64 text is ASCII, so
                // byte offsets from getBytes match the character offsets used here.
                offset = photo_base64.indexOf(";base64,") + ";base64,".length();
                image_base64 = photo_base64.getBytes();
                // Base64.decode throws IllegalArgumentException on malformed input. The outer
                // catch handles it, which stops the loop at this entry.
                image_bytes = Base64.decode(image_base64, offset, photo_base64.length() - offset, Base64.DEFAULT);
                bm = BitmapFactory.decodeByteArray(image_bytes, 0, image_bytes.length);
                drawable = new BitmapDrawable(res, bm);
                } else {
                    Bitmap      bm     = BitmapFactory.decodeResource(res, R.drawable.qfav_list_pic_default);
                    drawable    = new BitmapDrawable(res, bm);
                }
                photo_view.setImageDrawable(drawable);
                
                // Tapping an item opens WebViewActivity with the entry's title and content as
                // extras, started through the adapter's own context.
                item_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent      intent = new Intent(ChatCursorListAdapter.this.context, WebViewActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("html", html);
                        ChatCursorListAdapter.this.context.startActivity(intent);
                    }
                });
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Binds an image row: avatar, name, date, send state, and a thumbnail decoded from the row
     * body. It also wires two taps: the avatar opens the user info screen and the thumbnail opens
     * the image screen. As on the text path, direction 1 requires a ChattingCursorActivity
     * context, here also for user_icon when direction is 0.
     */
    public void bindPhotoView(final View view, Context context, Cursor cursor) {
        final PhotoViewHolder   holder      = (PhotoViewHolder) view.getTag();
        cursor.getPosition();
        
        String     message_subtype  = cursor.getString(cursor.getColumnIndex("media_type"));
        int        msgType = getMessageType(message_subtype);
        int        direction        = cursor.getInt(cursor.getColumnIndex("direction"));
        long       pk_id          = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.getInt(cursor.getColumnIndex("duration"));
        int        state          = cursor.getInt(cursor.getColumnIndex("state"));
        int        icon_id;
        String     staff_name     = cursor.getString(cursor.getColumnIndex("name"));
        final String title        = cursor.getString(cursor.getColumnIndex("title"));
        long       timestamp      = cursor.getLong(cursor.getColumnIndex("timestamp"));

        icon_id = R.drawable.service_ec;
        if (direction == 1) {     // 左边
          icon_id = ((ChattingCursorActivity) context).staff_icon_resid;
        } else {                  // 右边
          staff_name = ((VsdApp) context.getApplicationContext()).user_name;
        }
        
        Bitmap      bm     = BitmapFactory.decodeResource(res, icon_id);
        BitmapDrawable  drawable    = new BitmapDrawable(res, bm);
        // The avatar tap hands on the staff's icon (as a data URI, like the user's) or the user's icon.
        holder.user_icon64 = direction == 1 ? "data:image/png;base64," + AppTool.bitmapToBase64(bm)
                : ((ChattingCursorActivity) context).user_icon;
        String      date_str;
        
        Date          dt = new Date(timestamp * 1000);
        date_str = DateFormatUtil.getDateTimeStringWithTodayYesterday(context, dt);
        
        // show information
        holder.user_name_view.setText(staff_name);
        holder.photo.setImageDrawable(drawable);
        // The thumbnail is read from the database and decoded on every bind, through
        // get_photo_drawable.
        holder.content.setImageDrawable(get_photo_drawable(pk_id)); 
        holder.date.setText(date_str);
        holder.pk_id      = pk_id;
        holder.direction  = direction;
        holder.user_name  = staff_name;
        holder.state      = state;
        
        // Reads the holder fields at tap time, so the extras describe the row the recycled view
        // was last bound to.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent   intent = new Intent(ChatCursorListAdapter.this.context, UserInformationActivity.class);
                intent.putExtra("user_name", holder.user_name);
                intent.putExtra("user_icon", holder.user_icon64);
                intent.putExtra("direction", holder.direction);
                ChatCursorListAdapter.this.context.startActivity(intent);
            }
        });
        
        if (direction == 0) {     // 右边 
            switch (msgType) {
            default:
                break;
            }
        }
        if (direction == 1) {     // 左边
            
            switch (msgType) {
            default:
                break;
            }
        }

        // Sends the row's title column and _id rather than the image bytes.
        holder.content.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent             intent = new Intent(ChatCursorListAdapter.this.context, ChatShowImageActivity.class);
                
                intent.putExtra("title", title);
                intent.putExtra("pk_id", holder.pk_id);
                ChatCursorListAdapter.this.context.startActivity(intent);
            }
        });
        
        holder.content.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
        
        // Same send-state rule as text rows: 100 shows the spinner, 1 the failure mark, and any
        // other state hides both.
        if (direction == 0) {
            if (state == 100) {
                holder.exclamation_mark.setVisibility(View.GONE);
                holder.progress_bar.setVisibility(View.VISIBLE);
            } else if (state == 1) {
                holder.exclamation_mark.setVisibility(View.VISIBLE);
                holder.progress_bar.setVisibility(View.GONE);
            } else {
                holder.exclamation_mark.setVisibility(View.GONE);
                holder.progress_bar.setVisibility(View.GONE);
           }
        }

    }

    /**
     * Returning false for every position makes the rows themselves unselectable. Taps still reach
     * child views that have their own listeners.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Stops any clip this adapter is playing and clears the marker.
     */
    protected void release_playing() {
        stopLastPlaying(playing_holder);
        playing_holder = null;
    }
    
    /**
     * Maps media_type text to a numeric type: TEXT 0, VOICE 1, PICTURE 2, VIDEO 3, CARD 4, IMAGE
     * 5, anything else -1. Matching is exact and case sensitive, and a null media_type throws
     * NullPointerException.
     */
    public int getMessageType(String smsgtype) {
        int msgType = -1;
        if(smsgtype.equals("VIDEO"))
            msgType = 3;
        else
            if(smsgtype.equals("TEXT"))
                msgType = 0;
            else if(smsgtype.equals("PICTURE"))
                msgType = 2;
            else if(smsgtype.equals("VOICE"))
                msgType = 1;
            else if(smsgtype.equals("CARD"))
                msgType = 4;
            else if(smsgtype.equals("IMAGE"))
                msgType = 5;
        return msgType;
    }
    
    /**
     * Prepares synchronously on the calling thread, the UI thread when reached from a click. An
     * IOException is printed and the player is left unstarted.
     */
    private void startPlaying(MediaPlayer mPlayer, String fileName) {
        try {
            mPlayer.setDataSource(fileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
}
    /**
     * Releases the given row's player, deletes its temp file, and resets its bubble and icon to
     * the idle drawables for its direction. A non-null holder must have a non-null mPlayer. That
     * holds for playing_holder, which is set only right after a player is created and is cleared
     * whenever that player is released.
     */
    private void stopLastPlaying(ViewHolder holder) {
        if(holder != null) {
            holder.mPlayer.release();
            holder.mPlayer = null;
            // Must match the name voice_content_to_file creates.
            String  filename = "voice"+holder.pk_id+".amr";
            delete_file(filename);
            if (holder.direction == 0) {
                holder.content.setBackgroundResource(R.drawable.chat_to_bg_normal);
                holder.voice.setImageResource(R.drawable.chatto_voice_playing);
            } else {
                holder.content.setBackgroundResource(R.drawable.chat_from_bg_normal);
                holder.voice.setImageResource(R.drawable.chatfrom_voice_playing);
            }
        }
    }
    
    /**
     * Decodes the part of a data-URI string after ";base64," and writes the bytes to fileName in
     * the cache directory. If the marker is absent, indexOf gives -1 and offset becomes 7, so
     * decoding starts at the eighth character.
     */
    public void base64_to_file(String content64, String fileName) {
        
        
        int      offset = content64.indexOf(";base64,") + ";base64,".length();
        byte[]   audio_base64 = content64.getBytes();
        byte[]   audio = Base64.decode(audio_base64, offset, content64.length() - offset, Base64.DEFAULT);
        
        File     f = context.getCacheDir();
        // The cache directory is created if missing before any write.
        if (!f.exists()) {
            f.mkdir();
        }
        
        File          file;
        file = new File(f, fileName);
        try {
            FileOutputStream      file_output_stream;
            file_output_stream = new FileOutputStream(file);
            file_output_stream.write(audio);
            file_output_stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Passing false for ownerOnly makes the file readable by every user, not only the owner.
        file.setReadable(true, false);
    }
 
    
    /**
     * Copies a voice body from service_chat into voice<pk_id>.amr in the cache directory and
     * returns that name. It first asks SQLite for the length, then reads substr slices of 655360
     * bytes (5 * 128 * 1024) into one buffer. substr is 1-based, so offset starts at 1 and the
     * copy target is offset - 1. Example: a 1,000,000-byte body takes two reads, at offsets 1 and
     * 655361, and the second returns 344640 bytes.
     */
    public String voice_content_to_file(long pk_id) {
        VsdApp   app = (VsdApp) context.getApplicationContext();
        SQLiteDatabase  db = app.getDbHelper().getWritableDatabase();
        int     offset = 1;
        String  sql_stmt;
        String  args[] = {""+pk_id};
        int     size = 0;

        // get length of voice
        sql_stmt = "SELECT length(message_content) as len FROM service_chat WHERE _id=? ";
        // If no row matches, size stays 0, the loop below never runs, and an empty file is
        // written.
        Cursor len_cursor = db.rawQuery(sql_stmt, args);
        while (len_cursor.moveToNext()) {
            size = len_cursor.getInt(len_cursor.getColumnIndex("len"));
        }
        len_cursor.close();
        
        File     f = context.getCacheDir();
        if (!f.exists()) {
            f.mkdir();
        }

        byte[] audio_buff = new byte[size];
        while (offset <= size) {
            Cursor cursor;
            sql_stmt = "SELECT substr(message_content, ?, ?) as voice FROM service_chat WHERE _id=? ";
            String args2[] = {""+offset, ""+(5 * 128 * 1024), ""+pk_id};
            cursor = db.rawQuery(sql_stmt, args2);
            while (cursor.moveToNext()) {
                byte[] buff = cursor.getBlob(cursor.getColumnIndex("voice"));
                System.arraycopy(buff, 0, audio_buff, offset - 1, buff.length);
            }
            offset += (5 * 128 * 1024);
            cursor.close();
        }
        String fileName = "voice"+pk_id+".amr";
        File          file;
        file = new File(f, fileName);
        try {
            FileOutputStream      file_output_stream;
            file_output_stream = new FileOutputStream(file);
            file_output_stream.write(audio_buff);
            file_output_stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.setReadable(true, false);
     
        return fileName;
    }

    /**
     * Deletes a file by name from the cache directory and returns the result of File.delete, which
     * is false when the file did not exist.
     */
    public boolean delete_file(String filename) {
        
        File   f = context.getCacheDir();
        if (!f.exists()) {
            f.mkdir();
        }
     
        File       file;
        file = new File(f, filename);
        return file.delete();
    }

    /**
     * Sets the state column of one service_chat row inside a transaction on the constructor's
     * database. endTransaction in the finally block commits only if setTransactionSuccessful was
     * reached; otherwise the change is rolled back.
     */
    private void update_item_state(long pk_id, int state) {
        ContentValues   values = new ContentValues();
        String          where  = "_id=? ";
        String          args[] = {""+pk_id};
        values.put("state", state);
        db.beginTransaction();
        try {
            db.update("service_chat", values, where, args);
            db.setTransactionSuccessful();
            
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Reads an image body by _id in the same 655360-byte slices as voice_content_to_file, then
     * decodes a downscaled bitmap from it.
     */
    private BitmapDrawable get_photo_drawable(long pk_id) {
        VsdApp   app = (VsdApp) context.getApplicationContext();
        SQLiteDatabase  db = app.getDbHelper().getWritableDatabase();
        
        // get length of photo
        String  sql_stmt;
        String  args[] = {""+pk_id};
        sql_stmt = "SELECT length(message_content) as len FROM service_chat WHERE _id=? ";
        Cursor count_cursor = db.rawQuery(sql_stmt, args);
        int size = 0;
        while (count_cursor.moveToNext()) {
            size = count_cursor.getInt(count_cursor.getColumnIndex("len"));
        }
        count_cursor.close();
        
        // get content of photo
        int     offset = 1;
        // Slices are copied at offset - 1 because substr counts from 1. A missing row leaves size
        // 0 and an empty buffer.
        byte[] image_buff = new byte[size];
        while (offset <= size) {
            Cursor cursor;
            sql_stmt = "SELECT substr(message_content, ?, ?) as picture FROM service_chat WHERE _id=? ";
            String      args2[] = {""+offset, ""+(5 * 128 * 1024), ""+pk_id};
            cursor = db.rawQuery(sql_stmt, args2);
            while (cursor.moveToNext()) {
                byte[] buff = cursor.getBlob(cursor.getColumnIndex("picture"));
                System.arraycopy(buff, 0, image_buff, offset - 1, buff.length);
            }
            offset += (5 * 128 * 1024);
            cursor.close();
        }
        
        // compress
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(image_buff, 0, image_buff.length, options);
        int be;   // be 表示scale
        
        // The sample size is the longer side divided by 160, at least 1. Example: 1280 x 720 gives
        // 8. A 100 x 100 image gives 0, which is raised to 1. 600 x 900 gives 5, which the decoder
        // rounds down to the power of two, 4.
        if (options.outHeight < options.outWidth) {
            be = (int) (options.outWidth / 160f);
            be = be <= 1 ? 1 : be;
        } else {
            be = (int) (options.outHeight / 160f);
            be = be <= 1 ? 1 : be;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = be;
        Bitmap thumbnail_bitmap = BitmapFactory.decodeByteArray(image_buff, 0, image_buff.length, options);
        return new BitmapDrawable(res, thumbnail_bitmap);
        
    }
  
    /**
     * Reads a text body by _id in the same 655360-byte slices and returns it decoded with the
     * platform default charset, which is UTF-8 on Android. A missing row yields an empty string.
     */
    public String get_text_content(long pk_id) {
        VsdApp   app = (VsdApp) context.getApplicationContext();
        SQLiteDatabase  db = app.getDbHelper().getWritableDatabase();
        int     offset = 1;
        String  sql_stmt;
        String  args[] = {""+pk_id};
        int     size = 0;

        // get length of text
        sql_stmt = "SELECT length(message_content) as len FROM service_chat WHERE _id=? ";
        Cursor len_cursor = db.rawQuery(sql_stmt, args);

        while (len_cursor.moveToNext()) {
            size = len_cursor.getInt(len_cursor.getColumnIndex("len"));
        }
        len_cursor.close();
        
        byte[] text_buff = new byte[size];
        while (offset <= size) {
            Cursor cursor;
            sql_stmt = "SELECT substr(message_content, ?, ?) as text_buff FROM service_chat WHERE _id=? ";
            String args2[] = {""+offset, ""+(5 * 128 * 1024), ""+pk_id};
            cursor = db.rawQuery(sql_stmt, args2);
            while (cursor.moveToNext()) {
                byte[] buff = cursor.getBlob(cursor.getColumnIndex("text_buff"));
                new String(buff);
                System.arraycopy(buff, 0, text_buff, offset - 1, buff.length);
            }
            offset += (5 * 128 * 1024);
            cursor.close();
        }
       
        return new String(text_buff);
    }
}

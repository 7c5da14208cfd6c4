/*
 * Builds one page of an emoticon picker as a GridView and wires its clicks to an EditText. Each
 * initGrid call inflates a grid, fills it with the given image ids plus a trailing delete cell,
 * appends it to the shared gridsList and attaches a click listener. Tapping an image appends a
 * token, drawn as the image, to the input; tapping the delete cell removes a token or a character
 * before the cursor.
 */
package com.peldatra.vsapp.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.peldatra.vsapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatEmotionGrids {

	private List<GridView> gridsList;
	private Context context;
	private EditText input;

	/**
	 * The list is kept by reference, so grids added by initGrid land in the caller's list.
	 */
	public ChatEmotionGrids(Context context, List<GridView> gridsList,
			EditText input) {
		this.context = context;
		this.gridsList = gridsList;
		this.input = input;
	}

	public void initGrid(final int[] emotionImgId,
			final String[] expressionImgNames) {
		GridView gridview = (GridView) LayoutInflater.from(context).inflate(
				R.layout.chat_emotion_grid, null);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// One map per image under the key "image", the same key the adapter's from-array binds to
		// chat_grid_img.
		for (int i = 0; i < emotionImgId.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("image", emotionImgId[i]);
			listItems.add(listItem);
		}

		// 最后一格为删除按钮
		Map<String, Object> listItem = new HashMap<String, Object>();
		listItem.put("image", R.drawable.del_btn_nor);
		listItems.add(listItem);

		SimpleAdapter simpleAdapter = new SimpleAdapter(context, listItems,
				R.layout.chat_emotion_grid_item, new String[] { "image" },
				new int[] { R.id.chat_grid_img });
		gridview.setAdapter(simpleAdapter);
		gridsList.add(gridview);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The delete cell follows the page's images; expressionImgNames must cover every
				// image position.
				if (position != emotionImgId.length) {
					Bitmap bitmap = null;
					bitmap = BitmapFactory.decodeResource(
							context.getResources(),
							emotionImgId[(position % emotionImgId.length)]);

					ImageSpan imageSpan = new ImageSpan(context, bitmap);
					// The token text drops the name's first and last characters, so a 6-character
					// name yields 4 characters of text.
					SpannableString spannableString = new SpannableString(
							expressionImgNames[position].substring(1,
									expressionImgNames[position].length() - 1));
					// The span runs from 0 to name length minus 2, exactly the token text, so the
					// whole token renders as the bitmap.
					spannableString.setSpan(imageSpan, 0,
							expressionImgNames[position].length() - 2,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					input.append(spannableString);
					input.requestFocus();
				} else {
					// Removes an emoticon token ("f" and three digits) ending at the cursor,
					// otherwise one character; nothing happens on empty text or with the cursor at
					// 0.
					int selection = input.getSelectionStart();
					if (!input.getText().toString().equals("")) {
						// The selection-4 >= 0 check keeps substring in range; with the cursor at
						// 3 a 4-character token cannot fit, so one character is removed instead.
						if(selection-4 >= 0 && input.getText().toString().substring(selection-4, selection).matches("f\\d{3}")){
							input.getText().delete(selection - 4, selection);
						}else if (selection > 0) {
							input.getText().delete(selection - 1, selection);
						}

					}
				}
			}
		});
	}

}

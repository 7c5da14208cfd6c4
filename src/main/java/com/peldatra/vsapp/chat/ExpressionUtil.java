package com.peldatra.vsapp.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {

	/**
	 * Covers every match of regex in text (e.g. "f012") with the drawable of the same name.
	 * Matches with no such drawable stay as text.
	 */
	public static SpannableString getExpressionString(Context context, String text, String regex) throws Exception {
		SpannableString spannableString = new SpannableString(text);
		Matcher matcher = Pattern.compile(regex).matcher(spannableString);
		while (matcher.find()) {
			String name = matcher.group();
			int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
			if (resId != 0)
				spannableString.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}
}

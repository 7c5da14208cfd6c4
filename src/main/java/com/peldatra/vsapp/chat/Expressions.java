/*
 * Keeps parallel tables for each page: index i of an id array and of the matching name array
 * describe the same emoticon. A position picked in a grid therefore gives both the picture to show
 * and the bracketed text to send.
 */
package com.peldatra.vsapp.chat;

import com.peldatra.vsapp.R;

/**
 * The two emoticon pages: 20 images each, names "[fNNN]" in the same order as the ids.
 */
public class Expressions {
	/**
	 * Holds the first page, f000 to f019. Index i matches expressionImgNames[i].
	 */
	public static int[] emotiomImgId = {
			R.drawable.f000, R.drawable.f001, R.drawable.f002, R.drawable.f003, R.drawable.f004,
			R.drawable.f005, R.drawable.f006, R.drawable.f007, R.drawable.f008, R.drawable.f009,
			R.drawable.f010, R.drawable.f011, R.drawable.f012, R.drawable.f013, R.drawable.f014,
			R.drawable.f015, R.drawable.f016, R.drawable.f017, R.drawable.f018, R.drawable.f019 };
	/**
	 * The brackets belong to the text name only. The drawable for "[f012]" is R.drawable.f012.
	 */
	public static String[] expressionImgNames = {
			"[f000]", "[f001]", "[f002]", "[f003]", "[f004]",
			"[f005]", "[f006]", "[f007]", "[f008]", "[f009]",
			"[f010]", "[f011]", "[f012]", "[f013]", "[f014]",
			"[f015]", "[f016]", "[f017]", "[f018]", "[f019]" };

	/**
	 * The second page continues the numbering, so index i here is f(020+i). For example, index 5
	 * gives R.drawable.f025 and "[f025]".
	 */
	public static int[] emotiomImgId1 = {
			R.drawable.f020, R.drawable.f021, R.drawable.f022, R.drawable.f023, R.drawable.f024,
			R.drawable.f025, R.drawable.f026, R.drawable.f027, R.drawable.f028, R.drawable.f029,
			R.drawable.f030, R.drawable.f031, R.drawable.f032, R.drawable.f033, R.drawable.f034,
			R.drawable.f035, R.drawable.f036, R.drawable.f037, R.drawable.f038, R.drawable.f039 };
	public static String[] expressionImgNames1 = {
			"[f020]", "[f021]", "[f022]", "[f023]", "[f024]",
			"[f025]", "[f026]", "[f027]", "[f028]", "[f029]",
			"[f030]", "[f031]", "[f032]", "[f033]", "[f034]",
			"[f035]", "[f036]", "[f037]", "[f038]", "[f039]" };
}

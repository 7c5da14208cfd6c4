package com.peldatra.vsapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldatra.vsapp.R;

/**
 * Placeholder page for a menu position with no page of its own: shows the menu title.
 */
public class PlanetFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int i = getArguments().getInt("planet_number");
		String title = getResources().getStringArray(R.array.main_menu_array)[i];
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setText(title);
		getActivity().setTitle(title);
		return text;
	}
}

/*
 * Serves each ViewPager page as one GridView from a list shared with the caller. Each grid is
 * attached to the container when its page is created and detached when the page is destroyed. The
 * view itself is the page's key object.
 */
package com.peldatra.vsapp.chat;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * Pages of emoticon grids. The list is kept by reference: the grids are added after
 * construction.
 */
public class ChatViewPagerAdapter extends PagerAdapter {
	/**
	 * getCount reads this list's size on every call, so grids the caller adds later are counted.
	 */
	private ArrayList<GridView> gridsList;

	public ChatViewPagerAdapter(ArrayList<GridView> gridsList) {
		this.gridsList = gridsList;
	}

	@Override
	public int getCount() {
		return gridsList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A plain identity test is enough because instantiateItem returns the view itself as the
		// key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A view can have only one parent, so destroyItem must detach this grid before the same
		// position is created again.
		container.addView(gridsList.get(position));
		return gridsList.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

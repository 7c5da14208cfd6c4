/*
 * Sends the user to LoginActivity and finishes when the app is not registered. Otherwise it sets
 * up a drawer that holds the menu fragment beside a content frame. The menu fragment is added only
 * on a fresh start, because after recreation the fragment manager restores it itself. Each page
 * switch goes through switchContent, which replaces the content, records the row, refreshes the
 * menu and closes the drawer. The action bar's home icon toggles the drawer, and Back closes an
 * open drawer before leaving the screen.
 */
package com.peldatra.vsapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.peldatra.vsapp.R;
import com.peldatra.vsapp.app.VsdApp;
import com.peldatra.vsapp.fragment.AppMenuFragment;

/**
 * Main screen: the side menu (AppMenuFragment) sits in a drawer, and the page it picks goes into
 * content_frame through switchContent.
 */
public class MainActivity extends SherlockFragmentActivity {
	/**
	 * The same tag is used when onCreate adds the menu fragment and when switchContent looks it
	 * up, so the two must match.
	 */
	private static final String MENU_TAG = "menu";
	/**
	 * Holds the row last passed to switchContent. It is set before the menu is notified, so a
	 * refresh that reads it sees the new row.
	 */
	public int selected_menu_position = 0;
	private DrawerLayout drawer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Not logged in (e.g. a notification tapped after logout): go to the login screen.
		if (!((VsdApp) getApplication()).mIsRegistered) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			// Returning here skips setContentView, so no layout is built for an activity that is
			// already finishing.
			return;
		}
		setContentView(R.layout.activity_main);
		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Shows the home icon, whose click onOptionsItemSelected turns into a drawer toggle.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The menu fragment picks the first page itself, in its onActivityCreated.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.menu_frame, new AppMenuFragment(), MENU_TAG).commit();
	}

	public void switchContent(Fragment fragment, int position) {
		// commitAllowingStateLoss does not throw when the activity's state has already been saved.
		// A switch made then is not kept in that saved state.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
		selected_menu_position = position;
		// The lookup can return null, so the refresh is skipped rather than failing.
		AppMenuFragment menu = (AppMenuFragment) getSupportFragmentManager().findFragmentByTag(MENU_TAG);
		if (menu != null)
			menu.notifyDataSetChange();
		// Closing the drawer uncovers the page that was just put in content_frame.
		drawer.closeDrawer(GravityCompat.START);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the icon enabled in onCreate. Other items fall through to the
		// default handling.
		if (item.getItemId() == android.R.id.home) {
			if (drawer.isDrawerOpen(GravityCompat.START))
				drawer.closeDrawer(GravityCompat.START);
			else
				drawer.openDrawer(GravityCompat.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// With the drawer open, Back only closes it, and a second Back leaves the screen.
		if (drawer.isDrawerOpen(GravityCompat.START))
			drawer.closeDrawer(GravityCompat.START);
		else
			super.onBackPressed();
	}
}

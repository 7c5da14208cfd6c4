package com.peldatra.vsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.peldatra.vsapp.activity.LoginActivity;
import com.peldatra.vsapp.activity.MainActivity;
import com.peldatra.vsapp.fragment.AboutFragment;
import com.peldatra.vsapp.fragment.AppMenuFragment;
import com.peldatra.vsapp.fragment.CollectedMessageListFragment;
import com.peldatra.vsapp.fragment.MessageListFragment;
import com.peldatra.vsapp.fragment.ServiceStaffCursorFragment;
import com.peldatra.vsapp.fragment.UserSettingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launcherIntentOpensLoginForm() throws Exception {
		Activity activity = Robolectric.buildActivity(Launcher.launcherClass(), Launcher.launcherIntent()).setup().get();
		assertTrue(activity instanceof LoginActivity);
		assertNotNull(activity.findViewById(R.id.login_user_name));
		assertNotNull(activity.findViewById(R.id.login_user_pwd));
		assertNotNull(activity.findViewById(R.id.signin_button));
		assertNotNull(activity.findViewById(R.id.signin_demo_button));
	}

	@Test
	public void mainActivitySwitchesContentThroughEachMenuRow() {
		TestSupport.storeUser(42, 7, "Demo User");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(main) instanceof MessageListFragment);

		AppMenuFragment menu = (AppMenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		ListView list = menu.getListView();
		Class<?>[] pages = { MessageListFragment.class, ServiceStaffCursorFragment.class,
				UserSettingFragment.class, CollectedMessageListFragment.class, AboutFragment.class };
		for (int i = pages.length - 1; i >= 0; i--) {
			list.performItemClick(list.getChildAt(i), i, i);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pages[i], content(main).getClass());
			assertEquals(i, main.selected_menu_position);
		}
	}

	private static Fragment content(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}

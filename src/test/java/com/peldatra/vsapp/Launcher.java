/*
 * Starts the app as a launcher would: it resolves the manifest's MAIN/LAUNCHER activity through
 * the package manager, builds it with Robolectric and native graphics, and draws its decor view
 * into a PNG file.
 */
package com.peldatra.vsapp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The host's part of starting the app: opens the manifest's MAIN/LAUNCHER activity and writes target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void launch() throws Exception {
		Activity activity = Robolectric.buildActivity(launcherClass(), launcherIntent()).setup().get();
		View root = activity.getWindow().getDecorView();
		// The decor view's size after setup sets the bitmap size; createBitmap throws if either
		// side is zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started " + activity.getClass().getName() + ", screen in target/launcher.png");
	}

	public static Intent launcherIntent() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first matching activity is taken; with no match get(0) throws.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
		return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
	}

	@SuppressWarnings("unchecked")
	public static Class<? extends Activity> launcherClass() throws ClassNotFoundException {
		// The class comes from the resolved component's name, so it is the same activity
		// launcherIntent targets.
		return (Class<? extends Activity>) Class.forName(launcherIntent().getComponent().getClassName());
	}
}

package com.nortaLin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts one screen as the launcher would, under Robolectric, and shows it: prints the visible
 * track list and the player bar, and writes target/SCREEN.png. The screen is named by the system
 * property "screen" (default Audio592224):
 *
 *     mvn -B -q test -Dtest=ScreenStart -Dscreen=Audio592224
 *
 * Its name does not end in "Test", so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ScreenStart {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio592224");
		ScreenHost host = new ScreenHost();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		Intent launch = null;
		for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (entry.activityInfo.name.equals("com.nortaLin." + screen)) {
				launch = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			}
		}
		if (launch == null) {
			throw new AssertionError("no launcher entry for " + screen);
		}
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		host.settle();

		System.out.println("== " + screen + ": " + activity.getTitle());
		System.out.print(ScreenHost.rows((RecyclerView) activity.findViewById(R.id.recycler)));
		System.out.println("player: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
				+ " / " + text(activity, R.id.time_total)
				+ (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [pause]" : "  [play]")
				+ "  service: " + host.audio.getState());

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String file = "target/" + screen + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}

	private static CharSequence text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}
}

/*
 * Drives the app start under Robolectric. The launch intent must resolve to Activity_Welcome.
 * After the splash, the next started activity must be Activity_Begin, showing the home nav bar.
 * Clicking the shop button must then open a screen whose WebView loaded the shop address with
 * uid=0. Each screen is printed as text and saved as a numbered PNG along the way.
 */
package com.zalnolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import com.zalnolio.activity.Activity_Begin;
import com.zalnolio.activity.Activity_Welcome;
import com.zalnolio.sfd.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start, as the README runs it: launcher, 3 s splash, home with its nav bar, its shop. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends AppTestBase {
	/**
	 * Numbers the screenshots in capture order so the files sort as the flow ran.
	 */
	private int shot;

	@Test
	public void launcherShowsWelcomeThenHome() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.zalnolio.sfd");
		assertNotNull(launch);
		assertEquals(Activity_Welcome.class.getName(), launch.getComponent().getClassName());
		Activity welcome = Robolectric.buildActivity(Activity_Welcome.class, launch).setup().get();
		show(welcome);
		Thread.sleep(3200); // the splash
		String next = waitForStart(welcome);
		assertEquals(Activity_Begin.class.getName(), next);
		Activity home = follow(welcome);
		show(home);
		assertNotNull(home.findViewById(R.id.navbt_mine));
		// Welcome must have finished itself after starting home.
		assertTrue(welcome.isFinishing());
		click(home, R.id.navbt_shop);
		Activity shop = follow(home);
		show(shop);
		assertEquals("https://www.mall-app.example/mmall/?uid=0", shadowOf((WebView) shop.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	private void show(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		System.out.println("Screen " + a.getClass().getSimpleName() + ": " + texts(root));
		// Bitmap.createBitmap rejects zero sizes, so a root that was never laid out still gets a 1
		// by 1 canvas.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// Files land in target/screens as, for example, 1-Activity_Welcome.png followed by
		// 2-Activity_Begin.png.
		File f = new File("target/screens/" + (++shot) + "-" + a.getClass().getSimpleName() + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot " + f);
	}
}

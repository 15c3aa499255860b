package com.lorvetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.lorvetix.activity.IndexActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app started as its host would start it (the README's start command, not one of the tests):
 * the stub server, then the launcher activity the manifest declares, through the splash to the
 * tab host and its first tab, each screen saved as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// This class has no @Before, so the server is started here and stopped at the end.
		TestServer.start();
		Context app = RuntimeEnvironment.getApplication();
		// The launcher activity is looked up in the manifest, not named.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		main.setClassName(app, launcher.activityInfo.name);
		Activity splash = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name)
				.asSubclass(Activity.class), main).setup().get();
		// Lets answers and images arrive before the picture is taken.
		settle();
		save(splash, "1-splash");
		// Polls in 200 ms looper steps until the splash starts the next screen, within await's ten
		// seconds.
		TestServer.await(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return shadowOf(splash).peekNextStartedActivity() != null;
		});

		IndexActivity host = Robolectric.buildActivity(IndexActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		TabHost tabs = host.getTabHost();
		// The first tab is built from the current tab's content intent, as Robolectric's tab host
		// does not run it.
		Activity first = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent()
						.getComponent().getClassName()).asSubclass(Activity.class),
				shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent()).setup().get();
		settle();
		save(first, "3-first-tab");

		// Robolectric's tab host only records its tabs (their indicators end up on the tab host
		// itself): put the indicators and the first tab's screen where Android's tab host shows
		// them.
		for (String tag : new String[] {"index", "hall", "publish", "service", "mine"}) {
			View indicator = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getIndicatorAsView();
			((ViewGroup) indicator.getParent()).removeView(indicator);
			// A width of 0 with weight 1 shares the tab bar equally: 360dp / 5 = 72dp each.
			tabs.getTabWidget().addView(indicator, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		tabs.getTabWidget().setCurrentTab(0);
		View screen = ((ViewGroup) first.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) screen.getParent()).removeView(screen);
		((ViewGroup) host.findViewById(android.R.id.tabcontent)).addView(screen);
		settle();
		save(host, "2-tab-host");
		TestServer.stop();
	}

	/** Runs the main looper a while, so that answers and images arrive. */
	private static void settle() throws InterruptedException {
		// 20 rounds of 100 ms of looper time and 100 ms of real time, about two seconds each.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// Measured and laid out exactly at the window size before drawing into a bitmap of that
		// size.
		view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(0, 0, view.getWidth(), view.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on the first run.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + file);
	}
}

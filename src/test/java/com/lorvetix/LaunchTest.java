package com.lorvetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorvetix.activity.IndexActivity;
import com.lorvetix.activity.LaunchUI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Before
	public void setUp() throws Exception {
		TestServer.start();
	}

	@After
	public void tearDown() {
		TestServer.stop();
	}

	@Test
	public void launchReachesTheTabHost() throws Exception {
		final ActivityController<LaunchUI> launch = Robolectric.buildActivity(LaunchUI.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TestServer.await(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return shadowOf(launch.get()).peekNextStartedActivity() != null;
		});
		Intent next = shadowOf(launch.get()).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(Robolectric.buildActivity(IndexActivity.class, next).setup().get());
	}
}

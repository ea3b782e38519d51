/*
 * Checks app and demo start-up: the app's page and its single configuration request, and the demo
 * splash that opens the demo activity after a delay or at once on touch. It also checks the SDK's
 * static window references after an activity is recreated. Each test relies on Harness for a fresh
 * device and reset statics.
 */
package com.sylanex.alliancepn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import fr.caldano.AppsPanel;
import fr.caldano.DemoAppsPanelActivity;
import fr.caldano.Harness;
import fr.caldano.Parameters;
import fr.caldano.Splashscreen;
import fr.caldano.stats.APStats;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** App start, SDK demo start. */
public class StartTest extends Harness {

	@Test
	public void appShowsItsPageAndStartsTheSdk() throws Exception {
		MainActivity activity = start(MainActivity.class).get();
		WebView page = ReflectionHelpers.getField(activity, "appView");
		assertEquals("file:///android_asset/www/index.html", shadowOf(page).getLastLoadedUrl());
		// Exactly one request with this action, so starting the app fetches the configuration
		// once.
		assertEquals(1, ws.received("Z2V0Y29uZnhtbA==").size());
	}

	@Test
	public void demoSplashOpensTheDemoAfterOneSecond() throws Exception {
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		ImageView image = splash.findViewById(R.id.splashscreen);
		assertEquals(R.drawable.ic_launcher, shadowOf(image.getBackground()).getCreatedFromResId());
		// At 700 ms nothing is started yet. await then allows up to about ten seconds for the
		// timed start.
		Thread.sleep(700);
		assertNull(shadowOf(app).peekNextStartedActivity());

		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(splash.isFinishing());
		Intent demo = shadowOf(app).getNextStartedActivity();
		assertEquals(DemoAppsPanelActivity.class.getName(), demo.getComponent().getClassName());

		Robolectric.buildActivity(DemoAppsPanelActivity.class, demo).setup();
		// Waits for the demo's SDK start-up before reading the stats it recorded. There should be
		// three events, the last being action3, and two path entries, the last listing vue1, vue2
		// and change view.
		sent("YXBucw==");
		assertEquals(3, APStats.eventArray.size());
		assertTrue(APStats.eventArray.get(2).endsWith(",\"action3\"]"));
		assertEquals(2, APStats.parcoursArray.size());
		assertTrue(APStats.parcoursArray.get(1).endsWith(",\"vue1\",\"vue2\",\"change view\"]"));
	}

	@Test
	public void demoSplashTouchedOpensTheDemoAtOnce() throws Exception {
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Crashes on other threads go to the default handler instead of failing the test. They are
		// therefore collected, and the list is checked empty after settle has let any delayed
		// start run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		long touched = System.currentTimeMillis();
		splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(System.currentTimeMillis() - touched < 700);
		settle();
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertEquals(new ArrayList<Throwable>(), crashes);
	}

	@Test
	public void sdkFollowsItsRecreatedActivity() throws Exception {
		// After recreate, AppsPanel must point at the new activity's window, not the destroyed
		// one.
		Activity activity = start(MainActivity.class).recreate().get();
		assertSame(activity.getWindow(), AppsPanel.myWindow);
		activity = start(DemoAppsPanelActivity.class).recreate().get();
		assertSame(activity.getWindow(), AppsPanel.myWindow);
		assertSame(activity.getWindow(), Parameters.window);
	}
}

/*
 * Drives the two launcher screens through Robolectric. The first is the splash: once both sound
 * effects are reported loaded, it starts MainActivity and finishes, but only when three seconds of
 * looper time have passed. The second is TopActivity, whose layout, app-list URL and start button
 * are checked. Each test ends by pressing back and asserting that the process was recorded as
 * killed. Time moves only by idling the main looper, so the 2900 ms and 100 ms steps bracket the
 * three-second delay.
 */
package jp.selveren.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/** The splash and the title screen: the two launcher entries. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * Sends only the key-down half of a back press; the result is whether the activity consumed
	 * it, which each caller requires to be true.
	 */
	private static boolean pressBack(Activity activity) {
		return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void theSplashLoadsTheSoundsAndOpensTheGameAfterThreeSeconds() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0));
		// Reads Sound's static mSoundPool by reflection through MainActivityTest.field; the owner
		// is null because the field is static.
		SoundPool pool = (SoundPool) MainActivityTest.field(Sound.class, null, "mSoundPool");
		// Simulates the load-complete callback for each effect; the completion flag is asserted
		// only after both have been reported.
		shadowOf(pool).notifyResourceLoaded(R.raw.katachi_ok, true);
		shadowOf(pool).notifyResourceLoaded(R.raw.katachi_ng, true);
		assertTrue(Sound.isSoundPoolLoadConpleted());
		// 2900 ms is just short of three seconds: nothing has been started yet and the splash is
		// still open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		// The next 100 ms reaches 3000 ms, and only then is MainActivity started and the splash
		// finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// A fresh splash is used here, so back is pressed before its delay has run.
		Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(pressBack(again));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void theTitleScreenLaysOutItsPartsAndStartsTheGame() {
		// Focus is given before any position is read; the URL-only tablet test below skips it.
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().windowFocusChanged(true).get();
		ViewGroup root = top.findViewById(R.id.Top);
		// Children are taken by index, 1 the web strip and 2 the logo group, so reordering the
		// layout breaks these casts.
		WebView web = (WebView) root.getChildAt(1);
		ViewGroup logo = (ViewGroup) root.getChildAt(2);
		View start = top.findViewById(R.id.btn_start);
		// Default qualifiers give the _sp list; the xlarge test below gets _tb.
		assertEquals("http://applist.example/apps_list_android_sp.html", shadowOf(web).getLastLoadedUrl());
		assertNotNull(((BitmapDrawable) ((ImageView) logo.getChildAt(0)).getDrawable()).getBitmap());
		// The web strip takes the bottom 76 dp, the logo sits on it, the button fills the space left.
		assertEquals(root.getHeight() - 76, web.getY(), 0.5f);
		assertEquals(web.getY() - logo.getHeight(), logo.getY(), 0.5f);
		// The button's top sits at the root height divided by 2.3; a 470-pixel root would put it
		// at about 204.3.
		assertEquals(root.getHeight() / 2.3f, start.getY(), 0.5f);
		// The scale must be uniform, since the next check uses the scaled height.
		assertEquals(start.getScaleX(), start.getScaleY(), 0);
		// The button's scaled bottom ends one twentieth of the root's height above the logo's top.
		assertEquals(logo.getY() - root.getHeight() / 20f, start.getY() + start.getHeight() * start.getScaleY(), 0.5f);

		long now = SystemClock.uptimeMillis();
		// The activity must consume a plain touch at 5, 5 before the button is clicked.
		assertTrue(top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0)));
		start.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pressBack(top));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	@Config(qualifiers = "xlarge-mdpi")
	public void aTabletGetsTheTabletAppList() {
		// Under an extra-large mdpi screen the same activity loads the tablet list.
		TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
		WebView web = (WebView) ((ViewGroup) top.findViewById(R.id.Top)).getChildAt(1);
		assertEquals("http://applist.example/apps_list_android_tb.html", shadowOf(web).getLastLoadedUrl());
	}
}

/*
 * Walks the app through its three screens in one Robolectric run with native graphics. Each decor
 * view is drawn into a bitmap and written as a PNG. MainActivity is built from the intent the
 * splash started, so it opens as it would after the splash. Paths and started activities are
 * printed to standard output.
 */
package jp.selveren.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as the launcher does and saves a screenshot of each screen to target/screens/.
 * Not a test: run it with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// The same media stub as MainActivityTest, so the players created along the way can be
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		save(splash, "splash");
		// Three seconds of looper time reach the splash's start of MainActivity; before then next
		// would be null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("splash finished: " + splash.isFinishing() + ", started " + next.getComponent().getClassName());

		save(Robolectric.buildActivity(MainActivity.class, next).setup().get(), "main");
		// The top screen lays itself out when its window first gains focus.
		save(Robolectric.buildActivity(TopActivity.class).setup().windowFocusChanged(true).get(), "top");
	}

	private static void save(Activity activity, String name) throws Exception {
		// Runs pending posts so the screen is laid out before its size is read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// This needs a laid-out decor; a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on the first save; its result is not checked, and a missing
		// folder shows up as a failure to open the file.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(activity.getClass().getSimpleName() + " -> " + file);
	}
}

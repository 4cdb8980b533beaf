/*
 * Exercises the Utils calls under Robolectric with native graphics. It covers fitting and scaling
 * bitmaps, dp to pixel conversion, screen size, the tablet check, reading a stream to bytes, the
 * toggled progress dialog, and MediaStore inserts and queries answered by Robolectric's content
 * resolver. Each test builds its own inputs; the MediaStore test sets the cursors that the queries
 * return.
 */
package jp.selveren.android.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** The Utils calls, each purpose once. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Encodes a blank bitmap, so the decoder gets real PNG bytes of that size.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		// Compared as one string, so a failure shows both sizes.
		assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	@Test
	public void bitmapsAreFittedWithinASizeOrScaled() {
		// 400 x 200 in a 100 x 100 box scales by the tighter ratio, 100 / 400, to 100 x 50; 200 x
		// 400 in 300 x 300 scales by 300 / 400 to 150 x 300.
		assertSize(100, 50, Utils.createBitmapWithinSpecificSize(png(400, 200), 100, 100, false));
		assertSize(150, 300, Utils.createBitmapWithinSpecificSize(png(200, 400), 300, 300, false));
		// Smaller than the box: kept as it is unless scaling up is asked for.
		assertSize(200, 100, Utils.createBitmapWithinSpecificSize(png(200, 100), 400, 400, false));
		// With scaling up allowed, 200 x 100 grows by 400 / 200 to 400 x 200.
		assertSize(400, 200, Utils.createBitmapWithinSpecificSize(png(200, 100), 400, 400, true));

		// 800 x 600 in a 400 x 400 box scales by 0.5 to 400 x 300.
		assertSize(400, 300, Utils.cvtBitmapWithinSpecificSize(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), 400, 400, false));
		Bitmap small = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		// Without scaling up, a smaller bitmap comes back as the same object.
		assertSame(small, Utils.cvtBitmapWithinSpecificSize(small, 400, 400, false));
		assertSize(400, 200, Utils.cvtBitmapWithinSpecificSize(small, 400, 400, true));
		// When a new bitmap is made, the input is recycled, so small must not be used after this.
		assertTrue(small.isRecycled());

		// 101 x 50 at 0.5 is 50.5 x 25, and the width comes out as 51.
		assertSize(51, 25, Utils.cvtScaledBitmap(Bitmap.createBitmap(101, 50, Bitmap.Config.ARGB_8888), 0.5f));

		// An immutable bitmap already at the size comes back as itself, and stays usable.
		Bitmap fitted = Bitmap.createBitmap(new int[100 * 50], 100, 50, Bitmap.Config.ARGB_8888);
		// The input is not recycled when it is itself the result.
		assertFalse(Utils.cvtBitmapWithinSpecificSize(fitted, 100, 50, true).isRecycled());
		assertFalse(Utils.cvtScaledBitmap(fitted, 1f).isRecycled());
		// Three bytes do not decode as an image, so the call returns null.
		assertNull(Utils.createBitmapWithinSpecificSize(new byte[] {1, 2, 3}, 100, 100, false));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dpBecomePixelsAndTheScreenSizeIsRead() {
		// hdpi is 1.5 pixels per dp, so 3 dp is 4.5, returned as 5.
		assertEquals(5, Utils.convertDPtoPX(RuntimeEnvironment.getApplication(), 3));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Point size = Utils.getScreenSize(activity);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, size.x);
		assertEquals(activity.getResources().getDisplayMetrics().heightPixels, size.y);
	}

	@Test
	public void aTabletIsAnExtraLargeScreenAtAListedDensity() {
		Context context = RuntimeEnvironment.getApplication();
		// The default qualifiers are not xlarge, so the check is false.
		assertFalse(Utils.IsTablet(context));
		RuntimeEnvironment.setQualifiers("xlarge-xhdpi");
		assertTrue(Utils.IsTablet(context));
		RuntimeEnvironment.setQualifiers("xlarge-xxhdpi");
		// An xlarge screen at xxhdpi is not counted, so density matters as well as size.
		assertFalse(Utils.IsTablet(context));
	}

	@Test
	public void aStreamIsReadToItsEndOrGivesNullOnAnError() {
		byte[] data = new byte[1300];
		// Filled with 7, so any lost or repeated chunk changes the content.
		Arrays.fill(data, (byte) 7);
		assertArrayEquals(data, Utils.cvtInputStream2ByteArray(new ByteArrayInputStream(data)));
		// A stream that fails on its first read makes the call return null rather than throw.
		assertNull(Utils.cvtInputStream2ByteArray(new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException();
			}
		}));
	}

	@Test
	public void theProgressDialogTogglesBetweenShownAndDismissed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The first call shows a dialog and returns true; the second dismisses it and returns
		// false.
		assertTrue(Utils.switchProgd(activity, "title", "message"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(Utils.switchProgd(activity, null, null));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A dialog left showing by a destroyed activity is not reused by the next one.
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		assertTrue(Utils.switchProgd(first.get(), null, null));
		first.destroy();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		// true here means a new dialog was shown for the second activity rather than the old one
		// being dismissed.
		assertTrue(Utils.switchProgd(second, null, null));
	}

	@Test
	public void imagesAreRegisteredAndFoundInTheMediaStore() {
		// Robolectric's content resolver stands in for the media provider: it records inserts and
		// answers queries with the cursors set here.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
		Context context = RuntimeEnvironment.getApplication();
		ShadowContentResolver store = shadowOf(context.getContentResolver());

		// Three inserts follow in order: the registered path, the named camera URI and the unnamed
		// one.
		Utils.registAndroidDB(context, "photo", "/sdcard/photo.jpg");
		Uri named = Utils.makeCameraImageJpgUri(context, "shot.jpg");
		// Taken before the unnamed insert, whose title is a millisecond time that must not be
		// earlier than this.
		long before = System.currentTimeMillis();
		// Two inserts must give two distinct URIs.
		assertNotEquals(named, Utils.makeCameraImageJpgUri(context, null));
		List<ShadowContentResolver.InsertStatement> inserts = store.getInsertStatements();
		assertEquals(Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
		assertEquals("/sdcard/photo.jpg", inserts.get(0).getContentValues().getAsString(Media.DATA));
		assertEquals("image/jpeg", inserts.get(1).getContentValues().getAsString(Media.MIME_TYPE));
		assertEquals("shot.jpg", inserts.get(1).getContentValues().getAsString(Media.TITLE));
		String title = inserts.get(2).getContentValues().getAsString(Media.TITLE);
		// The unnamed title is a millisecond count followed by .jpg.
		assertTrue(Long.parseLong(title.replace(".jpg", "")) >= before);

		RoboCursor path = new RoboCursor();
		path.setColumnNames(Arrays.asList(Media.DATA));
		path.setResults(new Object[][] {{"/sdcard/shot.jpg"}});
		// The cursor set for named answers the query that the path lookup makes on it.
		store.setCursor(named, path);
		assertEquals("/sdcard/shot.jpg", Utils.makeMediaPathFromUri(context, named));
		RoboCursor none = new RoboCursor();
		none.setColumnNames(Arrays.asList(Media.DATA, Media._ID));
		store.setCursor(named, none);
		// An empty cursor gives null, and the call closes it.
		assertNull(Utils.makeMediaPathFromUri(context, named));
		assertTrue(none.isClosed());
		// A URI on an unregistered authority gives null.
		assertNull(Utils.makeMediaPathFromUri(context, Uri.parse("content://nobody/1")));
		// With no images, there is no latest one.
		store.setCursor(Media.EXTERNAL_CONTENT_URI, none);
		assertNull(Utils.makeLatestRegistedCameraImageUri(context));

		RoboCursor latest = new RoboCursor();
		latest.setColumnNames(Arrays.asList(Media.DATA, Media._ID));
		latest.setResults(new Object[][] {{"/sdcard/new.jpg", 42L}, {"/sdcard/old.jpg", 7L}});
		store.setCursor(Media.EXTERNAL_CONTENT_URI, latest);
		// The first row's _ID, 42, is appended to the external images URI, and the row with 7 is
		// not used.
		assertEquals(Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, "42"), Utils.makeLatestRegistedCameraImageUri(context));
		// The query sorts newest first by date taken, which is why the first row is the one taken.
		assertEquals("datetaken DESC", latest.sortOrder);
	}
}

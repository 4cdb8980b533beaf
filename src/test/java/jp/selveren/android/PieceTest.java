/*
 * Checks Piece and Blank without any activity. It covers dragging by the first pointer that lands
 * on a piece, the pixel lookup that maps a touch into the piece's scaled bitmap, and the snap test
 * a hole applies to pieces. Pieces are 100 x 60 transparent bitmaps positioned by their centre.
 * Events are built with explicit pointer ids, so a pointer's index and id can differ, as
 * MainActivityTest also relies on.
 */
package jp.selveren.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that pieces and holes follow, and Material.onTouch. */
@RunWith(RobolectricTestRunner.class)
public class PieceTest {

	private static Piece piece(int id, float scale) {
		return new Piece(Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888), id, scale);
	}

	/** An event of the given pointers, each an id, an x and a y. */
	static MotionEvent event(int action, float[]... pointers) {
		PointerProperties[] properties = new PointerProperties[pointers.length];
		PointerCoords[] coords = new PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			properties[i] = new PointerProperties();
			// The id goes into the properties, while x and y go into the coordinates at the same
			// index.
			properties[i].id = (int) pointers[i][0];
			coords[i] = new PointerCoords();
			coords[i].x = pointers[i][1];
			coords[i].y = pointers[i][2];
		}
		// Down and event time are 0, and the precision is 1 x 1; meta state, device, edge flags,
		// source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static int pointerAction(int action, int index) {
		// Packs the pointer index into the action's index bits, as ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP carry it.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	@Test
	public void theFirstPointerLandingInsideDragsTheMaterialAndOthersAreIgnored() {
		Piece material = piece(0, 1);
		material.setPos(100, 100);
		// The image spans 50 to 150 on x and 70 to 130 on y, so 200, 200 is refused, while 110, 90
		// below is taken.
		assertFalse(material.onTouch(event(MotionEvent.ACTION_DOWN, new float[] {0, 200, 200})));
		assertEquals(100, material.getX(), 0);
		assertTrue(material.onTouch(event(MotionEvent.ACTION_DOWN, new float[] {0, 110, 90})));
		assertEquals(110, material.getX(), 0);
		float[] second = {1, 120, 100};
		// The second pointer's down and up return false, and the move follows pointer 0 only.
		assertFalse(material.onTouch(event(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), new float[] {0, 110, 90}, second)));
		assertTrue(material.onTouch(event(MotionEvent.ACTION_MOVE, new float[] {0, 130, 95}, second)));
		assertEquals(130, material.getX(), 0);
		assertEquals(95, material.getY(), 0);
		assertFalse(material.onTouch(event(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), new float[] {0, 130, 95}, second)));
		assertTrue(material.onTouch(event(MotionEvent.ACTION_UP, new float[] {0, 140, 96})));
		assertEquals(140, material.getX(), 0);
		// Lifted: moves no longer drag it.
		assertFalse(material.onTouch(event(MotionEvent.ACTION_MOVE, new float[] {0, 150, 96})));
		assertEquals(140, material.getX(), 0);
	}

	@Test
	public void onlyAnOpaquePixelNearTheTouchCounts() {
		Piece material = piece(0, 0.5f);
		material.getImage().setPixel(10, 10, Color.RED);
		// Centred at 100, 100 at half scale, the bitmap's corner lies at 75, 85.
		material.setPos(100, 100);
		// The touch lies 5.5, 5.5 past the corner, within reach of the red pixel at 10, 10; at 90,
		// 90 it lies 15, 5 past the corner and finds nothing opaque.
		assertEquals(Color.RED, material.getPixel(new PointF(80.5f, 90.5f)));
		assertEquals(Color.TRANSPARENT, material.getPixel(new PointF(90, 90)));
	}

	@Test
	public void aHoleTakesItsOwnPieceWithinAMarginScaledWithThePiece() {
		PointF background = new PointF(200, 300);
		// At scale 0.5 the margin is 30 on each axis.
		Piece near = piece(1, 0.5f);
		// Blank 1 at 10, -20 from background 200, 300 puts the hole's centre at 210, 280; this
		// piece is 29 off on each axis, inside the margin.
		near.setPos(200 + 10 + 29, 300 - 20 - 29);
		Blank hole = new Blank(1, 10, -20);
		Piece far = piece(1, 0.5f);
		// 31 off on x is past the margin of 30, so this piece is refused.
		far.setPos(200 + 10 + 31, 300 - 20);
		assertFalse(hole.checkAndSetPiece(far, background));
		Piece wrong = piece(2, 0.5f);
		// This piece sits exactly on the hole but has id 2.
		wrong.setPos(210, 280);
		assertFalse(hole.checkAndSetPiece(wrong, background));
		assertFalse(wrong.isProperPositioned());
		assertTrue(hole.checkAndSetPiece(near, background));
		assertTrue(near.isProperPositioned());
		// A snap moves the piece to the hole's exact centre.
		assertEquals(210, near.getX(), 0);
		assertEquals(280, near.getY(), 0);
		// A filled hole refuses even another piece of its id.
		Piece again = piece(1, 0.5f);
		again.setPos(210, 280);
		assertFalse(hole.checkAndSetPiece(again, background));
		assertFalse(again.isProperPositioned());
	}
}

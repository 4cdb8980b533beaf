/*
 * A Material placed at a given centre when created, with no behaviour of its own.
 */
package jp.selveren.android;

import android.graphics.Bitmap;

public class StageBackground extends Material {

	public StageBackground(Bitmap image, float x, float y, float scale) {
		super(image, x, y, scale);
	}
	
}

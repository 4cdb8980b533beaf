/*
 * A Material with an id and a flag for whether it sits in its correct place; PieceDrawView skips
 * drawing flagged pieces and PieceView ignores taps on them.
 */
package jp.selveren.android;

import android.graphics.Bitmap;

public class Piece extends Material {
	
	private int id = -1;
	private boolean isProperPositioned = false; 
	
	public Piece(Bitmap img, int id, float scale) {
		super(img, scale);
		this.id = id;
	}

	public void setProperPositioned(boolean isFit) {
		this.isProperPositioned = isFit;
	}
	
	public int getId() {
		return this.id;
	}
	
	public boolean isProperPositioned() {
		return this.isProperPositioned;
	}
	
}

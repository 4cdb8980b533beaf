/*
 * Base for anything drawn as a bitmap centred on a point: it keeps the centre, the unscaled bitmap
 * size and a scale, and uses them for drawing, hit tests, colour sampling and dragging. Positions
 * are in the coordinates of the canvas and touch events passed in, with the scaled bitmap's centre
 * at pos. onTouch captures one pointer that lands inside the scaled bounds and moves the centre
 * with that finger until it lifts.
 */
package jp.selveren.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

public abstract class Material {
	
	private Bitmap image;
	private PointF pos = new PointF();
	private float height;
	private float width;
	private float scale = 1.0f;
	/**
	 * Shared by every instance; each draw overwrites it with setScale and resets it after use, so
	 * no transform carries over from one draw to the next.
	 */
	private static Matrix matrix = new Matrix();
	/**
	 * Id of the pointer dragging this material, or -1 when none is captured.
	 */
	private int targetEventId = -1;
	private static final int SHADOW_POS_DIF = 3;
	
	/**
	 * Width and height keep the unscaled bitmap size; the scale is applied only when drawing, hit
	 * testing and sampling.
	 */
	public Material(Bitmap img, float scale) {
		this.width = img.getWidth();
		this.height = img.getHeight();
		this.scale = scale;
		this.image = img;
	}
	
	public Material(Bitmap img, float x, float y, float scale) {
		this(img, scale);
		this.pos.set(x, y);
	}
	
	/**
	 * Scales about the origin, then shifts so the bitmap's centre lands on pos: width 100, scale
	 * 0.5 and pos.x 200 give a left edge of 200 - 25 = 175.
	 */
	public void drawSelf(Canvas canvas, Paint paint) {
		Material.matrix.setScale(this.scale, this.scale);
		Material.matrix.postTranslate(this.pos.x - (this.width * this.scale / 2), this.pos.y - (this.height * this.scale / 2));
		canvas.drawBitmap(this.image, Material.matrix, paint);
		Material.matrix.reset();
	}
	
	/**
	 * Same placement as drawSelf, offset SHADOW_POS_DIF pixels right and down so the shadow peeks
	 * out from under the image.
	 */
	public void drawSelfShadow(Canvas canvas, Paint paint) {
		Material.matrix.setScale(this.scale, this.scale);
		Material.matrix.postTranslate(this.pos.x - (this.width * this.scale / 2) + SHADOW_POS_DIF, this.pos.y - (this.height * this.scale / 2) + SHADOW_POS_DIF);
		canvas.drawBitmap(this.image, Material.matrix, paint);
		Material.matrix.reset();
	}
	
	public void setPos(float x, float y) {
		this.pos.set(x, y);
	}
	
	public void setPos(PointF pos) {
		this.pos.set(pos.x, pos.y);
	}
	
	public void setPosX(float x) {
		this.pos.x = x;
	}
	
	public void setPosY(float y) {
		this.pos.y = y;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	/**
	 * Strict bounds around the centre: width 100 at scale 0.5 gives a half width of 25, so a touch
	 * 24 from pos.x hits and one 25 away misses.
	 */
	public boolean touchCheck(PointF touchPos) {
		return (Math.abs(touchPos.x - this.pos.x) < this.width * this.scale / 2) && (Math.abs(touchPos.y - this.pos.y) < this.height * this.scale / 2);
	}
	
	public boolean touchCheck(float x, float y) {
		return (Math.abs(x - this.pos.x) < this.width * this.scale / 2) && (Math.abs(y - this.pos.y) < this.height * this.scale / 2);
	}
	
	public Bitmap getImage() {
		return this.image;
	}
	
	public float getX() {
		return this.pos.x;
	}
	
	public float getY() {
		return this.pos.y;
	}
	
	public float getScale() {
		return this.scale;
	}
	
	public float getScaledWidth() {
		return this.width * this.scale;
	}
	
	public float getScaledHeight() {
		return this.height * this.scale;
	}
	
	//ピクセルの色情報を入手
	public int getPixel(PointF touchPos) {
		//タッチ位置から元画像上のピクセル位置を計算
		float pixPosX = touchPos.x - (this.pos.x - (getScaledWidth() / 2));
		float pixPosY = touchPos.y - (this.pos.y - (getScaledHeight() / 2));
		// Subtracting the scaled top-left corner and dividing by scale maps the touch into bitmap
		// pixels: centre 200, scaled width 50 and touch x 190 give 190 - 175 = 15, then 15 / 0.5 =
		// 30.
		pixPosX = pixPosX / this.scale;
		pixPosY = pixPosY / this.scale;
		
		int overlapLvl = 3;
		
		//指のタッチ範囲も考慮して色取得
		pixPosX = (int)pixPosX - overlapLvl;
		// Starting three before the touched pixel, the loops check columns from two left to four
		// right of it and, in each column, rows from three above to four below; pixels outside the
		// bitmap are skipped.
		pixPosY = (int)pixPosY - overlapLvl;

		int color = Color.TRANSPARENT;
		// Returns the first colour other than Color.TRANSPARENT in column order; when none is
		// found the result stays Color.TRANSPARENT.
		for(int i = 0; i <= overlapLvl * 2; i++) {
			pixPosX++;
			if(pixPosX >= 0 && pixPosY >= 0 && pixPosX < this.image.getWidth() && pixPosY < this.image.getHeight()) {
				color = this.image.getPixel((int)pixPosX, (int)pixPosY);			
				if(color != Color.TRANSPARENT) {
					return color;
				}
			}
			for(int j = 0; j <= overlapLvl * 2; j++) {
				pixPosY++;
				if(pixPosX >= 0 && pixPosY >= 0 && pixPosX < this.image.getWidth() && pixPosY < this.image.getHeight()) {
					color = this.image.getPixel((int)pixPosX, (int)pixPosY);			
					if(color != Color.TRANSPARENT) {
						return color;
					}
				}
			}
			// Rewinds the seven row steps so the next column starts again three rows above the
			// touched pixel.
			pixPosY = pixPosY - overlapLvl * 2 - 1;
		}
		
		return color;
	}
	
	/**
	 * Returns true only when the event starts, moves or ends this material's own drag.
	 */
	public boolean onTouch(MotionEvent event) {
		boolean isSelfEvent = true;
		switch(event.getActionMasked()){
    	case MotionEvent.ACTION_DOWN:
    	case MotionEvent.ACTION_POINTER_DOWN:
	    	// A new pointer is taken only while none is captured, and the centre jumps to the
	    	// finger rather than keeping the grab offset.
	    	if(this.targetEventId == -1) {
	    		int idx = event.getActionIndex();		
	    		if(touchCheck(event.getX(idx), event.getY(idx))) {
	    			this.targetEventId = event.getPointerId(idx);
	    			this.pos.x = event.getX(idx);
	    			this.pos.y = event.getY(idx);
	    		}
	    		else {
	    			isSelfEvent = false;
	    		}
	    	}
	    	else {
	    		isSelfEvent = false;
	    	}
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_POINTER_UP:
    		if(this.targetEventId != -1) {
	    		int idx = event.getActionIndex();
	    		int id = event.getPointerId(idx);
	    		if(this.targetEventId == id) {
	    			this.pos.x = event.getX(idx);
	    			this.pos.y = event.getY(idx);
					this.targetEventId = -1;
				}
	    		else {
    				isSelfEvent = false;
    			}
    		}
	    	else {
	    		isSelfEvent = false;
	    	}
	    	break;
    	case MotionEvent.ACTION_MOVE:
    		if(this.targetEventId != -1) {
    			// The pointer index can change between events as other fingers come and go, so the
    			// captured id is looked up each time.
    			int idx = event.findPointerIndex(this.targetEventId);
    			if(idx != -1) {
	    			this.pos.x = event.getX(idx);
	    			this.pos.y = event.getY(idx);
    			}
	    		else {
    				isSelfEvent = false;
    			}
    		}
    		else {
    			isSelfEvent = false;
    		}
    		break;
    	default:
    		isSelfEvent = false;
    		break;
    	}
		return isSelfEvent;
	}
	
	/**
	 * Returns the internal point itself, so changes made through it move the material.
	 */
	public PointF getPos() {
		return this.pos;
	}
}

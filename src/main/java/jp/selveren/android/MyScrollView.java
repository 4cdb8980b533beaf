/*
 * Horizontal scroll view that scrolls by the horizontal movement of the first finger down, using
 * its own scrollBy and never the superclass's touch handling. It moves only while that finger's y
 * is above the view's bottom edge; further down the position is still tracked but the event is
 * declined.
 */
package jp.selveren.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyScrollView extends HorizontalScrollView{
	
	private float lastTouchPosX = 0.0f;
	private int targetEventId = -1;
	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean isSelfEvent = true;
		switch(ev.getActionMasked()){
    	case MotionEvent.ACTION_DOWN:
    		this.targetEventId = ev.getPointerId(ev.getActionIndex());
    		if(this.targetEventId >= 0) {
    			this.lastTouchPosX = ev.getX(ev.getActionIndex());
    		}
    		break;
    	case MotionEvent.ACTION_UP:
    	case MotionEvent.ACTION_POINTER_UP:
    		if(this.targetEventId != -1) {
    			int idx = ev.getActionIndex();
    			int id = ev.getPointerId(idx);
    			if(id == this.targetEventId) {
    				this.targetEventId = -1;
    			}
    		}
    		// Lifts are always declined, whether or not they end the tracked pointer.
    		isSelfEvent = false;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		if(this.targetEventId != -1) {
    			int idx = ev.findPointerIndex(this.targetEventId);
    			if(idx != -1) {
    	    		if(ev.getY(idx) < this.getHeight()) {
	    	    		// Content follows the finger: moving it 20 pixels left gives dif 20, and
	    	    		// scrollBy(20, 0) reveals 20 more pixels on the right.
	    	    		int dif = (int)(this.lastTouchPosX - ev.getX(idx));
	    	    		this.scrollBy(dif, 0);
	    	    		this.lastTouchPosX = ev.getX(idx);
    	    		}
    	    		else {
    	    			this.lastTouchPosX = ev.getX(idx);
    	    			isSelfEvent = false;
    	    		}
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
}

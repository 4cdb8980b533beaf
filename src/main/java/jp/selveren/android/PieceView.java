/*
 * Tray image for one piece: a tap hands the piece to the MainActivity's draw view and, when
 * addPiece returns true, clears the image so the same piece is not handed over twice. Showing a
 * bitmap again through setImageBitmap makes it passable once more. The context must be a
 * MainActivity, or the constructor's cast fails.
 */
package jp.selveren.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class PieceView extends ImageView {
    
	private Piece piece = null;	
	private final float mDipToPixScale = getResources().getDisplayMetrics().density;
	private boolean hasPassedPiece = false;
	private MainActivity mainActivity;
	private static final float PADDING_DP = 5.0f;
	private static final int MARGIN_DP = 15;
	
    @SuppressWarnings("unused")
	private PieceView(Context context) {
        super(context);
    }

    public PieceView(Context context, Piece piece, float widthDp, float heightDp) {
        super(context);
        this.mainActivity = (MainActivity) context; 
        this.piece = piece;
        this.setImageBitmap(piece.getImage());
        // Converts dp to pixels, rounding by adding 0.5 before truncating: 60 dp at density 2
        // gives 120.5, stored as 120.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
        	(int)(widthDp * this.mDipToPixScale + 0.5f), (int)(heightDp * this.mDipToPixScale + 0.5f)
        );
        param.setMargins((int)(MARGIN_DP * this.mDipToPixScale + 0.5f), 0, (int)(MARGIN_DP * this.mDipToPixScale + 0.5f), 0);
        this.setLayoutParams(param);
        this.setPadding((int)(PADDING_DP * this.mDipToPixScale + 0.5f), (int)(PADDING_DP * this.mDipToPixScale + 0.5f), (int)(PADDING_DP * this.mDipToPixScale + 0.5f), (int)(PADDING_DP * this.mDipToPixScale + 0.5f));
        this.setBackgroundResource(R.drawable.piece_background);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch(event.getAction()) {
    		case MotionEvent.ACTION_DOWN:
    			if(!this.piece.isProperPositioned() && !this.hasPassedPiece) {
    				if(this.mainActivity.getDrawView().addPiece(this.piece)) {
        				this.setImageBitmap(null);	
    				}
    			}
    			break;
    	}
    	// Returning false means Android sends this view no further events of the same gesture, so
    	// only the down event is acted on.
    	return false;
    }
    
	@Override
    public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// hasPassedPiece simply tracks whether the view currently shows a bitmap.
		if(bm != null) {
			this.hasPassedPiece = false;
		}
		else {
			this.hasPassedPiece = true;
		}
	}
    
    public Piece getPiece() {
    	return this.piece;
    }
}

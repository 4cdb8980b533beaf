/*
 * Canvas view that draws a shared array of pieces, each over its shadow, skipping null entries and
 * pieces already in their correct place. Nothing is drawn until init hands over the array and both
 * paints.
 */
package jp.selveren.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PieceDrawView extends View {

	private Piece pieceOnThis[] = null;
	private Paint paint;
	private Paint paintShadow;
	public PieceDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(this.pieceOnThis != null) {
			for(Piece piece: this.pieceOnThis) {
				// Shadow goes first so the image covers it, and later array entries are drawn over
				// earlier ones.
				if(piece != null && !piece.isProperPositioned()){
					piece.drawSelfShadow(canvas, this.paintShadow);
					piece.drawSelf(canvas, this.paint);
				}
			}
		}
	}
	
	public void init(Piece pieces[], Paint paint, Paint paintShadow) {
		this.pieceOnThis = pieces;
		this.paint = paint;
		this.paintShadow = paintShadow;
	}
}

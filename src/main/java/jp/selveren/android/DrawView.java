/*
 * Draws the stage background and every placed piece, and runs the drag-and-drop of pieces over it.
 * init must come first: it builds the piece array, stores the blanks, and passes that same array
 * to the PieceDrawView. Until init runs, the isInited flag blocks drawing and touch handling. A
 * drag goes through three steps: down grabs the nearest-to-end opaque unplaced piece, move drags
 * it, and up sends it back to the list, snaps it into a blank, or plays the failure sound.
 * clearCheck signals the stage clear once every slot holds a placed piece.
 */
package jp.selveren.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * ステージを描画するViewです.
 */
public class DrawView extends View {
	private Paint paintPlane, paintAntialias, paintShadow;
	private MainActivity myActivity;
	
	private PieceDrawView pieceDrawView;
	
	/** すでに置いたピースを含めたピースリスト */
	private Piece pieceOnThis[];
	/** 画面右端に並ぶピースリスト */
	private ArrayList<PieceView> pieceViewsList;
	
	/** 背景 */
	private StageBackground myStageBackground;
	
	/** 穴 */
	private Blank blanks[];
	
	private Piece beingTouchedPiece;
	
	private PointF touchPos = new PointF();
	/**
	 * Offset from the finger to the piece position, recorded on grab so the piece does not jump to
	 * sit under the fingertip.
	 */
	private float difX, difY;
	
	/** 初期化が完了しているフラグ */
	private boolean isInited = false;
	/** ステージクリアしているフラグ */
	private boolean isCleared = false;
	
	/** タッチしているポインタのID */
	private int touchId = -1;
	
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if( isInited ){
			myStageBackground.drawSelf(canvas, paintAntialias);
			for( Piece p : pieceOnThis ){
				if( p != null && p.isProperPositioned() ){
					p.drawSelf(canvas, paintAntialias);
				}
			}
		}
	}
	
	public boolean myOnTouchEvent(MotionEvent event){
		if( isInited ){
			switch( event.getActionMasked() ){
			case MotionEvent.ACTION_DOWN:
				touchId = event.getPointerId( event.getActionIndex() );
				touchPos.set( event.getX(), event.getY() );
				
				// Scans from the end so the entry nearest the end wins; after a hit, the non-null
				// beingTouchedPiece blocks any further match.
				for( int i = pieceOnThis.length-1; i >= 0 ;i-- ){
					//透明じゃない画素をタッチした場合
					if( pieceOnThis[i] != null
							&& !pieceOnThis[i].isProperPositioned()
							&& beingTouchedPiece == null
							&& pieceOnThis[i].touchCheck( touchPos )
							&& pieceOnThis[i].getPixel(touchPos) != Color.TRANSPARENT ){
						beingTouchedPiece = pieceOnThis[i];
						
						difX = beingTouchedPiece.getX() - touchPos.x;
						difY = beingTouchedPiece.getY() - touchPos.y;	
						//触っているピースを末尾へ並べ替え
						arrangeLastPiece(beingTouchedPiece);

						invalidate();
						pieceDrawView.invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Only the pointer that started the drag can end it; other fingers lifting are
				// ignored.
				if( touchId != -1 && touchId == event.getPointerId(event.getActionIndex()) ){
					touchPos.set( event.getX(), event.getY() );
					touchId = -1;
					//ピースリストに戻す処理
					if( beingTouchedPiece != null 
							&& ( beingTouchedPiece.getPos().y
									- beingTouchedPiece.getScaledHeight() / 2.0f )
								<= myActivity.getPieceScrollView().getHeight() / 2 ){
						
						for( int i = 0; i < pieceViewsList.size(); i++ ){
							if( beingTouchedPiece.getId() == pieceViewsList.get(i).getPiece().getId() ){
								PieceView pieceView = pieceViewsList.get(i); 
								
								for( int j = 0; j < pieceOnThis.length; j++ ){
									if( pieceOnThis[j] != null
											&& pieceOnThis[j].equals( beingTouchedPiece ) ){
										// Clearing beingTouchedPiece here makes both the blank
										// loop and the failure sound below skip this drop.
										pieceOnThis[j] = null;
										pieceView.setImageBitmap(beingTouchedPiece.getImage());
										beingTouchedPiece = null;
										break;
									}
								}
								break;
							}
						}
					}
					
					/* はまるべき穴にはまっているかチェック */
					for( Blank b : blanks ){
						// After one blank accepts, beingTouchedPiece is null, so no other blank is
						// tried.
						if( beingTouchedPiece != null
								&& b.checkAndSetPiece(beingTouchedPiece, myStageBackground.getPos()) ){
							myActivity.removePositionedPieceView(beingTouchedPiece);
							beingTouchedPiece = null;
							
							if( clearCheck() ){
								Sound.playClear();
								myActivity.stageClear();
							}
						}
					}
					
					// Still held here means the piece was neither returned nor snapped.
					if( beingTouchedPiece != null ){
						beingTouchedPiece = null;
						Sound.playNG();
					}
					
					invalidate();
					pieceDrawView.invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if( touchId != -1 ){
					int indexM = event.findPointerIndex(touchId);
					// An index of -1 means the tracked pointer is not in this event.
					if( indexM != -1 ){
						touchPos.set( event.getX(indexM), event.getY(indexM) );
						
						if( beingTouchedPiece != null && !beingTouchedPiece.isProperPositioned() ){
							setBeingTouchedPiecePos();
						}
						
						invalidate();
						pieceDrawView.invalidate();
					}
				}
				break;
			}
		}
		return true;
	}
	
	/**
	 * Each axis is clamped on its own: a move that would push an edge out of bounds leaves only
	 * that axis unchanged. The bottom limit is the background's y plus half its scaled height.
	 */
	private void setBeingTouchedPiecePos(){
		//backgroundを超えられない処理
		
		//横
		if( touchPos.x + difX - beingTouchedPiece.getScaledWidth() /2.0f > 0.0f
				&& touchPos.x + difX + beingTouchedPiece.getScaledWidth() / 2.0f < myStageBackground.getScaledWidth() ){
			beingTouchedPiece.setPosX( touchPos.x + difX );
		}
		//縦
		if( touchPos.y + difY - beingTouchedPiece.getScaledHeight() /2.0f > 0.0f
				&& touchPos.y + difY  + beingTouchedPiece.getScaledHeight() / 2.0f 
					< myStageBackground.getY() + myStageBackground.getScaledHeight() / 2.0f ){
			beingTouchedPiece.setPosY( touchPos.y + difY );
		}
	}
	
	/**
	 * すべてのピースがハマっているかをチェックし、そうである場合は<br>
	 * クリア済みフラグを立てます.
	 * @return すべてのピースがハマっているかどうか
	 */
	public boolean clearCheck(){
		// Returns false at the first empty or unplaced slot, so num reaches the length only when
		// every slot is full and placed; an empty array counts as cleared.
		int num = 0;
		for( Piece p :pieceOnThis ){
			if( p != null && p.isProperPositioned() ){
				num++;
			} else {
				return false;
			}
		}
		
		if( num == pieceOnThis.length ){
			isCleared = true;
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Does nothing while a drag is active. Slots are checked in order, and the first one that is
	 * either empty or already holds this piece receives it. The piece is placed at the touch x,
	 * with its top edge at y 0, and becomes the dragged piece.
	 */
	public boolean addPiece(Piece piece){
		boolean isAdded = false;
		
		if( beingTouchedPiece == null ){
			//ピースをnull領域に追加する
			for( int i = 0; i < pieceOnThis.length && !isAdded; i++ ){
				if( !isAdded && pieceOnThis[i] == null ){
					pieceOnThis[i] = piece;
					pieceOnThis[i].setPos(touchPos.x, pieceOnThis[i].getScaledHeight() / 2.0f );
					
					beingTouchedPiece = pieceOnThis[i];
					arrangeLastPiece(beingTouchedPiece);
					
					isAdded = true;
				} else if( !isAdded && piece.equals( pieceOnThis[i] ) ){
					pieceOnThis[i].setPos( touchPos.x, pieceOnThis[i].getScaledHeight() / 2.0f );
					
					beingTouchedPiece = pieceOnThis[i];
					arrangeLastPiece(beingTouchedPiece);

					isAdded = true;
				}
			}
		}
		return isAdded;
	}

	/**
	 * pieceOnThisの末尾に並べます.
	 * @param piece 末尾に移すピース
	 */
	private void arrangeLastPiece( Piece piece ){
		//対象ピースのpieceOnThisでのindexを検索
		int index = -1;
		for( int i = 0; i < pieceOnThis.length; i++ ){
			if( pieceOnThis[i] != null && pieceOnThis[i].equals(piece) ){
				index = i;
				break;
			}
		}
		
		// Shifts later entries left by one before writing the piece last, so [A,B,C] with A moved
		// becomes [B,C,A]; if the piece is already last, there is no shift.
		if( index + 1 < pieceOnThis.length ) {
			for( int i = index+1; i < pieceOnThis.length; i++ ){
				pieceOnThis[i-1] = pieceOnThis[i];
			}
		}
		
		pieceOnThis[pieceOnThis.length-1] = piece;
	}
	
	public void init( ArrayList<PieceView>pieceViews, StageBackground background, ArrayList<Blank> blankList, PieceDrawView pDrawView ){

		//初期化
		if( paintPlane == null ){
			paintPlane = new Paint();
			
			paintAntialias = new Paint(Paint.FILTER_BITMAP_FLAG);
			paintAntialias.setAntiAlias(true);
			
			paintShadow = new Paint();
			paintShadow.setColorFilter(new LightingColorFilter(Color.BLACK, 1));
			paintShadow.setAntiAlias(true);
			paintShadow.setAlpha(127);
		}
		myActivity = (MainActivity) getContext();
		
		isCleared = false;
		
		//設置済みピースリストを作成
		pieceOnThis = new Piece[pieceViews.size()];
		pieceViewsList = pieceViews;
		//背景を設定
		myStageBackground = background;
		
		//穴をコピー
		blanks = new Blank[blankList.size()];
		for( int i = 0; i < blanks.length; i++ ){
			blanks[i] = blankList.get(i);
		}
		// The blanks are copied into an array, and then the caller's list is emptied.
		blankList.clear();
		
		isInited = true;
		
		Sound.playStageBGM();
		
		// PieceDrawView receives this very array, so reorders and removals made here show up in
		// its drawing.
		pDrawView.init(pieceOnThis, paintAntialias, paintShadow);
		this.pieceDrawView = pDrawView;
		
		invalidate();
		pieceDrawView.invalidate();
	}
	
	public void recycle(){
		// Clears isInited so drawing and touches stop before the bitmaps are recycled; finish
		// recycles the same bitmaps without checking the flag.
		if( isInited ){
			isInited = false;
			if( myStageBackground != null && myStageBackground.getImage() != null ) myStageBackground.getImage().recycle();
			if( pieceOnThis != null){
				for( Piece p : pieceOnThis ){
					if( p != null && p.getImage() != null ) p.getImage().recycle();
				}
			}
		}
	}

	public void finish(){
		if( myStageBackground != null && myStageBackground.getImage() != null ) myStageBackground.getImage().recycle();
		if( pieceOnThis != null){
			for( Piece p : pieceOnThis ){
				if( p != null && p.getImage() != null ) p.getImage().recycle();
			}
		}
	}
	
	public boolean isCleared(){
		return isCleared;
	}

}

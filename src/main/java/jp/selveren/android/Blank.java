/*
 * Each instance is a target slot at a fixed offset from the stage background that accepts one
 * piece. A drop is accepted when the piece's offset from the background is within a margin scaled
 * by the piece's scale on both axes, the ids match, and the piece is not already placed. On
 * acceptance the piece is snapped into place and marked placed, and the slot stays filled
 * afterwards.
 */
package jp.selveren.android;

import android.graphics.PointF;

/**
 * ピースがハマるべき穴クラスです.
 */
public class Blank {
	/** ID.<br>  ピースのIDと対応させてください */
	private int id = -1;
	
	/** 背景からの相対位置　 */
	private PointF properPosVector = new PointF();
	
	/** この穴に適切なピースが置かれているかどうかのフラグ */
	private boolean isHavePiece = false;
	
	/** ピースがはめるべき位置との許容差.<br> ピースのスケールを掛けた値を超えた当たり判定では反応しません */
	private static final float HIT_MARGIN_SIZE = 60.0f;
	
	/**
	 * コンストラクタ
	 * 
	 * @param identifer ID. ピースのIDと対応させてください
	 * @param posX 背景からの相対位置
	 * @param posY 背景からの相対位置
	 */
	public Blank( int identifer, float posX, float posY ){
		this.id = identifer;
		this.properPosVector.set(posX, posY);
	}
	
	/**
	 * ピースを適切な穴にはめるメソッドです.
	 * @param piece はめたいピース
	 * @param backgroundPos その時の背景の位置
	 * @return 穴にはめられたかどうか
	 */
	public boolean checkAndSetPiece( Piece piece, PointF backgroundPos ){
		if( !isHavePiece ){
			// The margin scales with the piece: at scale 0.5 the piece must land within 30 on each
			// axis of the stored offset, while at 1.0 it gets 60.
			if( Math.abs(properPosVector.x - ( piece.getX() - backgroundPos.x )) < HIT_MARGIN_SIZE * piece.getScale()
			&& Math.abs(properPosVector.y - ( piece.getY() - backgroundPos.y )) < HIT_MARGIN_SIZE * piece.getScale()){
				if( piece.getId() == id && !piece.isProperPositioned() ){
					// Converts the stored offset back to screen coordinates using the current
					// background position, so the snap stays correct even after the background has
					// moved.
					piece.setPos( properPosVector.x + backgroundPos.x, properPosVector.y + backgroundPos.y );
					piece.setProperPositioned(true);
					isHavePiece = true;
					Sound.playOK();
					return true;
				} else if( !piece.isProperPositioned() && !isHavePiece ){
					return false;
				}
			}
			return false;
		} else {
			return false;
		}
	}

}

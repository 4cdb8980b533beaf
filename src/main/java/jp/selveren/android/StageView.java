/*
 * Clickable thumbnail for one stage in the stage selection strip, sized in dp with a 10 dp side
 * margin. A click asks MainActivity to load the stored stage index and close the menu, but only
 * while no scroll animation runs and the stage scroll view is visible, so taps during the menu's
 * animation or after it is hidden do nothing. The context must be a MainActivity, or the click's
 * cast fails.
 */
package jp.selveren.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class StageView extends ImageView{

	private int stageIndex = -1;
	private final float mDipToPixScale = getResources().getDisplayMetrics().density;
	private static final int MARGIN_DP = 10;
	
    @SuppressWarnings("unused")
	private StageView(Context context) {
        super(context);
    }
	
	public StageView(Context context, int index, Bitmap img, float widthDp, float heightDp){
		super(context);
		this.stageIndex = index;
        this.setImageBitmap(img);
        // Same rounded dp to pixel conversion as PieceView: 60 dp at density 2 gives 120 pixels.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
        	(int)(widthDp * this.mDipToPixScale + 0.5f), (int)(heightDp * this.mDipToPixScale + 0.5f)
        );
        param.setMargins((int)(MARGIN_DP * this.mDipToPixScale + 0.5f), 0, (int)(MARGIN_DP * this.mDipToPixScale + 0.5f), 0);
        this.setLayoutParams(param);
        this.setOnClickListener(
            new OnClickListener() {
                @Override
                public void onClick(View v) {
                	MainActivity mainActivity = (MainActivity) StageView.this.getContext();
                	if(!mainActivity.isScrollAnimating() && mainActivity.getStageScrollView().getVisibility() == View.VISIBLE) {
                		mainActivity.loadSpecificStage(StageView.this.stageIndex);
                		mainActivity.closeStageSelectMenuWithAnim();               		
                	}
                	
                }
            }
        );
	}
}

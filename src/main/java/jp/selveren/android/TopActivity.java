/*
 * Title screen: onCreate adds to the layout's root frame a web view showing an app list page,
 * chosen by whether the device is a tablet, and a banner logo above it. Their final positions and
 * the start button's size are set on the first window focus, once layout has given real sizes. The
 * activity claims every touch no view consumed, startButtonHandler opens MainActivity, and back
 * ends the process.
 */
package jp.selveren.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.selveren.android.util.Utils;

public class TopActivity extends Activity {
	
	protected static final String I_MOBILE_MEDIA_ID = "YOUR_MEDIA_ID";
	protected static final String I_MOBILE_SPOT_ID = "YOUR_SPOT_ID";
	protected static final String I_MOBILE_PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	/**
	 * True until the first focus change applies the layout, so that work runs once even as focus
	 * comes and goes.
	 */
	private Boolean isInit = true;
	private WebView vWeb = null;
	private RelativeLayout vLogo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_activity);

		FrameLayout vRoot = (FrameLayout)this.findViewById(R.id.Top);
		vWeb = new WebView(this);
        vRoot.addView(vWeb);

		String url;
		if(Utils.IsTablet(this)){
			url = "http://applist.example/apps_list_android_tb.html";
		} else {
			url = "http://applist.example/apps_list_android_sp.html";
		}
		vWeb.loadUrl(url);

		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.banner_android);
        vLogo = new RelativeLayout(this);
        vLogo.setBackgroundColor(Color.argb(0xff, 0xd2, 0xeb, 0xb7));
        ImageView imgview = new ImageView(this);
        imgview.setImageBitmap(bmp);
        vLogo.addView(imgview);
        vRoot.addView(vLogo, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(isInit) {
			isInit = false; 
			
			FrameLayout vRoot = (FrameLayout)this.findViewById(R.id.Top);
			float nWindowHeight = vRoot.getHeight();
			float nWindowWidth = vRoot.getWidth();
			float nHeightSpace = nWindowHeight / 20.0f;
			float nScreenDensity = getResources().getDisplayMetrics().density;
			
			// Web view at the bottom of the screen
			float nWebHeight;
			if(Utils.IsTablet(TopActivity.this)) {
				nWebHeight = 110.0f;
			} else {
				nWebHeight = 76.0f;
			}
			vWeb.setLayoutParams(new FrameLayout.LayoutParams((int)nWindowWidth, (int)(nWebHeight*nScreenDensity)));
			// With a 1000 px tall window, density 2 and a phone, the web view is 152 px tall and
			// starts at y 848.
			vWeb.setY(nWindowHeight-nWebHeight*nScreenDensity);

			// Logo just above the web view
			vLogo.setY(vWeb.getY()-vLogo.getHeight());
			
			// Scale the start button to fit the space between title and logo
			Button btn = (Button)this.findViewById(R.id.btn_start);
			float nBtnWidth = btn.getWidth();
			float nBtnHeight = btn.getHeight();
			float nTextSize = nWindowHeight / 2.3f;
			// Scales the button to fill from nTextSize down to the logo, leaving nHeightSpace:
			// continuing with a 100 px logo and a 100 px button gives (1000 - 152 - 100 - 434.8 -
			// 50) / 100 ≈ 2.63, so its bottom sits 50 px above the logo.
			float nScale = (nWindowHeight-nWebHeight*nScreenDensity-vLogo.getHeight()-nTextSize-nHeightSpace) / nBtnHeight;
			
			float nBtnWidth_s = nBtnWidth * nScale;

			// A pivot at the top-left keeps that corner fixed while scaling, so setX and setY
			// place the scaled button's corner.
			btn.setPivotX(0.0f);
			btn.setPivotY(0.0f);
			btn.setScaleX(nScale);
			btn.setScaleY(nScale);
			// Centres the scaled button in the left half: a 100 px wide button becomes 263.2,
			// giving x = (300 - 263.2) / 2 = 18.4 for a 600 px wide window.
			btn.setX((nWindowWidth/2.0f - nBtnWidth_s)/2.0f);
			btn.setY(nTextSize);

		}
	}

	
	public boolean startButtonHandler(View v){
		startActivity(new Intent(this, MainActivity.class));
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Kill the whole process on back
        	int pid = android.os.Process.myPid(); 
        	android.os.Process.killProcess(pid); 
        	consumed = true;       	 
        }	
		return consumed;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}

/*
 * Splash screen that prepares the shared Sound state with the application context, shows the
 * splash layout and, after SPLASH_SCREEN_TIME milliseconds, starts MainActivity and finishes
 * itself so back does not return here.
 */
package jp.selveren.android;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

public class SplashActivity extends Activity {
	
	private final long SPLASH_SCREEN_TIME = 3000;
	/**
	 * Created with the looper of the thread constructing the activity, so the delayed runnable
	 * runs there.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstansceState) {
		super.onCreate(savedInstansceState);
		Sound.init(getApplicationContext());	
		// Volume keys then adjust the music stream that Sound plays on.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.setContentView(R.layout.splash);
		startNextActivity(SPLASH_SCREEN_TIME);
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
	protected void onDestroy(){
		super.onDestroy();
		// A splash that is gone, e.g. recreated by a rotation, does not start MainActivity.
		handler.removeCallbacksAndMessages(null);
	}
	
    private void startNextActivity(long waitTime){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	startActivity(new Intent(SplashActivity.this, MainActivity.class));
            	finish();
            }
        }, waitTime);
    }
}

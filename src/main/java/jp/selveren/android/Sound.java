/*
 * Static holder for the game's audio: a SoundPool plays the short OK and NG effects, one
 * MediaPlayer plays the clear jingle and another loops the current stage's music. init must run
 * before the play methods, and loadStageBGM before playStageBGM; the pool loads asynchronously and
 * a listener counts finished loads. Each public method catches any exception and prints it rather
 * than letting it reach the caller.
 */
package jp.selveren.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public final class Sound {
	
	private static SoundPool mSoundPool;
	private static boolean isSoundPoolLoadConpleted = false;
	private static int loadedSoundNum = 0;
	private static int soundOK;
	private static int soundNG;
	private static long lastNGSoundPlayTime = 0;
	private static MediaPlayer clearMP;
	private static MediaPlayer stageBGM;
	/**
	 * Both the pool's stream limit and the number of finished loads that mark it complete.
	 */
	private static final int SOUND_NUM = 2;
	/**
	 * Minimum milliseconds between NG sounds.
	 */
	private static final int NG_SOUND_INTERVAL = 750;
	/**
	 * Only the most recent effect stream is remembered, so stopping affects just that one.
	 */
	private static int lastPlaySoundStreamID = 0;
	private static int settedStageBGMIndex = -1;
	
	private Sound(){}
	
	public static void init(Context context){
		// A second init replaces the players, so the old ones are released first.
		if(mSoundPool != null) mSoundPool.release();
		if(clearMP != null) clearMP.release();
		mSoundPool = new SoundPool( SOUND_NUM, AudioManager.STREAM_MUSIC, 1);
		mSoundPool.setOnLoadCompleteListener(
	    	new SoundPool.OnLoadCompleteListener() {
	    		@Override
		    	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		    		System.out.println( "soundLoaded, ID :" + sampleId);
	    			loadedSoundNum++;
	    			if(loadedSoundNum == Sound.SOUND_NUM) {
	    				Sound.isSoundPoolLoadConpleted = true;
	    				System.out.println("\u5168\u66f2\u8aad\u307f\u8fbc\u307f\u7d42\u4e86");
	    			}
	    		}
	    	}	
	    );
		soundOK = mSoundPool.load(context, R.raw.katachi_ok, 1);
		soundNG = mSoundPool.load(context, R.raw.katachi_ng, 1);
		clearMP = MediaPlayer.create(context, R.raw.katachi_clear);
	}
	
	public static void playOK(){
		try {
			lastPlaySoundStreamID = mSoundPool.play(soundOK, 1.0f, 1.0f, 1, 0, 1.0f);
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static void playNG(){
		try {
			// Throttles rapid NG effects: after one at 1000 ms, a call at 1500 is skipped (500 is
			// not over 750) and one at 1800 plays.
			if(System.currentTimeMillis() - lastNGSoundPlayTime > NG_SOUND_INTERVAL) {
				lastPlaySoundStreamID = mSoundPool.play(soundNG, 1.0f, 1.0f, 1, 0, 1.0f);
				Sound.lastNGSoundPlayTime = System.currentTimeMillis();
			}
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static void playClear(){
		try {
			// Silences the last effect and rewinds the stage music so it restarts from the
			// beginning when played again.
			mSoundPool.stop(lastPlaySoundStreamID);
			if(stageBGM != null) {
				stageBGM.pause();
				stageBGM.seekTo(0);
			}
			clearMP.start();
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	

	public static void playStageBGM(){
		try {
			stageBGM.start();
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static void stopSoundAndMusic() {
		try {
			if(mSoundPool != null) {
				mSoundPool.stop(lastPlaySoundStreamID);
			}
			if(clearMP != null) {
				if(clearMP.isPlaying()) {
					clearMP.pause();
					clearMP.seekTo(0);
				}
			}
			if(stageBGM != null) {
				if(stageBGM.isPlaying()) {
					stageBGM.pause();
					stageBGM.seekTo(0);
				}
			}
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static void loadStageBGM(Context context, int stageIdx) {
		try {
			// The same index keeps the current player and its position; only indexes 1 to 3 have
			// tracks.
			if(Sound.settedStageBGMIndex != stageIdx) {
				if(stageBGM != null) {
					stageBGM.release();
					stageBGM = null;
				}
				switch(stageIdx) {
				case 1:
					stageBGM = MediaPlayer.create(context, R.raw.katachi_bgm_01);
					Sound.settedStageBGMIndex = stageIdx;
					break;
				case 2:
					stageBGM = MediaPlayer.create(context, R.raw.katachi_bgm_02);
					Sound.settedStageBGMIndex = stageIdx;
					break;
				case 3:
					stageBGM = MediaPlayer.create(context, R.raw.katachi_bgm_03);
					Sound.settedStageBGMIndex = stageIdx;
					break;
				default:
					Sound.settedStageBGMIndex = stageIdx;
					break;
				}
				stageBGM.setLooping(true);
			}
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static void onPause() {
		try {
			stopSoundAndMusic();
			stageBGM.pause();
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static void onResume() {
		try {
			playStageBGM();
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	/**
	 * Released players cannot be played again; init makes a new pool and clear player.
	 */
	public static void finish() {
		try {
			stopSoundAndMusic();
			mSoundPool.release();
			clearMP.release();
			stageBGM.release();
		}
		catch(Exception e) {
			System.out.println(e.toString());
		}
	}
	
	public static boolean isSoundPoolLoadConpleted() {
		return Sound.isSoundPoolLoadConpleted;
	}
}

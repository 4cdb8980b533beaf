/*
 * Runs a piece-placement puzzle screen. On creation it measures the display, fills one row of
 * stage icons per level from assets, restores the saved stage index and loads that stage. Loading
 * a stage parses the stage's XML, scales its background to the display width, builds a PieceView
 * and a matching Blank target for each piece element, shuffles the pieces into a horizontal strip
 * and passes everything to DrawView. stageIndex is shared state: the level buttons,
 * loadSpecificStage and loadNextStage change it, onPause saves it, and the delayed clear-arrow
 * callback checks it. isScrollAnimating blocks menu toggles while the slide animations run.
 */
package jp.selveren.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {

	/**
	 * Stage counts per level. Together they cover the 30 entries of stageXMLFiles: indices 0–9 are
	 * level 1, 10–19 are level 2 and 20–29 are level 3. loadStageData and initStageLinearLayout
	 * both split indices with these thresholds.
	 */
	public static final int LEVEL1_STAGE_NUM = 10;
	public static final int LEVEL2_STAGE_NUM = 10;
	public static final int LEVEL3_STAGE_NUM = 30;

	protected static final String I_MOBILE_MEDIA_ID = "YOUR_I_MOBILE_MEDIA_ID";

	protected static final String I_MOBILE_PUBLISHER_ID = "YOUR_I_MOBILE_PUBLISHER_ID";

	protected static final String I_MOBILE_SPOT_ID2 = "YOUR_I_MOBILE_SPOT_ID";

	/** ピースのｘｍｌタグ */
	private static final String XML_TAG_PIECE_NAME = "name";
	/**
	 * Each piece element must contain name, x and y children. Only the first match of each child
	 * is read, and a missing child makes item(0) null.
	 */
	private static final String XML_TAG_PIECE = "material";

	/** ピースの正しい位置を表すXMLタグ */
	private static final String XML_TAG_PIECE_PROPER_X_POS = "x";
	/**
	 * x and y give the piece's top-left corner in background-image pixels. loadStageData turns
	 * them into a scaled offset from the background centre.
	 */
	private static final String XML_TAG_PIECE_PROPER_Y_POS = "y";

	/**　背景のｘｍｌタグ　*/
	private static final String XML_TAG_BACKGROUND = "background";

	/** ステージの難易度を表すXMLタグ */
	private static final String XML_TAG_STAGE_LEVEL = "level";

	/**　実際のステージデータのフォルダ名　*/
	private final String[] stageXMLFiles =
		{
			// レベル１ステージ
			"00001", "00010", "00009",
			"00005", "00004", "00003",
			"00002", "00006", "00007",
			"00008",
			// レベル２ステージ
			"00017", "00012", "00013",
			"00016", "00011", "00014",
			"00020", "00015", "00018",
			"00019",
			// レベル３ステージ
			"00029", "00023", "00021",
			"00024", "00022", "00027",
			"00025", "00028", "00026",
			"00030",
	};

	/** 選択されているステージのインデックス */
	private int stageIndex = 0;

	/** ピースビューのサイズ(DPサイズ) */
	private static final int PIECE_VIEW_DP_SIZE = 80;

	private WebView webview;

	private DrawView drawView;

	/**
	 * Display width divided by background bitmap width. For example, 1080 / 720 = 1.5. The same
	 * factor scales the background, each Piece and each Blank offset.
	 */
	private float backgroundDisplayRatio;
	private float displayWidth;
	private float displayHeight;
	private ImageView leftArrowView;
	private ImageView rightArrowView;
	private LinearLayout pieceLayoutList;
	private ImageView menuBottun;
	private HorizontalScrollView pieceScrollView;
	private ImageView stageClearView;
	private View clearArrow;
	private Animation stageClearAnim;
	private Animation stageScrollTransInAnim;
	private Animation stageScrollTransOutAnim;
	private Animation difficultyScrollTransInAnim;
	private Animation difficultyScrollTransOutAnim;
	private HorizontalScrollView stageScrollView;
	private LinearLayout stageLevel1LinearLayout;
	private LinearLayout stageLevel2LinearLayout;
	private LinearLayout stageLevel3LinearLayout;
	
	private ScrollView difficultyScrollView;
	/**
	 * Set when a menu slide starts and cleared when one ends. While it is true, changeMenusMode
	 * and the level buttons ignore taps.
	 */
	private boolean isScrollAnimating = false;
	private LinearLayout webviewLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//
		// 音声処理準備
		//
		Sound.init(this.getApplicationContext());
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


		findViews();

		// ディスプレイサイズの取得
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		displayWidth  = displaymetrics.widthPixels;
		displayHeight = displaymetrics.heightPixels;



		//
		// WebViewの処理
		//
		webview.setWebViewClient(
			new WebViewClient(){
				// URLs on the panel's own host return false, so they load inside the WebView. Any
				// other URL is sent to an external ACTION_VIEW handler, and returning true stops
				// the WebView from loading it.
				public boolean shouldOverrideUrlLoading(WebView view, String url){
					Uri uri = Uri.parse(url);
					boolean retVal;
					if("puzzle-publisher.example".equals(uri.getHost())){
						retVal = false;
					}else{
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
						retVal = true;
					}
					return retVal;
				}
			}
		);

		webview.getSettings().setBuiltInZoomControls(true);
		if(webview != null){
			webview.loadUrl("http://puzzle-publisher.example");
		}

		// Converts dp to pixels and rounds. For example, 80 dp at density 2.0 gives 160.5, which
		// truncates to 160 px.
		final float rate = this.getResources().getDisplayMetrics().density; // 画面の密度を取得
		int pieceViewDp = getResources().getInteger(R.integer.piece_view_dp);
		int height = (int) (( pieceViewDp * rate) + 0.5f);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.TOP);

		float arrowWidthDp = getResources().getInteger(R.integer.scroll_arrow_width_dp);
		// The left margin leaves room for the arrow plus 5 dp. The right margin also reserves a
		// PIECE_VIEW_DP_SIZE slot. With a 30 dp arrow at density 2: left = 35*2+0.5 → 70, right =
		// 115*2+0.5 → 230.
		int left = (int) ((arrowWidthDp + 5.0f) * rate + 0.5f);
		int right = (int) ((arrowWidthDp + 5.0f + PIECE_VIEW_DP_SIZE) * rate + 0.5f);
		lp.setMargins(left, 0, right, 0);

		// Both strips share one LayoutParams, so they sit in the same band. stageSelectMenuVisible
		// and stageSelectMenuGone make sure only one of them is shown.
		pieceScrollView.setLayoutParams(lp);
		stageScrollView.setLayoutParams(lp);

		// 現在の選択ステージの復元
		stageIndex = getPreferences(MODE_PRIVATE).getInt("stageIndex", 0);

		// The level rows must be filled before loadStageData attaches one of them to
		// stageScrollView. The restored stageIndex then chooses which stage is loaded.
		initStageLinearLayout();

		// ステージの読み込み
		loadStageData(stageIndex);

		leftArrowView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On ACTION_DOWN, scrolls whichever strip is visible left by half its width.
				// Returning false leaves the event unconsumed, so other handlers still receive it.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(stageScrollView.getVisibility() == View.VISIBLE){
						stageScrollView.smoothScrollBy(-stageScrollView.getWidth()/2, 0);
					}else{
						pieceScrollView.smoothScrollBy(-pieceScrollView.getWidth()/2, 0);
					}
				}
				return false;
			}
		});

		rightArrowView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(stageScrollView.getVisibility() == View.VISIBLE){
						stageScrollView.smoothScrollBy(stageScrollView.getWidth()/2, 0);
					}else{
						pieceScrollView.smoothScrollBy(pieceScrollView.getWidth()/2, 0);
					}
				}
				return false;
			}
		});

		// Loads the slide and clear animations and sets their listeners, which drive
		// isScrollAnimating and the clear arrow.
		loadAnims();

		AdView adView;

		adView = (AdView)findViewById(R.id.adView);


		// The request marks the emulator and one listed device as test devices before the banner
		// loads.
		AdRequest adRequest = new AdRequest.Builder()
		// テストするデバイスの追加
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.addTestDevice("TEST_DEVICE_ID")
		.build();
		adView.loadAd(adRequest);


	}



	@Override
	protected void onResume() {
		super.onResume();

		Sound.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// commit writes synchronously, so the next onCreate reads this index back. If nothing was
		// saved, it reads 0.
		getPreferences(MODE_PRIVATE).edit().putInt("stageIndex", stageIndex).commit();
		Sound.onPause();
	}

	@Override
	protected void onDestroy() {
		// Destroys the banner ad before the activity is torn down.
		AdView adView = (AdView)findViewById(R.id.adView);
		adView.destroy();
		adView.removeAllViews();
		super.onDestroy();
	}

	/**
	 * ステージデータの読み込みを行う。
	 * 		指定のインデックスのステージデータを読み込む。
	 *
	 * @param stageIdx 読み込むステージのインデックス
	 */
	private void loadStageData(int stageIdx){

		try{

			// A HorizontalScrollView can hold only one direct child, so the old row is removed
			// first. The index picks the row: for example, 15 is not below 10 but is below 20, so
			// the level-2 row is attached.
			stageScrollView.removeAllViews();
			if(stageIdx < LEVEL1_STAGE_NUM){
				stageScrollView.addView(stageLevel1LinearLayout);
			}else if(stageIdx < LEVEL1_STAGE_NUM+LEVEL2_STAGE_NUM){
				stageScrollView.addView(stageLevel2LinearLayout);
			}else{
				stageScrollView.addView(stageLevel3LinearLayout);
			}

			// DrawView is recycled before any bitmap for the new stage is decoded.
			drawView.recycle();

			AssetManager assetManager = getAssets();

			// For index 0 this builds "stage/00001/". The XML is then read from
			// "stage/00001/00001.xml", and all image names in it are resolved in the same folder.
			String stageFolderPath = "stage/" + stageXMLFiles[stageIdx] + "/";

			// ドキュメントビルダーファクトリを生成
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// ドキュメントビルダーを生成
			DocumentBuilder builder = dbf.newDocumentBuilder();

			// パースを実行してDocumentオブジェクトを取得
			InputStream xmlInputStream = assetManager.open(stageFolderPath + stageXMLFiles[stageIdx] + ".xml");
			Document stageXMLDocument = builder.parse(xmlInputStream);
			xmlInputStream.close();

			// 正規化
			stageXMLDocument.getDocumentElement().normalize();

			// 難易度に応じたBGMの読み込み
			NodeList nodeList = stageXMLDocument.getElementsByTagName(XML_TAG_STAGE_LEVEL);
			// The text of the first level element selects the BGM. A missing element or
			// non-numeric text throws an exception that none of the catches below handle.
			Sound.loadStageBGM(this, Integer.parseInt(nodeList.item(0).getTextContent()));


			// 背景の準備
			nodeList = stageXMLDocument.getElementsByTagName(XML_TAG_BACKGROUND);
			InputStream backgroundInputStream = assetManager.open(stageFolderPath + nodeList.item(0).getTextContent());
			Bitmap backgroundBmp = BitmapFactory.decodeStream(backgroundInputStream);
			backgroundInputStream.close();
			// Fits the background to the display width and aligns its bottom edge with the
			// display's bottom edge. For example, display 1080x1920 and bitmap 720x1000 give ratio
			// 1.5, half height 750 and centre y 1920-750 = 1170.
			backgroundDisplayRatio = displayWidth / backgroundBmp.getWidth();
			float halfBackgroundHeight = backgroundBmp.getHeight() * backgroundDisplayRatio / 2;

			StageBackground myStageBackground =
					// 背景の中心座標は横がディスプレイの中心、縦は背景の下端がディスプレイの下端に揃う位置になる。
					new StageBackground(backgroundBmp, displayWidth/2, displayHeight - halfBackgroundHeight, backgroundDisplayRatio);

			ArrayList<PieceView> pieceList = new ArrayList<PieceView>();
			ArrayList<Blank> blankList = new ArrayList<Blank>();


			nodeList = stageXMLDocument.getElementsByTagName(XML_TAG_PIECE);

			// The loop counter i becomes the id of both the Piece and the Blank. This id is how a
			// piece is paired with its target, and it stays valid after the strip is shuffled.
			for(int i = 0; i < nodeList.getLength(); i++){
				// 要素のノードタイプチェック
				if(nodeList.item(i).getNodeType() == Node.ELEMENT_NODE){

					// 要素へのキャスト
					Element element = (Element)nodeList.item(i);

					InputStream bmpInputStream =
						assetManager.open(
							stageFolderPath + element.getElementsByTagName(XML_TAG_PIECE_NAME).item(0).getTextContent());
					// 画像のロード
					Bitmap pieceBmp = BitmapFactory.decodeStream(bmpInputStream);
					bmpInputStream.close();
					float pieceBmpWidth  = pieceBmp.getWidth();
					float pieceBmpHeight = pieceBmp.getHeight();

					// 正しい位置を読み込む
					float properPosX = Float.valueOf(element.getElementsByTagName(XML_TAG_PIECE_PROPER_X_POS).item(0).getTextContent());
					float properPosY = Float.valueOf(element.getElementsByTagName(XML_TAG_PIECE_PROPER_Y_POS).item(0).getTextContent());

					// 背景画像の中心点を基準に座標ベクトルを設定
					float properPosVectorX = (pieceBmpWidth/2 + properPosX - myStageBackground.getImage().getWidth() / 2) * backgroundDisplayRatio;
					float properPosVectorY = (pieceBmpHeight/2 + properPosY - myStageBackground.getImage().getHeight() / 2) * backgroundDisplayRatio;

					Piece piece = new Piece(pieceBmp, i, backgroundDisplayRatio);
					PieceView pieceView = new PieceView(this, piece, PIECE_VIEW_DP_SIZE, PIECE_VIEW_DP_SIZE);
					pieceList.add(pieceView);
					blankList.add(new Blank(i, properPosVectorX, properPosVectorY));
				}
			}

			// 読み込んだピースをシャッフルする。
			pieceLayoutList.removeAllViews();
			// Shuffling changes only the order in the strip. The ids inside each Piece are
			// unchanged.
			Collections.shuffle(pieceList);
			for (int i = 0; i < pieceList.size(); i++) {
				pieceLayoutList.addView(pieceList.get(i));
			}

			// DrawView receives the pieces, background, targets and the PieceDrawView. After a
			// parse or IO exception this call is skipped, and the catches only print the error.
			drawView.init(pieceList, myStageBackground, blankList, ((PieceDrawView)findViewById(R.id.piecedrawview)));

		}catch(ParserConfigurationException e){
			System.out.println(" 例外 " + e.toString());
			e.printStackTrace();
		}catch(SAXException e){
			System.out.println(" 例外 " + e.toString());
			e.printStackTrace();
		}catch(IOException e){
			System.out.println(" 例外 " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * すべての要素が配置された時呼ばれる処理。
	 * 		選択されているステージのインデックスを次に進め、ステージ内容を読み込む。
	 */
	public void loadNextStage(){

		try{
			// 最後のステージまで行ったらレベル３の最初のステージに戻るようにする。
			stageIndex = (stageIndex + 1 < stageXMLFiles.length) ? (stageIndex + 1) : (LEVEL1_STAGE_NUM + LEVEL2_STAGE_NUM) ;

			if(stageIndex < stageXMLFiles.length){
				loadStageData(stageIndex);
			}
		}catch(Exception e){
		}
	}

	/**
	 * 指定のステージを読み込む
	 * @param index 読み込むステージ番号
	 */
	public void loadSpecificStage(int index){
		// stageIndex is set before loading so that onPause saves this stage and the clear-arrow
		// check compares against it.
		stageIndex = index;
		loadStageData(index);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// DrawView gets the touch only while both the web panel and the difficulty menu are
		// hidden. The super call still runs in every case, so the views also receive the event.
		if(webview.getVisibility() != View.VISIBLE && difficultyScrollView.getVisibility() != View.VISIBLE){
			drawView.myOnTouchEvent(ev);
		}

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 指定のピースに対応するPieceViewをピースのリストから削除する。
	 *
	 * @param piece 削除するピース
	 */
	public void removePositionedPieceView(Piece piece){

		// Removes only the first PieceView whose piece equals the argument, then stops. Each child
		// is cast to PieceView, so the strip must contain only PieceViews.
		int count = pieceLayoutList.getChildCount();
		PieceView pv;

		for(int i = 0; i < count; i++){
			pv = (PieceView) pieceLayoutList.getChildAt(i);
			if(pv.getPiece().equals(piece)){
				pieceLayoutList.removeView(pv);
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// While the clear image is showing and the arrow is still hidden, a touch-down reveals the
		// arrow without waiting for the delayed post.
		if(stageClearView.getVisibility() == View.VISIBLE && clearArrow.getVisibility() != View.VISIBLE){
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				clearArrow.setVisibility(View.VISIBLE);
			}
		}

		return false;
	}

	/**
	 * レベル1ボタンのクリック処理(xmlから設定)。
	 * 		ステージモード関連のメニューを変更し、後ステージを設定する。
	 *
	 * @param v
	 */
	public void onClickLevel1(View v){
		// Ignored during a slide animation. Otherwise it attaches the level's row, loads that
		// level's first stage (0, 10 or 20 in the three handlers) and toggles the menus. The menus
		// close when the stage row is showing.
		if(!isScrollAnimating){
			stageScrollView.removeAllViews();
			stageScrollView.addView(stageLevel1LinearLayout);
			loadSpecificStage(0);
			changeMenusMode(null);
		}
	}

	/**
	 * レベル2ボタンのクリック処理(xmlから設定)。
	 * 		ステージモード関連のメニューを変更し、後ステージを設定する。
	 *
	 * @param v
	 */
	public void onClickLevel2(View v) {
		if(!isScrollAnimating){
			stageScrollView.removeAllViews();
			stageScrollView.addView(stageLevel2LinearLayout);
			loadSpecificStage(LEVEL1_STAGE_NUM);
			changeMenusMode(null);
		}
	}

	/**
	 * レベル3ボタンのクリック処理(xmlから設定)。
	 * 		ステージモード関連のメニューを変更し、後ステージを設定する。
	 *
	 * @param v
	 */
	public void onClickLevel3(View v) {
		if(!isScrollAnimating){
			stageScrollView.removeAllViews();
			stageScrollView.addView(stageLevel3LinearLayout);
			loadSpecificStage(LEVEL1_STAGE_NUM+LEVEL2_STAGE_NUM);
			changeMenusMode(null);
		}
	}

	/**
	 * Leaves the clear screen: it hides the clear image and the tapped view, restores the piece
	 * strip, arrows and menu button, stops audio, then advances to the next stage.
	 */
	public void clearArrow(View showArrow){
		stageClearView.clearAnimation();
		stageClearView.setVisibility(View.GONE);
		showArrow.setVisibility(View.GONE);
		pieceScrollView.setVisibility(View.VISIBLE);
		leftArrowView.setVisibility(View.VISIBLE);
		rightArrowView.setVisibility(View.VISIBLE);
		menuBottun.setVisibility(View.VISIBLE);

		// 音声停止
		Sound.stopSoundAndMusic();

		loadNextStage();
	}

	/**
	 * LinearLayoutのonClick処理用。
	 * 背後のLinearLayoutのonClick処理をキャンセルするためだけに利用。
	 *
	 * @param v
	 */
	public void consumeTouchEvent(View v){
	}

	/**
	 * Hides the panel layout and the WebView together. dispatchTouchEvent checks only the
	 * WebView's visibility.
	 */
	public void closeWebView(View v){
		webviewLayout.setVisibility(View.GONE);
		webview.setVisibility(View.GONE);
	}

	public void openWebView(View v) {
		webviewLayout.setVisibility(View.VISIBLE);
		webview.setVisibility(View.VISIBLE);
	}

	/**
	 * Toggles the menus: it slides them out when the stage row is visible, otherwise it shows them
	 * and slides them in.
	 */
	public void changeMenusMode(View view){

		if(!isScrollAnimating){
			if(stageScrollView.getVisibility() == View.VISIBLE){

				closeStageSelectMenuWithAnim();

			}else{
				// The flag is set before the views appear so that a second tap during the slide is
				// ignored. The visible listener clears it when an in-animation ends.
				isScrollAnimating = true;
				stageSelectMenuVisible();
				difficultyScrollView.startAnimation(difficultyScrollTransInAnim);
				stageScrollView.startAnimation(stageScrollTransInAnim);
			}
		}
	}

	/**
	 * The views stay visible while sliding out. The gone listener hides them and shows the piece
	 * strip when the animation ends.
	 */
	public void closeStageSelectMenuWithAnim(){
		isScrollAnimating = true;
		difficultyScrollView.startAnimation(difficultyScrollTransOutAnim);
		stageScrollView.startAnimation(stageScrollTransOutAnim);

	}
	public void stageSelectMenuGone(){
		stageScrollView.setVisibility(View.GONE);
		difficultyScrollView.setVisibility(View.GONE);
		pieceScrollView.setVisibility(View.VISIBLE);
	}

	public void stageSelectMenuVisible(){
		stageScrollView.setVisibility(View.VISIBLE);
		difficultyScrollView.setVisibility(View.VISIBLE);
		pieceScrollView.setVisibility(View.GONE);
	}

	/**
	 * ステージクリア時に処理される。
	 *
	 */
	public void stageClear(){

		// 現在使っていないビューを非表示にする
		pieceScrollView.setVisibility(View.GONE);
		leftArrowView.setVisibility(View.GONE);
		rightArrowView.setVisibility(View.GONE);
		difficultyScrollView.setVisibility(View.GONE);
		stageScrollView.setVisibility(View.GONE);
		menuBottun.setVisibility(View.GONE);
		stageClearView.setVisibility(View.VISIBLE);

		stageClearView.startAnimation(stageClearAnim);


	}

	private void findViews(){

		drawView = (DrawView) findViewById(R.id.drawview);
		webview = (WebView) findViewById(R.id.webview);
		pieceScrollView = (HorizontalScrollView) findViewById(R.id.scrollview_piece);
		pieceLayoutList = (LinearLayout)findViewById(R.id.linearlayout_piece);
		leftArrowView = (ImageView)findViewById(R.id.imageview_piece_leftscroll);
		rightArrowView = (ImageView)findViewById(R.id.imageview_piece_rightscroll);
		difficultyScrollView = (ScrollView)findViewById(R.id.scrollview_difficulty);
		stageScrollView = (HorizontalScrollView)findViewById(R.id.scrollview_stage);
		stageLevel1LinearLayout = (LinearLayout) findViewById(R.id.linearlayout_stage);
		// Only the level-1 row comes from the layout. The level-2 and level-3 rows are created
		// here and are attached to stageScrollView only when needed.
		stageLevel2LinearLayout = new LinearLayout(this);
		stageLevel2LinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		stageLevel3LinearLayout = new LinearLayout(this);
		stageLevel3LinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		menuBottun = (ImageView) findViewById(R.id.button_transMenus);
		webviewLayout = (LinearLayout) findViewById(R.id.webview_layout);

		clearArrow = findViewById(R.id.button_clear_arrow);
		stageClearView = (ImageView) findViewById(R.id.imageview_anim);
	}

	/**
	 * 起動時に呼ばれるメソッド。
	 * 		各リニアレイアウトに読み込んだステージをビットマップと一緒に加える。
	 */
	private void initStageLinearLayout(){

		AssetManager assetManager = getAssets();

		try{

			for(int i = 0; i < stageXMLFiles.length; i++){

				String stageFolderPath = "stage/" + stageXMLFiles[i] + "/";

				String stagename = stageXMLFiles[i];
				String bmpFileName = stagename + "_icon.png";
				// For i = 1 the icon path is "stage/00010/00010_icon.png". Each StageView receives
				// the stage's index in stageXMLFiles.
				InputStream iconInputStream = assetManager.open(stageFolderPath + bmpFileName);
				Bitmap bmp = BitmapFactory.decodeStream(iconInputStream);
				iconInputStream.close();

				StageView stageview = new StageView(this, i, bmp,
						PIECE_VIEW_DP_SIZE, PIECE_VIEW_DP_SIZE);

				// Uses the same level thresholds as loadStageData, so a row holds exactly the
				// stages that loadStageData would attach it for.
				if(i < LEVEL1_STAGE_NUM){
					stageLevel1LinearLayout.addView(stageview);
				}else if(i < LEVEL1_STAGE_NUM + LEVEL2_STAGE_NUM){
					stageLevel2LinearLayout.addView(stageview);
				}else{
					stageLevel3LinearLayout.addView(stageview);
				}
			}

		}catch(IOException e){
			System.out.println(" 例外 " + e.toString());
			finish();
			e.printStackTrace();
		}
	}

	/**
	 * アニメーションファイルの読み込み。
	 */
	private void loadAnims(){
		stageScrollTransInAnim = AnimationUtils.loadAnimation(this, R.anim.scrollview_naiyou_translate_in);
		stageScrollTransOutAnim = AnimationUtils.loadAnimation(this, R.anim.scrollview_naiyou_translate_out);
		difficultyScrollTransInAnim = AnimationUtils.loadAnimation(this, R.anim.scrollview_difficulty_translate_in);
		difficultyScrollTransOutAnim = AnimationUtils.loadAnimation(this, R.anim.scrollview_difficulty_translate_out);

		// Shared by both out-animations. Each time one ends, it hides both menus, shows the piece
		// strip and clears the flag.
		Animation.AnimationListener gone = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isScrollAnimating = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				stageSelectMenuGone();
				isScrollAnimating = false;
			}
		};
		// Shared by both in-animations. The first one to end clears the flag.
		Animation.AnimationListener visible = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				isScrollAnimating = false;
			}
		};
		stageScrollTransInAnim.setAnimationListener(visible);
		stageScrollTransOutAnim.setAnimationListener(gone);
		difficultyScrollTransInAnim.setAnimationListener(visible);
		difficultyScrollTransOutAnim.setAnimationListener(gone);



		// ステージクリアアニメーション
		stageClearAnim = AnimationUtils.loadAnimation(this, R.anim.stage_clear);
		Animation.AnimationListener stageClearAnimListener = new Animation.AnimationListener() {

			// Snapshot of stageIndex taken when the animation starts. If the stage changes during
			// the 1000 ms delay, the post finds a different index and leaves the arrow hidden.
			private int stageIdxWhenPost = -1;
			private final int postDelayedMills = 1000;
			@Override
			public void onAnimationStart(Animation animation) {

				// Animation callbacks run on the UI thread, so this Handler posts to the main
				// looper, where changing view visibility is allowed.
				Handler h = new Handler();
				stageIdxWhenPost = stageIndex;
				h.postDelayed(visibleClearArrow, postDelayedMills);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			private final Runnable visibleClearArrow = new Runnable() {

				@Override
				public void run() {
					// アニメーション実行中にステージが変化している場合処理しない。
					if(stageIdxWhenPost == stageIndex){
						clearArrow.setVisibility(View.VISIBLE);
					}
				}
			};
		};
		stageClearAnim.setAnimationListener(stageClearAnimListener);
	}

	public DrawView getDrawView(){
		return drawView;
	}

	public ScrollView getDifficultyScrollview() {
		return difficultyScrollView;
	}

	public HorizontalScrollView getStageScrollView() {
		return stageScrollView;
	}

	/**
	 * Reports the flag that changeMenusMode and the level handlers check before acting.
	 */
	public boolean isScrollAnimating() {
		return isScrollAnimating;
	}

	public HorizontalScrollView getPieceScrollView() {
		return pieceScrollView;
	}
}

/*
 * Plays MainActivity by touch through Robolectric. Each test seeds the saved stage in the
 * MainActivity preferences and builds the activity, then takes, drags and drops pieces or taps the
 * menu, arrow and web controls. Helpers read private state by reflection: stageIndex,
 * stageXMLFiles, and Sound's players and pool. Targets come from each stage's XML in the assets,
 * so expected positions rest on the same data the game loads. Time moves by idling the main looper
 * and drawing one frame, except where Sound's wall-clock spacing needs real sleeps.
 */
package jp.selveren.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The puzzle screen, driven as a player drives it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Kept so a test can pause, resume or destroy the same activity that start built.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// Every media source gets a 3000 ms length and no preparation delay, so the players Sound
		// creates can be prepared and started under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Starts MainActivity on the given stage, as saved by an earlier run. */
	private void start(int stage) {
		// commit writes synchronously, so the stage is stored before setup runs onCreate.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit().putInt("stageIndex", stage).commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Idling and drawing once gives views their sizes before any centre or hole is computed.
		idle(0);
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		// One frame, as the display would draw it: runs scrollers and animations.
		View decor = activity.getWindow().getDecorView();
		// The bitmap takes the decor's size, so the decor must already be laid out; createBitmap
		// rejects a zero width or height.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private boolean touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Coordinates are window coordinates, as centre and hole return them; down time and event
		// time are equal.
		return activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private LinearLayout tray() {
		return activity.findViewById(R.id.linearlayout_piece);
	}

	private float[] centre(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// getLocationInWindow gives the top-left corner, and half the width and height are added
		// to it.
		return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
	}

	/** Takes the tray's piece at index i and returns it, held under the finger. */
	private Piece take(int i) {
		// Idling first lets the tray re-lay out after an earlier drop, so the slot's centre is
		// current.
		idle(0);
		PieceView view = (PieceView) tray().getChildAt(i);
		float[] c = centre(view);
		touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
		// The piece is read from the slot after the press, so the caller gets the object the
		// activity is now dragging.
		return view.getPiece();
	}

	/** Moves the held piece by its finger to x, y and lets it go there. */
	private void drop(float x, float y) {
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Package-private so LauncherTest can reuse it; a null owner reads a static field.
	 */
	static Object field(Class<?> type, Object owner, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private int stageIndex() throws Exception {
		return (Integer) field(MainActivity.class, activity, "stageIndex");
	}

	private Document stageXml(int stage) throws Exception {
		// The stage index picks an id from MainActivity's array, and the XML is read from
		// stage/<id>/<id>.xml in the assets.
		String id = ((String[]) field(MainActivity.class, activity, "stageXMLFiles"))[stage];
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(activity.getAssets().open("stage/" + id + "/" + id + ".xml"));
	}

	private static float number(Element element, String tag) {
		return Float.parseFloat(element.getElementsByTagName(tag).item(0).getTextContent());
	}

	/** The screen centre of the piece's hole: x and y name its corner in the 400 x 200 background. */
	private float[] hole(Piece piece) throws Exception {
		// The n-th material element is taken as the one for piece id n, so piece ids must follow
		// the XML's order.
		Element material = (Element) stageXml(stageIndex()).getElementsByTagName("material").item(piece.getId());
		View screen = activity.getDrawView();
		// ratio maps the 400-wide background onto the draw view, and y is measured up from the
		// view's bottom. For an 800 x 480 view, ratio is 2, and a 40 x 20 image at x 100, y 50
		// centres at (100 + 20) * 2 = 240, 480 - (200 - 50 - 10) * 2 = 200.
		float ratio = screen.getWidth() / 400f;
		return new float[] {(number(material, "x") + piece.getImage().getWidth() / 2f) * ratio,
				screen.getHeight() - (200 - number(material, "y") - piece.getImage().getHeight() / 2f) * ratio};
	}

	private SoundPool pool() throws Exception {
		return (SoundPool) field(Sound.class, null, "mSoundPool");
	}

	private MediaPlayer player(String name) throws Exception {
		return (MediaPlayer) field(Sound.class, null, name);
	}

	/** Places every piece left in the tray on its own hole. */
	private void placeAll() throws Exception {
		// Counts down from the starting size and always takes index 0, since each placed piece
		// leaves the tray.
		for (int n = tray().getChildCount(); n > 0; n--) {
			Piece piece = take(0);
			float[] h = hole(piece);
			drop(h[0], h[1]);
			// Each drop must snap, so a cleared stage can only come from proper placements.
			assertTrue(piece.isProperPositioned());
		}
	}

	private static void assertAt(float x, float y, Piece piece) {
		// Compared as one string, so a failure shows both coordinates together.
		assertEquals(x + "," + y, piece.getX() + "," + piece.getY());
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void startRestoresTheSavedStageWithThumbnailRowsAndAShuffledTray() throws Exception {
		start(25);
		assertEquals(25, stageIndex());
		assertEquals(4, tray().getChildCount());
		// The stage bar holds the row of the loaded stage's level: three rows of ten thumbnails.
		Set<View> rows = new HashSet<>();
		boolean shuffled = false;
		// Eight loads of stage 25 give the shuffle eight chances to put a non-zero id first;
		// stages 12 and 0 bring in the other two levels' rows.
		for (int stage : new int[] {25, 25, 25, 25, 25, 25, 25, 25, 12, 0}) {
			activity.loadSpecificStage(stage);
			ViewGroup row = (ViewGroup) activity.getStageScrollView().getChildAt(0);
			assertEquals(10, row.getChildCount());
			rows.add(row);
			shuffled |= ((PieceView) tray().getChildAt(0)).getPiece().getId() != 0;
		}
		// Repeated loads of one level return the same row view, so the set holds one row per
		// level.
		assertEquals(3, rows.size());
		assertTrue(shuffled);
	}

	@Test
	public void everyStageLoadsAsManyPiecesAsItsXmlLists() throws Exception {
		start(0);
		for (int stage = 0; stage < 30; stage++) {
			activity.loadSpecificStage(stage);
			Document xml = stageXml(stage);
			// Stage n belongs to level n / 10 + 1: stages 0 to 9 are level 1, 10 to 19 level 2,
			// and 20 to 29 level 3.
			assertEquals(stage / 10 + 1, Integer.parseInt(xml.getElementsByTagName("level").item(0).getTextContent()));
			assertEquals(xml.getElementsByTagName("material").getLength(), tray().getChildCount());
		}
	}

	@Test
	public void aTrayPieceIsTakenDraggedWithinTheBackgroundAndSnapsOnItsHole() throws Exception {
		start(0);
		PieceView slot = (PieceView) tray().getChildAt(0);
		Piece piece = take(0);
		// Taking a piece leaves its tray slot showing a null bitmap.
		assertNull(((BitmapDrawable) slot.getDrawable()).getBitmap());
		// On being taken, the piece's x jumps to the slot's centre.
		assertEquals(centre(slot)[0], piece.getX(), 0.01f);
		touch(MotionEvent.ACTION_MOVE, 150, 300);
		assertAt(150, 300, piece);
		// Past the background's left or bottom edge, that axis keeps its place.
		touch(MotionEvent.ACTION_MOVE, 1, 310);
		touch(MotionEvent.ACTION_MOVE, 160, 469);
		assertAt(160, 310, piece);
		float[] h = hole(piece);
		// A drop 10 off on each axis is inside the snap margin, and the piece ends exactly on the
		// hole's centre.
		drop(h[0] + 10, h[1] - 10);
		assertTrue(piece.isProperPositioned());
		assertAt(h[0], h[1], piece);
		// Stage 0 starts with two pieces, so one is left in the tray.
		assertEquals(1, tray().getChildCount());
		assertTrue(shadowOf(pool()).wasResourcePlayed(R.raw.katachi_ok));
		// A placed piece is no longer picked up.
		touch(MotionEvent.ACTION_DOWN, h[0], h[1]);
		drop(h[0] + 20, h[1]);
		assertAt(h[0], h[1], piece);
	}

	@Test
	public void aMissStaysWherePutAndATrayDropGoesBackToItsSlot() throws Exception {
		start(0);
		// Sound spaces NG sounds by the wall clock, which the looper's clock does not move.
		Thread.sleep(800);
		PieceView slot = (PieceView) tray().getChildAt(0);
		Piece piece = take(0);
		Piece other = ((PieceView) tray().getChildAt(1)).getPiece();
		float[] otherHole = hole(other);
		// A drop on another piece's hole is a miss: the piece stays where dropped and one NG is
		// played.
		drop(otherHole[0], otherHole[1]);
		assertFalse(piece.isProperPositioned());
		assertAt(otherHole[0], otherHole[1], piece);
		assertEquals(1, shadowOf(pool()).getResourcePlaybacks(R.raw.katachi_ng).size());
		// Picked up again by an opaque pixel, missed again at once: no second NG within 750 ms.
		touch(MotionEvent.ACTION_DOWN, otherHole[0], otherHole[1]);
		drop(otherHole[0] - 30, otherHole[1]);
		// The piece was picked up at that hole, found by an opaque pixel, and moves 30 to the
		// left.
		assertAt(otherHole[0] - 30, otherHole[1], piece);
		assertEquals(1, shadowOf(pool()).getResourcePlaybacks(R.raw.katachi_ng).size());
		Thread.sleep(800);
		touch(MotionEvent.ACTION_DOWN, otherHole[0] - 30, otherHole[1]);
		touch(MotionEvent.ACTION_UP, otherHole[0] - 30, otherHole[1]);
		// After the second 800 ms sleep, a press and release in place plays a second NG.
		assertEquals(2, shadowOf(pool()).getResourcePlaybacks(R.raw.katachi_ng).size());
		// Dropped with its top in the tray's upper half, it goes back to its slot.
		touch(MotionEvent.ACTION_DOWN, otherHole[0] - 30, otherHole[1]);
		// A piece's y is its centre, so this drop puts its top 10 pixels below the window's top.
		drop(otherHole[0] - 30, piece.getScaledHeight() / 2 + 10);
		// assertSame: the slot gets back the piece's own bitmap object.
		assertSame(piece.getImage(), ((BitmapDrawable) slot.getDrawable()).getBitmap());
		assertEquals(2, tray().getChildCount());
		assertEquals(2, shadowOf(pool()).getResourcePlaybacks(R.raw.katachi_ng).size());
	}

	@Test
	public void theLastPieceClearsTheStageAndTheArrowLoadsTheNext() throws Exception {
		start(29);
		placeAll();
		// clearMP is Sound's static clear player, read by reflection.
		assertTrue(player("clearMP").isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.imageview_anim));
		for (int id : new int[] {R.id.scrollview_piece, R.id.imageview_piece_leftscroll, R.id.imageview_piece_rightscroll, R.id.button_transMenus}) {
			assertEquals(View.GONE, visibility(id));
		}
		// The arrow is still hidden at 900 ms and shown by 1100 ms.
		idle(900);
		assertEquals(View.GONE, visibility(R.id.button_clear_arrow));
		idle(200);
		assertEquals(View.VISIBLE, visibility(R.id.button_clear_arrow));
		// After the last stage comes the first of level 3.
		activity.findViewById(R.id.button_clear_arrow).performClick();
		// Stage 29 is the last of level 3, and the arrow leads to stage 20.
		assertEquals(20, stageIndex());
		assertEquals(View.VISIBLE, visibility(R.id.scrollview_piece));
		// A tap shows the arrow without waiting.
		placeAll();
		// One frame is drawn before the tap, so no delay has run when the arrow appears.
		idle(0);
		touch(MotionEvent.ACTION_DOWN, 10, 200);
		assertEquals(View.VISIBLE, visibility(R.id.button_clear_arrow));
		activity.findViewById(R.id.button_clear_arrow).performClick();
		assertEquals(21, stageIndex());
	}

	private void assertMenuOpen(boolean open) {
		// Open means both the stage and difficulty bars are visible and the piece tray is gone.
		assertEquals(open, visibility(R.id.scrollview_stage) == View.VISIBLE && visibility(R.id.scrollview_difficulty) == View.VISIBLE);
		assertEquals(open, visibility(R.id.scrollview_piece) == View.GONE);
	}

	@Test
	public void theMenuSelectsLevelsAndStagesAndIgnoresTapsWhileAnimating() throws Exception {
		start(5);
		View menu = activity.findViewById(R.id.button_transMenus);
		ViewGroup levels = (ViewGroup) activity.getDifficultyScrollview().getChildAt(0);
		menu.performClick();
		assertMenuOpen(true);
		// A second click during the opening animation, and the level tap after it, are ignored:
		// the stage stays 5 and the menu stays open.
		menu.performClick();
		levels.getChildAt(2).performClick();
		assertEquals(5, stageIndex());
		idle(500);
		assertMenuOpen(true);
		// Once the animation is over, level button 1 loads stage 10 and the menu closes.
		levels.getChildAt(1).performClick();
		assertEquals(10, stageIndex());
		idle(500);
		assertMenuOpen(false);
		menu.performClick();
		idle(500);
		ViewGroup row = (ViewGroup) activity.getStageScrollView().getChildAt(0);
		// The row is now level 2's, so thumbnail 3 loads stage 13.
		row.getChildAt(3).performClick();
		assertEquals(13, stageIndex());
		idle(500);
		assertMenuOpen(false);
		menu.performClick();
		row.getChildAt(5).performClick();
		idle(500);
		// Level button 0 loads stage 0.
		levels.getChildAt(0).performClick();
		assertEquals(0, stageIndex());
	}

	@Test
	public void theArrowsScrollTheShownBarByHalfItsWidthAndAFingerScrollsTheTray() throws Exception {
		start(20);
		HorizontalScrollView pieces = activity.getPieceScrollView();
		float[] right = centre(activity.findViewById(R.id.imageview_piece_rightscroll));
		float[] left = centre(activity.findViewById(R.id.imageview_piece_leftscroll));
		touch(MotionEvent.ACTION_DOWN, right[0], right[1]);
		idle(1000);
		// A single press on the right arrow scrolls by half the bar's width; the frames drawn
		// while idling run the scroller.
		assertEquals(pieces.getWidth() / 2, pieces.getScrollX());
		touch(MotionEvent.ACTION_DOWN, left[0], left[1]);
		idle(1000);
		assertEquals(0, pieces.getScrollX());
		// With the menu open, the same arrow scrolls the stage bar instead of the tray.
		activity.findViewById(R.id.button_transMenus).performClick();
		idle(500);
		touch(MotionEvent.ACTION_DOWN, right[0], right[1]);
		idle(1000);
		assertEquals(activity.getStageScrollView().getWidth() / 2, activity.getStageScrollView().getScrollX());
		activity.findViewById(R.id.button_transMenus).performClick();
		idle(500);
		// A finger between two pieces drags the tray along.
		float x = pieces.getLeft() + 5;
		touch(MotionEvent.ACTION_DOWN, x, 40);
		touch(MotionEvent.ACTION_MOVE, x - 30, 40);
		// Moving the finger 30 to the left scrolls the tray 30 to the right.
		assertEquals(30, pieces.getScrollX());
		// So does a finger whose pointer id is not its index.
		activity.dispatchTouchEvent(PieceTest.event(MotionEvent.ACTION_DOWN, new float[] {1, x, 40}));
		activity.dispatchTouchEvent(PieceTest.event(MotionEvent.ACTION_MOVE, new float[] {1, x - 20, 40}));
		assertEquals(50, pieces.getScrollX());
	}

	@Test
	public void theWebViewShowsThePublisherPageAndSendsOtherLinksOut() throws Exception {
		start(0);
		WebView web = activity.findViewById(R.id.webview);
		assertEquals("http://puzzle-publisher.example", shadowOf(web).getLastLoadedUrl());
		View menu = activity.findViewById(R.id.button_transMenus);
		menu.performClick();
		idle(500);
		((ViewGroup) activity.getDifficultyScrollview().getChildAt(0)).getChildAt(3).performClick();
		assertEquals(View.VISIBLE, visibility(R.id.webview_layout));
		assertEquals(View.VISIBLE, web.getVisibility());
		// The menu closes, so only the page keeps touches from the puzzle.
		menu.performClick();
		idle(500);
		// While the page shows, a tap on a tray piece does not take it.
		PieceView slot = (PieceView) tray().getChildAt(0);
		// take presses on the slot; the slot keeping its bitmap shows that no piece was taken.
		take(0);
		assertNotNull(((BitmapDrawable) slot.getDrawable()).getBitmap());
		((ViewGroup) activity.findViewById(R.id.webview_layout)).getChildAt(0).performClick();
		assertEquals(View.GONE, visibility(R.id.webview_layout));
		assertEquals(View.GONE, web.getVisibility());
		// A URL on the publisher's host loads in the view (false), while the other host is handed
		// out as an ACTION_VIEW intent (true).
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://puzzle-publisher.example/apps"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/x"));
		Intent out = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://other.example/x", out.getDataString());
	}

	@Test
	public void theStageIsSavedOnPauseAndLoadedAtTheNextStart() throws Exception {
		start(0);
		activity.loadSpecificStage(17);
		// After a full pause, stop and destroy cycle, a newly built activity comes up on stage 17.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		assertEquals(17, stageIndex());
		assertEquals(stageXml(17).getElementsByTagName("material").getLength(), tray().getChildCount());
	}

	@Test
	public void eachLevelLoopsItsMusicWhichStopsOnPauseAndPlaysOnResume() throws Exception {
		start(12);
		// Stage 12 is level 2. The player is read again after each load rather than kept.
		assertEquals(R.raw.katachi_bgm_02, shadowOf(player("stageBGM")).getSourceResId());
		activity.loadSpecificStage(22);
		MediaPlayer music = player("stageBGM");
		assertEquals(R.raw.katachi_bgm_03, shadowOf(music).getSourceResId());
		assertTrue(music.isLooping());
		assertTrue(music.isPlaying());
		controller.pause();
		assertFalse(music.isPlaying());
		controller.resume();
		assertTrue(music.isPlaying());
		activity.loadSpecificStage(2);
		assertEquals(R.raw.katachi_bgm_01, shadowOf(player("stageBGM")).getSourceResId());
	}
}

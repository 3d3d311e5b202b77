/*
 * Drives the whole game end to end: each test starts it through AppletHost, sometimes on a
 * temporary codebase with its own map, sends mouse events and checks Billi's fields or the pixels
 * of its back buffer. The game runs on its own thread, so every expectation about a later frame is
 * polled with waitFor. The @After close sends a window-closing event, so the host stops and
 * destroys each game before the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the game, each started through AppletHost as the README starts it and played with mouse
 * events sent through Billi's own listeners. Map points are relative to the table: screen = map + (55,65).
 */
public class BilliTest
{
	/** My ball 2 pixels below the only target: a weak shot up clears the stage. */
	static final String QUICK_CLEAR = "2\n120 200 0\n120 182 2\n";
	/** My ball between two billiballs that lie against the cushions: a shot left touches them 5 times. */
	static final String CRADLE = "4\n70 150 0\n30 150 1\n210 150 1\n120 280 2\n";
	/**
	 * Opaque ARGB values, as BufferedImage.getRGB returns them.
	 */
	static final int BLACK = 0xff000000, RED = 0xffff0000;

	/**
	 * A new folder per test, deleted by JUnit afterwards along with any map written into it.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	AppletHost host;
	Billi billi;

	/** Starts the game on target/classes, or on a folder with this map.txt beside the shipped images. */
	void start(String map) throws Exception
	{
		// With a null map, the shipped codebase and its own map.txt are used.
		File codebase = new File("target/classes");
		if(map != null){
			codebase = folder.newFolder();
			Files.createSymbolicLink(codebase.toPath().resolve("image"), Paths.get("target/classes/image").toAbsolutePath());
			// An empty map writes no map.txt at all, which gives the unreadable-file case.
			if(!map.isEmpty()) Files.writeString(codebase.toPath().resolve("map.txt"), map);
		}
		host = AppletHost.start(codebase);
		billi = host.applet;
	}
	@After public void close()
	{
		// Takes the same path as a user closing the window.
		host.frame.dispatchEvent(new WindowEvent(host.frame, WindowEvent.WINDOW_CLOSING));
	}
	void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Polls every 5 ms and fails after 30 seconds; a condition that is already true returns at
		// once.
		for(long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(5))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}
	void mouse(int id, int x, int y)
	{
		// Component.dispatchEvent runs Billi's listeners on the calling thread, so a field they
		// set can be asserted right after the call.
		billi.dispatchEvent(new MouseEvent(billi, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}
	void click(int x, int y)
	{
		// A move precedes each press, as with a real pointer.
		mouse(MouseEvent.MOUSE_MOVED, x, y);
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
	}
	/** Waits for the title: loaded, my ball rolling. */
	void title() throws Exception
	{
		waitFor(() -> billi.state == 0 && billi.balls[0].is_moving());
	}
	/** スタート on the title, then waits for the aim of stage 1. */
	void play() throws Exception
	{
		title();
		click(175, 100);
		waitFor(() -> billi.state == 10);
	}
	/** Aims at a screen point and shoots when the cue's power s0 lies between low and high. */
	void shoot(double x, double y, double low, double high) throws Exception
	{
		waitFor(() -> billi.state == 10);
		mouse(MouseEvent.MOUSE_MOVED, (int)x, (int)y);
		// Lets the game draw frames with the new aim before the power is checked.
		Thread.sleep(200);
		waitFor(() -> {
			// Holds Billi's lock, as its frames do, so s0 cannot change between the check and the
			// press.
			synchronized(billi){
				if(billi.s0 < low || billi.s0 > high) return false;
				mouse(MouseEvent.MOUSE_PRESSED, (int)x, (int)y);
				return true;
			}
		});
	}
	int rgb(int x, int y)
	{
		return ((BufferedImage)billi.buf).getRGB(x, y);
	}
	/** Whether the screen shows s in font f and colour rgb at (x,y): its line compared pixel for pixel. */
	boolean shows(Font f, int rgb, String s, int x, int y)
	{
		BufferedImage expected = new BufferedImage(350, 500, BufferedImage.TYPE_INT_RGB);
		Graphics g = expected.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 350, 500);
		g.setFont(f);
		g.setColor(new Color(rgb));
		g.drawString(s, x, y);
		// Only rows from 12 above to 2 below the baseline are compared, and only on whether a
		// pixel has exactly colour rgb; other colours on the line are ignored.
		for(int i = 0; i < 350; i++)
			for(int j = y - 12; j < y + 3; j++)
				if((rgb(i, j) == rgb) != (expected.getRGB(i, j) == rgb)) return false;
		return true;
	}

	@Test public void titleLoadsMapAndImagesAndPointerFollowsMouse() throws Exception
	{
		start(null);
		title();
		assertEquals(3, billi.max_stage);
		assertEquals(166, billi.title_img.getWidth(null));
		assertEquals(1.0, Ball.mu, 0);
		assertTrue(billi.balls[0].is_moving());
		// Each pair is a mouse y and the mark expected for it; y 290, for example, puts mark at
		// 288.
		for(int[] p : new int[][]{{290, 288}, {320, 313}, {100, 263}}){
			mouse(MouseEvent.MOUSE_MOVED, 175, p[0]);
			waitFor(() -> billi.mark == p[1]);
		}
	}

	@Test public void startOpensStageOne() throws Exception
	{
		start(null);
		play();
		assertEquals(1, billi.stage);
		assertEquals(1, billi.shot);
		assertEquals(0, billi.score);
		assertEquals(2, billi.target);
	}

	@Test public void instructionsBlinkAndGoBack() throws Exception
	{
		start(null);
		title();
		click(175, 290);
		assertEquals(-1, billi.state);
		// Waits for pink and then white at one point, so the blink is seen both ways.
		waitFor(() -> rgb(88, 88) == 0xffffc0cb);
		waitFor(() -> rgb(88, 88) == 0xffffffff);
		click(175, 400);
		assertEquals(0, billi.state);
	}

	@Test public void soundToggleLoadsClipsWhenGameStarts() throws Exception
	{
		start(null);
		title();
		click(175, 320);
		assertTrue(billi.soundflag);
		click(175, 320);
		assertFalse(billi.soundflag);
		click(175, 320);
		play();
		assertNotNull(billi.bound_audio);
		assertNotNull(billi.fail_audio);
	}

	@Test public void siteLinkFromTitleAndInstructions() throws Exception
	{
		start(null);
		title();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush, so each printed line reaches the buffer before it is read; System.out is
		// restored in finally.
		System.setOut(new PrintStream(printed, true));
		try{
			// The link is clicked on the title and again on the instructions, so exactly two lines
			// are expected.
			click(175, 470);
			click(175, 290);
			click(175, 470);
		}finally{
			System.setOut(out);
		}
		String line = "showDocument http://www.minigame.example/ _blank" + System.lineSeparator();
		assertEquals(line + line, printed.toString());
	}

	@Test public void shotRollsTowardsMouseBouncesAndStops() throws Exception
	{
		start(null);
		play();
		Ball me = billi.balls[0];
		// My ball is at screen (175,265), so this aim is straight left.
		shoot(40, 325, 1.0, 3.8);
		assertTrue(me.vx < 0 && me.vy == 0);
		// Stage 1's friction, unlike the title's 1.0.
		assertEquals(0.996, Ball.mu, 0);
		// vx turning positive means the ball came back off the left cushion.
		waitFor(() -> me.vx > 0);
		waitFor(() -> billi.state == 30);
		assertFalse(me.is_moving());
	}

	@Test public void targetIconTogglesAngleReadout() throws Exception
	{
		start(null);
		play();
		click(56, 470);
		assertTrue(billi.ura);
		// Red "773" appears at (285,453) while ura is on and is gone once it is off.
		waitFor(() -> shows(billi.smallFont, RED, "773", 285, 453));
		click(56, 470);
		assertFalse(billi.ura);
		waitFor(() -> !shows(billi.smallFont, RED, "773", 285, 453));
		assertEquals(10, billi.state);
	}

	@Test public void chainScoresTargetMovesOnAndFoulCosts() throws Exception
	{
		// my ball, then a column of a target (2), kind 3 and the billiball above it; kind 5 at its right
		start("6\n120 200 0\n120 182 2\n120 164 3\n120 124 1\n40 40 4\n138 200 5\n");
		play();
		shoot(175, 100, 0, 0.3);
		waitFor(() -> billi.shot == 2);
		// Score 3 and the target moved on to kind 4.
		assertEquals(3, billi.score);
		assertEquals(4, billi.target);
		assertEquals(1, billi.balls[1].state);
		assertEquals(1, billi.balls[2].state);
		assertEquals(0, billi.balls[3].state);
		// Map coordinates used as a screen point: ball 5 at (138,200) gives (158,220), up and left
		// of my ball at screen (175,265).
		shoot(billi.balls[5].x + 20, billi.balls[5].y + 20, 0, 0.3);
		waitFor(() -> billi.shot == 3);
		// foul_point is added to the 3 scored on the first shot.
		assertEquals(3 + billi.foul_point, billi.score);
		assertEquals(4, billi.target);
		assertEquals(0, billi.balls[5].state);
	}

	@Test public void billiballTouchesEndTheGameThenMenu() throws Exception
	{
		start(CRADLE);
		play();
		// My ball at map (70,150) is at screen (125,215), so this shot goes straight left.
		shoot(40, 215, 1.6, 3.8);
		waitFor(() -> billi.state == 95);
		assertEquals(5, billi.fail);
		// No dialog is created here, unlike scoreDialogAtGameOverWithScoreAndCode, where a stage
		// is cleared first.
		assertNull(billi.score_dialog);
		// This menu point restarts stage 1 with fail reset; (175,100) returns to the title.
		click(175, 290);
		waitFor(() -> billi.state == 10);
		assertEquals(1, billi.stage);
		assertEquals(0, billi.fail);
		shoot(40, 215, 1.6, 3.8);
		waitFor(() -> billi.state == 95);
		click(175, 100);
		assertEquals(0, billi.state);
	}

	@Test public void lastStageLeadsToEnding() throws Exception
	{
		start(QUICK_CLEAR);
		play();
		shoot(175, 100, 0, 0.3);
		waitFor(() -> billi.state == 110);
		// Expected 101, written as 1 + 100.
		assertEquals(1 + 100, billi.score);
		assertTrue(shows(billi.msgFont, BLACK, "あらら。。もっとがんばってね。", 70, 230));
		// The pixel at (40,60) changes, so the ending screen keeps drawing.
		int bar = rgb(40, 60);
		waitFor(() -> rgb(40, 60) != bar);
		click(175, 300);
		assertEquals(0, billi.state);
	}

	@Test public void scoreDialogAtGameOverWithScoreAndCode() throws Exception
	{
		// Two maps in one file: QUICK_CLEAR is stage 1 and CRADLE is stage 2.
		start(QUICK_CLEAR + CRADLE);
		play();
		shoot(175, 100, 0, 0.3);
		waitFor(() -> billi.stage == 2 && billi.state == 10);
		shoot(40, 215, 1.6, 3.8);
		waitFor(() -> billi.state == 95);
		ScoreDialog dialog = billi.score_dialog;
		assertTrue(dialog.score_label.isShowing() && dialog.code_label.isShowing());
		assertEquals("スコア : 101", dialog.score_label.getText());
		assertEquals("コード : 408", dialog.code_label.getText());
		close();
		// Disposing the game's frame disposes the dialog it owns too.
		assertFalse(dialog.isDisplayable());
	}

	@Test public void mapErrorsShowReasonAndStop() throws Exception
	{
		// Each case is a map and the message it must produce; the empty string stands for a
		// missing map.txt.
		String[][] cases = {
			{"17\n", "ボールは16コまでです。"},
			{"1\n120\n", "ボールの座標指定がありません。"},
			{"1\n120 200 0\n2\n120 200 0\n120 200\n", "ボールの種類指定がありません。"},
			{"1\n241 200 0\n", "ボールの座標が範囲外です。"},
			{"1\n120 200 7\n", "ボールの種類は6以下です。"},
			{"1\n120 x 0\n", "数値以外のデータがあります。"},
			{"", "データファイルが読めません。"}};
		for(String[] c : cases){
			start(c[0]);
			// The loading thread ends after reporting the error.
			waitFor(() -> !billi.thread.isAlive());
			// The message's baseline is y 70 for a missing file and 110 for the other cases.
			assertTrue(c[1], shows(billi.msgFont, BLACK, c[1], 10, c[0].isEmpty() ? 70 : 110));
			assertNull(billi.title_img);
			// This error is in stage 2's second ball, so the stage and ball numbers are shown too.
			if(c[0].startsWith("1\n120 200 0\n2"))
				assertTrue(shows(billi.msgFont, BLACK, "STAGE : 2", 20, 70) && shows(billi.msgFont, BLACK, "BALL  : 2", 20, 90));
			close();
		}
	}

	@Test public void closingStopsTheGame() throws Exception
	{
		start(null);
		title();
		// Sound on, so the game is closed with its clips loaded.
		click(175, 320);
		play();
		close();
		// stop() must end the game thread as well as the window.
		waitFor(() -> !billi.thread.isAlive());
		assertFalse(host.frame.isDisplayable());
	}
}

/*
 * Tests the Minesweeper MIDlet end to end by starting MicroEmulator's headless phone once,
 * restarting the game before each test, and feeding key codes straight into each screen's
 * keyPressed. Tests write the mine layout and cursor directly into the canvas, so results never
 * depend on the random board. The assertions read cells as 0 hidden, 1 opened and 2 flagged, and
 * gameState as 0 for a fresh board, 1 once play has begun and 2 after a loss. Screen changes are
 * checked through shown(), which waits for the display's event thread before reading the current
 * screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the MIDlet in MicroEmulator's headless 176x220 phone, one test for each job. The jobs run
 * in name order, so that the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinesweeperTest
{
	// The key codes whose game actions are UP, DOWN, LEFT and RIGHT on this device
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Static because the phone and MIDlet are started once and shared by every test.
	 */
	static ms midlet;
	MinesweeperCanvas game;

	@BeforeClass
	public static void startPhone()
	{
		// Loading ms through the system class loader lets the casts to ms and MinesweeperCanvas
		// match the test's own classes.
		Headless.main(new String[] {"--appclassloader", "system", "ms"});
		midlet = (ms) MIDletBridge.getCurrentMIDlet();
	}

	@Before
	public void startGame() throws Exception
	{
		midlet.startApp();
		// Waits for startApp's setCurrent to take effect before taking the canvas.
		game = (MinesweeperCanvas) shown();
	}

	/**
	 * The screen shown once the phone's event thread has carried out every setCurrent before it.
	 */
	static Displayable shown() throws InterruptedException
	{
		CountDownLatch done = new CountDownLatch(1);
		// callSerially queues behind any pending screen change, so the latch opens only after
		// those have run.
		Display.getDisplay(midlet).callSerially(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Takes an IntConsumer so the same helper drives both the canvas and LevelSettings, sending
	 * each code in order on the test thread.
	 */
	static void keys(IntConsumer screen, int... codes)
	{
		for (int code : codes)
		{
			screen.accept(code);
		}
	}

	/**
	 * Sets the cursor directly instead of stepping there with arrow keys.
	 */
	void at(int x, int y, int... codes)
	{
		game.cursorX = x;
		game.cursorY = y;
		keys(game::keyPressed, codes);
	}

	/** Puts the only mines at the given x, y pairs. */
	void mines(int... xy)
	{
		// A fresh array indexed [x][y] replaces the random layout, with 1 marking a mine.
		game.mines = new int[game.size][game.size];
		for (int i = 0; i < xy.length; i += 2)
		{
			game.mines[xy[i]][xy[i + 1]] = 1;
		}
	}

	static int count(int[][] a, int value)
	{
		int n = 0;
		for (int[] column : a)
		{
			for (int v : column)
			{
				n += (v == value) ? 1 : 0;
			}
		}
		return n;
	}

	void assertNewBoard(int size, int mineCount)
	{
		assertEquals(0, game.gameState);
		// mines.length checks the x dimension and cells[0].length the y dimension.
		assertEquals(size, game.mines.length);
		assertEquals(size, game.cells[0].length);
		assertEquals(mineCount, count(game.mines, 1));
		assertEquals(size * size, count(game.cells, 0));
	}

	@Test
	public void job1StartShowsAFittedEmpty9x9BoardWith10Mines()
	{
		assertNewBoard(9, 10);
		// 176 / 9 = 19 pixel cells, centred across the width and in the 220 pixel height
		assertEquals(19, game.cellSize);
		// 9 cells of 19 take 171 pixels, leaving 5 across (2 after integer halving) and 49 down
		// (24).
		assertEquals(2, game.originX);
		assertEquals(22 + 2, game.originY);
	}

	@Test
	public void job2ArrowsMoveTheCursorAndWrapAtTheEdges()
	{
		// Each step is {key, expected x, expected y}, starting from 0,0; LEFT at x 0 wraps to 8.
		int[][] steps = {{LEFT, 8, 0}, {RIGHT, 0, 0}, {UP, 0, 8}, {DOWN, 0, 0}, {RIGHT, 1, 0}, {DOWN, 1, 1}};
		for (int[] step : steps)
		{
			keys(game::keyPressed, step[0]);
			assertEquals(step[1], game.cursorX);
			assertEquals(step[2], game.cursorY);
		}
	}

	@Test
	public void job3RevealFloodsEmptyCellsKeepsFlagsAndLosesOnAMine()
	{
		mines(1, 1);
		at(8, 8, Canvas.KEY_NUM1);
		// The flood opens the numbered cells around the mine and stops there, so 0,0, 1,0 and 0,1,
		// which touch no empty cell, stay hidden.
		assertEquals(1, game.cells[0][2]);
		assertEquals(0, game.cells[0][1]);
		// 81 cells less the mine and the three hidden corner cells leaves 77.
		assertEquals(77, count(game.cells, 1));
		// Revealing a flagged cell leaves it flagged, and play goes on.
		at(0, 0, Canvas.KEY_NUM3, Canvas.KEY_NUM1);
		assertEquals(2, game.cells[0][0]);
		assertEquals(1, game.gameState);
		at(1, 1, Canvas.KEY_NUM1);
		assertEquals(2, game.gameState);
	}

	@Test
	public void job4ClearNearbyOpensTheNeighboursOfAFullyFlaggedNumber()
	{
		mines(0, 0);
		// 1,1 touches the mine, so only that numbered cell opens.
		at(1, 1, Canvas.KEY_NUM1);
		at(0, 0, Canvas.KEY_NUM3);
		at(1, 1, Canvas.KEY_NUM2);
		// The flagged neighbour satisfies the 1, and the opened empty neighbours flood the rest:
		// all 80 safe cells.
		assertEquals(80, count(game.cells, 1));
		assertEquals(2, game.cells[0][0]);
		assertEquals(1, game.gameState);
	}

	@Test
	public void job4ClearNearbyWaitsForFlagsAndLosesOnAMisplacedOne()
	{
		mines(0, 0);
		// Clear Nearby on a hidden cell opens nothing.
		at(1, 1, Canvas.KEY_NUM2);
		assertEquals(0, count(game.cells, 1));
		at(1, 1, Canvas.KEY_NUM1, Canvas.KEY_NUM2);
		assertEquals(1, count(game.cells, 1));
		assertEquals(1, game.gameState);
		// A flag on the safe 2,2 meets the count of 1, so clearing nearby opens the real mine at
		// 0,0.
		at(2, 2, Canvas.KEY_NUM3);
		at(1, 1, Canvas.KEY_NUM2);
		assertEquals(2, game.gameState);
	}

	@Test
	public void job5FlagsToggleAndFlaggingEveryMineOnlyWins() throws Exception
	{
		mines(0, 0, 8, 8);
		at(0, 0, Canvas.KEY_NUM3);
		assertEquals(2, game.cells[0][0]);
		keys(game::keyPressed, Canvas.KEY_NUM3);
		assertEquals(0, game.cells[0][0]);
		// A flag on a safe cell holds back the win until it is removed.
		at(4, 4, Canvas.KEY_NUM3);
		at(0, 0, Canvas.KEY_NUM3);
		at(8, 8, Canvas.KEY_NUM3);
		// A flag on safe cell 4,4 holds back the win.
		assertSame(game, shown());
		at(4, 4, Canvas.KEY_NUM3);
		Alert won = (Alert) shown();
		assertTrue(won.getString(), won.getString().matches("You Won, Time: \\d+s\\..*"));
	}

	@Test
	public void job6NewGameOnZeroAndOnAnyKeyAfterALoss()
	{
		mines(4, 4);
		at(0, 0, Canvas.KEY_NUM1);
		keys(game::keyPressed, Canvas.KEY_NUM0);
		assertNewBoard(9, 10);
		// The new board has random mines, so the layout is set again.
		mines(4, 4);
		at(4, 4, Canvas.KEY_NUM1);
		assertEquals(2, game.gameState);
		// After a loss the key starts a new game instead of revealing.
		keys(game::keyPressed, Canvas.KEY_NUM1);
		assertNewBoard(9, 10);
	}

	@Test
	public void job7LevelSettingsOkAppliesWithinBounds() throws Exception
	{
		// The cursor is left at 8,8 to show that applying settings resets it.
		at(8, 8, Canvas.KEY_STAR);
		LevelSettings level = (LevelSettings) shown();
		assertSame(game.levelSettings, level);
		assertEquals(9, level.size);
		assertEquals(10, level.mines);
		// DOWN selects the mines row and raises it to 11; UP returns to size and raises it to 10.
		keys(level::keyPressed, DOWN, RIGHT, UP, RIGHT);
		assertEquals(10, level.size);
		assertEquals(11, level.mines);
		for (int i = 0; i < 20; i++)
		{
			keys(level::keyPressed, RIGHT);
		}
		assertEquals(20, level.size);
		for (int i = 0; i < 20; i++)
		{
			keys(level::keyPressed, LEFT);
		}
		// Shrinking to 2x2 caps the mines at half the cells.
		assertEquals(2, level.size);
		assertEquals(2, level.mines);
		// Mines stop at 1, so the second LEFT has no effect.
		keys(level::keyPressed, DOWN, LEFT, LEFT);
		assertEquals(1, level.mines);
		// At size 2 the second RIGHT is held at the cap of 2 mines; once size reaches 4, one more
		// RIGHT gives 3.
		keys(level::keyPressed, RIGHT, RIGHT, UP, RIGHT, RIGHT, DOWN, RIGHT);
		assertEquals(4, level.size);
		assertEquals(3, level.mines);
		level.commandAction(LevelSettings.okCommand, level);
		assertSame(game, shown());
		assertEquals(4, game.size);
		assertEquals(3, game.mineCount);
		assertNewBoard(4, 3);
		assertEquals(0, game.cursorX);
		assertEquals(0, game.cursorY);
	}

	/**
	 * Runs before the Ok test in name order, so it still sees the default 9x9 board.
	 */
	@Test
	public void job7LevelSettingsCancelKeepsTheGame() throws Exception
	{
		int[][] board = game.mines;
		keys(game::keyPressed, Canvas.KEY_STAR);
		LevelSettings level = (LevelSettings) shown();
		keys(level::keyPressed, RIGHT, DOWN, RIGHT);
		level.commandAction(LevelSettings.cancelCommand, level);
		assertSame(game, shown());
		assertEquals(9, game.size);
		assertEquals(10, game.mineCount);
		// The same array shows no new game was dealt.
		assertSame(board, game.mines);
	}

	@Test
	public void job8AKeyWithNoActionShowsTheHelp() throws Exception
	{
		keys(game::keyPressed, Canvas.KEY_NUM5);
		Alert help = (Alert) shown();
		assertEquals("Instructions", help.getTitle());
		assertTrue(help.getString().contains("1 - Clear Cell\n2 - Clear Nearby\n3 - Flag Cell\n0 - New Game"));
	}

	@Test
	public void job9PoundExits()
	{
		keys(game::keyPressed, Canvas.KEY_POUND);
		// Runs last, because the exit ends the shared MIDlet.
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}

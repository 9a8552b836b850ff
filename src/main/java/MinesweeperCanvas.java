/*
 * Runs a keypad Minesweeper game on a full-screen canvas. newGame allocates the size-by-size mines
 * and cells arrays, lays out a centred square grid and scatters mineCount mines. keyPressed sends
 * digit keys to reveal, clear-nearby, flag and new-game actions, arrows to the wrapping cursor,
 * star to LevelSettings and pound to exit, then repaints. LevelSettings writes size and mineCount
 * into the public fields before calling newGame. Both arrays are indexed [x][y], and gameState
 * moves from 0 (not started) to 1 (timer running) to 2 (lost, mines shown).
 */
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MinesweeperCanvas extends Canvas implements Runnable
{
	public ms midlet;
	public Display display;
	
	public Random random;
	
	public LevelSettings levelSettings;
	
	// Game settings
	public int size = 9;
	/**
	 * newGame places mines until this many distinct cells hold one, so it must not exceed
	 * size*size.
	 */
	public int mineCount = 10;
	
	public int width, height;
	public int cellSize;
	public int originX, originY;
	public int cursorX, cursorY;
	public int[][] mines, cells;
	
	public char gameState;
	public long startTime;
	/**
	 * Set by arrow keys so paint redraws only the cell the cursor left plus the cursor, not the
	 * whole grid.
	 */
	public boolean cursorMoved;
	public int lastCursorX, lastCursorY;
	
	public MinesweeperCanvas(Display display, ms midlet)
	{
		this.setFullScreenMode(true);
	    random = new Random();
	    levelSettings = new LevelSettings(this);
	    this.display = display;
	    this.midlet = midlet;
	    width = this.getWidth();
	    height = this.getHeight();
	    // width and height must be set before newGame, which derives cellSize and the origins from
	    // them.
	    newGame();
	}

	public final void paint(Graphics g)
	{
		if (!cursorMoved)
		{
			// Paint the whole grid
			g.setColor(0, 0, 255);
			g.fillRect(0, 0, width, height);
			g.setColor(128, 128, 128);
			g.drawRect(originX, originY, size * cellSize, size * cellSize);
	
			// For each cell in the grid
			for (int i = 0; i < size; i++)
			{
				for (int j = 0; j < size; j++)
				{
					// Display the cell as appropriate
					switch (cells[i][j])
					{
					case 0: drawHiddenCell(i, j, g);
					break;
					
					case 1: drawRevealedCell(i, j, g);
					break;
					
					case 2: drawFlag(i, j, g);
					break;
					}
					
					// Display mines if over
					if (gameState == 2)
					{
						// Flagged mines keep their flag; every other mine is drawn over its cell.
						if (mines[i][j] == 1 && cells[i][j] != 2)
						{
							drawMine(i, j, g);
						}
					}
				}
			}
		}
		else
		{
			// Repaint last square under cursor
			int i = lastCursorX, j = lastCursorY;
			// Only the cell the cursor left is redrawn, which erases its old cursor outline.
			switch (cells[i][j])
			{
			case 0: drawHiddenCell(i, j, g);
			break;
			
			case 1: drawRevealedCell(i, j, g);
			break;
			
			case 2: drawFlag(i, j, g);
			break;
			}
		}
		// Display the cursor
		// Inner box
		g.setColor(0, 150, 70);
		g.drawRect(originX + cursorX * cellSize + 1, originY + cursorY * cellSize + 1, cellSize - 2, cellSize - 2);
		// Outer box
		g.drawRect(originX + cursorX * cellSize, originY + cursorY * cellSize, cellSize - 1, cellSize - 1);
	}

	public final void run()
	{
	}

	public final void keyPressed(int keyCode)
	{
		// Cleared first so that any key other than an arrow leads to a full repaint.
		cursorMoved = false;
		// After a loss, any key only starts a new game.
		if (gameState == 2)
		{
			newGame();
			return;
		}
        switch (keyCode)
        {
        case Canvas.KEY_NUM0: 
        	newGame();
        	break;
        case Canvas.KEY_NUM1: 
        	revealCell();
        	break;
        case Canvas.KEY_NUM2: 
        	clearNearbyAtCursor();
        	break;
        case Canvas.KEY_NUM3: 
        	toggleFlag();
        	break;
        case Canvas.KEY_STAR: 
        	levelSettings.size = size;
        	levelSettings.mines = mineCount;
        	display.setCurrent(levelSettings);
        	break;
        case Canvas.KEY_POUND: 
        	midlet.destroyApp(false);
        	break;
        default:
        	if (getGameAction(keyCode) == Canvas.UP
       			|| getGameAction(keyCode) == Canvas.DOWN
       			|| getGameAction(keyCode) == Canvas.LEFT
       			|| getGameAction(keyCode) == Canvas.RIGHT)
        	{
        		cursorMoved = true;
        		lastCursorX = cursorX;
        		lastCursorY = cursorY;
        	}
        	switch (getGameAction(keyCode))
            {
            case Canvas.UP:
            	// Movement wraps around, e.g. Up from row 0 goes to row size-1.
            	if (cursorY == 0)
            	{
            		cursorY = size - 1;
            	}
            	else
            	{
	            	cursorY--;
            	}
            	break;
            case Canvas.DOWN:
            	if (cursorY == size - 1)
            	{
            		cursorY = 0;
            	}
            	else
            	{
	            	cursorY++;
            	}
            	break;
            case Canvas.LEFT:
            	if (cursorX == 0)
            	{
            		cursorX = size - 1;
            	}
            	else
            	{
	            	cursorX--;
            	}
            	break;
            case Canvas.RIGHT:
            	if (cursorX == size - 1)
            	{
            		cursorX = 0;
            	}
            	else
            	{
	            	cursorX++;
            	}
            	break;
            default:
	       		// Any key without an action shows the key help for ten seconds.
	       		Alert instructions = new Alert("Instructions");
	       		instructions.setTimeout(10000);
	       		instructions.setType(AlertType.INFO);
	       		instructions.setString(
	       			  "Arrows-Move Cursor\n"
	       			+ "1 - Clear Cell\n"
	       			+ "2 - Clear Nearby\n"
	       			+ "3 - Flag Cell\n"
	       			+ "0 - New Game\n"
	       			+ "* - Change level\n"
	       			+ "# - Exit"
	       		);
	       		display.setCurrent(instructions);
            	break;
            }
        	break;
        }
		this.repaint();
	}
	
	public final void newGame()
	{
		/*
		 * Options for each cell:
		 * Contents 	Value
		 * -----------------
		 *     Hidden		0	
		 *   Revealed		1
		 *      Flag		2
		 */
		gameState = 0;
		// Fresh arrays each game, so a size chosen in LevelSettings takes effect here.
		mines = new int[size][]; 
		cells = new int[size][];
		for (int i = 0; i < size; i++)
		{
			mines[i] = new int[size];
			cells[i] = new int[size];
			for (int j = 0; j < size; j++)
			{
				mines[i][j] = 0;
				cells[i][j] = 0;
			}
		}
		// Cells are square and sized to the shorter side, with the grid centred. For example,
		// 176x208 with size 9 gives cellSize 19, originX 2 and originY 16+2 = 18.
		if (width < height)
		{
			cellSize = width / size;
			originX = (width - cellSize * size) / 2;
			originY = (height - width) / 2 + (width - cellSize * size) / 2;
		}
		else
		{
			cellSize = height / size;
			originY = (height - cellSize * size) / 2;
			originX = (width - height) / 2 + (height - cellSize * size) / 2;
		}
		
		int i = 0;
		while (i < mineCount)
		{
			// Math.abs of the remainder keeps indices in 0..size-1. A cell that already holds a
			// mine is retried without counting, so exactly mineCount mines are placed.
			int x = Math.abs(random.nextInt() % size);
			int y = Math.abs(random.nextInt() % size);
			if (mines[x][y] == 0)
			{
				mines[x][y] = 1;
				i++;
			}
		}
		this.repaint();
	}
	
	/*
	 * Drawing functions
	 */
	
	private void drawHiddenCell(int x, int y, Graphics g)
	{
		g.setColor(255, 255, 255);
		// A white square, a grey lower-right triangle and a light-grey inner square inset by 2
		// leave white and grey edges that give a raised look.
		g.fillRect(originX + x * cellSize, originY + y * cellSize, cellSize, cellSize);
		g.setColor(128, 128, 128);
		g.fillTriangle(originX + x * cellSize, originY + y * cellSize + cellSize - 1,
					   originX + x * cellSize + cellSize - 1, originY + y * cellSize,
					   originX + x * cellSize + cellSize - 1, originY + y * cellSize + cellSize - 1);
		g.setColor(192, 192, 192);
		g.fillRect(originX + x * cellSize + 2, originY + y * cellSize + 2, cellSize - 4, cellSize - 4);
	}
	
	private void drawFlag(int x, int y, Graphics g)
	{
		drawHiddenCell(x, y, g);
		g.setColor(0, 0, 0);
		g.fillRect(originX + x * cellSize + 4, originY + y * cellSize + 3, 2, cellSize - 6);
		g.setColor(0, 0, 255);
		g.fillRect(originX + x * cellSize + 5, originY + y * cellSize + 3, cellSize / 2 - 1, (cellSize - 6) / 2);
	}
	
	private int countAdjacentMines(int x, int y)
	{
		int n = 0;
		// Each of the eight neighbours is checked against the grid edge, so a corner cell counts
		// only three.
		if (y + 1 < size && mines[x][y + 1] == 1) n++; // South
		if (y - 1 >= 0 && mines[x][y - 1] == 1) n++; // North
		if (x + 1 < size && y + 1 < size && mines[x + 1][y + 1] == 1) n++; // SE
		if (x - 1 >= 0 &&  y + 1 < size && mines[x - 1][y + 1] == 1) n++; // SW
		if (x + 1 < size && y - 1 >= 0 && mines[x + 1][y - 1] == 1) n++; // NE
		if (x - 1 >= 0 && y - 1 >= 0 && mines[x - 1][y - 1] == 1) n++; // NW
		if (x + 1 < size && mines[x + 1][y] == 1) n++; // East
		if (x - 1 >= 0 && mines[x - 1][y] == 1) n++; // West
		return n;
	}
	
	private void drawRevealedCell(int x, int y, Graphics g)
	{
		int n = countAdjacentMines(x, y);
		g.setColor(192, 192, 192);
		if (mines[x][y] == 1) g.setColor(255, 50, 30);
		g.fillRect(originX + x * cellSize, originY + y * cellSize, cellSize, cellSize);
		g.setColor(128, 128, 128);
		g.drawRect(originX + x * cellSize, originY + y * cellSize, cellSize, cellSize);
		g.setColor(200, 0, 0);
		// A mine cell is drawn red with no digit; other cells show n from 1 to 8, so '0' + n is a
		// single digit.
		if (n > 0 && mines[x][y] == 0)
		{
			g.drawChar((char) ('0' + n), x * cellSize + originX + cellSize / 2, y * cellSize + originY, Graphics.TOP | Graphics.HCENTER);
		}
	}
	
	private void drawMine(int x, int y, Graphics g)
	{
		// drawMine is called only for mine cells, so this draws the red background under the black
		// circle.
		drawRevealedCell(x, y, g);
		g.setColor(50, 0, 0);
		g.fillArc(originX + x * cellSize + 3, originY + y * cellSize + 3, cellSize - 6, cellSize - 6, 0, 360);
		g.setColor(255, 255, 255);
		g.fillArc(originX + x * cellSize + cellSize / 3, originY + y * cellSize + cellSize / 3, cellSize / 5, cellSize / 5, 0, 360);
	}
	
	/*
	 * Game functions
	 */
	
	private void revealCell()
	{
		// The timer starts at the first reveal, and checkWin measures from there.
		if (gameState == 0)
		{
			gameState = 1;
			startTime = System.currentTimeMillis();
		}
		
		if (cells[cursorX][cursorY] == 2)
		{
			return;
		}
		// Revealing a mine ends the game; paint then shows every unflagged mine.
		if (mines[cursorX][cursorY] == 1)
		{
			gameState = 2;
			return;
		}
		floodReveal(cursorX, cursorY);
	}
	
	private void clearNearbyAtCursor()
	{
		// Clear-nearby works only from a cell that is already revealed.
		if (cells[cursorX][cursorY] == 1)
		{
			clearNearby(cursorX, cursorY);
		}
	}
	
	private void toggleFlag()
	{
		if (cells[cursorX][cursorY] == 0)
		{
			cells[cursorX][cursorY] = 2;
			// A win needs flags exactly on the mines, so only flagging a mine or removing a flag
			// can complete one.
			if (mines[cursorX][cursorY] == 1)
			{
				checkWin();
			}
		}
		else if (cells[cursorX][cursorY] == 2)
		{
			cells[cursorX][cursorY] = 0;
			checkWin();
		}
	}
	
	/*
	 * Reveal a cell but automatically reveal adjacent cells if there are no mines around
	 */
	private void floodReveal(int x, int y)
	{
		int n = countAdjacentMines(x, y);
		// Mines are never revealed by the flood, and an already revealed cell returns at once,
		// which keeps the recursion from revisiting cells.
		if (mines[x][y] == 1)
		{
			return;
		}
		if (cells[x][y] == 1)
		{
			return;
		}
		cells[x][y] = 1;
		
		// Only a cell with no neighbouring mines spreads to its eight neighbours, so the flood
		// stops at a border of numbered cells.
		if (n == 0)
		{
			if (y - 1 >= 0) floodReveal(x, y - 1); // North
			if (x + 1 < size && y - 1 >= 0) floodReveal(x + 1, y - 1); // NE
			if (x + 1 < size) floodReveal(x + 1, y); // East
			if (x + 1 < size && y + 1 < size) floodReveal(x + 1, y + 1); // SE
			if (y + 1 < size) floodReveal(x, y + 1); // South
			if (y + 1 < size && x - 1 >= 0) floodReveal(x - 1, y + 1); // SW
			if (x - 1 >= 0) floodReveal(x - 1, y); // West
			if (x - 1 >= 0 && y - 1 >= 0) floodReveal(x - 1, y - 1); // NW
		}
	}
	
	private void clearNearby(int x, int y)
	{
		// If all mines around a revealed cell are flagged, reveal the surrounding area
		int mineNumber = 0, unflaggedMine = 0, marked = 0;
		for (int i = x - 1; i <= x + 1; i++)
		{
			for (int j = y - 1; j <= y + 1; j++)
			{
				if (i != x || j != y)
				{
					if (i >= 0 && j >= 0 && i < size && j < size)
					{
						// unflaggedMine becomes 3 when any neighbouring mine is left unflagged.
						if (mines[i][j] == 1 && cells[i][j] != 2)
						{
							unflaggedMine = 3;
						}
						if (mines[i][j] == 1) mineNumber++;
						if (cells[i][j] == 2) marked++;
					}
				}
			}
		}
		// The flag count matches but some mine is unflagged, so a flag sits on a safe cell and the
		// game is lost. Example: a 1 whose only mine is unflagged, with a flag on another
		// neighbour, gives mineNumber 1 and marked 1.
		if (unflaggedMine == 3 && mineNumber == marked)
		{
			gameState = 2;
		}
		// Every neighbouring mine is flagged and there are no extra flags, so all other neighbours
		// are safe. If the counts differ, nothing happens.
		if (unflaggedMine == 0 && mineNumber == marked)
		{
			// Reveal all neighbouring cells
			if (y - 1 >= 0) floodReveal(x, y - 1); // North
			if (x + 1 < size && y - 1 >= 0) floodReveal(x + 1, y - 1); // NE
			if (x + 1 < size) floodReveal(x + 1, y); // East
			if (x + 1 < size && y + 1 < size) floodReveal(x + 1, y + 1); // SE
			if (y + 1 < size) floodReveal(x, y + 1); // South
			if (y + 1 < size && x - 1 >= 0) floodReveal(x - 1, y + 1); // SW
			if (x - 1 >= 0) floodReveal(x - 1, y); // West
			if (x - 1 >= 0 && y - 1 >= 0) floodReveal(x - 1, y - 1); // NW
		}
	}
	
	private void checkWin()
	{
		// All mines flagged and all flags on mines
		boolean unsolved = false;
		for (int i = 0; i < size; i++)
		{
			for (int j = 0; j < size; j++)
			{
				// A cell blocks the win if it is an unflagged mine or a flag on a safe cell;
				// hidden safe cells don't matter.
				if (mines[i][j] == 1 && cells[i][j] != 2 ||
					cells[i][j] == 2 && mines[i][j] != 1)
				{
					unsolved = true;
				}
			}
		}
		if (unsolved == false)
		{
			Alert winMessage = new Alert("Game Over");
       		winMessage.setTimeout(5000);
       		winMessage.setType(AlertType.INFO);
       		// Integer division gives whole seconds, e.g. 65432 ms shows 65s.
       		winMessage.setString("You Won, Time: " + (System.currentTimeMillis() - startTime) / 1000 + "s. Press '0' for a new game or '*' to change the level");
       		display.setCurrent(winMessage);
		}
	}

}

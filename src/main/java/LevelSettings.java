/*
 * Lets the player choose the grid size and mine count, then starts a game with them.
 * MinesweeperCanvas fills size and mines before showing this screen. Up and Down switch rows, Left
 * and Right change the selected value, OK copies both back and calls newGame, and Cancel just
 * returns to the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class LevelSettings extends Canvas implements CommandListener
{
	public static final Command okCommand = new Command("OK", Command.OK, 1);
	public static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	
	public MinesweeperCanvas game;
	
	public int size;
	public int mines;
	/**
	 * 0 while the Size row is selected, 1 for the Mines row.
	 */
	public int editingMines;
	
	public LevelSettings(MinesweeperCanvas game)
	{
		this.addCommand(okCommand);
		this.addCommand(cancelCommand);
		this.setCommandListener(this);
		this.game = game;
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == okCommand)
		{
			game.size = size;
			game.mineCount = mines;
			// Reset because the old cursor may lie outside a smaller grid; newGame then rebuilds
			// the arrays at the new size.
			game.cursorX = game.cursorY = 0;
			game.newGame();
			game.display.setCurrent(game);
		}
		else if (c == cancelCommand)
		{
			game.display.setCurrent(game);
		}
	}

	public final void keyPressed(int keyCode)
	{
        switch (getGameAction(keyCode))
        {
        case Canvas.DOWN:
        	editingMines = (editingMines == 0) ? 1 : 0;
        	break;
        case Canvas.UP:
        	editingMines = (editingMines == 0) ? 1 : 0;
        	break;
        case Canvas.LEFT:
        	if (editingMines == 0)
        	{
            	if (size > 2)
            	{
                	size--;
            	}
            	// Shrinking the grid clamps mines to half the cells: size 9 with 40 mines becomes
            	// size 8 with 32.
            	if (mines > size * size / 2)
            	{
            		mines = size * size / 2;
            	}
        	}
        	else
        	{
        		if (mines > 1)
        		{
        			mines--;
        		}
        	}
        	break;
        case Canvas.RIGHT:
        	if (editingMines == 0)
        	{
            	if (size < 20)
            	{
                	size++;
            	}
        	}
        	else
        	{
        		// The cap is half the cells, rounded down, so size 5 allows at most 12 mines.
        		if (mines < size * size / 2)
        		{
        			mines++;
        		}
        	}
        	break;
        }
        this.repaint();
	}

	public final void paint(Graphics g)
	{
		g.setColor(0, 0, 255);
		g.fillRect(0, 0, game.width, game.height);
		g.setColor(255, 255, 0);
		g.drawString("Mines", 5, game.height / 4, Graphics.TOP | Graphics.LEFT);
		g.drawString("Size", 5, game.height / 2, Graphics.TOP | Graphics.LEFT);
		// Drawing controls
		g.setColor(100, 200, 255);
		g.fillRect(game.width / 2 - 15, game.height / 4 - 2, game.width / 2 + 10, 20);
		g.fillRect(game.width / 2 - 15, game.height / 2 - 2, game.width / 2 + 10, 20);
		g.setColor(50, 255, 0);
		// Gives height/2 (the Size row) when editingMines is 0 and height/4 (the Mines row) when
		// it is 1.
		int cursor = game.height / (2 * (editingMines + 1));
		g.drawRect(3, cursor - 8, game.width - 6, 30);
		// Drawing bars
		g.setColor(255, 0, 0);
		// The bar is full at size*size/2 mines, the most the keys allow.
		g.fillRect(game.width / 2 - 15, game.height / 4 - 2, 2 * mines * (game.width / 2 + 10) / (size * size), 20);
		// Full at size 20, the largest the keys allow.
		g.fillRect(game.width / 2 - 15, game.height / 2 - 2, size * (game.width / 2 + 10) / 20, 20);
	}
}

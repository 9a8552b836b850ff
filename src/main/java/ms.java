/*
 * Shows a new MinesweeperCanvas each time the app starts, and reports the MIDlet destroyed when
 * destroyApp is called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ms extends MIDlet
{

	public ms()
	{
	}

	public void startApp()
	{
		Display d = Display.getDisplay(this);
		d.setCurrent(new MinesweeperCanvas(d, this));
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}

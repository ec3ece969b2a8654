import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 The start class: shows the game canvas and starts its loop.
**/
public final class Midlet extends MIDlet
{
	private static Midlet instance;
	GameCanvas canvas;

	public Midlet()
	{
		instance = this;
	}

	public static Midlet getInstance()
	{
		return instance;
	}

	protected void startApp()
	{
		// startApp can come again after a pause, but the canvas and its thread are made once.
		if(canvas == null)
		{
			canvas = new GameCanvas();
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp()
	{
	}

	/** Stops the loop and ends the MIDlet, once. **/
	public void destroyApp(boolean unconditional)
	{
		// The alive check makes a second call do nothing. The loop stops after its current turn.
		if(canvas != null && canvas.alive)
		{
			canvas.alive = false;
			notifyDestroyed();
		}
	}

	/** Hands the URL to the host. **/
	public static void openLink(String url)
	{
		try
		{
			instance.platformRequest(url);
		}
		catch(Exception e)
		{}
	}

	public Menu createMenu()
	{
		return new Menu();
	}

	/** Shows a screen; 5 is the trial screen, which ends the run. **/
	public void showScreen(int screen)
	{
		// Other screen numbers are ignored.
		if(screen == 5)
		{
			ResourceLoader.setRunning(false);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}
}

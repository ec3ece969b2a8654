import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Jobs 1 to 7: the start and the trial screens, through the real Midlet. **/
public class TrialTest
{
	/**
	 * Properties 10, 11 and 12 are the link, the time limit and the allowed runs.
	 */
	static final String TRIAL = "Trial-10: http://localhost:8080/\nTrial-11: 60\nTrial-12: 3\n";

	@Test
	public void startShowsOpeningScreenWhoseStartItemStartsARun() throws Exception
	{
		GameCanvas canvas = Emulator.launch(TRIAL);
		Emulator.waitFor(() -> Display.getDisplay(Midlet.getInstance()).getCurrent() == canvas);
		Emulator.pause(200);
		assertFalse(canvas.loaded);
		// The record's first byte counts launches, and this is the first.
		assertEquals(1,ResourceLoader.loadRecord("pc")[0]);
		Emulator.press(canvas,Canvas.FIRE);
		Emulator.waitFor(() -> canvas.loaded && ResourceLoader.running);
	}

	@Test
	public void launchPastAllowedRunsOpensOnLimitScreenWhoseLinkExits() throws Exception
	{
		GameCanvas canvas = Emulator.launch("Trial-10: http://localhost:8080/\nTrial-12: 1\n");
		Emulator.pause(200);
		synchronized(canvas)
		{
			// the next launch reads the saved count of this one
			canvas.trial = new TrialController();
		}
		// Two launches with one run allowed give the limit screen.
		assertEquals(2,ResourceLoader.loadRecord("pc")[0]);
		Emulator.pause(200);
		Emulator.press(canvas,Canvas.FIRE);
		// Its link item ends the MIDlet.
		Emulator.waitFor(() -> !canvas.alive);
		assertFalse(canvas.loaded);
	}

	@Test
	public void runPastTimeLimitEndsOnTrialOverScreen() throws Exception
	{
		GameCanvas canvas = Emulator.launch("Trial-10: http://localhost:8080/\nTrial-11: 1\n");
		Emulator.pause(200);
		// a pointer press on the start item starts the run
		canvas.pointerPressed(GameCanvas.screenWidth / 2,findItem(canvas));
		Emulator.waitFor(() -> canvas.loaded);
		// The time limit of 1 ends the run by itself.
		Emulator.waitFor(() -> !canvas.loaded);
		// the trial-over screen holds link and exit
		Emulator.press(canvas,Canvas.DOWN);
		Emulator.press(canvas,Canvas.FIRE);
		Emulator.waitFor(() -> !canvas.alive);
	}

	@Test
	public void backGivesOpeningScreenAndLevelEndGivesRestartScreen() throws Exception
	{
		GameCanvas canvas = Emulator.launch(TRIAL);
		Emulator.pause(200);
		Emulator.press(canvas,Canvas.FIRE);
		Emulator.waitFor(() -> canvas.loaded);
		// The label shows while a trial run goes.
		assertEquals("TRIAL",canvas.trial.getLabel());
		Emulator.press(canvas,GameCanvas.BACK_KEY);
		Emulator.waitFor(() -> !canvas.loaded);
		Emulator.press(canvas,Canvas.FIRE);
		Emulator.waitFor(() -> canvas.loaded);
		synchronized(canvas)
		{
			// This puts the camera past the level end.
			canvas.cameraY = 10000 << 10;
		}
		Emulator.waitFor(() -> !canvas.loaded);
		// link first, then restart
		Emulator.press(canvas,Canvas.DOWN);
		Emulator.press(canvas,Canvas.FIRE);
		Emulator.waitFor(() -> canvas.loaded);
		assertTrue(canvas.alive);
	}

	@Test
	public void withoutLinkPropertyTheGameRunsWithNoTrialScreen() throws Exception
	{
		GameCanvas canvas = Emulator.launch("Trial-11: 1\nTrial-12: 1\n");
		Emulator.waitFor(() -> canvas.loaded);
		assertNull(canvas.trial.getLabel());
		// With no link there is no time limit, so after 1.5 s the run still goes.
		Emulator.pause(1500);
		assertTrue(canvas.loaded);
	}

	/** y of the opening screen's item: the first row that paints the item's light box. **/
	static int findItem(GameCanvas canvas)
	{
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(GameCanvas.screenWidth,GameCanvas.screenHeight);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[GameCanvas.screenWidth * 4];
		for(int y = 0;;y++)
		{
			// Rows are checked four at a time, and the box must be white across all four. y + 2
			// lies inside the box.
			image.getRGB(rgb,0,GameCanvas.screenWidth,0,y,GameCanvas.screenWidth,4);
			int white = 0;
			for(int i = 0;i < rgb.length;i++)
				if((rgb[i] & 0xffffff) == 0xffffff)
					white++;
			// the highlighted item is a white box 16 px narrower than the screen
			if(white >= (GameCanvas.screenWidth - 16) * 4)
				return y + 2;
		}
	}
}

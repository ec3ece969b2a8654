import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 The game screen and its loop: the trial screens between runs, the level during a run.

 Frame table (resource 131101): short 0 is the frame count, then five shorts a frame: source x,
 source y, width and height in the sprite sheet, and a vertical offset. drawFrame puts a frame's
 top left ORIGIN + VIEW_X px right of the point it is given and ORIGIN + VIEW_Y + offset px below
 it; ORIGIN undoes the 75 px by which Actor.draw moves its frames up and left. The row step of a
 stacked frame is its width less half its offset.
**/
public final class GameCanvas extends Canvas implements Runnable
{
	public static int screenWidth, screenHeight, viewWidth, viewHeight;
	public static final ImageDecoder imageDecoder = new ImageDecoder();

	public int flags, flagIndex, scrollY, mode, cameraY;
	public boolean bossActive;

	static final int ORIGIN = 75;
	/** Where the level's screen positions stand on the canvas. **/
	static final int VIEW_X = -11, VIEW_Y = 88;
	/** The level map, the player's FrameSet tables and image. **/
	static final int LEVEL = 131072, PLAYER_DATA = 131102, PLAYER_IMAGE = 196609;
	static final int BACK_KEY = KEY_NUM0;
	static final int FRAME_MS = 50;

	TrialController trial;
	boolean alive = true;
	/** A level is loaded. **/
	boolean loaded;
	/** The selected actor's slot. **/
	int selected;
	FrameSet playerFrames;
	TileAnimation player;
	/** Pending key code, 0 for none. **/
	private int key;
	/** Camera position past the level's last row. **/
	private int levelEnd;
	private Graphics graphics;

	public GameCanvas()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Level positions are fixed point with 10 fraction bits, 1024 units a pixel: a 240 px wide
		// screen is 245760 units.
		viewWidth = screenWidth << 10;
		viewHeight = screenHeight << 10;
		trial = new TrialController();
	}

	public static short[] decodeShorts(byte[] data)
	{
		// Big-endian pairs; an odd last byte is dropped. The high byte keeps its sign and the low
		// byte is masked, so 0xFF, 0xFE gives -2.
		short[] shorts = new short[data.length / 2];
		for(int i = 0;i < shorts.length;i++)
			shorts[i] = (short)((data[2 * i] << 8) | (data[2 * i + 1] & 0xff));
		return shorts;
	}

	public static int frameWidth(short[] table, int frame)
	{
		return table[1 + frame * 5 + 2];
	}

	public static int frameOffset(short[] table, int frame)
	{
		return table[1 + frame * 5 + 4];
	}

	public void drawFrame(Image image, int x, int y, int frame, short[] table)
	{
		// Frame n's five shorts start at 1 + 5n, so frame 2 starts at index 11.
		int at = 1 + frame * 5;
		graphics.drawRegion(image,table[at],table[at + 1],table[at + 2],table[at + 3],0,
			x + ORIGIN + VIEW_X,y + ORIGIN + VIEW_Y + table[at + 4],Graphics.LEFT | Graphics.TOP);
	}

	public void drawHighlight(int x, int y)
	{
		graphics.setColor(0xffff00);
		// Two rectangles make a border 2 px thick round a 22 px cell. Unlike drawFrame, no ORIGIN
		// is added here.
		graphics.drawRect(x + VIEW_X,y + VIEW_Y,21,21);
		graphics.drawRect(x + VIEW_X + 1,y + VIEW_Y + 1,19,19);
	}

	void startRun()
	{
		Actor.levelData = ResourceLoader.loadBytes(LEVEL);
		Actor.init(this);
		new Actor(0);
		new Actor(Actor.RAIL);
		cameraY = 0;
		selected = 0;
		bossActive = false;
		Actor.loadLevel();
		// the player's size, which the hit test of a merge reads
		Actor.actors[0].setSize(22,22,5);
		Actor.linkSelectable();
		// The map has two header bytes, then levelData[0] cells a row, so levelData[0] must not be
		// 0. The shift takes in scrollY as well. With scrollY 0, 51 rows of 22 px end at 1122 px,
		// which is 1148928 units.
		levelEnd = scrollY + (Actor.levelData.length - 2) / Actor.levelData[0] * 22 << 10;
		playerFrames = new FrameSet(new int[]{PLAYER_DATA, PLAYER_IMAGE},1);
		player = new TileAnimation(playerFrames);
		player.start(0,true);
		// This is set last, once everything is loaded; the loop ends the run when it goes false.
		ResourceLoader.setRunning(true);
		loaded = true;
	}

	void endRun()
	{
		loaded = false;
		Actor.release();
		playerFrames.release();
		playerFrames = null;
		player = null;
	}

	/** One frame of a run. **/
	void step(int ms, int code, int action)
	{
		trial.advanceTimer(ms);
		// A run ended earlier in this turn is skipped here and released by the loop at its next
		// turn.
		if(!ResourceLoader.running)
			return;
		Actor[] actors = Actor.actors;
		// The back key is matched by key code, not by game action.
		if(code == BACK_KEY)
			trial.handleKey(2);
		else if(action == FIRE && selected != 0 && !actors[0].dead)
		{
			// This happens only while the player lives. The player stays dead until the merge
			// ends, so a second FIRE does nothing.
			actors[selected].startMerge(0);
			actors[0].dead = true;
		}
		else if((action == RIGHT || action == DOWN) && actors[selected].nextSelectable != -1)
			selected = actors[selected].nextSelectable;
		else if((action == LEFT || action == UP) && actors[selected].prevSelectable != -1)
			selected = actors[selected].prevSelectable;
		// the player goes down the level with the camera
		cameraY += Actor.SCALE;
		actors[0].posY += Actor.SCALE;
		Actor boss = Actor.bossIndex < 0 ? null : actors[Actor.bossIndex];
		// The boss is in view when its vertical span overlaps the view. The chain is rebuilt only
		// when this changes.
		boolean inView = boss != null && boss.posY < cameraY + viewHeight && boss.posY + boss.height > cameraY;
		if(inView != bossActive)
		{
			bossActive = inView;
			Actor.linkSelectable();
		}
		// the fixed slots stay: the update walk of the others starts from slot 1
		Actor.updateAll(1,false);
		// an actor that unlink took out of the chain is no longer selected
		if(actors[selected].prevSelectable == -1)
			selected = 0;
		// Screen positions are in whole pixels.
		Actor.updateScreenPositions(cameraY >> 10);
		Actor.sortDrawOrder();
		player.advance();
		if(cameraY > levelEnd)
		{
			trial.handleKey(4);
			// Running goes false here, and the loop calls endRun at its next turn.
			Midlet.getInstance().showScreen(5);
		}
	}

	public void run()
	{
		long last = System.currentTimeMillis();
		while(alive)
		{
			long now = System.currentTimeMillis();
			synchronized(this)
			{
				// Only the last key pressed since the previous turn is kept. A code with no game
				// action makes getGameAction throw, which leaves action 0.
				int code = key, action = 0;
				key = 0;
				if(code != 0)
					try
					{
						action = getGameAction(code);
					}
					catch(Exception e)
					{}
				// The run is released under the lock, before step or paint can read the freed
				// actors.
				if(loaded && !ResourceLoader.running)
					endRun();
				if(loaded)
					step((int)(now - last),code,action);
				else
				{
					int result = trial.updateMenu(action);
					// 4 starts a run, 2 is the trial off; 3 has ended the MIDlet
					if(result == 4 || result == 2)
						startRun();
				}
			}
			last = now;
			// This stays outside the lock because paint is synchronized too. Calling
			// serviceRepaints while holding the lock would wait on this thread for ever.
			repaint();
			serviceRepaints();
			try
			{
				// The loop sleeps the rest of the 50 ms frame, and at least 1 ms: a turn that took
				// 30 ms sleeps 20.
				Thread.sleep(Math.max(1,FRAME_MS - (System.currentTimeMillis() - now)));
			}
			catch(InterruptedException e)
			{}
		}
	}

	protected synchronized void paint(Graphics g)
	{
		// drawFrame and drawHighlight draw with this, so they work only during paint.
		graphics = g;
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0x202020);
		g.fillRect(0,0,screenWidth,screenHeight);
		if(!loaded)
		{
			trial.paint(g);
			return;
		}
		Actor.drawAll(0);
		Actor actor = Actor.actors[0];
		player.offsetX = actor.screenX + VIEW_X;
		player.offsetY = actor.screenY + VIEW_Y;
		player.paint(g);
		g.setClip(0,0,screenWidth,screenHeight);
		actor = Actor.actors[selected];
		drawHighlight(actor.screenX,actor.screenY);
		String label = trial.getLabel();
		if(label != null)
		{
			g.setColor(0xffffff);
			g.drawString(label,2,2,Graphics.LEFT | Graphics.TOP);
		}
	}

	protected void keyPressed(int code)
	{
		// This is not synchronized. The loop takes the code at its next turn, and a later press
		// replaces an unread one.
		key = code;
	}

	protected synchronized void pointerPressed(int x, int y)
	{
		if(!loaded)
			trial.handlePointer(x,y);
	}
}

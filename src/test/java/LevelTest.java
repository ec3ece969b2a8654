/*
 * Runs the level on the real canvas and checks it through Actor's static arrays. Each test holds
 * the canvas monitor, which run() also takes for each frame, so the loop thread cannot step the
 * run while the test calls step, startRun, endRun or paint itself and reads the actors. The at
 * helper finds an actor by its map cell, and pixel reads one colour. The last test lets go of the
 * lock so that the loop itself ends the run and loads the next.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 Jobs 8 to 14: the level in a run of the real canvas. The trial is off, so the run starts at once;
 a test holds the canvas lock to stop its loop and steps the run itself.
**/
public class LevelTest
{
	GameCanvas canvas;

	@Before
	public void start() throws Exception
	{
		// Empty properties give no Trial-10 link, so no trial screen comes first; waitFor polls
		// for up to 10 s.
		canvas = Emulator.launch("");
		Emulator.waitFor(() -> canvas.loaded);
	}

	/** The actor built from the map cell at this row and column. **/
	static Actor at(int row, int column)
	{
		// Map cells follow two leading bytes, nine to a row: row 3, column 2 is cell 2 + 27 + 2 =
		// 31.
		for(int i = 0;i < Actor.actorCount;i++)
			if(Actor.actors[i].mapIndex == 2 + row * 9 + column)
				return Actor.actors[i];
		throw new AssertionError("no actor at " + row + "," + column);
	}

	static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb,0,1,x,y,1,1);
		// The alpha byte is masked off, so image pixels and plain RGB constants compare alike.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void runBuildsTheLevelsActorsWithKindsSizesAndStacks()
	{
		synchronized(canvas)
		{
			boolean[] kinds = new boolean[24];
			// The scan starts at slot 2, past the player and the rail that startRun makes in slots
			// 0 and 1.
			for(int i = 2;i < Actor.actorCount;i++)
				kinds[Actor.actors[i].kind] = true;
			for(int kind = Actor.NORMAL_K;kind <= Actor.PAUSE;kind++)
				assertTrue("kind " + kind,kinds[kind] || kind == 13 || kind == 17 || kind == Actor.SELECTABLE_START);
			assertEquals(Actor.RAIL,Actor.actors[1].kind);
			// Positions carry 10 fraction bits and cells are 22 px, so 22 << 10 (22528) is the
			// left edge of column 1.
			assertEquals(22 << 10,Actor.actors[1].posX);
			assertEquals(44 << 10,Actor.actors[1].posY);
			Actor normal = at(3,2);
			assertEquals(Actor.NORMAL_K,normal.kind);
			// 44 px is two cells; below, 132 px is six cells (stackRows 6) and 66 px is three
			// (stackColumns 3).
			assertEquals(44 << 10,normal.height);
			Actor vertical = at(8,5);
			assertEquals(Actor.VBAR_L,vertical.kind);
			assertEquals(132 << 10,vertical.height);
			assertEquals(6,vertical.stackRows);
			assertEquals(Actor.VBAR_R,at(29,5).kind);
			Actor horizontal = at(35,5);
			assertEquals(Actor.HBAR_B,horizontal.kind);
			assertEquals(66 << 10,horizontal.width);
			assertEquals(3,horizontal.stackColumns);
			Actor counter = at(47,1);
			assertEquals(counter.index,Actor.bossIndex);
			assertEquals(7,counter.stackColumns);
			// screws take the next phase in map order and stand centred in their cell
			Actor first = at(4,1), second = at(4,3);
			assertEquals((first.frame + 1) % 8,second.frame);
			// One cell plus half of 15 px: 22528 + 7680 = 30208.
			assertEquals((22 << 10) + (15 << 10 >> 1),first.posX);
			// the two edges span every row
			Actor edge = Actor.actors[Actor.actorCount - 1];
			assertEquals(Actor.SHADE,edge.kind);
			assertEquals(51,edge.stackRows);
			// 8 * 22 = 176 px, the left edge of the ninth and last column.
			assertEquals(8 * 22 << 10,edge.posX);
		}
	}

	@Test
	public void bonusTileIsLeftOutWhenItsFlagIsSetOrInMode2()
	{
		synchronized(canvas)
		{
			assertEquals(Actor.BONUS_SCREW,at(5,2).kind);
			// endRun comes before startRun so that the old actors and player frames are released
			// before the level is built again.
			canvas.endRun();
			canvas.flags = 2;
			canvas.flagIndex = 1;
			canvas.startRun();
			for(int i = 0;i < Actor.actorCount;i++)
				assertNotEquals(Actor.BONUS_SCREW,Actor.actors[i].kind);
			int count = Actor.actorCount;
			canvas.endRun();
			canvas.flags = 0;
			canvas.mode = 2;
			canvas.startRun();
			// With mode 2 and the flag cleared, the count matches the run without the bonus, so
			// the bonus tile is left out in mode 2 as well.
			assertEquals(count,Actor.actorCount);
			canvas.mode = 0;
		}
	}

	@Test
	public void framesAdvanceAndActorsAboveTheCameraAreRemoved()
	{
		synchronized(canvas)
		{
			Actor massive = at(3,4), below = at(46,2), counter = at(47,1);
			int frame = massive.frame, camera = canvas.cameraY;
			// Zero ms, no key code and no action: only the camera step, the updates and the sort
			// run.
			canvas.step(0,0,0);
			assertEquals((frame + 1) % 3,massive.frame);
			assertEquals(camera + 1024,canvas.cameraY);
			// With the camera 120 px down, the row 3 actor is updated out of view and unlinked,
			// leaving both of its list links at -1.
			canvas.cameraY = 120 << 10;
			canvas.step(0,0,0);
			assertFalse(massive.visible);
			assertEquals(-1,massive.prev);
			assertEquals(-1,massive.next);
			// more than two screens below: hidden, still in the list; the counter stays visible
			assertFalse(below.visible);
			assertNotEquals(-1,below.prev);
			assertTrue(counter.visible);
		}
	}

	@Test
	public void drawOrderAndFramesDrawn()
	{
		synchronized(canvas)
		{
			canvas.step(0,0,0);
			int right = Integer.MAX_VALUE, i = 0;
			// drawOrder ends at -1; each actor's right edge must not be right of the one before,
			// so the order runs from right to left.
			for(;Actor.drawOrder[i] != -1;i++)
			{
				Actor actor = Actor.actors[Actor.drawOrder[i]];
				assertTrue(actor.visible);
				assertTrue(actor.posX + actor.width <= right);
				right = actor.posX + actor.width;
			}
			assertTrue(i > 20);
			Image image = Image.createImage(GameCanvas.screenWidth,GameCanvas.screenHeight);
			canvas.paint(image.getGraphics());
			Actor massive = at(3,4);
			// The sample is 15 px into the drawn frame; the frame table gives the matching point
			// on the sprite sheet.
			int frame = 11 + massive.frame, x = massive.screenX + GameCanvas.VIEW_X + 15, y = massive.screenY + GameCanvas.VIEW_Y + 15;
			short[] table = Actor.frameShorts[0];
			assertEquals(pixel(Actor.images[0],table[1 + frame * 5] + 15,table[2 + frame * 5] + 15),pixel(image,x,y));
			// the selected player is marked
			assertEquals(0xffff00,pixel(image,Actor.actors[0].screenX + GameCanvas.VIEW_X,Actor.actors[0].screenY + GameCanvas.VIEW_Y));
		}
	}

	@Test
	public void selectionWalksTheChainAndFireMergesIntoThePlayer()
	{
		synchronized(canvas)
		{
			Actor[] actors = Actor.actors;
			// From the player's slot 0, RIGHT moves to its nextSelectable, which the check expects
			// to be slot 1.
			canvas.step(0,0,Canvas.RIGHT);
			assertEquals(1,canvas.selected);
			canvas.step(0,0,Canvas.LEFT);
			assertEquals(0,canvas.selected);
			// a mover in view, near the player
			Actor mover = at(20,1), other = at(20,4);
			// With the camera at 400 px and the player 22 px below it, the row 20 mover at 440 px
			// is in view.
			canvas.cameraY = 400 << 10;
			actors[0].posY = 422 << 10;
			while(canvas.selected != mover.index)
				canvas.step(0,0,Canvas.RIGHT);
			canvas.step(0,0,Canvas.FIRE);
			assertEquals(52,mover.state);
			assertTrue(actors[0].dead);
			// no second merge while the player is dead
			canvas.selected = other.index;
			// step skips FIRE while actors[0].dead is set, so the other actor's state stays 0.
			canvas.step(0,0,Canvas.FIRE);
			assertEquals(0,other.state);
			boolean hit = false;
			// The loop gives the merge up to 40 frames to pass through state 54 and bring the
			// player back.
			for(int n = 0;n < 40 && actors[0].dead;n++)
			{
				canvas.step(0,0,0);
				hit |= mover.state == 54;
			}
			assertTrue(hit);
			assertFalse(actors[0].dead);
			assertFalse(mover.visible);
			// the counter in view: boss active, the counter out of the chain
			canvas.cameraY = 1000 << 10;
			canvas.step(0,0,0);
			assertTrue(canvas.bossActive);
			for(int i = 0;i != -1;i = actors[i].nextSelectable)
				assertNotEquals(Actor.COUNTER,actors[i].kind);
		}
	}

	@Test
	public void publicCallsOfActorWorkOnTheLoadedLevel()
	{
		synchronized(canvas)
		{
			Actor screw = at(3,6), male = at(4,1), bonus = at(5,2), normal = at(3,2);
			screw.startFall();
			male.startFall();
			bonus.startFall();
			normal.startFall();
			assertEquals(1,screw.frameBase);
			assertEquals(2,male.frameBase);
			assertEquals(2,bonus.frameBase);
			assertEquals(0,normal.frameBase);
			assertEquals(54,normal.state);
			assertTrue(Actor.collides(normal,normal));
			assertFalse(Actor.collides(normal,at(47,1)));
			Actor middle = at(3,4);
			int prev = middle.prev, next = middle.next;
			// unlink joins the actor's two neighbours to each other.
			middle.unlink();
			assertEquals(next,Actor.actors[prev].next);
			assertEquals(prev,Actor.actors[next].prev);
		}
	}

	@Test
	public void decodeImageRecoloursAndFrameSetsAnimate()
	{
		byte[] data = ResourceLoader.loadBytes(GameCanvas.PLAYER_IMAGE);
		Image plain = ResourceLoader.loadImage(GameCanvas.PLAYER_IMAGE);
		Image same = GameCanvas.imageDecoder.decodeImage(data,Actor.palette,Actor.paletteSets[0]);
		Image recoloured = GameCanvas.imageDecoder.decodeImage(data,Actor.palette,Actor.paletteSets[1]);
		assertEquals(pixel(plain,5,5),pixel(same,5,5));
		// paletteSets[1] replaces palette colour 0 at (5,5) and colour 1 at (0,0).
		assertEquals(Actor.paletteSets[1][0],pixel(recoloured,5,5));
		assertEquals(Actor.paletteSets[1][1],pixel(recoloured,0,0));
		// palette -1: frames as they are; a sequence that does not loop ends finished on its last frame
		FrameSet frames = new FrameSet(new int[]{GameCanvas.PLAYER_DATA, GameCanvas.PLAYER_IMAGE},-1);
		assertEquals(pixel(plain,30,5),pixel(frames.frames[0],30,5));
		TileAnimation animation = new TileAnimation(frames);
		for(int n = 0;n < 4;n++)
			animation.advance();
		// Four advances end on frame 3 and set finished, because this sequence does not loop.
		assertEquals(3,animation.frame);
		assertTrue(animation.finished);
		Image image = Image.createImage(60,60);
		animation.offsetX = animation.offsetY = 10;
		animation.paint(image.getGraphics());
		// The offset of 10 plus 5 px into the frame lands at (15,15), which is 5 px into frame 3's
		// sheet region at x 66.
		assertEquals(pixel(plain,66 + 5,5),pixel(image,15,15));
		// the player in the run: recoloured and looping
		synchronized(canvas)
		{
			assertEquals(Actor.paletteSets[1][0],pixel(canvas.playerFrames.frames[0],5,5));
			int frame = canvas.player.frame;
			for(int n = 0;n < 4;n++)
				canvas.step(0,0,0);
			// After four steps the frame is back where it started and not finished, because
			// startRun starts this sequence with looping on.
			assertEquals(frame,canvas.player.frame);
			assertFalse(canvas.player.finished);
		}
	}

	@Test
	public void runEndReleasesAndTheNextRunLoadsAfresh()
	{
		Actor[] actors;
		FrameSet frames;
		synchronized(canvas)
		{
			actors = Actor.actors;
			frames = canvas.playerFrames;
			// With the lock released, the loop's next step finds the camera past levelEnd, ends
			// the run and loads a new one.
			canvas.cameraY = 10000 << 10;
		}
		Emulator.waitFor(() -> canvas.loaded && canvas.playerFrames != frames);
		// endRun released the old FrameSet and the old actor array, which both checks read.
		assertNull(frames.frames);
		for(int i = 0;i < actors.length;i++)
			assertNull(actors[i]);
		synchronized(canvas)
		{
			assertEquals(Actor.NORMAL_K,at(3,2).kind);
		}
	}
}

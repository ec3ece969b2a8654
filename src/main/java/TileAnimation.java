import javax.microedition.lcdui.Graphics;

/**
 A set of animations which consist of static tiles composed together.
**/
public final class TileAnimation
{
	/** True if this animation is visible. **/
	public boolean visible;
	/** Current position within a given sequence. **/
	public int frame;
	/** Current animation sequence index. **/
	public int sequence;
	/** True when the current sequence is complete. **/
	public boolean finished;
	/** Source animation data (complete set of animation sequences and frame details.) **/
	public FrameSet tileMap;
	/** Last frame for which data is available. **/
	public int lastFrame;
	
	/** 
	 Iff true, restart after finish.
	**/
	public boolean looping;
			/** Translation offset from origin; use to place the image. **/
			public int offsetX;
			/** Translation offset from origin; use to place the image. **/
			public int offsetY;
	
	/**
	 Constructor without animation data.
	**/
	public TileAnimation()
	{
		visible = true;
	}
	
	/**
	 Constructor that sets animation data.
	**/
	public TileAnimation(FrameSet tileMap)
	{
		visible = true;
		attach(tileMap);
	}
	
	/**
	 Attachment loading routine (for any constructor.)
	**/
	private void attach(FrameSet tileMap)
	{
		this.tileMap = tileMap;
		start(0,false);
	}
	
	/** Starts the given sequence from its first frame. **/
	public final void start(int sequence,boolean looping)
	{
		finished = false;
		this.looping = looping;
		this.sequence = sequence;
		// Starting at -1 lets the advance call below land on frame 0 and, for a non-empty
		// sequence, keeps finished false.
		frame = -1;
		// Reads the last frame index through two lookups in offsets; a sequence outside the table
		// throws an index exception.
		lastFrame = tileMap.offsets[tileMap.offsets[sequence]-1]-1;
		advance();
	}
	
	/**
	 Advance the animation by one frame; on
	 end of sequence, auto loops to start of sequence, or sets finished.
	**/
	public final void advance()
	{
		// On a non-looping sequence the frame stays at lastFrame after finishing, so painting
		// keeps showing the final frame.
		if(frame < lastFrame)
			frame++;
		else
		{
			if(looping)
				frame = 0;
			else
				finished = true;
		}
	}
	
	/**
	 Renders an animation frame.
	**/
	public final void paint(Graphics gc)
	{
		if(!visible)
			return;
		short tileCount; // number of tiles to be drawn
		
		// Tile count per frame is stored just before the frame's tile list, hence the offset of
		// -1.
		tileCount = (tileMap.sequences[tileMap.sequences[tileMap.sequences[sequence]+frame]-1]);
		for(int tile=0;tile<tileCount;tile++)
		{
			// extract current tile mapping
			int index;
			int bufferX;
			int bufferY;
			
			// Each tile record holds the pair index, x, y and flag bits at slots 0 to 3.
			index = (tileMap.sequences[tileMap.sequences[tileMap.sequences[tileMap.sequences[sequence]+frame]+tile]+0]);
			bufferX = (tileMap.sequences[tileMap.sequences[tileMap.sequences[tileMap.sequences[sequence]+frame]+tile]+1]);
			bufferY = (tileMap.sequences[tileMap.sequences[tileMap.sequences[tileMap.sequences[sequence]+frame]+tile]+2]);
			bufferX += offsetX;
			bufferY += offsetY;
			// extract current source material bitmapIndex
			short bitmapIndex = (tileMap.pairs[index][0]);
			short frameIndex = (tileMap.pairs[index][1]);
			// extract the frame's place on that bitmap
			short sourceX = (tileMap.frameTable[tileMap.frameTable[tileMap.frameTable[bitmapIndex]+frameIndex]+2]);
			short sourceY = (tileMap.frameTable[tileMap.frameTable[tileMap.frameTable[bitmapIndex]+frameIndex]+3]);
			// extract frame size
			short width = (tileMap.frameTable[tileMap.frameTable[tileMap.frameTable[bitmapIndex]+frameIndex]+4]);
			short height = (tileMap.frameTable[tileMap.frameTable[tileMap.frameTable[bitmapIndex]+frameIndex]+5]);
			// boundary checks
			if((bufferX < GameCanvas.screenWidth && bufferY < GameCanvas.screenHeight) && ((bufferX+width > 0) && (bufferY+height > 0)))
			{
				// prep transform bit settings for flip/rotation
				boolean isMirroredX = 
				((tileMap.sequences[tileMap.sequences[tileMap.sequences[tileMap.sequences[sequence]+frame]+tile]+3])&0x1)!=0;
				boolean isMirroredY = 
				((tileMap.sequences[tileMap.sequences[tileMap.sequences[tileMap.sequences[sequence]+frame]+tile]+3])&0x2)!=0;
				// draw the tile for this frame
				gc.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
				gc.clipRect(bufferX,bufferY,width,height);
				// Bit 1 of the flags maps to transform value 2 and bit 2 to value 1, since
				// drawRegion's mirror constants are numbered the other way round.
				gc.drawRegion(tileMap.frames[bitmapIndex],
				sourceX,sourceY,
				width,height,
				(isMirroredX?0x2:0)|(isMirroredY?0x1:0),
				bufferX,bufferY,Graphics.LEFT|Graphics.TOP);
			}
		}
	}
}

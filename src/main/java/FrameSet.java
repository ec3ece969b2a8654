/*
 * Loads one sprite set. resources[0] is a stream of counts and short tables, and resources[1] to
 * resources[frameCount] are the frame images. Images are decoded with Actor.palette and the
 * paletteSets row given by palette, or loaded as stored when palette is -1 or less. release drops
 * every reference and asks for a collection.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class FrameSet{
    public Image[] frames;

    public short[] frameTable;
    public int frameCount;
    public short[][] pairs;
    public short[] offsets;
    public short[] sequences;

    public FrameSet(int[] resources, int palette){
        DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadBytes(resources[0])));
        // A read error is swallowed and whatever was read is kept; with frameCount still 0, no
        // images are loaded.
        try{
            // frameCount comes first, and the two ints after it are skipped. Each table is then a
            // short length followed by that many shorts, with pairs taking two shorts per entry.
            frameCount = dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();

            // frame index
            frameTable = new short[dataStream.readShort()];
            for(int i = 0;i < frameTable.length;i++)
                frameTable[i] = dataStream.readShort();

            // frame sets
            pairs = new short[dataStream.readShort()][2];
            for(int i = 0;i < pairs.length;i++){
                pairs[i][0] = dataStream.readShort();
                pairs[i][1] = dataStream.readShort();
            }

            offsets = new short[dataStream.readShort()];
            for(int i = 0;i < offsets.length;i++)
                offsets[i] = dataStream.readShort();

            sequences = new short[dataStream.readShort()];
            for(int i = 0;i < sequences.length;i++)
                sequences[i] = dataStream.readShort();
        } catch(Exception e){

        }
        // Create frames
        frames = new Image[frameCount];
        for(int i = 0; i < frameCount; i++){
            if(palette > -1)
                frames[i] = GameCanvas.imageDecoder.decodeImage(ResourceLoader.loadBytes(resources[i + 1]), Actor.palette, Actor.paletteSets[palette]);
            else
                frames[i] = ResourceLoader.loadImage(resources[i + 1]);
        }
    }

    public final void release(){
        for(int i = 0;i < frames.length;i++) frames[i] = null;
        frames = null;
        for(int i = 0;i < pairs.length;i++) pairs[i] = null;
        pairs = null;
        frameTable = null;
        offsets = null;
        sequences = null;
        System.gc();
    }
}

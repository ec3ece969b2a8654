import javax.microedition.lcdui.Image;

/**
 Decodes image data with its colours swapped.
**/
public final class ImageDecoder
{
	/**
	 Decodes the image and replaces each colour of palette (r,g,b bytes) with the colour at the
	 same index of colours; where the palette holds a colour twice, its first index counts.
	**/
	public Image decodeImage(byte[] data, byte[][] palette, int[] colours)
	{
		Image image = Image.createImage(data,0,data.length);
		int w = image.getWidth(), h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb,0,w,0,0,w,h);
		for(int i = 0;i < rgb.length;i++)
			for(int p = 0;p < palette.length;p++)
				if((rgb[i] & 0xffffff) == ((palette[p][0] & 0xff) << 16 | (palette[p][1] & 0xff) << 8 | palette[p][2] & 0xff))
				{
					rgb[i] = rgb[i] & 0xff000000 | colours[p];
					break;
				}
		// true keeps each pixel's alpha.
		return Image.createRGBImage(rgb,w,h,true);
	}
}

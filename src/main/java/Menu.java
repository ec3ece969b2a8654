import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 A screen of the interface: a title, texts wrapped to the layout width and a list of items,
 one of them highlighted. The two characters \n in a text break its line.
**/
public final class Menu
{
	/** Alignment of the title: 0 left, 1 centre, 2 right (addText gives each text its own). **/
	private int align;
	/** Pixels between lines. **/
	private int gap;
	/** Background colour: an index of Actor.palette. **/
	private int background;
	private String title;
	private Image titleImage;
	private int titleStyle;
	/** Texts as added: {text, alignment, blank lines after, font style}. **/
	private final Vector texts = new Vector();
	/** Items ordered by position. **/
	private int[] items = new int[0];
	private int[] positions = new int[0];
	/** Laid out lines: {string, font, {x, y, alignment}}. **/
	private final Vector rows = new Vector();
	/** Top of each item row and its height. **/
	private int[] itemY = new int[0];
	private int itemHeight;
	/** Top of the title image. **/
	private int titleTop;
	private int width;
	private int selected;
	/** Item chosen by a pointer press, or -1. **/
	private int pressed = -1;

	public final void setStyle(int align, int gap, int background)
	{
		this.align = align;
		this.gap = gap;
		this.background = background;
	}

	public final void setTitle(String title, Image image, int fontStyle)
	{
		this.title = title;
		titleImage = image;
		titleStyle = fontStyle;
	}

	public final void addText(int align, int linesAfter, String text, int fontStyle)
	{
		texts.addElement(new Object[]{text, new Integer(align), new Integer(linesAfter), new Integer(fontStyle)});
	}

	/** Adds an item; update answers the position with the item, and the items stand in position order. **/
	public final void addItem(int item, int position)
	{
		int n = items.length, at = n;
		// The search goes back past larger positions only, so an equal position lands after those
		// already there. Positions {1,3} with 2 added give {1,2,3}.
		while(at > 0 && positions[at - 1] > position)
			at--;
		int[] newItems = new int[n + 1], newPositions = new int[n + 1];
		System.arraycopy(items,0,newItems,0,at);
		System.arraycopy(positions,0,newPositions,0,at);
		System.arraycopy(items,at,newItems,at + 1,n - at);
		System.arraycopy(positions,at,newPositions,at + 1,n - at);
		newItems[at] = item;
		newPositions[at] = position;
		items = newItems;
		positions = newPositions;
	}

	/** Wraps the texts to the width and centres the whole screen in the height. **/
	public final void layout(int w, int h)
	{
		width = w;
		rows.removeAllElements();
		int y = 0;
		if(titleImage != null)
			y += titleImage.getHeight() + gap;
		if(title != null)
			y = addLines(title,Font.getFont(Font.FACE_SYSTEM,titleStyle,Font.SIZE_LARGE),align,y) + gap;
		for(int i = 0;i < texts.size();i++)
		{
			Object[] text = (Object[])texts.elementAt(i);
			Font font = Font.getFont(Font.FACE_SYSTEM,((Integer)text[3]).intValue(),Font.SIZE_SMALL);
			y = addLines((String)text[0],font,((Integer)text[1]).intValue(),y);
			// Blank lines take the height of this text's font plus the gap.
			y += ((Integer)text[2]).intValue() * (font.getHeight() + gap);
		}
		// The item height is at least one line of the default font with the gap above and below.
		// It grows to fit the tallest item image.
		itemHeight = Font.getDefaultFont().getHeight() + 2 * gap;
		for(int i = 0;i < items.length;i++)
			if(ResourceLoader.itemImage[items[i]] != null)
				itemHeight = Math.max(itemHeight,ResourceLoader.itemImage[items[i]].getHeight() + 2 * gap);
		itemY = new int[items.length];
		for(int i = 0;i < items.length;i++)
		{
			itemY[i] = y;
			y += itemHeight + gap;
		}
		// centre vertically
		int shift = Math.max(0,(h - y) / 2);
		for(int i = 0;i < rows.size();i++)
			((int[])((Object[])rows.elementAt(i))[2])[1] += shift;
		for(int i = 0;i < itemY.length;i++)
			itemY[i] += shift;
		titleTop = shift;
	}

	private int addLines(String text, Font font, int align, int y)
	{
		// Anchor x is the left margin for alignment 0, the middle for 1 and the right margin for
		// 2. Width 240 gives 4, 120 and 236.
		int margin = 4, room = width - 2 * margin;
		// Using <= lets an empty text or a trailing two-character break make one blank row. end +
		// 2 skips both characters of the break.
		for(int start = 0, end;start <= text.length();start = end + 2)
		{
			if((end = text.indexOf("\\n",start)) < 0)
				end = text.length();
			String paragraph = text.substring(start,end);
			do
			{
				// longest run of whole words that fits
				int cut = paragraph.length();
				while(font.stringWidth(paragraph.substring(0,cut)) > room)
				{
					int space = paragraph.lastIndexOf(' ',cut - 1);
					// The cut moves back to the last space before it. With no space past index 0,
					// it drops one character at a time.
					cut = space > 0 ? space : cut - 1;
				}
				rows.addElement(new Object[]{paragraph.substring(0,cut), font,
					new int[]{margin + align * room / 2, y, align}});
				y += font.getHeight() + gap;
				// trim drops the space at the break, so the next row starts on a word.
				paragraph = paragraph.substring(cut).trim();
			}
			while(paragraph.length() > 0);
		}
		return y;
	}

	/** Starts the screen on its first item. **/
	public final void open()
	{
		selected = 0;
		pressed = -1;
	}

	/** UP and DOWN move the highlight, FIRE chooses; answers {position, item} for a chosen item, else null. **/
	public final int[] update(int key)
	{
		// A pointer press counts at the next update only, whatever the key. FIRE takes the
		// highlighted item instead.
		int chosen = pressed;
		pressed = -1;
		if(items.length == 0)
			return null;
		if(key == Canvas.UP)
			selected = (selected + items.length - 1) % items.length;
		else if(key == Canvas.DOWN)
			selected = (selected + 1) % items.length;
		else if(key == Canvas.FIRE)
			chosen = selected;
		if(chosen < 0)
			return null;
		return new int[]{positions[chosen], items[chosen]};
	}

	public final void paint(Graphics g, int x, int y)
	{
		byte[] rgb = Actor.palette[background];
		g.setColor(rgb[0] & 0xff,rgb[1] & 0xff,rgb[2] & 0xff);
		// This fills the whole layout height, not only the height the menu takes.
		g.fillRect(x,y,width,ResourceLoader.getLayoutHeight());
		int[] anchors = {Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT};
		if(titleImage != null)
			g.drawImage(titleImage,x + width / 2,y + titleTop,Graphics.HCENTER | Graphics.TOP);
		g.setColor(0xffffff);
		for(int i = 0;i < rows.size();i++)
		{
			Object[] row = (Object[])rows.elementAt(i);
			int[] at = (int[])row[2];
			g.setFont((Font)row[1]);
			g.drawString((String)row[0],x + at[0],y + at[1],anchors[at[2]] | Graphics.TOP);
		}
		g.setFont(Font.getDefaultFont());
		for(int i = 0;i < items.length;i++)
		{
			int item = items[i], top = y + itemY[i];
			// An item text of 0 means the item's own number is its text number.
			String label = ResourceLoader.getText(ResourceLoader.itemText[item] != 0 ? ResourceLoader.itemText[item] : item);
			Image image = ResourceLoader.itemImage[item];
			g.setColor(i == selected ? 0xffffff : 0x404040);
			g.fillRect(x + 8,top,width - 16,itemHeight);
			g.setColor(i == selected ? 0x000000 : 0xffffff);
			g.setFont(Font.getFont(Font.FACE_SYSTEM,ResourceLoader.itemFlags[item],Font.SIZE_MEDIUM));
			int labelX = x + width / 2;
			if(image != null)
			{
				g.drawImage(image,x + 12,top + gap,Graphics.LEFT | Graphics.TOP);
				// The label's centre moves right by half the image width.
				labelX += image.getWidth() / 2;
			}
			g.drawString(label,labelX,top + gap,Graphics.HCENTER | Graphics.TOP);
		}
	}

	/** A press on an item chooses it at the next update. **/
	public final void pointerPressed(int x, int y)
	{
		// y is in the menu's own coordinates, without the offset paint adds; x is not checked.
		for(int i = 0;i < items.length;i++)
			if(y >= itemY[i] && y < itemY[i] + itemHeight)
				pressed = i;
	}
}

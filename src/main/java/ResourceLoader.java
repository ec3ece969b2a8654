import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 Resources, texts, menu items, application properties and records, by number or name.
 A resource number n is the jar resource "/n"; texts come from "/texts.txt", one "n=text" a line.
**/
public final class ResourceLoader
{
	/** Texts by number, read on first use. **/
	private static Hashtable texts;
	/** Menu item definitions: text number, image and font style; a text of 0 is the item's own number. **/
	static final int[] itemText = new int[32];
	static final Image[] itemImage = new Image[32];
	static final int[] itemFlags = new int[32];
	/** True while a run of the game is going; the canvas follows it. **/
	static boolean running;

	public static byte[] loadBytes(int id)
	{
		// Resource 131072 is read from "/131072".
		return read("/" + id);
	}

	/** The bytes of a jar resource, or null. **/
	private static byte[] read(String path)
	{
		try
		{
			InputStream in = ResourceLoader.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// A missing resource gives a null stream, so read throws and the answer is null.
			for(int n;(n = in.read(buffer)) > 0;)
				out.write(buffer,0,n);
			in.close();
			return out.toByteArray();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static Image loadImage(int id)
	{
		byte[] data = loadBytes(id);
		// Unlike loadBytes, a missing resource throws here rather than answering null.
		return Image.createImage(data,0,data.length);
	}

	/** Application property "Trial-n" of the MIDlet, or null. **/
	public static String getProperty(int id)
	{
		// Property 10 is "Trial-10".
		return Midlet.getInstance().getAppProperty("Trial-" + id);
	}

	/** First record of the record store, or null when there is none. **/
	public static byte[] loadRecord(String name)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name,false);
			// Record ids start at 1, and only the first record is read.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static void saveRecord(String name, byte[] data, int length)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name,true);
			// The store is kept to one record, overwritten each time; failures are dropped.
			if(store.getNumRecords() > 0)
				store.setRecord(1,data,0,length);
			else
				store.addRecord(data,0,length);
			store.closeRecordStore();
		}
		catch(Exception e)
		{}
	}

	public static void setRunning(boolean run)
	{
		running = run;
	}

	/** Drops the item definitions made by defineItem. **/
	public static void reset()
	{
		for(int i = 0;i < itemText.length;i++)
		{
			itemText[i] = itemFlags[i] = 0;
			itemImage[i] = null;
		}
	}

	public static String getText(int id)
	{
		if(texts == null)
		{
			texts = new Hashtable();
			try
			{
				// The file is read once: if it is missing, the table stays empty and is not read
				// again. A line needs a number before '='. A number that does not parse ends the
				// reading there, keeping the lines before it. A later line for the same number
				// wins, and trim takes off a carriage return.
				String all = new String(read("/texts.txt"),"UTF-8");
				for(int start = 0, end;start < all.length();start = end + 1)
				{
					if((end = all.indexOf('\n',start)) < 0)
						end = all.length();
					String line = all.substring(start,end);
					int eq = line.indexOf('=');
					if(eq > 0)
						texts.put(new Integer(Integer.parseInt(line.substring(0,eq).trim())),line.substring(eq + 1).trim());
				}
			}
			catch(Exception e)
			{}
		}
		return (String)texts.get(new Integer(id));
	}

	/** Puts args[i] in place of each "{i}" of the pattern. **/
	public static String format(String pattern, String[] args)
	{
		for(int i = 0;i < args.length;i++)
		{
			String mark = "{" + i + "}";
			int at;
			// Every occurrence is replaced: "{0} of {1}" with 3 and 5 gives "3 of 5".
			while((at = pattern.indexOf(mark)) >= 0)
				pattern = pattern.substring(0,at) + args[i] + pattern.substring(at + mark.length());
		}
		return pattern;
	}

	/** Gives a menu item the label of a text, an image drawn before it (or null) and a font style. **/
	public static void defineItem(int item, int text, Image image, int flags)
	{
		// item must be from 0 to 31.
		itemText[item] = text;
		itemImage[item] = image;
		itemFlags[item] = flags;
	}

	public static int getLayoutWidth()
	{
		return GameCanvas.screenWidth;
	}

	public static int getLayoutHeight()
	{
		return GameCanvas.screenHeight;
	}
}

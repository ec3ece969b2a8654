import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Starts the real Midlet in MicroEmulator's headless launcher, in this JVM, and drives its canvas. **/
final class Emulator
{
	/** Launches the Midlet with these application properties ("Name: value" lines) and waits for its canvas. **/
	static GameCanvas launch(String properties) throws Exception
	{
		// The old Midlet's loop is stopped first, and the wait below tells the new instance apart
		// from it.
		final Midlet old = Midlet.getInstance();
		if(old != null)
			old.destroyApp(true);
		File jad = File.createTempFile("test",".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		// Each property line must end in a newline.
		out.write("MIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\nMIDlet-1: Game, , Midlet\n" + properties);
		out.close();
		// The system class loader lets the test read the same statics the MIDlet uses. Record
		// stores are kept in memory.
		Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory", "--logCallLocation", "false",
			"--propertiesjad", jad.getPath(), "Midlet"});
		waitFor(() -> Midlet.getInstance() != old && Midlet.getInstance().canvas != null);
		return Midlet.getInstance().canvas;
	}

	/** Presses the key of a game action, or a key code, and waits for the loop to take it. **/
	static void press(GameCanvas canvas, int actionOrCode)
	{
		// Game actions are below 0x20, and key codes such as KEY_NUM0 are not. 150 ms is three 50
		// ms turns.
		canvas.keyPressed(actionOrCode < 0x20 ? canvas.getKeyCode(actionOrCode) : actionOrCode);
		pause(150);
	}

	static void waitFor(BooleanSupplier condition)
	{
		// This polls every 20 ms for up to 10 s.
		for(long end = System.currentTimeMillis() + 10000;!condition.getAsBoolean();pause(20))
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
	}

	static void pause(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{}
	}
}

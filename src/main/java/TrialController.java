import javax.microedition.lcdui.Graphics;

/**
 A layer of the interface that helps show a branded opening screen and two tiers
 of trial screens: ie start/re-start screens. Used in demonstration versions of
 the software which need to expose branding and/or limit demonstration use.
**/
public final class TrialController implements Runnable
{
	/** Current operating state. **/
	private int state;
	/** Collection of interface screens. **/
	private Menu[] menus;
	/** Active interface screen. **/
	private Menu activeLayer;
	/** Time elapsed this demo run. **/
	private int elapsed;
	/** Time limit on a single demo run; the configured seconds times 1000. **/
	private int timeLimit;
	/** Flag for ticking down demo run timer. **/
	private boolean timing;
	/** Number of demo runs started (a previous run in progress counts). **/
	private int runCount;
	/** Demo run maximum number; 0 is no limit. **/
	private int maxRuns;
	/** URL for menu link option. **/
	private String linkUrl;
	/** Flag for menu if link is active. **/
	private boolean linkEnabled;
	/** Flag for if this module is active, or responses can be ignored. **/
	private boolean enabled;
	
	/**
	 Initialize the trial management subsystem.
	 Note: the trial link URL is required to turn on trial mode, and all other
	 trial features are optional. The special value "nolink" keeps trial mode
	 on but hides the link option.
	**/
	public TrialController()
	{
		byte[] array;
		String cfg;
		
		// read configuration info if available
		cfg = ResourceLoader.getProperty(10);
		linkUrl = cfg;
		enabled = (cfg!=null);
		// A missing configuration value also leaves the link enabled, but then enabled is false
		// and no menu is ever built.
		linkEnabled = !"nolink".equals(cfg);
		
		// read (if available) the time limit per run
		if((cfg = ResourceLoader.getProperty(11)) != null)
			timeLimit = Integer.parseInt(cfg) * 1000;
		
		// read (if available) the number of trial runs allowed to be started
		if((cfg = ResourceLoader.getProperty(12)) != null)
		{
			// A maxRuns of 0 skips the counter entirely, so the stored run count is neither read
			// nor advanced and the run limit never applies.
			if(0!=(maxRuns = Integer.parseInt(cfg)))
			{
				if((array = ResourceLoader.loadRecord("pc")) != null)
					runCount = array[0];
				else
					array = new byte[1];
				// The count is advanced and saved before any run starts, so merely launching the
				// program uses up a run; on the first launch with no record it becomes 1.
				runCount++;
				// The count is stored in a single signed byte, so past 127 runs the saved value
				// wraps to a negative number on the next read.
				array[0] = (byte)runCount;
				ResourceLoader.saveRecord("pc",array,1);
				// With maxRuns 3, the fourth launch reads 3, saves 4 and opens on the state 1
				// screen.
				if(runCount > maxRuns)
					state = 1;
			}
		}
	}
	
	/** Handles an event code meant for the trial mode; returns true if it was consumed. **/
	public final boolean handleKey(int code)
	{
		if(!enabled)
			return false;
		if(code == 2)
		{
			ResourceLoader.setRunning(false);
			// Restores the opening screen for this launch, or the limit screen when the saved
			// count is already past the maximum.
			if(runCount > maxRuns)
				state = 1;
			else
				state = 0;
			return true;
		}
		else if(code == 4)
		{
			timing = false;
			state = 2;
			return true;
		}
		return false;
	}
	
	/**
	 Interface update request passed to the active interface screen.
	 @return 0==no action, 2==trial mode off, 3==exit, 4==start run
	**/
	public final int updateMenu(int keyCode)
	{
		if(!enabled)
			return 2;
		int result;
		int[] action;
		
		result = 0; // default
		if(menus == null)
			buildMenus();
		// Opening a new screen consumes this call, so the key code passed along with a state
		// change is never given to the menu.
		if(activeLayer==null || activeLayer != menus[state])
		{
			activeLayer = menus[state];
			activeLayer.open();
		}
		else
		{
			if((action=activeLayer.update(keyCode)) != null)
			{
				if(action[1] == 1)
				{
					timing = true;
					result = 4;
				}
				else if(action[1] == 24) // trial link
				{
					Midlet.openLink(linkUrl);
					result = 3;
				}
				else if(action[1] == 5) // restart
				{
					timing = true;
					result = 4;
				}
				else if(action[1] == 6) // exit
					result = 3;
			}
		}
		// Any action resets the state and drops the menus, so the next call rebuilds them from the
		// current run count and state 0.
		if(result!=0)
		{
			state = 0;
			ResourceLoader.reset();
			activeLayer = null;
			menus = null; // rebuilt on next use
		}
		if(result == 3) // exit
		{
			try
			{
				Midlet.getInstance().destroyApp(false);
			}
			catch(Exception e)
			{}
		}
		return result;
	}
	
	/**
	 Display request for the active menu.
	**/
	public final void paint(Graphics gc)
	{
		if(!enabled)
			return;
		if(activeLayer != null)
			activeLayer.paint(gc,0,0);
	}
	
	/**
	 Pointer press request for the active menu.
	**/
	public final void handlePointer(int x, int y)
	{
		if(!enabled)
			return;
		if(activeLayer != null)
			activeLayer.pointerPressed(x,y);
	}
	
	/**
	 Empty, here for interface compatibility.
	**/
	public final void run()
	{
	}
	
	/**
	 Initialize the menu screens used by the trial management module.
	**/
	private void buildMenus()
	{
		String summary;
		String summaryNonTrial;
		String summaryTrialAborted;
		
		summary = ResourceLoader.getText(149);
		if(maxRuns > 0)
		{
			summary += "\\n";
			// Shows runs remaining including the current one; with maxRuns 3 and runCount 1 this
			// reads 3.
			summary += ResourceLoader.format(ResourceLoader.getText(152),new String[]{""+(maxRuns-(runCount)+1)});
			if(runCount > maxRuns)
				summaryNonTrial = ResourceLoader.getText(151);
			else
				summaryNonTrial = ResourceLoader.getText(150);
		}
		else
			summaryNonTrial = ResourceLoader.getText(150);
		if(linkEnabled)
		{
			// The link item is defined here, before any menu adds item 24.
			ResourceLoader.defineItem(24,147,null,0);
			summaryTrialAborted = summaryNonTrial+"\\n"+ResourceLoader.getText(153);
			summaryNonTrial = ResourceLoader.getText(156);
		}
		else
		{
			summaryTrialAborted = summaryNonTrial+"\\n"+ResourceLoader.getText(154);
			summaryNonTrial = ResourceLoader.getText(154);
		}

		Menu menu;
		menus = new Menu[3];
		
		// state 0 menu
		menus[0] = menu = Midlet.getInstance().createMenu();
		menu.setStyle(1,2,0);
		menu.setTitle(ResourceLoader.getText(148),null,1);
		menu.addText(1,1,summary,0);
		menu.addItem(1,0);
		menu.layout(ResourceLoader.getLayoutWidth(),
		ResourceLoader.getLayoutHeight());
		
		// state 1 menu
		menus[1] = menu = Midlet.getInstance().createMenu();
		menu.setStyle(1,2,0);
		menu.setTitle(ResourceLoader.getText(148),null,1);
		menu.addText(1,1,summaryTrialAborted,0);
		if(linkEnabled)
			menu.addItem(24,0);
		menu.addItem(6,1);
		menu.layout(ResourceLoader.getLayoutWidth(),
		ResourceLoader.getLayoutHeight());
		
		// state 2 menu
		menus[2] = menu = Midlet.getInstance().createMenu();
		menu.setStyle(1,2,0);
		menu.setTitle(ResourceLoader.getText(148),null,1);
		menu.addText(1,1,summaryNonTrial,0);
		if(linkEnabled)
			menu.addItem(24,0);
		// Once the run limit is exceeded the state 2 screen offers exit instead of restart.
		if(runCount > maxRuns)
			menu.addItem(6,1);
		else
			menu.addItem(5,1);
		menu.layout(ResourceLoader.getLayoutWidth(),
		ResourceLoader.getLayoutHeight());
	}
	
	/**
	 Advances the run timer; ends the run once the time limit is passed.
	**/
	public final void advanceTimer(int ticks)
	{
		// A time limit of 0 means runs are untimed; elapsed is never cleared here, so it
		// accumulates across runs.
		if(timing && (timeLimit!=0))
		{
			elapsed += ticks;
			// Units match timeLimit only if ticks are in milliseconds, since the limit is stored
			// as seconds times 1000.
			if(elapsed > timeLimit)
			{
				state = 1;
				timing = false;
				Midlet.getInstance().showScreen(5);
			}
		}
	}
	
	/**
	 Trial label text, or null when trial mode is off.
	**/
	public final String getLabel()
	{
		if(!enabled)
			return null;
		return ResourceLoader.getText(155);
	}
}

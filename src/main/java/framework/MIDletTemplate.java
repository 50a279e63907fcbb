/*
 * Builds a MIDlet around a Game state manager. The constructor publishes the instance, registers
 * an error state, runs the subclass init(), and then shows and repaints the manager. startApp
 * starts the manager; destroyApp stops it, runs cleanup() and signals destruction.
 */
package framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ErrorScreen;
import unnamed.Game;

public abstract class MIDletTemplate extends MIDlet
{
	public Display     display;
	public Game        stateManager;
    public static MIDletTemplate midlet;
	
	public MIDletTemplate()
	{
        midlet = this;
		display = Display.getDisplay(this);
		stateManager = new Game();
		
		addErrorState();
		
		// initialize the game
		init();
		
		display.setCurrent(stateManager);
		stateManager.repaint();
	}
	
	private void addErrorState()
	{
		stateManager.registerState(new ErrorScreen("ErrorAppState", stateManager));
	}
	
	public abstract void init();
	public void cleanup() {}
	
	public final void startApp()
	{
		stateManager.start();
	}
	
	public final void pauseApp() {}
	
	public final void destroyApp(boolean unconditional)
	{
		stateManager.stop();
		cleanup();
		notifyDestroyed();
	}
}

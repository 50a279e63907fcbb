/*
 * Runs a full-screen game loop on its own thread that drives one active Screen at a time, calling
 * its update, tick and paint each frame and then flushing the canvas. Screens are registered by
 * name, and a switch requested with setStateWithParam is only queued; the loop applies it before
 * the next frame, except the very first switch, which is entered at once. Suspension stops frames
 * and resets the frame clock so a pause is never counted as elapsed time. Key presses pass through
 * a sliding-window cheat detector and a music toggle before reaching the active screen.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import root.BuddyRacingMIDlet;

public final class Game
extends GameCanvas
implements Runnable {

	/* Game state management. */
	public long elapsedTime;
	public long frameCount;
	/**
	 * Loop thread; start replaces it only after the previous loop has set finished.
	 */
	private Thread gameThread;

	/**
	 * Polled once per loop pass; when set, the loop ends and sets finished.
	 */
	private boolean stopRequested;
	public boolean finished;
	private boolean suspended;
	/**
	 * -1 marks that the next pass should only record the clock, so the gap since a state switch or
	 * suspension never reaches frameDelta.
	 */
	private long lastTickTime;
	private int frameDelta;

	/* States. */
	private Hashtable states;
	private Screen currentState;
	/**
	 * Pending switch, consumed and cleared by enterState; non-null means the loop must switch
	 * before drawing.
	 */
	public Screen nextState;
	private Object nextParam;

	/* Graphics. */
	public Graphics graphics;

	/**
	 * Set by showNotify and consumed by the loop after onUpdate, so the current track restarts on
	 * the game thread.
	 */
	private boolean needsResume = false;

	public Game() {
		super(false);
		setFullScreenMode(true);

		/* Initialize data. */
		states = new Hashtable();
		// Maps a key sequence to a cheat id; id 0 is the sequence that toggles cheat mode.
		cheatCodes = new Hashtable();
		cheatToggle=false;
	}

	/* ::: FLOW MANAGEMENT ::: */

	public final void start() {
		/* Start the game. */
		stopRequested = false;
		suspended = false;

		/* Install the thread for the game loop. */
		if(finished || gameThread == null) {
			// A new loop thread is made only if none exists yet or the last one has left its loop;
			// otherwise only the flags above are cleared.
			finished = false;
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Busy-waits in 50 ms steps until run leaves its loop and sets finished.
	 */
	public final void stop() {
		/* Tell the game to stop. */
		stopRequested = true;

		/* Wait for it to stop. */
		while(!finished)
			sleep(50);
	}

	public final void registerState(Screen state) {
		// Duplicate names are rejected rather than replacing the earlier screen.
		if(states.containsKey(state.name)) {
			throw new RuntimeException(":: " + "State with name " +
						   state.name +
						   " has already been registered.");
		}

		states.put(state.name, state);
	}

	public final void setStateWithParam(String name, Object param) {
		// An unknown name becomes a switch to the error screen, with the missing name as its
		// message.
		if(!states.containsKey(name)) {
			setStateWithParam("ErrorAppState", "Error: There's no such\n" + "state as " +
					  name + ".");
			return;
		}

		nextState = (Screen)states.get(name);
		nextParam = param;

		// With no active screen, the switch happens now; otherwise the loop applies it.
		if(currentState == null)
			enterState(nextState, param);
	}

	public final void setState(String name) {
		setStateWithParam(name, null);
	}

	public final void run() {
		finished = false;
		graphics = getGraphics();
		// Clip is fixed at 176x208 and is set again on every pass.
		graphics.setClip(0, 0,176,208);
		while(!stopRequested) {
			try {
			graphics.setClip(0, 0,176,208);
				// Repeats because onActivate may itself queue another state, so chained switches
				// all finish before a frame runs.
				if(nextState != null) {
					do
						enterState(nextState, nextParam);
					while(nextState != null);
				}

				if(!suspended) {
					long currentTime = System.currentTimeMillis();

					// Example: resumed at t=6000 after a pause from t=1000; this pass only stores
					// 6000, and the next at 6030 yields a frameDelta of 30 rather than 5030.
					if(lastTickTime == -1L) {
						lastTickTime = currentTime;
						continue;
					}

					frameDelta = (int)(currentTime - lastTickTime);
					elapsedTime += frameDelta;
					lastTickTime = currentTime;

					// Order per frame: onUpdate, pending music restart, onTick with the measured
					// delta, onPaint, then flush.
					currentState.onUpdate();

					if(needsResume) {
						BuddyRacingMIDlet.trackData.playTrack(BuddyRacingMIDlet.trackData.currentTrack);
						needsResume = false;
					}

					currentState.onTick(frameDelta);
					currentState.onPaint(graphics);
					frameCount++;

					flushGraphics();
					Thread.yield();
				}
				else
				    sleep(50);
			} catch (Exception e){	e.printStackTrace();	setStateWithParam("ErrorAppState", e.toString());}
		}
		finished = true;
	}

	public final void setSuspended(boolean suspended) {
		this.suspended = suspended;
		if(suspended)
			lastTickTime = -1L;
	}

	/**
	 * Pending fields are cleared before onActivate so that any switch it queues is seen by the
	 * loop; a false return with nothing queued falls back to the error screen.
	 */
	private void enterState(Screen state, Object param) {
		if(currentState != null)
			currentState.onDeactivate();

		nextState = null;
		nextParam = null;
		currentState = state;

		if(!currentState.onActivate(param) && nextState == null) {
			setStateWithParam("ErrorAppState", "Unknown error.\n" +
					  "Have you forgotten\n" +
					  "to request error state\n" +
					  "after failed initialization?");
		}

		// Restarts frame timing so the time spent activating the screen is not counted.
		lastTickTime = -1L;
	}

	public final void keyPressed(int keyCode) {
		/* ::: CHEAT MODE ::: */

		if(cheatListener != null) {
			/* Regulate cheat buffer. */
			if(keyCount < keyBuffer.length())
				keyBuffer.set(keyCount++, keyCode);
			else {
				keyBuffer.shiftLeft();
				keyBuffer.set(keyCount - 1, keyCode);
			}

			/* Read cheat code. */
			keyBuffer.toText().toString();

			/* If cheat mode is active, activate a cheat to which
			 * pressed keys match generating cheat code. */
			if(cheatCodes.containsKey(keyBuffer)) {
				int cheatID = ((Integer)cheatCodes.get(keyBuffer)).intValue();

				/* Toggle cheats. */
				if(cheatID == 0)
					cheatToggle = !cheatToggle;

				/* If cheat toggle is active, or locking sequence entered,
				 * activate cheat. */
				if(cheatToggle || cheatID == 0) {
					cheatListener.setTracksLocked(cheatID);

					/* Reset cheat system. */
					keyCount = 0;
					keyBuffer.fill(0);
				}
			}
		}

		if(keyCode == Canvas.KEY_STAR && !suspended) {
			// Star flips music unless a resumable race is paused; turning it on plays track -1
			// when the screen's state is 0 and the menu track otherwise.
			if( !(BuddyRacingMIDlet.race.resumable) || !BuddyRacingMIDlet.trackData.paused ) {
				/* Turn music on / off. */
				BuddyRacingMIDlet.trackData.musicEnabled = !BuddyRacingMIDlet.trackData.musicEnabled;
				if(!BuddyRacingMIDlet.trackData.musicEnabled) {
				    MusicPlayer.stop();
				}
				else {
					if(currentState.state == 0)
						BuddyRacingMIDlet.trackData.playTrack(-1);
				        else
						BuddyRacingMIDlet.trackData.playTrack(BuddyRacingMIDlet.trackData.menuTrack);
				}
			}
		}

		// Every key reaches the active screen after cheat and music handling.
		currentState.onKey(keyCode);
	}

	public final void keyReleased(int keyCode) {

	}

	/* ::: SYSTEM INTERACTION ::: */

	public final void showNotify() {
		// Only when suspended: resumes the screen, then either queues a music restart for the loop
		// or keeps music stopped while paused.
		if(suspended) {
			currentState.setSuspended(false);

			if(!BuddyRacingMIDlet.trackData.paused)
				needsResume = true;
			else MusicPlayer.stop();
		}

		graphics = getGraphics();
	}

	public final void hideNotify() {
		// Progress is saved and all music released before the screen is suspended.
		BuddyRacingMIDlet.trackData.saveGame();

		MusicPlayer.stop();
		MusicPlayer.releaseAll();
		currentState.setSuspended(true);

		graphics = getGraphics();
	}

	/* ::: CHEAT MODE ::: */

	public final void registerCheat(KeySet keysCheatMode,
					TrackSelectScreen raceSetupScreen) {
		if(keysCheatMode.length() == 0) {
			setStateWithParam("ErrorAppState",
					  "keysCheatMode must\n" +
					  "be at least 1\n" +
					  "keycode long.");
			return;
		}

		// The key window takes the toggle sequence's length and starts empty.
		int keys[] = new int[keysCheatMode.length()];

		keyBuffer = new KeySet(keys);
		keyCount = 0;

		keyBuffer.toText().toString();
		cheatToggle = false;
		cheatListener = raceSetupScreen;

		// Registering stores the toggle sequence under the reserved id 0 and enables detection.
		cheatCodes.put(keysCheatMode, new Integer(0));
	}

	public final void addCheatCode(KeySet keysCheat, int itemID) {
		// Id 0 is reserved for the toggle sequence.
		if(itemID == 0) {
			setStateWithParam("ErrorAppState", "Error: cheatID\n" +
					  "cannot be equal 0!");
			return;
		}

		if(cheatCodes.containsKey(keysCheat)) {
			setStateWithParam("ErrorAppState", "Error: given cheat\n" +
					  "keys sequence already\n" +
					  "exists!");
			return;
		}

		cheatCodes.put(keysCheat, new Integer(itemID));
	}

	private void sleep(int millis)  {
		try  {
			// Interruption is ignored; the wait simply ends early.
			Thread.sleep(millis);
		}  catch (InterruptedException e) { }
	}

	/* ::: CHEAT MODE ::: */

	public boolean cheatToggle;
	private Hashtable cheatCodes;

	/**
	 * Null until registerCheat runs, which keeps cheat detection off in keyPressed.
	 */
	private TrackSelectScreen cheatListener;

	private KeySet keyBuffer;
	/**
	 * Number of slots filled so far; it stays at the window length once the window has filled.
	 */
	private int keyCount;
}

/*
 * Builds the main menu as a grid of six text entries plus two soft-key controls, and routes each
 * selection to a named state through manager. Each activation shows or hides the Continue entry
 * from race.resumable, shifts the entries' text rows to match, and restarts the menu music only
 * when another track is playing. Key -6 selects the focused entry, key -7 shuts the application
 * down, and every key is then passed on to the menu. The title is drawn separately over the menu
 * at a position computed once in the constructor.
 */
package unnamed;

import framework.MIDletTemplate;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

public final class MainMenuState extends Screen implements ScreenListener {
	/**
	 * Index returned by addText for Continue, kept so onActivate can show, hide and focus that
	 * entry.
	 */
	private short continueItemIndex;
	private short lineHeight;
	private short charWidth;
	private Menu menu;
	private WrappingTextRenderer font;
	private short titleY;
	private short titleX;
	/**
	 * True while the six text entries are shifted up one lineHeight to close the gap left by a
	 * hidden Continue entry; it stops the shift from being applied twice.
	 */
	private boolean scrolled;

	public MainMenuState(String name, Game game) {
		super(name, game);
		// Centres the title on (88, 17) by subtracting half its size; for example, a title advance
		// width of 80 gives titleX = 88 - 40 = 48.
		titleY = 17;
		titleX = 88;
		titleY -= TextRenderer.getInstance().heightFor(1) >> 1;
		titleX -= TextRenderer.getInstance().advanceWidth(Strings.gameTitle.length()) >> 1;
		scrolled = false;
		buildMenu();
	}

	private void buildMenu() {
		font = WrappingTextRenderer.getInstance();
		lineHeight = (short)font.textHeight(1);
		charWidth = (short)font.textWidth(1);
		// A 12-character-wide middle column holds the entry texts.
		short[] columns = new short[] {
			-1, (short)(12 * charWidth), -1
		};
		// Row 0 uses the title height and the six lineHeight rows hold the entries; the last row
		// (index 9) holds the two soft-key controls.
		short[] rows = new short[] {
			(short)TrackData.titleRowHeight, -1, lineHeight, lineHeight, lineHeight,
			lineHeight, lineHeight, lineHeight, -1, lineHeight
		};
		menu = Menu.create((short)8, rows, columns, 176, 208, (byte)1, (byte)0);
		menu.listener = this;
		// onItemSelected maps control indexes 0 to 5 to New race, Continue, High scores, Options,
		// Help and About, the same order as these calls, so reordering them changes which state an
		// entry opens.
		menu.addText(4, 0, 3, 1, null, Strings.newRaceLabel);
		continueItemIndex = (short)menu.addText(4, 5, 2, 1, null, Strings.continueLabel);
		menu.addText(4, 1, 4, 1, null, Strings.highScoresLabel);
		menu.addText(4, 2, 5, 1, null, Strings.optionsLabel);
		menu.addText(4, 3, 6, 1, null, Strings.helpLabel);
		menu.addText(4, 4, 7, 1, null, Strings.aboutLabel);
		// The Exit and Select soft-key labels share row 9; the only difference between the two
		// calls is the sixth argument, 2 versus 0.
		int control = menu.addControl(2, 0, 0, -1, 9, 2, 36, 36, null,
			Strings.exitLabel, 0, 0);
		menu.setControlFonts(control, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED",
			"FONT_HIGHLIGHTED");
		control = menu.addControl(2, 0, 0, -1, 9, 0, 33, 33, null,
			Strings.selectLabel, 0, 0);
		menu.setControlFonts(control, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED",
			"FONT_HIGHLIGHTED");
	}

	public boolean onActivate(Object param) {
		font.setOffset(0, 0);
		// The continue entry is usable only while a race can be resumed; with a non-null param, the old
		// item is deselected first so only one item is marked selected.
		if (BuddyRacingMIDlet.race.resumable) {
			menu.controls[continueItemIndex].visible = true;
			menu.controls[continueItemIndex].focusOrder = 5;
			if (param != null) {
				menu.controls[menu.focusIndex].fontIndex = 0;
				menu.controls[continueItemIndex].fontIndex = 1;
				menu.focusIndex = continueItemIndex;
			}
		} else if (menu.focusIndex == continueItemIndex) {
			menu.controls[continueItemIndex].visible = false;
			menu.controls[continueItemIndex].focusOrder = -1;
			menu.focusIndex = 0;
			menu.controls[menu.focusIndex].fontIndex = 1;
		} else {
			menu.controls[continueItemIndex].visible = false;
			menu.controls[continueItemIndex].focusOrder = -1;
		}
		// Comparing tracks first keeps the menu music running uninterrupted when the player
		// returns from a submenu.
		if (BuddyRacingMIDlet.trackData.currentTrack != BuddyRacingMIDlet.trackData.menuTrack) {
			BuddyRacingMIDlet.trackData.playTrack(BuddyRacingMIDlet.trackData.menuTrack);
		}
		// shift the first rows when the continue item appears or disappears
		if (menu.controls[continueItemIndex].visible && scrolled) {
			for (int m = 0; m < 6; m++) {
				menu.controls[m].textY += lineHeight;
			}
			scrolled = false;
		} else if (!menu.controls[continueItemIndex].visible && !scrolled) {
			for (int n = 0; n < 6; n++) {
				menu.controls[n].textY -= lineHeight;
			}
			scrolled = true;
		}
		return true;

	}

	public void onPaint(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, Graphics.LEFT | Graphics.TOP);
		menu.draw(g);
		TextRenderer.getInstance().drawText(g, titleX, titleY, Strings.gameTitle);
	}

	/**
	 * Index 1 starts GameState only while a race can be resumed; index 0 then goes through StateRestart
	 * with the overwrite warning instead of going straight to NameEnterState.
	 */
	public void onItemSelected(int menuId, int controlIndex) {
		// Without a resumable race, index 1 does nothing; because this test is not part of the
		// else-if chain below, the chain is still checked, but no branch there matches 1.
		if (controlIndex == 1 && BuddyRacingMIDlet.race.resumable) {
			font.setFontByName("FONT_NORMAL");
			manager.setState("GameState");
		}
		if (controlIndex == 0) {
			if (BuddyRacingMIDlet.race.resumable) {
				// The three arguments passed to StateRestart are a return state, a state to
				// continue to, and the warning text.
				StringBuffer[] confirmArgs = new StringBuffer[3];
				confirmArgs[0] = new StringBuffer("Menu");
				confirmArgs[1] = new StringBuffer("NameEnterState");
				confirmArgs[2] = Strings.overwriteWarning;
				manager.setStateWithParam("StateRestart", confirmArgs);
			} else {
				manager.setState("NameEnterState");
			}
		} else if (controlIndex == 2) {
			manager.setState("HighScores");
		} else if (controlIndex == 3) {
			manager.setState("Options");
		} else if (controlIndex == 4) {
			manager.setState("Help");
		} else if (controlIndex == 5) {
			manager.setState("About");
		}
	}

	public void onKey(int keyCode) {
		if (keyCode == -6) {
			// Select acts on whichever entry has focus, and the key still reaches menu.handleKey
			// below.
			onItemSelected(menu.id, menu.focusIndex);
		} else if (keyCode == -7) {
			// The text renderer and music are released before shutting down.
			WrappingTextRenderer.releaseInstance();
			MusicPlayer.stop();
			// destroyApp waits for the game loop, whose flushGraphics may wait for this key thread,
			// so it runs on a thread of its own.
			new Thread() {
				public void run() {
					((MIDletTemplate) BuddyRacingMIDlet.midlet).destroyApp(false);
				}
			}.start();
		}
		menu.handleKey(keyCode);
	}

	public void setSuspended(boolean suspended) {
		super.setSuspended(suspended);
	}
}

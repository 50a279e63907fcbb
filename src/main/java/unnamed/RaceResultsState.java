/*
 * Shows the race results: four standings rows, a lap-time row and a race-time row, trophy icons
 * for new records, and two soft-key controls. buildResults lays out the menu once; each onActivate
 * ranks the cars, rewrites the row texts, may unlock the next stage and divert to BlockInfoState,
 * then records best times and saves. saveDue links two activations: a diverted activation sets it
 * false, and when this state is activated again the music is not restarted, the next stage is
 * already unlocked so there is no second diversion, and the high-score update and save run. onKey
 * chooses the stage for TrackSelect (-6) or restarts the current stage in GameState (-7).
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.BuddyRacingMIDlet;

public final class RaceResultsState extends Screen implements ScreenListener {
	private Menu menu;
	private short menuId;
	private short playerIndex = 0;
	/**
	 * False only between a diversion to BlockInfoState and the next activation; see the overview.
	 */
	private boolean saveDue = true;
	private short raceTimeItem;
	private short lapTimeItem;
	/**
	 * Car index shown on each of the four standings rows, in finishing order.
	 */
	private short[] sortedOrder = new short[4];
	private short[] rowItems = new short[4];
	/**
	 * Entries 0 to 3 hold the standings row texts; entries 4 and 5 hold the two time texts.
	 */
	private StringBuffer[] rowTexts;
	private short defaultLetter = 1;
	private short[] letterIndices;
	private int titleX;
	private int titleY;
	private short rowSpacing;
	private int[] rankings;
	private StringBuffer[] timeTexts;
	private int closeItem;
	/**
	 * Row of the non-AI car in sortedOrder, or -1 while the row loop has not reached it yet.
	 */
	private int playerRow;
	private boolean showLapTrophy;
	private boolean showRaceTrophy;
	private Image trophyImage;

	public RaceResultsState(String name, Game game) {
		super(name, game);
		// Same centring about (88, 17) as the main menu title, here using the results label.
		titleX = 88;
		titleY = 17;
		titleX -= TextRenderer.getInstance().advanceWidth(Strings.resultsLabel.length()) >> 1;
		titleY -= TextRenderer.getInstance().heightFor(1) >> 1;
		timeTexts = new StringBuffer[4];
		showLapTrophy = false;
		showRaceTrophy = false;
		WrappingTextRenderer font = WrappingTextRenderer.getInstance();
		font.setFontByName("FONT_NORMAL");
		rowSpacing = (short)font.textHeight(1);
		for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
			timeTexts[playerIndex] = new StringBuffer("00:00");
		}
		letterIndices = new short[4];
		// Maps each of the first four initials characters to its index in charset, so
		// playerInitials needs at least four characters; characters not found keep index 0, and
		// the last match wins.
		if (BuddyRacingMIDlet.trackData.playerInitials != null) {
			for (int charIndex = 0; charIndex < BuddyRacingMIDlet.charset.length; charIndex++) {
				for (int charSlot = 0; charSlot < 4; charSlot++) {
					if (BuddyRacingMIDlet.trackData.playerInitials.charAt(charSlot) ==
						BuddyRacingMIDlet.charset[charIndex]) letterIndices[charSlot] = (short)charIndex;
				}
			}
		} else {
			// Without initials, all four slots use defaultLetter (1).
			letterIndices[0] = defaultLetter;
			letterIndices[1] = defaultLetter;
			letterIndices[2] = defaultLetter;
			letterIndices[3] = defaultLetter;
		}
		buildResults();
		try {
			// If loading fails, the stack trace is printed and trophyImage stays null.
			trophyImage = Image.createImage("/puchar.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void buildResults() {
		rowTexts = new StringBuffer[6];
		// This starting order is replaced by onActivate, which rebuilds sortedOrder from rankings
		// before anything is shown.
		for (int slot = 0; slot < 4; slot++) {
			sortedOrder[slot] = (short)slot;
		}
		for (int r = 0; r < 4; r++) {
			for (int rm = 0; rm < r; rm++) {
				if (BuddyRacingMIDlet.race.cars[r].finishTime > BuddyRacingMIDlet.race.cars[rm].finishTime) {
					short swap = sortedOrder[r];
					sortedOrder[r] = sortedOrder[rm];
					sortedOrder[rm] = swap;
				}
			}
		}
		for (int row = 0; row < 4; row++) {
			// Placeholder texts; onActivate replaces them with position, colour name or initials,
			// and time.
			rowTexts[row] = new StringBuffer(row + " " + "yellow" + "  00:00");
		}
		rowTexts[4] = new StringBuffer("00:00");
		rowTexts[5] = new StringBuffer("00:00");
		// The 15 rows are used as follows: standings in rows 2 to 5, lap label and value in rows 7
		// and 8, race label and value in rows 10 and 11, soft keys in row 14; the rows of height 1
		// and 3 are spacers.
		short[] rows = new short[] {
			(short)TrackData.titleRowHeight, (short)(1 + TrackData.gapRowHeight), (short)(rowSpacing - 4),
			rowSpacing, rowSpacing, rowSpacing, 1, rowSpacing, rowSpacing, 1, rowSpacing, rowSpacing, 3,
			rowSpacing, -1
		};
		short[] columns = new short[] {-1};
		menu = Menu.create((short)10, rows, columns, 176, 208, (byte)1, (byte)0);
		menuId = (short)menu.id;
		rowItems[0] = (short)menu.addControl(2, 0, 0, -1, 2, 0, 18, 18, null, rowTexts[0], 10, 0);
		rowItems[1] = (short)menu.addControl(2, 0, 0, -1, 3, 0, 18, 18, null, rowTexts[1], 10, 0);
		rowItems[2] = (short)menu.addControl(2, 0, 0, -1, 4, 0, 18, 18, null, rowTexts[2], 10, 0);
		rowItems[3] = (short)menu.addControl(2, 0, 0, -1, 5, 0, 18, 18, null, rowTexts[3], 10, 0);
		menu.addText(2, -1, 7, 0, null, Strings.lapTimeLabel);
		// playerIndex is still 0 here, so both time rows start with car 0's finishTime until
		// onActivate rewrites them.
		TrackData.formatTime(BuddyRacingMIDlet.race.cars[playerIndex].finishTime, rowTexts[4], 0);
		lapTimeItem = (short)menu.addText(2, -1, 8, 0, null, rowTexts[4]);
		menu.addText(2, -1, 10, 0, null, Strings.raceTimeLabel);
		TrackData.formatTime(BuddyRacingMIDlet.race.cars[playerIndex].finishTime, rowTexts[5], 0);
		raceTimeItem = (short)menu.addText(2, -1, 11, 0, null, rowTexts[5]);
		// Restart and Continue share row 14 like the main menu's soft keys; closeItem is kept so
		// onActivate can reset its label.
		int restartItem = menu.addControl(2, 0, 0, -1, 14, 2, 36, 36, null,
			Strings.restartLabel, 0, 0);
		menu.setControlFonts(restartItem, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED",
			"FONT_HIGHLIGHTED");
		closeItem = menu.addControl(2, 0, 0, -1, 14, 0, 33, 33, null, Strings.continueLabel, 0, 0);
		menu.setControlFonts(closeItem, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED",
			"FONT_HIGHLIGHTED");
		menu.listener = this;
	}

	/**
	 * -6 moves to the next stage only if one exists and it is unlocked; otherwise the current
	 * stage is kept. In all cases raceLaps is reloaded for the chosen stage.
	 */
	public void onKey(int keyCode) {
		if (keyCode == -6) {
			int stageNext;
			if ((BuddyRacingMIDlet.trackData.slotCount > BuddyRacingMIDlet.race.stage + 1) &&
				(BuddyRacingMIDlet.trackData.trackLocked[BuddyRacingMIDlet.race.stage + 1])) {
				stageNext = BuddyRacingMIDlet.race.stage;
				BuddyRacingMIDlet.race.raceLaps = BuddyRacingMIDlet.trackData.lapCounts[stageNext];
				BuddyRacingMIDlet.race.stage = stageNext;
				manager.setState("TrackSelect");
			} else if (BuddyRacingMIDlet.trackData.slotCount <= BuddyRacingMIDlet.race.stage + 1) {
				stageNext = BuddyRacingMIDlet.race.stage;
				BuddyRacingMIDlet.race.raceLaps = BuddyRacingMIDlet.trackData.lapCounts[stageNext];
				BuddyRacingMIDlet.race.stage = stageNext;
				manager.setState("TrackSelect");
			} else {
				stageNext = BuddyRacingMIDlet.race.stage + 1;
				BuddyRacingMIDlet.race.raceLaps = BuddyRacingMIDlet.trackData.lapCounts[stageNext];
				BuddyRacingMIDlet.race.stage = stageNext;
				manager.setState("TrackSelect");
			}
		}
		// The menu still receives the key after the state change has been requested.
		menu.handleKey(keyCode);
		if (keyCode == -7) {
			// Key -7 replays the current stage, reloading its lap count.
			int stageNext = BuddyRacingMIDlet.race.stage;
			BuddyRacingMIDlet.race.raceLaps = BuddyRacingMIDlet.trackData.lapCounts[stageNext];
			BuddyRacingMIDlet.race.stage = stageNext;
			manager.setState("GameState");
		}
	}

	public void onPaint(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, Graphics.LEFT | Graphics.TOP);
		menu.draw(g);
		TextRenderer.getInstance().drawText(g, titleX, titleY, Strings.resultsLabel);
		if (showLapTrophy) {
			// The trophy goes two thirds of the way across the time text, vertically centred on
			// the row; for example, 5 characters 6 pixels wide give an offset of 2 × 5 × 6 / 3 =
			// 20 pixels past drawX.
			g.drawImage(trophyImage, menu.controls[lapTimeItem].drawX +
				((2 * menu.controls[lapTimeItem].text.length() * WrappingTextRenderer.getInstance().textWidth(1)) / 3),
				menu.controls[lapTimeItem].drawY, Graphics.LEFT | Graphics.VCENTER);
		}
		if (showRaceTrophy) {
			g.drawImage(trophyImage, menu.controls[raceTimeItem].drawX +
				((2 * menu.controls[raceTimeItem].text.length() * WrappingTextRenderer.getInstance().textWidth(1)) / 3),
				menu.controls[raceTimeItem].drawY, Graphics.LEFT | Graphics.VCENTER);
		}
	}

	/**
	 * Selections are acted on in onKey, so this listener callback does nothing.
	 */
	public void onItemSelected(int menuId, int controlIndex) {
	}

	public boolean onActivate(Object param) {
		playerRow = 3;
		rankings = new int[BuddyRacingMIDlet.race.cars.length];
		showLapTrophy = false;
		showRaceTrophy = false;
		// rank each car by group, then laps, then segment, then nodeDistance, then index
		for (int car = 0; car < BuddyRacingMIDlet.race.cars.length; car++) {
			rankings[car] = 0;
			for (int other = 0; other < BuddyRacingMIDlet.race.cars.length; other++) {
				if (other != car && BuddyRacingMIDlet.race.cars[car].finishPlace ==
					BuddyRacingMIDlet.race.cars[other].finishPlace) {
					if (BuddyRacingMIDlet.race.cars[car].lapCount <
						BuddyRacingMIDlet.race.cars[other].lapCount) {
						rankings[car]++;
					} else if (BuddyRacingMIDlet.race.cars[car].lapCount ==
						BuddyRacingMIDlet.race.cars[other].lapCount) {
						if (BuddyRacingMIDlet.race.cars[car].segmentIndex <
							BuddyRacingMIDlet.race.cars[other].segmentIndex) {
							rankings[car]++;
						} else if (BuddyRacingMIDlet.race.cars[car].segmentIndex ==
							BuddyRacingMIDlet.race.cars[other].segmentIndex) {
							if (BuddyRacingMIDlet.race.cars[car].nodeDistance > 0 &&
								BuddyRacingMIDlet.race.cars[other].nodeDistance > 0 &&
								BuddyRacingMIDlet.race.cars[car].nodeDistance != BuddyRacingMIDlet.race.cars[other].nodeDistance) {
								if (BuddyRacingMIDlet.race.cars[car].nodeDistance >
									BuddyRacingMIDlet.race.cars[other].nodeDistance) rankings[car]++;
							} else if (other < car) rankings[car]++; // level cars keep their grid order
						}
					}
				} else if (other != car && BuddyRacingMIDlet.race.cars[car].finishPlace >
					BuddyRacingMIDlet.race.cars[other].finishPlace) rankings[car]++;
			}
		}
		// Fills sortedOrder[rank] with the car whose ranking equals rank; only the first four
		// ranks are shown.
		for (int rank = 0; rank < sortedOrder.length; rank++) {
			for (int rm = 0; rm < rankings.length; rm++) {
				if (rankings[rm] == rank) sortedOrder[rank] = (short)rm;
			}
			// Before the row loop, playerIndex is the highest index below sortedOrder.length of a
			// non-AI car; the row loop then overwrites it.
			if (!BuddyRacingMIDlet.race.cars[rank].aiDriven) playerIndex = (short)rank;
		}
		playerRow = -1;
		// AI cars ranked ahead of the non-AI car show their own finishTime.
		for (int row = 0; row < sortedOrder.length; row++) {
			if (BuddyRacingMIDlet.race.cars[sortedOrder[row]].aiDriven) {
				if (playerRow < 0) {
					TrackData.formatTime(BuddyRacingMIDlet.race.cars[sortedOrder[row]].finishTime,
						timeTexts[row], 0);
				} else {
					// AI cars placed after the non-AI row get a derived time: the player
					// car's time + 1000 × (player segment − own segment + row). For example, 60000
					// + 1000 × (10 − 7 + 2) = 65000.
					TrackData.formatTime(BuddyRacingMIDlet.race.cars[sortedOrder[playerRow]].finishTime +
						(1000 * (BuddyRacingMIDlet.race.cars[playerIndex].segmentIndex -
							BuddyRacingMIDlet.race.cars[sortedOrder[row]].segmentIndex + row)), timeTexts[row], 0);
				}
				rowTexts[row] = new StringBuffer(row + 1 + " " +
					BuddyRacingMIDlet.race.cars[sortedOrder[row]].colorName.toString() + "  " +
					timeTexts[row].toString());
			} else {
				TrackData.formatTime(BuddyRacingMIDlet.race.cars[sortedOrder[row]].finishTime,
					timeTexts[row], 0);
				// The non-AI car's row is labelled with playerInitials and becomes playerRow.
				rowTexts[row] = new StringBuffer(row + 1 + " " +
					BuddyRacingMIDlet.trackData.playerInitials.toString() + "    " +
					timeTexts[row]);
				playerIndex = sortedOrder[row];
				playerRow = row;
			}
			// The new text is put straight into the row's control so the menu draws it.
			menu.controls[rowItems[row]].text = rowTexts[row];
		}
		if (saveDue) BuddyRacingMIDlet.trackData.playTrack(BuddyRacingMIDlet.trackData.menuTrack);
		// Only a first- or second-place finish (row 0 or 1) can unlock the following stage, and
		// only when the current stage is not the last one.
		if (playerRow < 2) {
			if (BuddyRacingMIDlet.race.stage < BuddyRacingMIDlet.trackData.slotCount - 1) {
				BuddyRacingMIDlet.trackData.unlockTrack(BuddyRacingMIDlet.race.stage + 1);
				if (BuddyRacingMIDlet.trackData.trackLocked[BuddyRacingMIDlet.race.stage + 1]) {
					BuddyRacingMIDlet.trackData.trackLocked[BuddyRacingMIDlet.race.stage + 1] = false;
					StringBuffer[] infoArgs = new StringBuffer[3];
					infoArgs[0] = new StringBuffer("End");
					infoArgs[1] = new StringBuffer("End");
					// When the current stage is the second-to-last, the stage just unlocked is the
					// last one, so the all-unlocked message is chosen.
					if (BuddyRacingMIDlet.race.stage == BuddyRacingMIDlet.trackData.slotCount - 2) {
						infoArgs[2] = Strings.allUnlockedMsg;
					} else {
						infoArgs[2] = Strings.newTrackMsg;
					}
					saveDue = false;
					// Returns before the high-score check and the save; they run on the next
					// activation, which sees saveDue false.
					manager.setStateWithParam("BlockInfoState", infoArgs);
					return true;
				}
			}
		}
		saveDue = true;
		// Enters when the result beats a stored race or lap time (zero times ignored) or when
		// either record slot is still empty.
		if ((BuddyRacingMIDlet.race.cars[playerIndex].finishTime <
			BuddyRacingMIDlet.trackData.bestTimes[BuddyRacingMIDlet.race.stage] &&
			BuddyRacingMIDlet.race.cars[playerIndex].finishTime > 0) ||
			BuddyRacingMIDlet.trackData.bestTimes[BuddyRacingMIDlet.race.stage] == 0 ||
			BuddyRacingMIDlet.trackData.bestLapTimes[BuddyRacingMIDlet.race.stage] == 0 ||
			(BuddyRacingMIDlet.race.cars[playerIndex].bestLap <
			BuddyRacingMIDlet.trackData.bestLapTimes[BuddyRacingMIDlet.race.stage] &&
			BuddyRacingMIDlet.race.cars[playerIndex].bestLap > 0)) {
			if (BuddyRacingMIDlet.trackData.bestLapTimes[BuddyRacingMIDlet.race.stage] == 0 ||
				BuddyRacingMIDlet.race.cars[playerIndex].bestLap <
				BuddyRacingMIDlet.trackData.bestLapTimes[BuddyRacingMIDlet.race.stage]) {
				// The lap record goes in the lap argument with 0 as the race time; the race record
				// below reverses this, with the initials moved to the last argument.
				BuddyRacingMIDlet.trackData.updateHighScore(BuddyRacingMIDlet.race.stage,
					BuddyRacingMIDlet.race.cars[playerIndex].bestLap, 0,
					BuddyRacingMIDlet.trackData.playerInitials, null);
				showLapTrophy = true;
			}
			if (BuddyRacingMIDlet.trackData.bestTimes[BuddyRacingMIDlet.race.stage] == 0 ||
				BuddyRacingMIDlet.race.cars[playerIndex].finishTime <
				BuddyRacingMIDlet.trackData.bestTimes[BuddyRacingMIDlet.race.stage]) {
				BuddyRacingMIDlet.trackData.updateHighScore(BuddyRacingMIDlet.race.stage, 0,
					BuddyRacingMIDlet.race.cars[playerIndex].finishTime, null,
					BuddyRacingMIDlet.trackData.playerInitials);
				showRaceTrophy = true;
			}
		}
		// The Continue label is restored on every activation.
		menu.controls[closeItem].text = Strings.continueLabel;
		TrackData.formatTime(BuddyRacingMIDlet.race.cars[playerIndex].finishTime,
			rowTexts[4], 0);
		TrackData.formatTime(BuddyRacingMIDlet.race.cars[playerIndex].bestLap,
			rowTexts[5], 0);
		// The text assignments are swapped compared with buildResults: the row under lapTimeLabel
		// shows bestLap, and the row under raceTimeLabel shows finishTime.
		menu.controls[raceTimeItem].text = rowTexts[4];
		menu.controls[lapTimeItem].text = rowTexts[5];
		// The player's standings text is reassigned from rowTexts.
		menu.controls[rowItems[playerRow]].text = rowTexts[playerRow];
		// Saved on every activation that gets this far, including one that set no new record.
		BuddyRacingMIDlet.trackData.saveGame();
		return true;

	}
}

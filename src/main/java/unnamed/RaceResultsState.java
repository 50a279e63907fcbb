package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.BuddyRacingMIDlet;

/**
 * Results screen: ranks the cars, fills the result rows, records best times and saves the game.
 */
public final class RaceResultsState extends Screen implements ScreenListener {
	private Menu menu;
	private short menuTail;
	private short leaderIndex = 0;
	private boolean saveDue = true;
	private short timeItem;
	private short nameItem;
	private short[] sortedOrder = new short[4];
	private short[] rowItems = new short[4];
	private StringBuffer[] rowTexts;
	private short defaultColor = 1;
	private short[] nameIndices;
	private int titleX;
	private int titleY;
	private short rowSpacing;
	private int[] rankings;
	private StringBuffer[] timeTexts;
	private int closeItem;
	private int focusRow;
	private boolean showNameCursor;
	private boolean showTimeCursor;
	private Image trophyImage;

	public RaceResultsState(String name, Game game) {
		super(name, game);
		titleX = 88;
		titleY = 17;
		titleX -= TextRenderer.getInstance().advanceWidth(Strings.resultsLabel.length()) >> 1;
		TextRenderer.getInstance();
		Strings.highScoresLabel.length();
		titleY -= TextRenderer.getInstance().heightFor(1) >> 1;
		timeTexts = new StringBuffer[4];
		showNameCursor = false;
		showTimeCursor = false;
		WrappingTextRenderer font = WrappingTextRenderer.getInstance();
		font.setFontByName("FONT_NORMAL");
		rowSpacing = (short)font.textHeight(1);
		for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
			timeTexts[playerIndex] = new StringBuffer("00:00");
		}
		nameIndices = new short[4];
		// Maps each of the first four initials characters to its index in charset, so
		// playerInitials needs at least four characters; characters not found keep index 0, and
		// the last match wins.
		if (BuddyRacingMIDlet.maps.playerInitials != null) {
			for (int charIndex = 0; charIndex < BuddyRacingMIDlet.charset.length; charIndex++) {
				for (int charSlot = 0; charSlot < 4; charSlot++) {
					if (BuddyRacingMIDlet.maps.playerInitials.charAt(charSlot) ==
						BuddyRacingMIDlet.charset[charIndex]) nameIndices[charSlot] = (short)charIndex;
				}
			}
		} else {
			// Without initials, all four slots use defaultColor (1).
			nameIndices[0] = defaultColor;
			nameIndices[1] = defaultColor;
			nameIndices[2] = defaultColor;
			nameIndices[3] = defaultColor;
		}
		buildResults();
		try {
			// A failed load is only logged, and trophyImage stays null.
			trophyImage = Image.createImage("/puchar.png");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private void buildResults() {
		rowTexts = new StringBuffer[6];
		// Placeholder order; onActivate rebuilds sortedOrder from rankings before anything is
		// shown.
		for (int leaderChecked = 0; leaderChecked < 4; leaderChecked++) {
			sortedOrder[leaderChecked] = (short)leaderChecked;
		}
		for (int r = 0; r < 4; r++) {
			for (int rm = 0; rm < r; rm++) {
				if (BuddyRacingMIDlet.race.cars[r].lapStartTime > BuddyRacingMIDlet.race.cars[rm].lapStartTime) {
					short swap = sortedOrder[r];
					sortedOrder[r] = sortedOrder[rm];
					sortedOrder[rm] = swap;
				}
			}
		}
		for (int row = 0; row < 4; row++) {
			// Placeholder texts for rows 0-3; onActivate replaces them.
			rowTexts[row] = new StringBuffer(row + " " + "yellow" + "  00:00");
		}
		rowTexts[4] = new StringBuffer("00:00");
		rowTexts[5] = new StringBuffer("00:00");
		// Row heights of the layout; rows 2-5 hold the four results, rows 7-8 and 10-11 hold the
		// two times with labels, and row 14 holds the two buttons.
		short[] dc16 = new short[] {
			(short)TrackData.titleRowHeight, (short)(1 + TrackData.gapRowHeight), (short)(rowSpacing - 4),
			rowSpacing, rowSpacing, rowSpacing, 1, rowSpacing, rowSpacing, 1, rowSpacing, rowSpacing, 3,
			rowSpacing, -1
		};
		short[] dash2 = new short[] {-1};
		menu = Menu.create((short)10, dc16, dash2, 176, 208, (byte)1, (byte)0);
		menuTail = (short)menu.id;
		rowItems[0] = (short)menu.addControl(2, 0, 0, -1, 2, 0, 18, 18, null, rowTexts[0], 10, 0);
		rowItems[1] = (short)menu.addControl(2, 0, 0, -1, 3, 0, 18, 18, null, rowTexts[1], 10, 0);
		rowItems[2] = (short)menu.addControl(2, 0, 0, -1, 4, 0, 18, 18, null, rowTexts[2], 10, 0);
		rowItems[3] = (short)menu.addControl(2, 0, 0, -1, 5, 0, 18, 18, null, rowTexts[3], 10, 0);
		menu.addText(2, -1, 7, 0, null, Strings.lapTimeLabel);
		TrackData.formatTime(BuddyRacingMIDlet.race.cars[leaderIndex].lapStartTime, rowTexts[4], 0);
		nameItem = (short)menu.addText(2, -1, 8, 0, null, rowTexts[4]);
		menu.addText(2, -1, 10, 0, null, Strings.raceTimeLabel);
		TrackData.formatTime(BuddyRacingMIDlet.race.cars[leaderIndex].lapStartTime, rowTexts[5], 0);
		timeItem = (short)menu.addText(2, -1, 11, 0, null, rowTexts[5]);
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
	 * stage is kept. In all cases goalTime is reloaded for the chosen stage.
	 */
	public void onKey(int keyCode) {
		if (keyCode == -6) {
			int stageNext;
			if ((BuddyRacingMIDlet.maps.slotCount > BuddyRacingMIDlet.race.stage + 1) &&
				(BuddyRacingMIDlet.maps.trackLocked[BuddyRacingMIDlet.race.stage + 1])) {
				stageNext = BuddyRacingMIDlet.race.stage;
				BuddyRacingMIDlet.race.goalTime = BuddyRacingMIDlet.maps.lapCounts[stageNext];
				BuddyRacingMIDlet.race.stage = stageNext;
				manager.setState("TrackSelect");
			} else if (BuddyRacingMIDlet.maps.slotCount <= BuddyRacingMIDlet.race.stage + 1) {
				stageNext = BuddyRacingMIDlet.race.stage;
				BuddyRacingMIDlet.race.goalTime = BuddyRacingMIDlet.maps.lapCounts[stageNext];
				BuddyRacingMIDlet.race.stage = stageNext;
				manager.setState("TrackSelect");
			} else {
				stageNext = BuddyRacingMIDlet.race.stage + 1;
				BuddyRacingMIDlet.race.goalTime = BuddyRacingMIDlet.maps.lapCounts[stageNext];
				BuddyRacingMIDlet.race.stage = stageNext;
				manager.setState("TrackSelect");
			}
		}
		menu.handleKey(keyCode);
		// -7 replays the current stage.
		if (keyCode == -7) {
			int stageNext = BuddyRacingMIDlet.race.stage;
			BuddyRacingMIDlet.race.goalTime = BuddyRacingMIDlet.maps.lapCounts[stageNext];
			BuddyRacingMIDlet.race.stage = stageNext;
			manager.setState("GameState");
		}
	}

	public void onPaint(Graphics g) {
		g.setColor(0x00000000);
		g.fillRect(0, 0, 176, 208);
		g.drawImage(BuddyRacingMIDlet.maps.background, 0, 0, Graphics.LEFT | Graphics.TOP);
		menu.draw(g);
		TextRenderer.getInstance().drawText(g, titleX, titleY, Strings.resultsLabel);
		if (showNameCursor) {
			// The trophy sits two thirds of the way across the text, estimated as length × one
			// character width: 5 characters of width 8 give an offset of 2·5·8/3 = 26.
			g.drawImage(trophyImage, menu.controls[nameItem].drawX +
				((2 * menu.controls[nameItem].text.length() * WrappingTextRenderer.getInstance().textWidth(1)) / 3),
				menu.controls[nameItem].drawY, Graphics.LEFT | Graphics.VCENTER);
		}
		if (showTimeCursor) {
			g.drawImage(trophyImage, menu.controls[timeItem].drawX +
				((2 * menu.controls[timeItem].text.length() * WrappingTextRenderer.getInstance().textWidth(1)) / 3),
				menu.controls[timeItem].drawY, Graphics.LEFT | Graphics.VCENTER);
		}
	}

	public void onCoordinate(int menuId, int controlIndex) {
	}

	public boolean onActivate(Object param) {
		int i = 0;
		int j = 0;
		focusRow = 3;
		rankings = new int[BuddyRacingMIDlet.race.cars.length];
		showNameCursor = false;
		showTimeCursor = false;
		// rank each car by group, then laps, then segment, then angle, then index
		for (int car = 0; car < BuddyRacingMIDlet.race.cars.length; car++) {
			rankings[car] = 0;
			for (int other = 0; other < BuddyRacingMIDlet.race.cars.length; other++) {
				if (other != car && BuddyRacingMIDlet.race.cars[car].passCount ==
					BuddyRacingMIDlet.race.cars[other].passCount) {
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
							if (BuddyRacingMIDlet.race.cars[car].angle > 0 &&
								BuddyRacingMIDlet.race.cars[other].angle > 0 &&
								BuddyRacingMIDlet.race.cars[car].angle != BuddyRacingMIDlet.race.cars[other].angle) {
								if (BuddyRacingMIDlet.race.cars[car].angle >
									BuddyRacingMIDlet.race.cars[other].angle) rankings[car]++;
							} else if (other < car) rankings[car]++; // level cars keep their grid order
						}
					}
				} else if (other != car && BuddyRacingMIDlet.race.cars[car].passCount >
					BuddyRacingMIDlet.race.cars[other].passCount) rankings[car]++;
			}
		}
		for (int rank = 0; rank < sortedOrder.length; rank++) {
			for (int rm = 0; rm < rankings.length; rm++) {
				if (rankings[rm] == rank) sortedOrder[rank] = (short)rm;
			}
			// Before the row loop, leaderIndex is the highest index below sortedOrder.length of a
			// non-manual car; the row loop then overwrites it.
			if (!BuddyRacingMIDlet.race.cars[rank].manual) leaderIndex = (short)rank;
		}
		focusRow = -1;
		for (int row = 0; row < sortedOrder.length; row++) {
			if (BuddyRacingMIDlet.race.cars[sortedOrder[row]].manual) {
				if (focusRow < 0) {
					TrackData.formatTime(BuddyRacingMIDlet.race.cars[sortedOrder[row]].lapStartTime,
						timeTexts[row], 0);
				} else {
					// Manual cars placed after the non-manual row get a derived time: the focus
					// car's time + 1000 × (leader segment − own segment + row). For example, 60000
					// + 1000 × (10 − 7 + 2) = 65000.
					TrackData.formatTime(BuddyRacingMIDlet.race.cars[sortedOrder[focusRow]].lapStartTime +
						(1000 * (BuddyRacingMIDlet.race.cars[leaderIndex].segmentIndex -
							BuddyRacingMIDlet.race.cars[sortedOrder[row]].segmentIndex + row)), timeTexts[row], 0);
				}
				rowTexts[row] = new StringBuffer(row + 1 + " " +
					BuddyRacingMIDlet.race.cars[sortedOrder[row]].profile.toString() + "  " +
					timeTexts[row].toString());
			} else {
				TrackData.formatTime(BuddyRacingMIDlet.race.cars[sortedOrder[row]].lapStartTime,
					timeTexts[row], 0);
				// The non-manual car's row is labelled with playerInitials and becomes focusRow.
				rowTexts[row] = new StringBuffer(row + 1 + " " +
					BuddyRacingMIDlet.maps.playerInitials.toString() + "    " +
					timeTexts[row]);
				leaderIndex = sortedOrder[row];
				focusRow = row;
			}
			menu.controls[rowItems[row]].text = rowTexts[row];
		}
		// saveDue is false only on the activation that follows the unlock notice, so playTrack is
		// then skipped.
		if (saveDue) BuddyRacingMIDlet.maps.playTrack(BuddyRacingMIDlet.maps.menuTrack);
		// Finishing at row 0 or 1 unlocks the next stage, if one exists.
		if (focusRow < 2) {
			if (BuddyRacingMIDlet.race.stage < BuddyRacingMIDlet.maps.slotCount - 1) {
				BuddyRacingMIDlet.maps.unlockTrack(BuddyRacingMIDlet.race.stage + 1);
				// The notice is shown only when the track was still locked. The early return skips
				// the records and the save; because the track is now unlocked, the next activation
				// continues past this point.
				if (BuddyRacingMIDlet.maps.trackLocked[BuddyRacingMIDlet.race.stage + 1]) {
					BuddyRacingMIDlet.maps.trackLocked[BuddyRacingMIDlet.race.stage + 1] = false;
					StringBuffer[] sbl = new StringBuffer[3];
					sbl[0] = new StringBuffer("End");
					sbl[1] = new StringBuffer("End");
					// The second-to-last stage unlocks the final slot.
					if (BuddyRacingMIDlet.race.stage == BuddyRacingMIDlet.maps.slotCount - 2) {
						sbl[2] = Strings.allUnlockedMsg;
					} else {
						sbl[2] = Strings.newTrackMsg;
					}
					saveDue = false;
					manager.setStateWithParam("BlockInfoState", sbl);
					return true;
				}
			}
		}
		saveDue = true;
		// A stored best of 0 means no record yet and accepts any result; the checks for values
		// above 0 keep zero results from counting as records.
		if ((BuddyRacingMIDlet.race.cars[leaderIndex].lapStartTime <
			BuddyRacingMIDlet.maps.bestTimes[BuddyRacingMIDlet.race.stage] &&
			BuddyRacingMIDlet.race.cars[leaderIndex].lapStartTime > 0) ||
			BuddyRacingMIDlet.maps.bestTimes[BuddyRacingMIDlet.race.stage] == 0 ||
			BuddyRacingMIDlet.maps.bestLapTimes[BuddyRacingMIDlet.race.stage] == 0 ||
			(BuddyRacingMIDlet.race.cars[leaderIndex].bestLap <
			BuddyRacingMIDlet.maps.bestLapTimes[BuddyRacingMIDlet.race.stage] &&
			BuddyRacingMIDlet.race.cars[leaderIndex].bestLap > 0)) {
			if (BuddyRacingMIDlet.maps.bestLapTimes[BuddyRacingMIDlet.race.stage] == 0 ||
				BuddyRacingMIDlet.race.cars[leaderIndex].bestLap <
				BuddyRacingMIDlet.maps.bestLapTimes[BuddyRacingMIDlet.race.stage]) {
				BuddyRacingMIDlet.maps.updateHighScore(BuddyRacingMIDlet.race.stage,
					BuddyRacingMIDlet.race.cars[leaderIndex].bestLap, 0,
					BuddyRacingMIDlet.maps.playerInitials, null);
				showNameCursor = true;
			}
			if (BuddyRacingMIDlet.maps.bestTimes[BuddyRacingMIDlet.race.stage] == 0 ||
				BuddyRacingMIDlet.race.cars[leaderIndex].lapStartTime <
				BuddyRacingMIDlet.maps.bestTimes[BuddyRacingMIDlet.race.stage]) {
				BuddyRacingMIDlet.maps.updateHighScore(BuddyRacingMIDlet.race.stage, 0,
					BuddyRacingMIDlet.race.cars[leaderIndex].lapStartTime, null,
					BuddyRacingMIDlet.maps.playerInitials);
				showTimeCursor = true;
			}
		}
		menu.controls[closeItem].text = Strings.continueLabel;
		TrackData.formatTime(BuddyRacingMIDlet.race.cars[leaderIndex].lapStartTime,
			rowTexts[4], 0);
		TrackData.formatTime(BuddyRacingMIDlet.race.cars[leaderIndex].bestLap,
			rowTexts[5], 0);
		// The text assignments are swapped compared with buildResults: the row under lapTimeLabel
		// shows bestLap, and the row under raceTimeLabel shows lapStartTime.
		menu.controls[timeItem].text = rowTexts[4];
		menu.controls[nameItem].text = rowTexts[5];
		menu.controls[rowItems[focusRow]].text = rowTexts[focusRow];
		// Saves only after any new records are stored.
		BuddyRacingMIDlet.maps.saveGame();
		return true;

	}
}

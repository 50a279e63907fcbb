/*
 * Shows, for one track at a time, the best race time and best lap time with the holder's name for
 * each. onActivate builds the menu on the first activation only, and later activations reset to
 * the first track. The left and right arrows cycle the track index with wraparound, rewrite the
 * shared stage-label digits, repoint the name controls at trackData's buffers and format the times
 * into the time controls' own buffers. The right softkey returns to "Menu".
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

public final class HighScoresState extends Screen implements ScreenListener
{
	public HighScoresState(String name, Game manager)
	{
		super(name, manager);
	}

	private Menu menu;
	
	private StringBuffer[] statTexts;
	private short stageLabelId;
	private short leftArrowId, rightArrowId;
	/**
	 * Zero-based index of the track shown, kept within 0 to slotCount - 1.
	 */
	private short trackIndex;
	private short bestLapNameId, bestLapId, bestTimeNameId, bestTimeId;
	/**
	 * Computed once at construction. titleY centres one text line on y 17, and titleX centres the
	 * label's advance width on x 88, half of the 176-pixel width cleared in onPaint.
	 */
	private short titleY = (short)(17 - (TextRenderer.getInstance().heightFor(1) >> 1));
	private short titleX = (short)(88 - (TextRenderer.getInstance().advanceWidth(Strings.highScoresLabel.length()) >> 1));

	public final void onKey(int key)
	{
		if (key == BuddyRacingMIDlet.KEY_LEFT_ARROW)
		{
			// Stepping left from the first track wraps to the last, slotCount - 1.
			if (trackIndex > 0)
			{
				trackIndex--;
			}
			
			else
			{
				trackIndex = (short)(BuddyRacingMIDlet.trackData.slotCount - 1);
			}
			
			// Writes the 1-based track number as two digits at characters 6 and 7 of the shared
			// label; trackIndex 11 gives '1' and '2'.
			Strings.stage01Label.setCharAt(6, (char)('0' + (trackIndex+1)/10));
			Strings.stage01Label.setCharAt(7, (char)('0' + (trackIndex+1)%10));
			menu.controls[stageLabelId].text = Strings.stage01Label;
		}
		
		else if (key == BuddyRacingMIDlet.KEY_RIGHT_ARROW)
		{
			if (trackIndex < BuddyRacingMIDlet.trackData.slotCount - 1)
			{
				trackIndex++;
			}
			
			else
			{
				trackIndex = 0;
			}
			
			Strings.stage01Label.setCharAt(6, (char)('0' + (trackIndex+1)/10));
			Strings.stage01Label.setCharAt(7, (char)('0' + (trackIndex+1)%10));
			menu.controls[stageLabelId].text = Strings.stage01Label;
		}
		
		// Runs for every key, not only the arrows. The name controls share trackData's
		// StringBuffers, while formatTime writes the time into each time control's own buffer.
		menu.controls[bestLapNameId].text = BuddyRacingMIDlet.trackData.bestLapNames[trackIndex];
		menu.controls[bestTimeNameId].text = BuddyRacingMIDlet.trackData.bestTimeNames[trackIndex];

		TrackData.formatTime(BuddyRacingMIDlet.trackData.bestLapTimes[trackIndex], menu.controls[bestLapId].text, 0);
		TrackData.formatTime(BuddyRacingMIDlet.trackData.bestTimes[trackIndex], menu.controls[bestTimeId].text, 0);

		// Checked after the refresh, so the labels are already updated when the state switches to
		// "Menu".
		if (key == BuddyRacingMIDlet.SOFTKEY_RIGHT)
		{
			manager.setState("Menu");
		}
	}

	public final void onPaint(Graphics g)
	{
		g.setColor(0x0);
		// Clears the full 176 by 208 area to black before the background image is drawn.
		g.fillRect(0, 0, 176, 208);
		g.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, Graphics.LEFT | Graphics.TOP);
		menu.draw(g);
		TextRenderer.getInstance().drawText(g, titleX, titleY, Strings.highScoresLabel);
	}

	public final void onItemSelected(int menuId, int itemIndex)
	{
	}

	public final boolean onActivate(Object arg)
	{
		if (menu == null)
		{
			WrappingTextRenderer textRenderer = WrappingTextRenderer.getInstance();
			textRenderer.setFontByName("FONT_NORMAL");
			// The height of one FONT_NORMAL line is the unit for the row layout below.
			short lineHeight = (short) textRenderer.textHeight(1);

			trackIndex = 0;

			// Slot 0 is the best-lap name, 1 the best-lap time, 2 the best-time name and 3 the
			// best time. The time slots start as "00:00" and are then filled by formatTime.
			statTexts = new StringBuffer[4];
			statTexts[0] = BuddyRacingMIDlet.trackData.bestLapNames[0];

			statTexts[1] = new StringBuffer("00:00");
			TrackData.formatTime(BuddyRacingMIDlet.trackData.bestLapTimes[0], statTexts[1], 0);

			statTexts[2] = BuddyRacingMIDlet.trackData.bestTimeNames[0];

			statTexts[3] = new StringBuffer("00:00");
			TrackData.formatTime(BuddyRacingMIDlet.trackData.bestTimes[0], statTexts[3], 0);

			// Side columns of 35 pixels; the -1 column between them takes the rest.
			short columns[] = { 0x0023, -1, 0x0023 };

			// Matching the row numbers passed to addText below: row 2 holds the stage label and
			// arrows, rows 4, 6 and 7 hold the best-time label, name and time, rows 9, 11 and 12
			// hold the best-lap ones, and row 14 holds the back button. The lineHeight / 3 rows
			// are gaps, and the -1 rows share the leftover height.
			short rows[] =
				{ (short) TrackData.titleRowHeight,
					-1,
					lineHeight,
					(short) (lineHeight / 3),
					lineHeight,
					(short) (lineHeight / 3),
					lineHeight,
					lineHeight,
					(short) (lineHeight / 3),
					lineHeight,
					(short) (lineHeight / 3),
					lineHeight,
					lineHeight,
					-1,
					lineHeight };

			menu = Menu.create((short) 10, rows, columns, 176, 208, (byte) 1, (byte) 0);

			stageLabelId = (short) menu.addText(4, 0, 0x02, 0x01, null, Strings.stage01Label);
			leftArrowId = (short) menu.addText(2, -1, 0x02, 0x00, BuddyRacingMIDlet.trackData.leftArrow, null);
			rightArrowId = (short) menu.addText(2, -1, 0x02, 0x02, BuddyRacingMIDlet.trackData.rightArrow, null);

			menu.addText(2, -1, 0x04, 0x01, null, Strings.bestTimeLabel);
			bestTimeNameId = (short) menu.addText(2, -1, 0x06, 0x01, null, statTexts[2]);
			bestTimeId = (short) menu.addText(2, -1, 0x07, 0x01, null, statTexts[3]);
			menu.addText(2, -1, 0x09, 0x01, null, Strings.bestLapLabel);
			bestLapNameId = (short) menu.addText(2, -1, 0x0b, 0x01, null, statTexts[0]);
			bestLapId = (short) menu.addText(2, -1, 0x0c, 0x01, null, statTexts[1]);

			// The back button uses FONT_HIGHLIGHTED for all three font arguments.
			int backButton = menu.addControl(2, 0, 0, -1, 0x00e, 2, 36, 36, null, Strings.backLabel, 0, 0);
			menu.setControlFonts(backButton, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
			menu.controls[bestLapNameId].text = BuddyRacingMIDlet.trackData.bestLapNames[trackIndex];
			menu.controls[bestTimeNameId].text = BuddyRacingMIDlet.trackData.bestTimeNames[trackIndex];
			TrackData.formatTime(BuddyRacingMIDlet.trackData.bestLapTimes[trackIndex], menu.controls[bestLapId].text, 0);
			TrackData.formatTime(BuddyRacingMIDlet.trackData.bestTimes[trackIndex], menu.controls[bestTimeId].text, 0);
		}
		
		else
		{
			// Later visits start again at the first track and rewrite the label, since onKey may
			// have left another track's number in the shared buffer.
			trackIndex = 0;
			Strings.stage01Label.setCharAt( 6, (char) ( '0' + (trackIndex+1)/10));
			Strings.stage01Label.setCharAt( 7, (char) ( '0' + (trackIndex+1)%10));
			menu.controls[stageLabelId].text = Strings.stage01Label;
			
			menu.controls[bestLapNameId].text = BuddyRacingMIDlet.trackData.bestLapNames[trackIndex];
			menu.controls[bestTimeNameId].text = BuddyRacingMIDlet.trackData.bestTimeNames[trackIndex];
			TrackData.formatTime(BuddyRacingMIDlet.trackData.bestLapTimes[trackIndex], menu.controls[bestLapId].text, 0);
			TrackData.formatTime(BuddyRacingMIDlet.trackData.bestTimes[trackIndex], menu.controls[bestTimeId].text, 0);
		}
		
		// Set on every activation, not just when the menu is built.
		menu.controls[leftArrowId].fontIndex = 1;
        menu.controls[rightArrowId].fontIndex = 1;
			
		return true;
	}

	public final void onDeactivate()
	{
		// Runs a collection each time the screen is left; the menu itself is kept for the next
		// activation.
		System.gc();
	}
}

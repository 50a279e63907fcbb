/*
 * Shows the about page. Two wrapped text items, one with headings and one with names, scroll
 * together one line per key. Two arrow icons switch font index to show whether more text lies
 * above or below, and key -7 returns to the "Menu" state. The menu is built on the first
 * onActivate and kept afterward, so onPaint and onKey need onActivate to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

public final class CreditsScreen extends Screen
{
	private Menu	menu;
	private short	prevButton;
	private short	nextButton;
	private short	namesItem;
	private short	titleX;
	private short	titleY;

	private short creditsItem;

	public CreditsScreen(final String name, final Game game)
	{
		super(name, game);
		// Centers one text line on y 17 and the title on x 88, which is half of the 176-pixel
		// width painted in onPaint; for example, a 10-pixel line gives titleY 17 - 5 = 12.
		titleY = (short) (17 - (TextRenderer.getInstance().heightFor(1) >> 1));
		titleX = (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.aboutLabel.length()) >> 1));
	}

	public final void onKey(final int key)
	{
		// The bounds come from the names item only, and both offsets move together, so the
		// headings item stays aligned only while it wraps to the same line count; for example, 30
		// lines with 6 visible cap the offset at 24.
		if (key == -2 && menu.controls[namesItem].scrollOffset < menu.controls[namesItem].lineCount - menu.controls[namesItem].visibleLines)
		{
			menu.controls[namesItem].scrollOffset++;
			menu.controls[creditsItem].scrollOffset++;
		}
		else if (key == -1 && menu.controls[namesItem].scrollOffset > 0)
		{
			menu.controls[namesItem].scrollOffset--;
			menu.controls[creditsItem].scrollOffset--;
		}
		else if (key == -7)
		{
			manager.setState("Menu");
		}
		// Runs after every key, whether handled or not, so the arrows always match the current
		// offset.
		updateButtons();
	}

	private void updateButtons()
	{
		// Font index 1 marks an arrow whose direction can still scroll, using the same bounds as
		// onKey.
		if (menu.controls[namesItem].scrollOffset > 0)
			menu.controls[prevButton].fontIndex = 1;
		else
			menu.controls[prevButton].fontIndex = 0;
		if (menu.controls[namesItem].scrollOffset < menu.controls[namesItem].lineCount - menu.controls[namesItem].visibleLines)
			menu.controls[nextButton].fontIndex = 1;
		else
			menu.controls[nextButton].fontIndex = 0;
	}

	public final void onPaint(final Graphics g)
	{
		g.setColor(0x00000000);

		// Drawing order is black fill, then background, then menu, with the title last so nothing
		// covers it.
		g.fillRect(0, 0, 176, 208);

		g.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, Graphics.TOP | Graphics.LEFT);

		menu.draw(g);
		
		TextRenderer.getInstance().drawText(g, titleX, titleY, Strings.aboutLabel);
	}

	public final boolean onActivate(final Object param)
	{
		if (menu == null)
		{
			WrappingTextRenderer.getInstance().setFontByName("FONT_NORMAL");
			final int lineHeight = WrappingTextRenderer.getInstance().textHeight(1);
			final short[] columns = new short[] { 10, -1, 10 };
			// The top row is half a line plus 5 pixels taller than the grid cell width.
			final int topRowHeight = TrackData.titleRowHeight + lineHeight / 2 + 5;
			// For example, lineHeight 12 gives 7 * 12 / 4 = 21 pixels.
			final int bottomRowHeight = 7 * lineHeight / 4;
			menu = Menu.create((short) 5, new short[] { (short) topRowHeight, -1, (short) bottomRowHeight }, columns, 176, 208, (byte) 1, (byte) 0);

			creditsItem = (short) menu.addInputField(142, 6 * lineHeight, -1, 1, 1, 18, 10, Strings.creditsText, lineHeight >> 1);			
			namesItem = (short) menu.addInputField(142, 6 * lineHeight, -1, 1, 1, 18, 10, Strings.creditsNames, lineHeight >> 1);

			WidgetItem item = menu.getControl(creditsItem);
			// Headings take FONT_HIGHLIGHTED as their normal font while the names item is set to
			// FONT_NORMAL below, so the two texts differ in style.
			item.normalFont = WrappingTextRenderer.getInstance().getFont("FONT_HIGHLIGHTED");

			prevButton = (short) menu.addControl(4, 1, 1, -1, 1, 1, 10, 10, BuddyRacingMIDlet.trackData.leftArrowRotated, null, 0, 0);
			nextButton = (short) menu.addControl(4, 1, 1, -1, 1, 1, 34, 10, BuddyRacingMIDlet.trackData.rightArrowRotated, null, 0, 0);
			menu.setControlFonts(namesItem, "FONT_NORMAL", "FONT_NORMAL", "FONT_NORMAL");

			// The back control's index is not kept because onKey handles key -7 directly.
			final int backItem = menu.addControl(2, 0, 0, -1, 2, 2, 36, 36, null, Strings.backLabel, 0, 0);
			menu.setControlFonts(backItem, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
		}
		// Refreshes the arrows on every activation, since the scroll offset survives between
		// visits.
		updateButtons();
		return true;
	}

	public final void onDeactivate()
	{
		// Only requests garbage collection; the menu is kept for the next visit.
		System.gc();
	}
}

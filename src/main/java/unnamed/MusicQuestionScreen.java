/*
 * Asks whether to enable music. Key -6 answers yes and key -7 answers no; each switches to the
 * "Menu" state with a Boolean true parameter and sets the shared musicEnabled flag, while other
 * keys go to the menu. The menu is created on activation and dropped on deactivation, so it is
 * rebuilt on every visit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

public final class MusicQuestionScreen extends Screen implements ScreenListener
{
	private Menu	menu;
	private short	titleY;
	private short	titleX;

	public MusicQuestionScreen(final String title, final Game game)
	{
		super(title, game);

		// Centers the game title on x 88 and one text line on y 17, as CreditsScreen does for its
		// title.
		titleY = (short) (17 - (TextRenderer.getInstance().heightFor(1) >> 1));
		titleX = (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.gameTitle.length()) >> 1));
	}

	public final boolean onActivate(Object param)
	{
		if (menu == null)
		{
			createMenu();
		}

		return true;
	}

	public final void onDeactivate()
	{
		// Dropping the menu here is what makes onActivate build a fresh one next time.
		menu = null;
	}

	public final void onPaint(Graphics g)
	{
		g.setColor(0x000000);

		g.fillRect(0, 0, 176, 208);

		g.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, Graphics.TOP | Graphics.LEFT);

		TextRenderer.getInstance().drawText(g, titleX, titleY, Strings.gameTitle);

		menu.draw(g);
	}

	public final void onKey(final int key)
	{
		// left soft key: enable music
		if (key == -6)
		{
			manager.setStateWithParam("Menu", new Boolean(true));
			BuddyRacingMIDlet.trackData.musicEnabled = true;
			return;
		}
		// right soft key: disable music
		else if (key == -7)
		{
			manager.setStateWithParam("Menu", new Boolean(true));
			BuddyRacingMIDlet.trackData.musicEnabled = false;
			return;
		}

		menu.handleKey(key);
	}

	public final void onItemSelected(int menuId, int itemIndex)
	{
	}

	private void createMenu()
	{
		try
		{
			WrappingTextRenderer.getInstance().setFontByName("FONT_NORMAL");

			// The bottom row is one normal-font line tall, for example 12 pixels for a 12-pixel
			// font, and the grid has a single column.
			menu = Menu.create((short) 3, new short[] { (short) TrackData.titleRowHeight, -1, (short) WrappingTextRenderer.getInstance().textHeight(1) }, new short[] { -1 }, 176,
					208, (byte) 1, (byte) 0);
			// Registers this screen for item selection, which onItemSelected receives.
			menu.listener = this;

			menu.addInputField(176, 208, -1, 1, 0, 18, 18, Strings.musicPrompt, 0);

			final int noItem = menu.addControl(2, 0, 0, -1, 2, 0, 36, 36, null, Strings.noLabel, 0, 0);
			menu.setControlFonts(noItem, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
			final int yesItem = menu.addControl(2, 0, 0, -1, 2, 0, 33, 33, null, Strings.yesLabel, 0, 0);
			menu.setControlFonts(yesItem, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
		}
		catch (Exception ex)
		{
			// Any failure while building the menu surfaces as a RuntimeException carrying only the
			// original message.
			throw new RuntimeException(ex.getMessage());
		}
	}
}

/*
 * Shows information text under the game title with an OK control, and leaves for a state named by
 * the caller. onActivate receives a StringBuffer array whose first element names that state and
 * whose third is the text. On the first activation it builds the menu, then it puts the text into
 * the first control and lays it out. onPaint draws the background, the title and the menu, and
 * onKey forwards keys to the menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

public final class InfoScreen extends Screen implements ScreenListener {

    private Menu menu;

    private StringBuffer returnState;
    private StringBuffer info;

    /**
     * The title is centred horizontally on x 88, half of the 176-pixel width used in onPaint, and
     * vertically on y 17.
     */
    private short titleY = (short) (17 - (TextRenderer.getInstance().heightFor(1) >> 1));
    private short titleX = (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.gameTitle.length()) >> 1));

    public InfoScreen(String name, Game manager)
    {
        super(name, manager);
    }

    public final boolean onActivate(Object param)
    {
        StringBuffer[] data = (StringBuffer[])param;

        this.returnState = data[0];
        this.info = data[2];

        if(this.menu == null)
        {
            this.buildMenu();
        }

        this.menu.getControl(0).text = this.info;
        // Layout is redone after the text is replaced, so the stored text position reflects the
        // new text.
        this.menu.getControl(0).layout(0,0, WrappingTextRenderer.getInstance());
        this.menu.refreshInputField(0);

        return true;
    }

    public final void onDeactivate() {}

    public final void onPaint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the background's top-left corner sits at
        // the origin.
        graphics.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, 20);

        TextRenderer.getInstance().drawText(graphics, this.titleX, this.titleY, Strings.gameTitle);
        this.menu.draw(graphics);
    }

    public final void onKey(int key)
    {
        // Key -7 leaves for the state named by returnState, passing false.
        if(key == -7)
        {
            Boolean data = new Boolean(false);
            this.manager.setStateWithParam(this.returnState.toString(), data);
            return;
        }

        this.menu.handleKey(key);
    }

    public final void onItemSelected(int menuId, int itemIndex) {}

    private void buildMenu()
    {
            try {
                this.menu = Menu.create((short) 2,
                new short[] {(short) TrackData.titleRowHeight,
                             -1,
                             (short) WrappingTextRenderer.getInstance().textHeight(1)},
                  new short[] {-1},
                  176, 208, (byte) 1, (byte) 0);

                this.menu.listener = this;
                this.menu.addInputField(163, 208, -1, 1, 0, 18, 18, this.info, 0);
                int okItem = this.menu.addControl(2, 0, 0, -1, 2, 0, 36, 36,
                      null, Strings.okLabel, 0, 0);

                this.menu.setControlFonts(okItem, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
            }
            catch(Exception ex)
            {
                // Any failure while building the menu is rethrown unchecked, keeping only its
                // message.
                throw new RuntimeException(ex.getMessage());
            }
    }

}

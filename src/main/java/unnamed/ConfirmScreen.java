package unnamed;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

/**
 * Two-choice screen. The soft keys go to the screen named by confirmState or backState, and other keys
 * go to the menu.
 */
public final class ConfirmScreen extends Screen implements ScreenListener {

    private Menu menu;

    /**
     * Only the references are kept, and toString runs on each key press, so edits the caller makes
     * to these buffers after activation take effect.
     */
    private StringBuffer confirmState;
    private StringBuffer backState;
    private StringBuffer infoText;

    /**
     * Centres one text line on y = 17, and gameTitle on x = 88, half the screen width.
     */
    private short titleY = (short) (17 - (TextRenderer.getInstance()
        .heightFor(1) >> 1));

    private short titleX =
        (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.gameTitle
            .length()) >> 1));

    /***************************************************************************
     * @param name
     * @param owner
     */
    public ConfirmScreen(String name, Game owner) {
        super(name, owner);
    }

    /***************************************************************************
     * onActivate(..)
     * 
     * @param object
     * @return
     */
    public final boolean onActivate(Object object) {

        // The activation object must be an array of at least three StringBuffers, in the order
        // back, confirm, info.
        StringBuffer[] data = (StringBuffer[]) object;
        backState = data[0];
        confirmState = data[1];
        infoText = data[2];

        // The menu is rebuilt only after onDeactivate clears it. Repeated activations keep the
        // same menu, which still holds the earlier infoText.
        if (menu == null) {
            buildMenu();
        }
        return true;
    }

    /***************************************************************************
     * onDeactivate()
     * 
     */
    public final void onDeactivate() {
        menu = null;
    }

    /***************************************************************************
     * onPaint(..)
     * 
     * @param graphics
     */
    public final void onPaint(javax.microedition.lcdui.Graphics graphics) {

        // Draw background
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, 20);

        // Draw project info
        TextRenderer.getInstance().drawText(graphics, titleX, titleY,
            Strings.gameTitle);

        // Draw options
        menu.draw(graphics);
    }

    /***************************************************************************
     * onKey(..)
     * 
     * @param keyCode
     */
    public final void onKey(int keyCode) {

        // Minus six and minus seven are handled as the left and right soft keys. Each target
        // screen gets a Boolean: true for the confirm screen, false for the back screen.
        if (keyCode == -6) {
            Boolean response = new Boolean(true);
            manager.setStateWithParam(confirmState.toString(), response);
            return;
        }

        if (keyCode == -7) {
            Boolean response = new Boolean(false);
            manager.setStateWithParam(backState.toString(), response);
            return;
        }
        // Only keys other than -6 and -7 reach the menu. The soft keys never do.
        menu.handleKey(keyCode);
    }

    /***************************************************************************
     * onItemSelected(..)
     * 
     * @param menuId
     * @param itemIndex
     */
    public final void onItemSelected(int menuId, int itemIndex) {
    }

    /***************************************************************************
     * buildMenu()
     * 
     */
    private void buildMenu() {

        try {
            // Three rows: the title height, a row sized by Menu.create, and one text line. There
            // is a single column.
            menu =
                    Menu.create(
                        (short) 3,
                        new short[] { (short) TrackData.titleRowHeight, -1,
                                (short) WrappingTextRenderer.getInstance()
                                    .textHeight(
                                        1) },
                        new short[] { -1 },
                        176,
                        208,
                        (byte) 1,
                        (byte) 0
                    );

            menu.listener = this;

            int option;

            menu.addInputField( 
                163,
                208,
                -1,
                1, 
                0,
                18,
                18, 
                infoText, 
                0
            );

            // No is added before Yes. They use 36 and 33, the same values as the back and select
            // controls on the other screens.
            option = menu.addControl(2, 0, 0,
                -1, 2, 0, 36, 36, null, Strings.noLabel,
                0, 0);

            menu.setControlFonts(option, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED",
                "FONT_HIGHLIGHTED");

            option = menu.addControl(2, 0, 0,
                -1, 2, 0, 33, 33, null, Strings.yesLabel,
                0, 0);

            menu.setControlFonts(option, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED",
                "FONT_HIGHLIGHTED");
        }
        catch (Exception e) {
            // Any failure while building the menu is rethrown with only the original message, so
            // the original exception type is lost.
            throw new RuntimeException(e.getMessage());
        }

    }
}

/*
 * Lets the player move focus between four letter slots and step each one through the shared
 * charset. The constructor maps any stored initials to charset indices and builds a nine-by-nine
 * menu. onTick counts down a repeat cooldown that onUpdate checks while polling the up and down
 * key bits, so a held key steps one letter per repeatDelay. Confirming through onKey or the menu
 * listener ends in saveNames, which reads the first character of each slot control.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import root.BuddyRacingMIDlet;

/**
 * Screen for picking four initials, one letter slot per field, saved to trackData.playerInitials before
 * moving on to car selection.
 */
public final class NameEntryScreen extends Screen implements ScreenListener {

    public Menu menu;
    private int charWidth;
    private short lineHeight;
    /**
     * Menu control indices of the four letter slots, from left to right.
     */
    private short[] slotIndices;
    /**
     * Charset index currently shown in each slot, kept in step with that slot's text.
     */
    private short[] letterIndices;
    /**
     * Index given to all four slots when no initials are stored.
     */
    private short blankIndex;
    /**
     * Centres the title horizontally on x = 88, half the 176-pixel width filled in onPaint, and
     * vertically on y = 17.
     */
    private int titleX = 88 - (TextRenderer.getInstance().advanceWidth(Strings.playerNameLabel.length()) >> 1);
    private int titleY = 17 - (TextRenderer.getInstance().heightFor(1) >> 1);
    /**
     * Minimum gap, in onTick's deltaTime units, between two letter steps while an up or down key
     * is held.
     */
    public int repeatDelay = 200;
    private int repeatCooldown = 0;
    private int pressCooldown = 0;

    public NameEntryScreen(String name, Game context) {
        super(name, context);
        WrappingTextRenderer font;
        (font = WrappingTextRenderer.getInstance()).setFontByName("FONT_NORMAL");
        this.lineHeight = (short) font.textHeight(1);
        this.charWidth = (short) font.textWidth(1);
        this.slotIndices = new short[4];
        this.letterIndices = new short[4];
        int i = 0;
        if (BuddyRacingMIDlet.trackData.playerInitials != null) {
            // map each stored initial back to its index in the alphabet
            for (i = 0; i < BuddyRacingMIDlet.charset.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    // charAt(j) needs at least four stored characters. If the charset holds a
                    // character twice, the later index wins; a character missing from the charset
                    // leaves that slot at 0.
                    if (BuddyRacingMIDlet.trackData.playerInitials.charAt(j) == BuddyRacingMIDlet.charset[i]) {
                        this.letterIndices[j] = (short) i;
                    }
                }
            }
        } else {
            this.letterIndices[0] = this.blankIndex;
            this.letterIndices[1] = this.blankIndex;
            this.letterIndices[2] = this.blankIndex;
            this.letterIndices[3] = this.blankIndex;
        }

        // buildMenu must run after letterIndices is filled, because it writes those letters into
        // the slot controls.
        buildMenu();
    }

    /**
     * Every selection the menu reports saves the initials, whatever the item was.
     */
    public final void onItemSelected(int menuId, int itemIndex) {
        saveNames();
    }

    private void buildMenu() {
        // Nine rows and nine columns. The -1 entries are left for Menu.create to size, and four
        // middle columns hold the letter slots.
        short[] rowHeights = new short[]{(short) TrackData.titleRowHeight, -1, (short) (2 * this.lineHeight), this.lineHeight, this.lineHeight, this.lineHeight, (short) (2 * this.lineHeight), -1, this.lineHeight};
        short[] columnWidths = new short[]{-1, -1, (short) (this.charWidth + 4), (short) (this.charWidth + 2), 4, (short) (this.charWidth + 2), (short) (this.charWidth + 4), -1, -1};
        this.menu = Menu.create((short) 9, rowHeights, columnWidths, 176, 208, (byte) 1, (byte) 1);
        this.menu.addTextField(176, this.lineHeight, -1, 1, 4, 18, 10, Strings.enterNameLabel, 0);
        this.menu.addTextField(176, 2 * this.lineHeight, -1, 2, 4, 18, 10, Strings.changeLetterHelp, 0);
        // Each slot starts as "-" so its buffer has a first character for setCharAt to replace
        // below.
        this.slotIndices[0] = (short) this.menu.addText(4, 0, 4, 2, null, new StringBuffer("-"));
        this.slotIndices[1] = (short) this.menu.addText(4, 1, 4, 3, null, new StringBuffer("-"));
        this.slotIndices[2] = (short) this.menu.addText(4, 2, 4, 5, null, new StringBuffer("-"));
        this.slotIndices[3] = (short) this.menu.addText(4, 3, 4, 6, null, new StringBuffer("-"));
        this.menu.controls[this.slotIndices[0]].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[0]]);
        this.menu.controls[this.slotIndices[1]].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[1]]);
        this.menu.controls[this.slotIndices[2]].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[2]]);
        this.menu.controls[this.slotIndices[3]].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[3]]);
        this.menu.addTextField(170, 3 * this.lineHeight, -1, 6, 4, 18, 10, Strings.nameEntryFooter, 0);
        int backButton = this.menu.addControl(2, 0, 0, -1, 8, 8, 36, 36, null, Strings.backLabel, 0, 0);
        this.menu.setControlFonts(backButton, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
        int okButton = this.menu.addControl(2, 0, 0, -1, 8, 0, 33, 33, null, Strings.okLabel, 0, 0);
        this.menu.setControlFonts(okButton, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
        // Registering this screen as the listener routes menu selections to onItemSelected.
        this.menu.listener = this;
    }

    // cycles backwards through the alphabet, skipping indices 2..13
    private static short previousLetter(short index) {
        // Example: 15 gives 14, 14 wraps to 1, and both 1 and 0 wrap to 39.
        return index > 14 ? (short) (index - 1) : (index == 14 ? (short) 1 : (short) 39);
    }

    // cycles forwards through the alphabet, skipping indices 2..13
    private static short nextLetter(short index) {
        // Example: 1 jumps to 14, 38 gives 39, 39 wraps to 1, and 0 steps to 1.
        return index < 39 && index != 1 ? (short) (index + 1) : (index == 39 ? (short) 1 : (short) 14);
    }

    /**
     * Reading the key states clears presses latched before this screen became active; the screen
     * then pauses 100 ms. It activates even if the sleep is interrupted.
     */
    public final boolean onActivate(Object o) {
        ((GameCanvas) this.manager).getKeyStates();

        try {
            Thread.sleep(100L);
            return true;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Key -7 leaves for the Menu state without saving, -6 saves, and any other key is passed to
     * the menu.
     */
    public final void onKey(int keyCode) {
        if (keyCode == -7) {
            this.manager.setState("Menu");
        } else if (keyCode == -6) {
            this.saveNames();
        } else {
            this.menu.handleKey(keyCode);
        }
    }

    private void saveNames() {
        // The "1234" template only supplies four characters to overwrite. A new buffer is stored
        // on every save, so earlier references to playerInitials keep the old initials.
        StringBuffer initials;
        (initials = new StringBuffer("1234")).setCharAt(0, this.menu.controls[this.slotIndices[0]].text.charAt(0));
        initials.setCharAt(1, this.menu.controls[this.slotIndices[1]].text.charAt(0));
        initials.setCharAt(2, this.menu.controls[this.slotIndices[2]].text.charAt(0));
        initials.setCharAt(3, this.menu.controls[this.slotIndices[3]].text.charAt(0));
        BuddyRacingMIDlet.trackData.playerInitials = initials;
        this.manager.setState("CarSelect");
    }

    public final void onPaint(Graphics g) {
        // Clears to black, draws the background with anchor 20 (TOP | LEFT), then the menu, and
        // draws the title last so it sits on top.
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, 20);
        this.menu.draw(g);
        TextRenderer.getInstance().drawText(g, this.titleX, this.titleY, Strings.playerNameLabel);
    }

    public final void onTick(int deltaTime) {
        // Both cooldowns count down by the elapsed time and stop at 0, so onUpdate sees 0 once
        // repeatDelay has passed.
        this.repeatCooldown -= deltaTime;
        if (this.repeatCooldown < 0) {
            this.repeatCooldown = 0;
        }

        this.pressCooldown -= deltaTime;
        if (this.pressCooldown < 0) {
            this.pressCooldown = 0;
        }

    }

    /**
     * Polls held keys instead of key events. Bit 64 is GameCanvas.DOWN_PRESSED and steps back
     * through the charset; bit 2 is UP_PRESSED and steps forward. Down takes precedence, and while
     * down is held and still cooling down, up is not checked. With repeatDelay 200 and ticks of
     * 50, a held key steps about one letter every fourth tick.
     */
    public final void onUpdate() {
        int keyBits;
        if (((keyBits = ((GameCanvas) this.manager).getKeyStates()) & 64) != 0) {
            if (this.repeatCooldown <= 0) {
                // Only the focused slot changes, and its charset index and displayed character are
                // updated together.
                if (this.menu.focusIndex == this.slotIndices[0]) {
                    this.letterIndices[0] = previousLetter(this.letterIndices[0]);
                    this.menu.controls[this.menu.focusIndex].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[0]]);
                } else if (this.menu.focusIndex == this.slotIndices[1]) {
                    this.letterIndices[1] = previousLetter(this.letterIndices[1]);
                    this.menu.controls[this.menu.focusIndex].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[1]]);
                } else if (this.menu.focusIndex == this.slotIndices[2]) {
                    this.letterIndices[2] = previousLetter(this.letterIndices[2]);
                    this.menu.controls[this.menu.focusIndex].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[2]]);
                } else if (this.menu.focusIndex == this.slotIndices[3]) {
                    this.letterIndices[3] = previousLetter(this.letterIndices[3]);
                    this.menu.controls[this.menu.focusIndex].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[3]]);
                }

                // The cooldown restarts even when no letter slot has focus.
                this.repeatCooldown = this.repeatDelay;
            }
        } else if ((keyBits & 2) != 0 && this.repeatCooldown <= 0) {
            if (this.menu.focusIndex == this.slotIndices[0]) {
                this.letterIndices[0] = nextLetter(this.letterIndices[0]);
                this.menu.controls[this.menu.focusIndex].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[0]]);
            } else if (this.menu.focusIndex == this.slotIndices[1]) {
                this.letterIndices[1] = nextLetter(this.letterIndices[1]);
                this.menu.controls[this.menu.focusIndex].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[1]]);
            } else if (this.menu.focusIndex == this.slotIndices[2]) {
                this.letterIndices[2] = nextLetter(this.letterIndices[2]);
                this.menu.controls[this.menu.focusIndex].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[2]]);
            } else if (this.menu.focusIndex == this.slotIndices[3]) {
                this.letterIndices[3] = nextLetter(this.letterIndices[3]);
                this.menu.controls[this.menu.focusIndex].text.setCharAt(0, BuddyRacingMIDlet.charset[this.letterIndices[3]]);
            }

            this.repeatCooldown = this.repeatDelay;
        }

    }
}

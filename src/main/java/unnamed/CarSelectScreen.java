/*
 * Lets the player page through four car preview images with the left and right keys, and hands the
 * pick to the race and the settings when the screen is left. onActivate saves the game, loads the
 * previews and builds the menu on first use. onKey cycles selectedCar and swaps the preview
 * control's background. onDeactivate writes the choice back, drops the images and saves the
 * settings.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.BuddyRacingMIDlet;

/**
 * Chooses one of four previews, stored in trackData.selectedCar, and commits the choice on
 * deactivation.
 */
public final class CarSelectScreen extends Screen implements ScreenListener {

    private Menu menu;
    private TileSheet[] previews;
    private WrappingTextRenderer fonts;
    private short fontHeight;
    private short previewIndex = 0;
    /**
     * Read only when the screen is constructed; onDeactivate copies it back to trackData, so later
     * visits start from the last pick.
     */
    private short selectedCar = BuddyRacingMIDlet.trackData.selectedCar;
    private short rightArrowIndex;
    private short leftArrowIndex;
    private int selectIndex = 0;
    /**
     * Subtracting half the text height centres the title vertically on y=17; with a height of 10
     * it starts at y=12.
     */
    private short titleY = (short) (17 - (TextRenderer.getInstance().heightFor(1) >> 1));
    /**
     * 88 is half the 176-pixel screen width, so a label 80 pixels wide starts at x=48 and sits
     * centred.
     */
    private short titleX = (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.selectCartLabel.length()) >> 1));

    public CarSelectScreen(String name, Game context) {
        super(name, context);
    }

    public final boolean onActivate(Object o) {
        // Both flags are cleared before saving, so the stored game no longer marks a race to
        // continue.
        BuddyRacingMIDlet.race.recordLoaded = false;
        BuddyRacingMIDlet.race.resumable = false;
        BuddyRacingMIDlet.trackData.saveGame();

        // The other sheets reuse the first image's size, so all four images must share kart1's
        // dimensions. A failed load leaves previews partly filled.
        try {
            Image img = Image.createImage("/kart1.jpg");
            this.previews = new TileSheet[4];
            this.previews[0] = new TileSheet(img, img.getWidth(), img.getHeight());
            this.previews[1] = new TileSheet(Image.createImage("/kart2.jpg"), img.getWidth(), img.getHeight());
            this.previews[2] = new TileSheet(Image.createImage("/kart3.jpg"), img.getWidth(), img.getHeight());
            this.previews[3] = new TileSheet(Image.createImage("/kart4.jpg"), img.getWidth(), img.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The menu is built once and reused on later activations. The preview sheets are
        // reloaded each time because onDeactivate releases them.
        if (this.menu == null) {
            this.fonts = WrappingTextRenderer.getInstance();
            this.fontHeight = (short) this.fonts.textHeight(1);
            // Five column widths, with the -1 column left for Menu.create to size.
            short[] columns = new short[]{12, 18, -1, 18, 12};
            // The row heights use the preview sheet's tile height, so previews[0] must have loaded
            // before the first activation reaches this line.
            this.menu = Menu.create((short) 5, new short[]{(short) TrackData.titleRowHeight, -1, (short) this.previews[0].tileHeight, -1, this.fontHeight},
                                    columns, 176, 208, (byte) 1, (byte) 0);
            this.menu.listener = this;
            this.leftArrowIndex = (short) this.menu.addText(4, -1, 2, 1, BuddyRacingMIDlet.trackData.leftArrow, null);
            this.previewIndex = (short) this.menu.addSprite(this.previews[0].tileWidth, this.previews[0].tileHeight, 2, 2, 18, this.previews[0]);
            this.rightArrowIndex = (short) this.menu.addText(4, -1, 2, 3, BuddyRacingMIDlet.trackData.rightArrow, null);
            int backButton = this.menu.addControl(2, 0, 0, -1, 4, 5, 36, 36, null, Strings.backLabel, 0, 0);
            this.menu.setControlFonts(backButton, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
            this.selectIndex = this.menu.addControl(2, 0, 0, -1, 4, 0, 33, 33, null, Strings.selectLabel, 0, 0);
            this.menu.setControlFonts(this.selectIndex, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
            // Starts on the car already chosen rather than on the first preview.
            this.menu.controls[this.previewIndex].background = this.previews[this.selectedCar];
            this.fonts.setOffset(0, 0);
        }

        this.menu.controls[this.rightArrowIndex].fontIndex = 1;
        this.menu.controls[this.leftArrowIndex].fontIndex = 1;
        return true;
    }

    public final void onPaint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the background's top-left corner sits at
        // the origin.
        g.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, 20);
        this.menu.draw(g);
        TextRenderer.getInstance().drawText(g, this.titleX, this.titleY, Strings.selectCartLabel);
    }

    public final void onItemSelected(int menuId, int itemIndex) {
        // Both arguments are ignored, so any selection, including the one onKey makes for the left
        // soft key, moves on to track selection.
        this.manager.setState("TrackSelect");
    }

    public final void onKey(int keyCode) {
        if (keyCode == -4) {
            // Right wraps forward: 3 becomes (3+1)%4 = 0.
            this.selectedCar = (short) ((this.selectedCar + 1) % 4);
            this.menu.controls[this.previewIndex].background = this.previews[this.selectedCar];
        } else if (keyCode == -3) {
            // Java's % keeps the dividend's sign, so from 0 this gives -1, and the check below
            // wraps it to 3.
            this.selectedCar = (short) ((this.selectedCar - 1) % 4);
            if (this.selectedCar < 0) {
                this.selectedCar = 3;
            }

            this.menu.controls[this.previewIndex].background = this.previews[this.selectedCar];
        } else {
            // The soft keys also take this branch, so the menu handles them before the state
            // change below.
            this.menu.handleKey(keyCode);
        }

        if (keyCode == -7) {
            this.manager.setState("Menu");
        }

        if (keyCode == -6) {
            this.onItemSelected(0, 0);
        }

    }

    public final void onDeactivate() {
        // The byte cast keeps the value, since selectedCar stays within 0..3.
        BuddyRacingMIDlet.race.selectCar(this.selectedCar);
        BuddyRacingMIDlet.trackData.selectedCar = (byte) this.selectedCar;
        // Releasing the images lets the gc call below reclaim them; onActivate loads them again.
        this.previews = null;
        BuddyRacingMIDlet.trackData.saveSettings();
        System.gc();
    }
}

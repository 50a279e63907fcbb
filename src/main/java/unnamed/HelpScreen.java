/*
 * Runs a help screen made of a list menu and two scrolling text pages, with currentPage holding
 * the id of the menu in view. The menus are built on the first onActivate, and every activation
 * recomputes the scroll-arrow fonts from the stored offsets. onKey routes keys by page: on a text
 * page -2 and -1 move the scroll offset and -7 returns to the list. On the list, -7 switches the
 * manager to the "Menu" state and -6 opens the focused row through onItemSelected. onPaint clears
 * a 176 by 208 area, draws the background, the current menu and its centred title.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

/**
 * Help screen with three sub-pages (aim, controls, tracks); currentPage holds the id of
 * the menu now shown, and helpPage means the help list itself.
 */
public final class HelpScreen extends Screen implements ScreenListener {

    private Menu helpMenu;
    private Menu controlsMenu;
    private Menu aimMenu;
    private Menu tracksMenu;
    private short aimLeftArrow;
    private short aimRightArrow;
    private short helpPage;
    private short aimpage;
    private short controlspage;
    private short trackspage;
    private short currentPage;
    private short aimText;
    private short legendText;
    private short controlsText;
    /**
     * Centres one text line vertically on y = 17: with a line height of 12 this gives 17 - 6 = 11.
     */
    private short labely = (short) (17 - (TextRenderer.getInstance().heightFor(1) >> 1));
    private short aimx;
    private short controlsx;
    private short helpx;
    private short tracksx;
    private short controlsRightArrow;
    private short controlsLeftArrow;

    public HelpScreen(final String name, final Game game) {
        super(name, game);
        // Each title is centred on x = 88, half of the 176-pixel width; advanceWidth gets the
        // label's character count. For a width of 40 the label starts at 88 - 20 = 68.
        aimx = (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.aimLabel.length()) >> 1));
        controlsx = (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.controlsLabel.length()) >> 1));
        helpx = (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.helpLabel.length()) >> 1));
        tracksx = (short) (88 - (TextRenderer.getInstance().advanceWidth(Strings.tracksLabel.length()) >> 1));
    }

    /**
     * Any call from a sub-page menu sends the screen back to the list. From the list, item indices
     * 0, 1 and 2 open the aim, controls and tracks pages; any other index leaves currentPage
     * unchanged.
     */
    public final void onItemSelected(final int menuId, final int itemIndex) {
        if (menuId == aimpage || menuId == controlspage || menuId == trackspage) {
            currentPage = helpPage;
            return;
        }
        if (itemIndex == 0) {
            currentPage = aimpage;
            return;
        }
        if (itemIndex == 1) {
            currentPage = controlspage;
            return;
        }
        if (itemIndex == 2) {
            currentPage = trackspage;
        }
    }

    public final void onKey(final int keyCode) {
        // After any key on the aim page, both arrow fonts are recomputed from the new scroll
        // offset, whatever the key was.
        if (currentPage == aimpage) {
            if (keyCode == -7) {
                currentPage = helpPage;
            } else if (keyCode == -2) {
                ++aimMenu.controls[aimText].scrollOffset;
            } else if (keyCode == -1) {
                aimMenu.controls[aimRightArrow].fontIndex = 0;
                aimMenu.controls[aimLeftArrow].fontIndex = 1;
                --aimMenu.controls[aimText].scrollOffset;
            }
            // arrows show whether the text can still scroll in that direction
            if (aimMenu.controls[aimText].lineCount - aimMenu.controls[aimText].visibleLines > aimMenu.controls[aimText].scrollOffset) {
                // Example: with 10 lines and 6 visible, the right arrow uses font 1 for offsets 0
                // to 3 and font 0 from offset 4.
                aimMenu.controls[aimRightArrow].fontIndex = 1;
            } else {
                aimMenu.controls[aimRightArrow].fontIndex = 0;
            }
            if (0 < aimMenu.controls[aimText].scrollOffset) {
                aimMenu.controls[aimLeftArrow].fontIndex = 1;
                return;
            }
            aimMenu.controls[aimLeftArrow].fontIndex = 0;
            return;
        } else if (currentPage == controlspage) {
            if (keyCode == -7) {
                currentPage = helpPage;
            } else if (keyCode == -2) {
                // Both text fields scroll in step, but the arrow states below follow legendText
                // alone.
                ++controlsMenu.controls[legendText].scrollOffset;
                ++controlsMenu.controls[controlsText].scrollOffset;
            } else if (keyCode == -1) {
                controlsMenu.controls[controlsRightArrow].fontIndex = 0;
                controlsMenu.controls[controlsLeftArrow].fontIndex = 1;
                --controlsMenu.controls[legendText].scrollOffset;
                --controlsMenu.controls[controlsText].scrollOffset;
            }
            if (controlsMenu.controls[legendText].lineCount - controlsMenu.controls[legendText].visibleLines > controlsMenu.controls[legendText].scrollOffset) {
                controlsMenu.controls[controlsRightArrow].fontIndex = 1;
            } else {
                controlsMenu.controls[controlsRightArrow].fontIndex = 0;
            }
            if (0 < controlsMenu.controls[legendText].scrollOffset) {
                controlsMenu.controls[controlsLeftArrow].fontIndex = 1;
                return;
            }
            controlsMenu.controls[controlsLeftArrow].fontIndex = 0;
            return;
        } else if (currentPage == trackspage) {
            // Every key, including -7 after currentPage has changed, is still passed on to
            // tracksMenu.
            if (keyCode == -7) {
                currentPage = helpPage;
            }
            tracksMenu.handleKey(keyCode);
            return;
        } else {
            // On the help list, -7 and -6 act first, and the key is then also forwarded to
            // helpMenu.handleKey.
            if (keyCode == -7) {
                manager.setState("Menu");
            } else if (keyCode == -6) {
                onItemSelected(helpPage, helpMenu.focusIndex);
            }
            helpMenu.handleKey(keyCode);
            return;
        }
    }

    public final void onPaint(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        // Anchor 20 is TOP | LEFT, so the background is drawn from the top-left corner.
        graphics.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, 20);
        if (currentPage == aimpage) {
            aimMenu.draw(graphics);
            TextRenderer.getInstance().drawText(graphics, aimx, labely, Strings.aimLabel);
            return;
        }
        if (currentPage == controlspage) {
            controlsMenu.draw(graphics);
            TextRenderer.getInstance().drawText(graphics, controlsx, labely, Strings.controlsLabel);
            return;
        }
        if (currentPage == trackspage) {
            tracksMenu.draw(graphics);
            TextRenderer.getInstance().drawText(graphics, tracksx, labely, Strings.tracksLabel);
            return;
        }
        helpMenu.draw(graphics);
        TextRenderer.getInstance().drawText(graphics, helpx, labely, Strings.helpLabel);
    }

    /**
     * The menus are built only while aimMenu is null, so later activations reuse them and keep the
     * pages' scroll offsets; the method always returns true.
     */
    public final boolean onActivate(final Object o) {
        if (aimMenu == null) {
            final WrappingTextRenderer instance = WrappingTextRenderer.getInstance();
            instance.setFontByName("FONT_NORMAL");
            final short lineHeight = (short) instance.textHeight(1);
            final short[] oneColumn = {-1};
            // Row heights come from one normal-font line height; the last row is two lines tall,
            // as lineHeight << 1 doubles it.
            helpMenu = Menu.create((short) 4, new short[]{(short) TrackData.titleRowHeight, (short) TrackData.gapRowHeight, -1, lineHeight, lineHeight, lineHeight, -1, (short) (lineHeight << 1)}, oneColumn, 176, 208, (byte) 1, (byte) 0);
            helpMenu.addControl(4, 0, 0, 0, 3, 0, 34, 34, null, Strings.aimLabel, 0, 0);
            helpMenu.addControl(4, 0, 0, 1, 4, 0, 10, 10, null, Strings.controlsLabel, 0, 0);
            helpMenu.setControlFonts(helpMenu.addControl(2, 0, 0, -1, 7, 0, 36, 36, null, Strings.backLabel, 0, 0), "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
            helpMenu.setControlFonts(helpMenu.addControl(2, 0, 0, -1, 7, 0, 33, 33, null, Strings.selectLabel, 0, 0), "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
            // The help list's id becomes helpPage, the id that stands for "no sub-page open";
            // currentPage is set to it at the end of the build.
            helpPage = (short) helpMenu.id;
            helpMenu.listener = this;
            // Both text pages share this row layout; the last row is one and a half lines, so a
            // line height of 12 gives 18.
            final short[] pageRows = {(short) TrackData.titleRowHeight, (short) TrackData.gapRowHeight, -1, (short) (3 * lineHeight / 2)};
            aimMenu = Menu.create((short) 4, pageRows, oneColumn, 176, 208, (byte) 1, (byte) 0);
            // The returned control index is kept and later used to reach the field in
            // aimMenu.controls; the field is six lines tall.
            aimText = (short) aimMenu.addInputField(142, lineHeight * 6, 0, 2, 0, 18, 10, Strings.unlockTracksInfo, 0);
            aimLeftArrow = (short) aimMenu.addControl(4, 1, 1, -1, 2, 0, 10, 10, BuddyRacingMIDlet.trackData.leftArrowRotated, null, 0, 0);
            aimRightArrow = (short) aimMenu.addControl(4, 1, 1, -1, 2, 0, 34, 10, BuddyRacingMIDlet.trackData.rightArrowRotated, null, 0, 0);
            aimMenu.setControlFonts(aimText, "FONT_NORMAL", "FONT_NORMAL", "FONT_NORMAL");
            aimMenu.setControlFonts(aimMenu.addControl(2, 0, 0, -1, 3, 0, 36, 36, null, Strings.backLabel, 0, 0), "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
            // Page ids are the menus' own ids, which lets onItemSelected compare its menuId
            // against them.
            aimpage = (short) aimMenu.id;
            controlsMenu = Menu.create((short) 5, pageRows, oneColumn, 176, 208, (byte) 1, (byte) 0);
            controlsText = (short) controlsMenu.addInputField(163, lineHeight * 6, 0, 2, 0, 18, 10, Strings.controlsHelp, 0);
            legendText = (short) controlsMenu.addInputField(163, lineHeight * 6, 0, 2, 0, 18, 10, Strings.keyLegend, 0);
            // controlsText draws in the highlighted font while legendText is set to the normal
            // font below, so the two overlaid texts differ in style.
            controlsMenu.getControl(controlsText).normalFont = WrappingTextRenderer.getInstance().getFont("FONT_HIGHLIGHTED");
            controlsLeftArrow = (short) controlsMenu.addControl(4, 1, 1, -1, 2, 0, 10, 10, BuddyRacingMIDlet.trackData.leftArrowRotated, null, 0, 0);
            controlsRightArrow = (short) controlsMenu.addControl(4, 1, 1, -1, 2, 0, 34, 10, BuddyRacingMIDlet.trackData.rightArrowRotated, null, 0, 0);
            controlsMenu.setControlFonts(legendText, "FONT_NORMAL", "FONT_NORMAL", "FONT_NORMAL");
            controlsMenu.setControlFonts(controlsMenu.addControl(2, 0, 0, -1, 3, 0, 36, 36, null, Strings.backLabel, 0, 0), "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
            controlspage = (short) controlsMenu.id;
            // Only the first build resets the screen to the list; later activations reopen
            // whichever page was last shown.
            currentPage = helpPage;
        }
        // These four checks bring the arrow fonts in line with offsets that may remain from an
        // earlier visit.
        if (aimMenu.controls[aimText].lineCount - aimMenu.controls[aimText].visibleLines > aimMenu.controls[aimText].scrollOffset) {
            aimMenu.controls[aimRightArrow].fontIndex = 1;
        } else {
            aimMenu.controls[aimRightArrow].fontIndex = 0;
        }
        if (0 < aimMenu.controls[aimText].scrollOffset) {
            aimMenu.controls[aimLeftArrow].fontIndex = 1;
        } else {
            aimMenu.controls[aimLeftArrow].fontIndex = 0;
        }
        if (controlsMenu.controls[legendText].lineCount - controlsMenu.controls[legendText].visibleLines > controlsMenu.controls[legendText].scrollOffset) {
            controlsMenu.controls[controlsRightArrow].fontIndex = 1;
        } else {
            controlsMenu.controls[controlsRightArrow].fontIndex = 0;
        }
        if (0 < controlsMenu.controls[legendText].scrollOffset) {
            controlsMenu.controls[controlsLeftArrow].fontIndex = 1;
            return true;
        }
        controlsMenu.controls[controlsLeftArrow].fontIndex = 0;
        return true;
    }

    public final void onDeactivate() {
        // Requests garbage collection when the screen is left.
        System.gc();
    }
}

/*
 * Represents one menu item: its box size, anchor, alignment, an optional background tile and three
 * fonts, from which it derives drawing positions. layout sets drawX and drawY from the parent
 * position plus the item's offset. It then moves textX and textY so the text sits in the box as
 * the anchor and align bits require. paint uses the positions stored by the last layout call,
 * picks the font by fontIndex and puts the shared renderer back on the normal font afterwards.
 * kind selects the style: 2, 3 and 4 are single-line text, 1 and 6 are wrapped, scrollable text,
 * and 5 is background only.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WidgetItem {
    /**
     * Picks the font (0 normal, 1 focused, 2 active) and is also passed to the background as its
     * tile index.
     */
    public int fontIndex;
    public int focusOrder;
    public int itemWidth;
    public int itemHeight;
    /**
     * The text length is divided by this to get the characters per line when measuring width, so
     * zero makes those divisions throw.
     */
    public int lineCount = 1;
    /**
     * First wrapped line to show; paint pulls it back into range.
     */
    public int scrollOffset = 0;
    public int visibleLines = 0;
    public int offsetX;
    public int offsetY;
    public boolean visible;
    /**
     * 1 and 6 draw wrapped text, 2, 3 and 4 draw single-line text, 5 draws only the background;
     * any other value draws nothing.
     */
    public int kind;
    /**
     * Bits 1, 2 and 4 place text left, centre or right; bits 8, 0x10 and 0x20 place it top, middle
     * or bottom. For wrapped kinds, bit 2 also turns wrapping on.
     */
    public int align;
    public int margin;
    /**
     * Uses the Graphics anchor bits (HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 0x10, BOTTOM 0x20)
     * for the point drawX and drawY mark, and is passed on to the background tile.
     */
    public int anchor;
    public StringBuffer text;
    public TileSheet background;
    public TileSheet normalFont;
    public TileSheet focusedFont;
    public TileSheet activeFont;
    public int tint = 0;
    public int drawX;
    public int drawY;
    /**
     * Top-left point passed to the text renderer.
     */
    public int textX;
    public int textY;
    private boolean wrap;

    public final void layout(int x, int y, WrappingTextRenderer textRenderer) {
        this.drawX = x + this.offsetX;
        this.drawY = y + this.offsetY;
        this.textX = x + this.offsetX;
        this.textY = y + this.offsetY;
        // Text kinds move their text only when visible and holding text; otherwise textX and textY
        // stay at the anchor point.
        if (this.visible && (this.kind == 4 || this.kind == 2 || this.kind == 3)) {
            if (this.text != null) {
                // Each horizontal case finds the box's left edge from the anchor, then applies the
                // margin, centres the text or right-aligns it. Width is measured for text.length()
                // / lineCount characters, so 20 characters over 2 lines are measured as 10.
                if ((this.anchor & 1) != 0) {
                    if ((this.align & 1) != 0) {
                        this.textX -= (this.itemWidth >> 1) + this.margin;
                    } else if ((this.align & 2) != 0) {
                        this.textX -= textRenderer.textWidth(this.text.length() / this.lineCount) >> 1;
                    } else if ((this.align & 4) != 0) {
                        this.textX = this.textX + (this.itemWidth >> 1) - textRenderer.textWidth(this.text.length() / this.lineCount) - this.margin;
                    }
                } else if ((this.anchor & 4) != 0) {
                    if ((this.align & 1) != 0) {
                        this.textX += this.margin;
                    } else if ((this.align & 2) != 0) {
                        // Shift binds more loosely than minus, so this adds (itemWidth -
                        // textWidth) >> 1: a 100-wide box with 40-wide text moves the text 30 to
                        // the right.
                        this.textX += this.itemWidth - textRenderer.textWidth(this.text.length() / this.lineCount) >> 1;
                    } else if ((this.align & 4) != 0) {
                        this.textX = this.textX + this.itemWidth - textRenderer.textWidth(this.text.length() / this.lineCount) - this.margin;
                    }
                } else if ((this.anchor & 8) != 0) {
                    if ((this.align & 1) != 0) {
                        this.textX = this.textX - this.itemWidth + this.margin;
                    } else if ((this.align & 2) != 0) {
                        this.textX = this.textX - (this.itemWidth >> 1) - (textRenderer.textWidth(this.text.length() / this.lineCount) >> 1);
                    } else if ((this.align & 4) != 0) {
                        this.textX -= textRenderer.textWidth(this.text.length() / this.lineCount);
                    }
                }
                // Vertical placement follows the same pattern using textHeight(lineCount), and
                // each case returns once textY is set.
                if ((this.anchor & 2) != 0) {
                    if ((this.align & 8) != 0) {
                        this.textY = this.textY - (this.itemHeight >> 1) + this.margin;
                        return;
                    }
                    if ((this.align & 0x10) != 0) {
                        this.textY -= textRenderer.textHeight(this.lineCount) >> 1;
                        return;
                    }
                    if ((this.align & 0x20) != 0) {
                        this.textY = this.textY + (this.itemHeight >> 1) - (textRenderer.textHeight(this.lineCount) >> 1);
                        return;
                    }
                    return;
                }
                if ((this.anchor & 0x10) != 0) {
                    if ((this.align & 8) != 0) {
                        this.textY += this.margin;
                        return;
                    }
                    if ((this.align & 0x10) != 0) {
                        this.textY += this.itemHeight - textRenderer.textHeight(this.lineCount) >> 1;
                        return;
                    }
                    if ((this.align & 0x20) != 0) {
                        this.textY = this.textY + this.itemHeight - textRenderer.textHeight(this.lineCount) - this.margin;
                        return;
                    }
                    return;
                }
                if ((this.anchor & 0x20) != 0) {
                    if ((this.align & 8) != 0) {
                        this.textY = this.textY - this.itemHeight + this.margin;
                        return;
                    }
                    if ((this.align & 0x10) != 0) {
                        // Parsed as textY -= (itemHeight + textHeight) >> 1; the box spans
                        // itemHeight above a bottom anchor, so this centres the text in it.
                        this.textY -= this.itemHeight + textRenderer.textHeight(this.lineCount) >> 1;
                        return;
                    }
                    if ((this.align & 0x20) != 0) {
                        this.textY = this.textY - textRenderer.textHeight(this.lineCount) - this.margin;
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // Wrapped kinds are positioned regardless of visible and text, and horizontally only by
        // anchor and margin, because this branch ignores align's horizontal bits.
        if (this.kind == 6 || this.kind == 1) {
            if ((this.anchor & 1) != 0) {
                this.textX -= (this.itemWidth >> 1) + this.margin;
            } else if ((this.anchor & 4) != 0) {
                this.textX += this.margin;
            } else if ((this.anchor & 8) != 0) {
                this.textX = this.textX - this.itemWidth + this.margin;
            }
            if ((this.anchor & 2) != 0) {
                if ((this.align & 8) != 0) {
                    this.textY = this.textY - (this.itemHeight >> 1) + this.margin;
                    return;
                }
                if ((this.align & 0x10) != 0) {
                    this.textY -= textRenderer.textHeight(this.lineCount) >> 1;
                    return;
                }
                if ((this.align & 0x20) != 0) {
                    this.textY = this.textY + (this.itemHeight >> 1) - (textRenderer.textHeight(this.lineCount) >> 1);
                    return;
                }
                return;
            }
            if ((this.anchor & 0x10) != 0) {
                if ((this.align & 8) != 0) {
                    this.textY += this.margin;
                    return;
                }
                if ((this.align & 0x10) != 0) {
                    this.textY += this.itemHeight - textRenderer.textHeight(this.lineCount) >> 1;
                    return;
                }
                if ((this.align & 0x20) != 0) {
                    this.textY = this.textY + this.itemHeight - textRenderer.textHeight(this.lineCount) - this.margin;
                    return;
                }
                return;
            }
            if ((this.anchor & 0x20) != 0) {
                if ((this.align & 8) != 0) {
                    this.textY = this.textY - this.itemHeight + this.margin;
                    return;
                }
                if ((this.align & 0x10) != 0) {
                    this.textY -= this.itemHeight + textRenderer.textHeight(this.lineCount) >> 1;
                    return;
                }
                if ((this.align & 0x20) != 0) {
                    this.textY = this.textY - textRenderer.textHeight(this.lineCount) - this.margin;
                }
            }
        }
    }

    public final void paint(Graphics graphics, WrappingTextRenderer textRenderer) {
        if (this.visible && (this.kind == 4 || this.kind == 2 || this.kind == 3)) {
            if (this.background != null) {
                this.background.drawTileTransformed(graphics, this.drawX, this.drawY, this.fontIndex, this.tint, this.anchor);
            }
            if (this.text != null) {
                // A fontIndex outside 0 to 2 leaves the renderer on whatever font it already had.
                switch (this.fontIndex) {
                    case 0:
                        textRenderer.setFont(this.normalFont);
                        break;
                    case 1:
                        textRenderer.setFont(this.focusedFont);
                        break;
                    case 2:
                        textRenderer.setFont(this.activeFont);
                        break;
                }
                textRenderer.drawText(graphics, this.textX, this.textY, this.text);
                // Leave the shared renderer on the normal font after drawing.
                textRenderer.setFont(this.normalFont);
            }
        } else if (this.visible && this.kind == 5) {
            if (this.background != null) {
                this.background.drawTileTransformed(graphics, this.drawX, this.drawY, this.fontIndex, this.tint, this.anchor);
                return;
            }
            return;
        } else if (this.visible && (this.kind == 6 || this.kind == 1)) {
            if (this.background != null) {
                this.background.drawTileTransformed(graphics, this.drawX, this.drawY, this.fontIndex, this.tint, this.anchor);
            }
            if (this.text != null) {
                switch (this.fontIndex) {
                    case 0:
                        textRenderer.setFont(this.normalFont);
                        break;
                    case 1:
                        textRenderer.setFont(this.focusedFont);
                        break;
                    case 2:
                        textRenderer.setFont(this.activeFont);
                        break;
                }
                // Wrapping is on when align has bit 2, its horizontal-centre bit.
                this.wrap = (this.align & 2) != 0;
                // Clamp scrollOffset into the range 0 to lineCount minus visibleLines and store
                // it back: with 10 lines and 4 visible, an offset of 8 becomes 6.
                if (this.scrollOffset + this.visibleLines <= this.lineCount && this.scrollOffset >= 0) {
                    textRenderer.drawWrappedText(graphics, this.textX, this.textY, this.itemWidth, this.itemHeight, this.scrollOffset, this.text, this.wrap);
                } else if (this.scrollOffset + this.visibleLines > this.lineCount) {
                    this.scrollOffset = this.lineCount - this.visibleLines;
                    // With fewer lines than visibleLines, such as 3 lines and 5 visible, the clamp
                    // first gives -2 and then 0.
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    textRenderer.drawWrappedText(graphics, this.textX, this.textY, this.itemWidth, this.itemHeight, this.scrollOffset, this.text, this.wrap);
                } else if (this.scrollOffset < 0) {
                    textRenderer.drawWrappedText(graphics, this.textX, this.textY, this.itemWidth, this.itemHeight, 0, this.text, this.wrap);
                    this.scrollOffset = 0;
                }
                textRenderer.setFont(this.normalFont);
            }
        }
    }
}

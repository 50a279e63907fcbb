/*
 * Lays out a grid menu of widget controls and runs focus navigation over it. The constructor turns
 * row and column sizes into start offsets, and create hands out increasing ids. Each add method
 * places a control in a cell through addControl, which also picks the initial focus and assigns
 * fonts. draw and findNeighbor read every slot of controls, so exactly as many controls as
 * declared must be added before drawing or navigating. handleKey moves focus along focusOrder and
 * reports selection to listener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Menu {
    /**
     * Starts at -1 and is incremented before each construction, so the first menu gets id 0.
     */
    public static byte nextId = (byte) (-1);
    public WidgetItem[] controls;
    public int originX = 0;
    public int originY = 0;
    public ScreenListener listener;
    public byte id;
    /**
     * Index of the last added control, where -1 means none yet.
     */
    private byte count = -1;
    /**
     * Start x of each column in pixels, relative to the menu origin.
     */
    private int[] columnOffsets;
    /**
     * Start y of each row in pixels, relative to the menu origin.
     */
    private int[] rowOffsets;
    /**
     * Index of the focused control, or -1 when no control has focus. The focused control uses
     * fontIndex 1.
     */
    public int focusIndex = -1;
    private byte navMode;
    private WrappingTextRenderer fontManager;
    private int width;
    private int height;

    /**
     * With positioning 0, positive sizes are percents of the menu height or width, and values
     * above 100 throw. With any other positioning they are pixels. Sizes of 0 or less share the
     * space left by the fixed ones equally, so for height 100 and rows {50, 0, 0} the share is 25
     * and the offsets become 0, 50, 75.
     */
    private Menu(byte id, int itemCount, short[] rows, short[] columns, int width, int height, byte positioning, byte navMode) {
        int flexibleRows = 0;
        int rowShare = 0;
        int fixedRowsHeight = 0;
        int fixedColumnsWidth = 0;
        int flexibleColumns = 0;
        int columnShare = 0;
        this.height = height;
        this.width = width;
        fontManager = WrappingTextRenderer.getInstance();
        this.id = id;
        controls = new WidgetItem[itemCount];
        rowOffsets = new int[rows.length];
        columnOffsets = new int[columns.length];
        this.navMode = navMode;
        for (int i = 0; i < rows.length; i++) {
            if (positioning == 0 && rows[i] > 100) {
                throw new RuntimeException(new StringBuffer().append("Bad percent: ").append(rows[i]).toString());
            }
            if (rows[i] > 0) {
                if (positioning == 0) {
                    rowOffsets[i] = height * rows[i] / 100;
                } else {
                    rowOffsets[i] = rows[i];
                }
                fixedRowsHeight += rowOffsets[i];
                continue;
            }
            flexibleRows++;
        }
        if (flexibleRows > 0) {
            rowShare = (height - fixedRowsHeight) / flexibleRows;
        }
        int offset = 0;
        // Reuses the array, turning each size into a running start offset.
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] > 0) {
                int size = rowOffsets[i];
                rowOffsets[i] = offset;
                offset += size;
            } else {
                rowOffsets[i] = offset;
                offset += rowShare;
            }
        }
        // Adds any rounding leftover to the last row's start, so rows {0,0,0} in height 100 give
        // offsets 0, 33, 67. This needs at least one row.
        rowOffsets[rowOffsets.length - 1] += height - offset;
        fixedColumnsWidth = 0;
        flexibleColumns = 0;
        columnShare = 0;
        for (int i = 0; i < columns.length; i++) {
            if (positioning == 0 && columns[i] > 100) {
                throw new RuntimeException(new StringBuffer().append("Bad percent: ").append(columns[i]).toString());
            }
            if (columns[i] > 0) {
                if (positioning == 0) {
                    columnOffsets[i] = width * columns[i] / 100;
                } else {
                    columnOffsets[i] = columns[i];
                }
                fixedColumnsWidth += columnOffsets[i];
                continue;
            }
            flexibleColumns++;
        }
        if (flexibleColumns > 0) {
            columnShare = (width - fixedColumnsWidth) / flexibleColumns;
        }
        offset = 0;
        for (int i = 0; i < columns.length; i++) {
            if (columns[i] > 0) {
                int size = columnOffsets[i];
                columnOffsets[i] = offset;
                offset += size;
            } else {
                columnOffsets[i] = offset;
                offset += columnShare;
            }
        }
        // Applies the same leftover adjustment to the start of the last column.
        columnOffsets[columnOffsets.length - 1] += width - offset;
    }

    public static Menu create(short itemCount, short[] rows, short[] columns, int width, int height, byte positioning, byte navMode) {
        nextId++;
        return new Menu(nextId, itemCount, rows, columns, width, height, positioning, navMode);
    }

    /**
     * placement holds placement flags (8 top, 16 middle, 32 bottom; 1 left, 2 centre, 4 right),
     * mapped to Graphics anchor bits. order is the focus order, and -1 means never focusable. inset
     * insets the control from the cell edge.
     */
    public final int addControl(int kind, int itemWidth, int itemHeight, int order, int row, int column, int placement, int align, TileSheet tiles, StringBuffer text, int margin, int inset) {
        WidgetItem control;
        // count is incremented first, so the first control gets index 0 and the declared itemCount
        // is an upper bound.
        count++;
        if (count >= controls.length) {
            throw new RuntimeException("More controls added the declared!!");
        }
        if (tiles != null && kind == 4 && tiles.tileCount < 3) {
            throw new RuntimeException("Button SimpleSprite has less then 3 frames!!");
        }
        (control = new WidgetItem()).kind = kind;
        control.focusOrder = order;
        control.align = align;
        control.background = tiles;
        control.text = text;
        control.visible = true;
        control.fontIndex = 0;
        control.margin = margin;
        control.itemWidth = itemWidth;
        control.itemHeight = itemHeight;
        // anchor collects Graphics bits to match the offsets below: 16 TOP, 2 VCENTER, 32 BOTTOM,
        // 4 LEFT, 1 HCENTER and 8 RIGHT. If no placement bit matches an axis, that offset and
        // anchor bit stay unset.
        control.anchor = 0;
        if ((placement & 8) != 0) {
            control.offsetY = rowOffsets[row] + inset;
            control.anchor |= 16;
        } else if ((placement & 16) != 0) {
            // A cell's height is the gap to the next row's start, and the last row extends to the
            // menu height. For example, rows starting at 0 and 50 put a middle item of row 0 at
            // 25.
            if (row < rowOffsets.length - 1) {
                control.offsetY = rowOffsets[row] + (rowOffsets[row + 1] - rowOffsets[row]) / 2;
            } else {
                control.offsetY = rowOffsets[row] + (height - rowOffsets[row]) / 2;
            }
            control.anchor |= 2;
        } else if ((placement & 32) != 0) {
            if (row < rowOffsets.length - 1) {
                control.offsetY = rowOffsets[row] + (rowOffsets[row + 1] - rowOffsets[row]) - inset;
            } else {
                control.offsetY = rowOffsets[row] + (height - rowOffsets[row]) - inset;
            }
            control.anchor |= 32;
        }
        if ((placement & 1) != 0) {
            control.offsetX = columnOffsets[column] + inset;
            control.anchor |= 4;
        } else if ((placement & 2) != 0) {
            if (column < columnOffsets.length - 1) {
                // The shift applies to the difference, so this is half the cell width added to the
                // column start.
                control.offsetX = columnOffsets[column] + (columnOffsets[column + 1] - (columnOffsets[column]) >> 1);
            } else {
                control.offsetX = columnOffsets[column] + (width - (columnOffsets[column]) >> 1);
            }
            control.anchor |= 1;
        } else {
            if ((placement & 4) != 0) {
                if (column < columnOffsets.length - 1) {
                    control.offsetX = columnOffsets[column] + (columnOffsets[column + 1] - columnOffsets[column]) - inset;
                } else {
                    // The last column's right edge is the menu width.
                    control.offsetX = width - inset;
                }
                control.anchor |= 8;
            }
        }
        // Kinds 1 and 6 are laid out by addTextField and addInputField once their line counts are
        // known.
        if (kind != 6 && kind != 1) {
            control.layout(originX, originY, fontManager);
        }
        controls[count] = control;
        // The first added control with order 0 takes the initial focus and the focused font index.
        if (order == 0 && focusIndex < 0) {
            focusIndex = count;
            controls[count].fontIndex = 1;
        }
        // Runs after the control is stored, because setControlFonts looks it up by index and
        // rejects null slots.
        setControlFonts(count,  "FONT_NORMAL",  "FONT_HIGHLIGHTED",  "FONT_HIGHLIGHTED_2");
        return count;
    }

    public final WidgetItem getControl(int id) {
        return id < 0 || id >= controls.length ? null : controls[id];
    }

    /**
     * Code -5 selects: the focused control switches to fontIndex 2, and listener receives this
     * menu's id and the focus index, which is -1 if nothing has focus. In navMode 0, code -2 moves
     * focus forward and -1 moves it back. In any other navMode, -4 moves forward and -3 moves
     * back. Any other code does nothing.
     */
    public final void handleKey(int keyCode) {
        int idx = -1;
        if (keyCode == -5) {
            if (focusIndex >= 0) {
                controls[focusIndex].fontIndex = 2;
            }
            if (listener != null) {
                listener.onItemSelected(id, focusIndex);
            }
        } else {
            if (navMode == 0) {
                if (keyCode == -2) {
                    idx = findNeighbor(focusIndex, true);
                } else {
                    if (keyCode == -1) {
                        idx = findNeighbor(focusIndex, false);
                    }
                }
            } else {
                if (keyCode == -3) {
                    idx = findNeighbor(focusIndex, false);
                } else {
                    if (keyCode == -4) {
                        idx = findNeighbor(focusIndex, true);
                    }
                }
            }
            // Only a non-negative result moves focus, and the previously focused control returns
            // to fontIndex 0.
            if (idx >= 0) {
                if (focusIndex >= 0) {
                    controls[focusIndex].fontIndex = 0;
                }
                controls[idx].fontIndex = 1;
                focusIndex = idx;
            }
        }
    }

    /**
     * Returns the index of the control whose focusOrder is one above or one below the current one.
     * With no match it falls back to the lowest non-negative order, so moving forward wraps to the
     * start, while moving back from order 0 jumps to the highest order. With orders 0,1,2 and
     * focus on 2, forward finds no 3 and returns the order-0 control. With no focus it returns -1.
     */
    private int findNeighbor(int index, boolean forward) {
        int chosen = 0;
        // Starting at 100 means only orders below 100 can become the fallback.
        int lowestOrder = 100;
        int highestOrder = 0;
        int highestIndex = 0;
        int currentOrder;
        if (index >= 0 && index < controls.length) {
            currentOrder = controls[index].focusOrder;
        } else {
            currentOrder = -1;
        }
        for (int i = 0; i < controls.length; i++) {
            if (controls[i].focusOrder > highestOrder) {
                highestOrder = controls[i].focusOrder;
                highestIndex = i;
            }
            if (controls[i].focusOrder != -1 && controls[i].focusOrder < lowestOrder) {
                lowestOrder = controls[i].focusOrder;
                chosen = i;
            }
            if (forward && controls[i].focusOrder == currentOrder + 1 && currentOrder >= 0) {
                chosen = i;
                break;
            }
            // The currentOrder != 0 test lets backward from order 0 finish the scan, and the code
            // after the loop then handles it.
            if (!forward && currentOrder != 0 && controls[i].focusOrder == currentOrder - 1 && currentOrder >= 0) {
                chosen = i;
                break;
            }
        }
        if (focusIndex < 0 && currentOrder < 0) {
            chosen = -1;
        } else {
            if (focusIndex >= 0 && currentOrder >= 0) {
                if (!forward && currentOrder == 0) {
                    chosen = highestIndex;
                }
            }
        }
        return chosen;
    }

    public final int addText(int kind, int order, int row, int column, TileSheet tiles, StringBuffer text) {
        // Flags 18 centre the control in its cell both ways.
        return addControl(kind, 0, 0, order, row, column, 18, 18, tiles, text, 0, 0);
    }

    /**
     * The first two arguments are the box width and height used for wrapping. If wrapping fails,
     * lineCount stays 1.
     */
    public final int addTextField(int itemWidth, int itemHeight, int order, int row, int column, int placement, int align, StringBuffer text, int inset) {
        // Wraps the text after addControl stores the control. Exceptions from wrapText are
        // ignored, and bit 2 of align is passed as wrapText's flag.
        int index = addControl(1, itemWidth, itemHeight, order, row, column, placement, align, null, text, 0, inset);
        int lines = 1;
        try {
            lines = fontManager.wrapText(itemWidth, itemHeight, text, (align & 2) != 0);
        } catch (Exception e) {
        }
        if (lines < 1) {
            lines = 1;
        }
        controls[index].lineCount = lines;
        // Lays the control out again, now with lineCount, which the earlier layout inside
        // addControl did not have.
        controls[index].layout(originX, originY, fontManager);
        return index;
    }

    public final int addSprite(int itemWidth, int itemHeight, int row, int column, int placement, TileSheet tiles) {
        // Order -1 keeps sprites out of focus navigation.
        return addControl(5, itemWidth, itemHeight, -1, row, column, placement, 18, tiles, null, 0, 0);
    }

    /**
     * Like addTextField but for kind 6, it also records how many lines fit the box and starts
     * scrolled to the top. For example, height 60 with 15-pixel lines gives 4 visible lines.
     */
    public final int addInputField(int itemWidth, int itemHeight, int order, int row, int column, int placement, int align, StringBuffer text, int inset) {
        int index = addControl(6, itemWidth, itemHeight, order, row, column, placement, align, null, text, 0, inset);
        int lines = 1;
        try {
            lines = fontManager.wrapText(itemWidth, itemHeight, text, (align & 2) != 0);
        } catch (Exception e) {
        }
        if (lines < 1) {
            lines = 1;
        }
        controls[index].lineCount = lines;
        controls[index].visibleLines = itemHeight / fontManager.lineHeight;
        controls[index].scrollOffset = 0;
        controls[index].layout(originX, originY, fontManager);
        return index;
    }

    /**
     * Re-wraps an input field from its current text and size, resets scrolling to the top, and
     * lays it out again. Controls of other kinds are left unchanged.
     */
    public final void refreshInputField(int index) {
        if (controls[index].kind != 6) {
            return;
        }
        int lines = 1;
        try {
            lines = fontManager.wrapText(controls[index].itemWidth, controls[index].itemHeight, controls[index].text, (controls[index].align & 2) != 0);
        } catch (Exception e) {
        }
        if (lines < 1) {
            lines = 1;
        }
        controls[index].lineCount = lines;
        controls[index].visibleLines = controls[index].itemHeight / fontManager.lineHeight;
        controls[index].scrollOffset = 0;
        controls[index].layout(originX, originY, fontManager);
    }

    /**
     * Paints controls in index order, so later ones draw over earlier ones. A null slot means
     * fewer controls were added than declared, and it throws.
     */
    public final void draw(Graphics g) {
        for (int i = 0; i < controls.length; i++) {
            if (controls[i] == null) {
                throw new RuntimeException(new StringBuffer().append("More controls declared then added! Added: ").append(i).append(", declared: ").append(controls.length).toString());
            }
            controls[i].paint(g, fontManager);
        }
    }

    /**
     * Resolves three fonts by name for the normal, focused and active states. It then sets the
     * shared renderer to the normal font before layout, so the control is measured with it, and
     * the renderer keeps that font afterwards.
     */
    public final void setControlFonts(int id, String normalFont, String focusedFont, String activeFont) {
        if (id >= controls.length || id < 0 || controls[id] == null) {
            throw new RuntimeException(new StringBuffer().append("There is no control with ID ").append(id).toString());
        }
        controls[id].normalFont = WrappingTextRenderer.getFont(normalFont);
        controls[id].focusedFont = WrappingTextRenderer.getFont(focusedFont);
        controls[id].activeFont = WrappingTextRenderer.getFont(activeFont);
        WrappingTextRenderer.getInstance().setFont(controls[id].normalFont);
        controls[id].layout(originX, originY, fontManager);
    }
}

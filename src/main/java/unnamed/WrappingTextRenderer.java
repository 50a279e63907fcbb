package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * Font renderer that draws text from one tiled font image, one tile per character, on a fixed
 * grid. A single instance exists; the pool id must be set before the first getInstance call.
 */
public final class WrappingTextRenderer {

    /**
     * Static instance mechanism. The instance is created when the first object
     * instance tries to access it.
     * 
     */
    private static WrappingTextRenderer instance;

    /**
     * Pool id used to find the loaded fonts.
     */
    private static short poolId = -1;

    /**
     * Characters in the order of their font tiles.
     */
    private static char[] charset = CharSet.chars;

    /**
     * Base image containing the character set in a set of tiles.
     */
    private TileSheet font;

    /**
     * Extra horizontal spacing between characters.
     */
    private int offsetX;

    /**
     * Extra vertical spacing between lines.
     */
    private int offsetY;

    /**
     * Grid line height including spacer.
     */
    public int lineHeight;

    /**
     * Grid char width including spacer.
     */
    private int charWidth;

    /**
     * Character to tile index mapping.
     */
    public CharHashtable charMap;

    /**
     * A buffer for auto wrapper.
     */
    private StringBuffer wrapBuffer;

    /***************************************************************************
     * Private constructor for singleton.
     */
    private WrappingTextRenderer() {

        // The first key in the pool that starts with "FONT_", in any letter case, becomes the
        // initial font. Later matching keys are skipped once a font is set.
        Enumeration e;
        String key;

        // Go through all resources of the pool
        e = ResourceManager.getInstance().getKeys(poolId);

        // Find first marked as font and initialize with it
        do {
            // The enumeration is read before hasMoreElements is checked, so the pool must hold at
            // least one key. If no key matches, font stays null and the first drawing call fails.
            key = (String) e.nextElement();
            if (key.regionMatches(true, 0, "FONT_", 0, 5)) {
                setFontByName(key);
            }
        } while (e.hasMoreElements() && font == null);

        /*
         * Map each charset character to its tile index.
         */
        charMap = new CharHashtable(charset.length);
        // A character's tile index is its position in the charset. A character that appears twice
        // maps to its later position, because put runs in order.
        for (int j = 0; j < charset.length; j++) {
            charMap.put(charset[j], j);
        }

        /*
         * Create wrapper text for speed up the word wrapping by eliminating
         * allocation of temporary objects
         */
        wrapBuffer = new StringBuffer();
    }

    /***************************************************************************
     * 
     * @param poolId
     */
    public static void setResourcesPoolId(short poolId) {
        // A change after the instance exists does not reload its font, but later getFont and
        // setFontByName calls look in the new pool.
        WrappingTextRenderer.poolId = poolId;
    }

    /***************************************************************************
     * @param charSet
     * 
     */
    public static void setCharset(char[] charSet) {
        // A charset change after construction would leave charMap out of step with it, so it is
        // refused once the instance exists. The message names the pool id setter, but the rule it
        // enforces is for the charset.
        if (instance != null) {
            throw new RuntimeException(
                "You only can invoke TextRenderer.setResourcesPoolId() before first use of TextRender!");
        }
        // The array is stored as given, and charMap is built from it only during construction.
        WrappingTextRenderer.charset = charSet;
    }

    /***************************************************************************
     * getInstance() - A static method that manages the singleton. The first
     * piece of code that calls this method causes the instance to be
     * constructed.
     */
    public static synchronized WrappingTextRenderer getInstance() {
        // Minus one marks an unset pool id. The check runs on every call, so even after the
        // instance exists, resetting the id to minus one makes this throw.
        if (poolId == -1) {
            throw new RuntimeException(
                "You have to invoke TextRenderer.setResourcesPoolId() before calling TextRenderer for the first time.");
        }
        if (instance == null) {
            // If a FONT_ key has no resource, the constructor throws and instance stays null, so
            // the next call tries again.
            instance = new WrappingTextRenderer();
        }
        return instance;
    }

    /***************************************************************************
     * Sets the extra spacing between characters and lines.
     */
    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // The metrics read the font tile size, so a font must already be set, or this throws on
        // the null font.
        updateMetrics();
    }

    /***************************************************************************
     * Returns the pixel width of the given number of characters.
     * 
     * @param textLength
     */
    public final int textWidth(int textLength) {
        // The width is exact only for grid text. With a 6-pixel tile and an offsetX of 2, ten
        // characters take 80 pixels, including the trailing spacer.
        return charWidth * textLength;
    }

    /***************************************************************************
     * Returns the pixel height of the given number of lines.
     * 
     * @param textLines
     */
    public final int textHeight(int textLines) {
        // The result includes an offsetY gap for every line, the last one included.
        return lineHeight * textLines;
    }

    /**
     * Unlike getInstance, this does not check the pool id, so it looks up the resource with minus
     * one if no id has been set.
     */
    public static TileSheet getFont(String resourceId) {

        // The cast throws ClassCastException if the resource is not a TileSheet.
        return (TileSheet) ResourceManager.getInstance().getResource(
            resourceId, poolId);
    }

    /***************************************************************************
     * Change current font binded to TextRenderer.
     * 
     * @param font
     *            font image
     */
    public final void setFont(TileSheet font) {
        if (font != null) {
            // The font need not come from the pool. The metrics follow its tile size plus the
            // current offsets.
            this.font = font;
            updateMetrics();
        }
        else {
            throw new RuntimeException(
                "TextRenderer couldn't set font to <reference> : " + font);
        }
    }

    /***************************************************************************
     * Change current font to the font resource with the given id.
     */
    public final void setFontByName(String fontId) {

        TileSheet tempFont;

        // If the resource is null this throws, and the current font and metrics stay as they were.
        if ((tempFont = (TileSheet) ResourceManager.getInstance()
            .getResource(fontId, poolId)) != null) {
            font = tempFont;
            updateMetrics();
        }
        else {
            throw new RuntimeException(
                "TextRenderer couldn't change font to : " + fontId);
        }
    }

    /***************************************************************************
     * @param graphics
     * @param x
     * @param y
     * @param text
     */
    public final void drawText(Graphics graphics, int x, int y, StringBuffer text) {

        // Line breaks get no special handling here. Every character, newline included, is looked
        // up and drawn as a tile on one row.
        for (int i = 0; i < text.length(); i++) {

            // A character that is not in the charset gets whatever index charMap.get returns for a
            // missing key.
            font.drawTile(graphics, x, y, charMap.get(text.charAt(i)));

            x += charWidth;
        }
    }

    /***************************************************************************
     * Wraps the text to the bounds and draws it, when visibleLine isn't -1.
     * 
     * @param graphics
     * @param x
     * @param y
     * @param boundWidth
     * @param boundHeight
     * @param visibleLine
     * @param buffer
     * @param center
     * @return number of lines
     */
    public final int drawWrappedText(Graphics graphics, int x, int y,
                                     int boundWidth, int boundHeight,
                                     int visibleLine, StringBuffer buffer,
                                     boolean center) {

        /***********************************************************************
         * Constants definition
         **********************************************************************/
        int maxCharsPerLine = boundWidth / charWidth;
        // Both counts round down. A 100-pixel-wide box with an 8-pixel charWidth fits 12
        // characters per row.
        int maxVisibleLines = boundHeight / lineHeight;

        /***********************************************************************
         * Avoid the case of invalid specified dimensions.
         **********************************************************************/
        if (maxCharsPerLine == 0 || maxVisibleLines == 0) {
            // A box narrower than one character or shorter than one line throws here. A zero
            // charWidth or lineHeight throws ArithmeticException earlier, at the divisions.
            throw new RuntimeException("TextRenderer cannot render text : "
                                       + buffer.toString());
        }

        /***********************************************************************
         * Construction phase
         **********************************************************************/

        int charCount = 0;
        int i = 0;
        int lastSpacePos = 0;
        int strLength;
        // The count starts at one, because even empty text occupies one line. The method returns
        // this count whether or not it draws.
        int lineCount = 1;
        int wordLength = 0;
        // This tracks how far wrapBuffer indexes have drifted from buffer indexes. Skipped or
        // deleted spaces lower it; each inserted break raises it. Positions in buffer plus this
        // value give positions in wrapBuffer.
        int indexShift = 0;
        char c;

        // wrapBuffer belongs to the instance, so each call overwrites the wrap result of the
        // previous one.
        wrapBuffer.setLength(0);
        strLength = buffer.length();

        for (; i < strLength; i++) {

            if ((c = buffer.charAt(i)) == '\n') {

                wrapBuffer.append('\n');

                // The next word starts right after the newline.
                lastSpacePos = i + 1;

                // Reset the next word length and the line length
                wordLength = 0;
                // This starts at minus one because the post-increment in the length check below
                // brings it back to zero for the new line.
                charCount = -1;
                lineCount++;

                /*
                 * Step back empty chars on the end of the line.
                 */
                while (i + indexShift - 1 > 0
                       && wrapBuffer.charAt(i + indexShift - 1)
                          == ' ') {
                    // The newline was appended at i + indexShift, so this checks the character
                    // before it. Each deletion moves the newline back one place. Position 0 is
                    // never removed.
                    --indexShift;
                    wrapBuffer.deleteCharAt(i + indexShift);
                }
            }
            else if (c == ' ') {

                // This is a buffer index. Adding indexShift turns it into a wrapBuffer index.
                lastSpacePos = i;

                /*
                 * Spaces at the start of a line are skipped.
                 */
                if (charCount != 0) {

                    wrapBuffer.append(' ');
                }
                else {
                    // A skipped leading space lowers the drift, since nothing was appended. It
                    // also offsets the increment that follows, so the line length stays zero.
                    --indexShift;
                    --charCount;
                }

                wordLength = 0;
            }
            else {
                wrapBuffer.append(c);
                wordLength++;
            }

            // Check line length
            if (charCount++ >= maxCharsPerLine) {

                /*
                 * Step back empty chars after the last space.
                 */
                while (lastSpacePos + indexShift > 0
                       && lastSpacePos + indexShift < wrapBuffer.length()
                       && wrapBuffer.charAt(lastSpacePos + indexShift)
                          == ' ') {
                    // This runs on the character after a full line: with 12 characters per line,
                    // the 13th character triggers it. Spaces at the wrap point are deleted first,
                    // so the new line does not start with them.
                    wrapBuffer.deleteCharAt(lastSpacePos + indexShift);
                    --indexShift;
                }

                // Check for a big word which can goint to next line
                if (wordLength >= maxCharsPerLine) {
                    // A word as long as the line is split just before the current character. The
                    // part beyond the line is carried into the next line's counts.
                    wrapBuffer
                        .insert(i + indexShift, '\n');
                    charCount = wordLength - maxCharsPerLine;
                    wordLength -= maxCharsPerLine;
                }
                else {
                    // Otherwise the break goes right after the last space, so the current word
                    // moves down whole.
                    wrapBuffer.insert(lastSpacePos + indexShift + 1,
                        '\n');
                    charCount = wordLength;
                }

                // Push the index shift
                indexShift++;
                // Breaks are counted whether or not anything is drawn, so wrapText returns the
                // same count as drawWrappedText for the same text and box.
                lineCount++;

                lastSpacePos = i + indexShift + 1;

            }
        }

        /***********************************************************************
         * Drawing phase
         **********************************************************************/
        if (visibleLine != -1 && graphics != null) {

            int originalX = x;

            /*
             * Set base line offset to current visible minimum
             */
            int wrapIndex = 0;
            int wrapLength = wrapBuffer.length();
            // Every newline skipped here drops one line from the top. This is how visibleLine
            // scrolls the view.
            while (visibleLine > 0 && wrapIndex < wrapLength) {

                // A visibleLine past the last line skips all the text, and nothing is drawn.
                if (wrapBuffer.charAt(wrapIndex++) == '\n')
                    --visibleLine;
            }

            if (center) {
                int charsPerLine = 0;

                while (wrapIndex < wrapLength
                       && wrapBuffer.charAt(wrapIndex)
                          != '\n') {
                    ++charsPerLine;
                    wrapIndex++;
                }

                // This rewinds to the first character of the first visible line after measuring
                // it, so the line can be centred before it is drawn.
                i = wrapIndex - charsPerLine;

                // A line 10 characters long, with charWidth 8, in a 100-pixel box, starts at x
                // plus 10. A line wider than the box gives a negative shift.
                int localX = x + ((boundWidth - textWidth(charsPerLine)) >> 1);

                int lineCharsPerLine = 0;

                // Drawing stops after maxVisibleLines line breaks. Any text below the box is left
                // out.
                for (; i < wrapLength && maxVisibleLines > 0; ++i) {

                    if ((c = wrapBuffer.charAt(i)) == '\n') {

                        /*
                         * Measure the next row for centering
                         */
                        lineCharsPerLine = 0;
                        // At each break the next line is measured again, so its centred start can
                        // be worked out before it is drawn.
                        for (int j = i + 1; j < wrapLength
                                            && wrapBuffer.charAt(j)
                                               != '\n'; j++) {
                            lineCharsPerLine++;
                        }

                        localX =
                                x
                                        + ((boundWidth - textWidth(lineCharsPerLine)) >> 1);

                        y += lineHeight;
                        --maxVisibleLines;
                    }
                    else {
                        font.drawTile(graphics, localX, y,
                            charMap.get(c));

                        localX += charWidth;
                    }
                }
            }
            else {
                for (int j = wrapIndex; j < wrapLength && maxVisibleLines > 0; j++) {
                    if ((c = wrapBuffer.charAt(j)) == '\n') {
                        x = originalX;
                        y += lineHeight;
                        --maxVisibleLines;
                    }
                    else {
                        font.drawTile(graphics, x, y,
                            charMap.get(c));

                        x += charWidth;
                    }
                }
            }
        }

        // This is the total number of wrapped lines, not the number drawn.
        return lineCount;
    }

    /***************************************************************************
     * Draws the text, starting a new line at each line break.
     * 
     * @param graphics
     * @param x
     * @param y
     * @param buffer
     */
    public final void drawMultilineText(Graphics graphics, int x, int y,
                                        StringBuffer buffer) {

        /*
         * Remember the line start
         */
        int originalX = x;
        // Unlike drawWrappedText, this draws with no wrapping and no height limit. Only explicit
        // line breaks start a new line.
        char c;
        for (int i = 0; i < buffer.length(); i++) {

            // Check for a special break char
            if ((c = buffer.charAt(i)) == '\n') {
                x = originalX;
                y += lineHeight;
            }
            else {
                font.drawTile(graphics, x, y,
                    charMap.get(c));
                x += charWidth;
            }
        }
    }

    /***************************************************************************
     * Wraps the text without drawing it and returns the number of lines.
     * 
     * @param boundWidth
     * @param boundHeight
     * @param buffer
     * @param center
     */
    public final int wrapText(int boundWidth, int boundHeight,
                              StringBuffer buffer, boolean center) {
        // Passing minus one and a null Graphics runs only the wrapping phase. The center flag has
        // no effect on the count returned.
        return drawWrappedText(null, 0, 0,
            boundWidth, boundHeight, -1, buffer, center);
    }

    /***************************************************************************
     * Releasing the instance from memory.
     * 
     */
    public static void releaseInstance() {
        // The next getInstance builds a new renderer, rescanning the pool for a font and
        // rebuilding the charset map.
        instance = null;
    }

    /***************************************************************************
     * Let update the font metrics properly handling the advacned offset.
     */
    private void updateMetrics() {

        // The offsets act as extra gap per character and per line. A negative offset overlaps the
        // tiles.
        charWidth = font.tileWidth + offsetX;
        // With 8 by 10 tiles and offsets of 2 and 1, charWidth is 10 and lineHeight is 11.
        lineHeight = font.tileHeight + offsetY;
    }
}

/*
 * Shows an error message as black text on a white full-screen panel. onActivate stores the
 * message, keeping the previous one when given null, and splits it into lines. onPaint then draws
 * those lines one font height apart from the top-left corner, so it relies on the split having run
 * first.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ErrorScreen
        extends Screen {
    private String message = "Unknown error";
    private String[] lines = null;
    private int lineHeight = 15;

    public ErrorScreen(String screenId, Game game) {
        super(screenId, game);
    }

    public final boolean onActivate(Object data) {
        if (data != null) {
            message = (String) data;
        }
        layoutLines();
        return true;
    }

    public final void onPaint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0);
        g.setFont(Font.getDefaultFont());
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 5, 5 + (lineHeight * i), 0);
        }
    }

    /**
     * Counts the newlines, then appends a trailing newline if the text does not end with one, and
     * cuts the text at each newline. For example "a\nb" becomes "a\nb\n", which gives two lines,
     * "a" and "b". lineHeight comes from the same default font that onPaint uses.
     */
    private void layoutLines() {
        lineHeight = Font.getDefaultFont().getHeight();
        int lineCount = 0;
        int i;
        for (i = 0; i < message.length(); i++) {
            if (message.charAt(i) == '\n') {
                lineCount++;
            }
        }
        if ((lineCount == 0) || (message.charAt(message.length() - 1) != '\n')) {
            message = new StringBuffer().append(message).append('\n').toString();
            lineCount++;
        }
        lines = new String[lineCount];
        int lineStart = 0;
        int lineIndex = 0;
        for (i = 0; i < message.length(); i++) {
            if (message.charAt(i) == '\n') {
                lines[lineIndex++] = message.substring(lineStart, i);
                lineStart = i + 1;
            }
        }
    }
}

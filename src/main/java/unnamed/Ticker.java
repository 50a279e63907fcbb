/*
 * Draws the race overlay on the 176x208 screen: a lap progress bar with one marker per car, turbo
 * and speed gauges, race position, elapsed time, a status line, two footer labels, the start
 * countdown and the pause message. The constructor loads fonts and images and computes fixed
 * positions, centring on x 88. setRaceState binds the race, player and context that draw reads
 * each frame. The text buffers are edited in place and reused.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.BuddyRacingMIDlet;

public final class Ticker {
    public int timerX = 0;
    public int barX = 0;
    public int positionX = 0;
    public int turboGaugeX = 0;
    public int speedGaugeX = 0;
    public int labelY = 0;
    public int barY = 0;
    public int timerY = 0;
    public int gaugeBottomY = 0;
    private GameSave race;
    private WrappingTextRenderer fontManager;
    private TextRenderer largeFont;
    private Racer player;
    private int minutes = 0;
    private int seconds = 0;
    /**
     * Holds 83 by default until setRaceState recomputes it from the lap and segment counts.
     */
    private int cellSize = 83;
    private int cellCount = 83;
    private int statusX;
    private int lineHeight;
    private int positionLabelX;
    /**
     * Edited in place: draw writes slot 0 of positionText and slots 0, 2 and 3 of timeText.
     */
    private StringBuffer positionText = new StringBuffer("4/4");
    private StringBuffer timeText = new StringBuffer("0:00");
    private StringBuffer statusText = Strings.wrongWayLabel;
    private StringBuffer labelText = Strings.menuLabel;
    private StringBuffer footerText = Strings.restartLabel;
    /**
     * Has five slots. During the countdown only slot 2 holds a digit, while "start" fills all five
     * until clearCountdown blanks them.
     */
    private StringBuffer countdownDigits = new StringBuffer("     ");
    private Image turboLeftImage;
    private Image turboRightImage;
    public Image lapBar;
    public Image lapBarEmpty;
    private int cellRemainder;
    private TileSheet highlightedFont;
    private TileSheet normalFont;
    private TileSheet secondaryFont;
    private int footerY;
    private int rightTextX;
    private int countdownX;
    private int countdownY;
    private int messageX;
    private int messageY;
    private int hintX;
    private GameContext raceState;
    private int lapBarWidth;

    /**
     * Each measurement uses whichever font is current at that step, so the order of the setFont
     * calls matters. The footer positions use the highlighted font, and the centred items use the
     * normal or secondary font.
     */
    public Ticker() {
        fontManager = WrappingTextRenderer.getInstance();
        largeFont = TextRenderer.getInstance();
        largeFont.setFont("FONT_NORMAL_L");
        highlightedFont = WrappingTextRenderer.getFont("FONT_HIGHLIGHTED");
        secondaryFont = WrappingTextRenderer.getFont("FONT_NORMAL");
        fontManager.setFont(highlightedFont);
        footerY = 208 - fontManager.textHeight(1);
        rightTextX = 176 - fontManager.textWidth(4);
        normalFont = WrappingTextRenderer.getFont("FONT_NORMAL");
        fontManager.setFont(secondaryFont);
        // Centres the countdown text, measured as its five slots plus two, in the secondary font;
        // 88 is half the screen width.
        countdownX = 88 - (fontManager.textWidth(countdownDigits.length() + 2) >> 1);
        countdownY = 52;
        messageX = 88 - largeFont.advanceWidth(Strings.pauseLabel.length()) / 2;
        hintX = 88 - fontManager.textWidth(Strings.pressHashLabel.length()) / 2;
        messageY = 69;
        fontManager.setFontByName("FONT_NORMAL");
        statusX = 88 - (fontManager.textWidth(9) >> 1);
        lineHeight = fontManager.textHeight(1);
        try {
            turboLeftImage = Image.createImage("/turboL.png");
            // Transform 2 mirrors the turbo image horizontally for the speed gauge on the right
            // edge.
            turboRightImage = Image.createImage(turboLeftImage, 0, 0, turboLeftImage.getWidth(), turboLeftImage.getHeight(), 2);
            lapBar = BuddyRacingMIDlet.trackData.lapBar;
            lapBarEmpty = BuddyRacingMIDlet.trackData.lapBarEmpty;
        } catch (Exception e) {
        }
        // Centres the lap bar and shifts it right by 5% of its width, so a 100-pixel bar gives 88
        // + 5 - 50 = 43.
        barX = 88 + lapBar.getWidth() * 5 / 100 - (lapBar.getWidth() >> 1);
        barY = 4;
        turboGaugeX = 0;
        speedGaugeX = 176 - turboLeftImage.getWidth();
        // The gauges are anchored at their bottom at this y, which is the image height plus 32.
        gaugeBottomY = 0 + turboLeftImage.getHeight() + 27;
        gaugeBottomY += 5;
        positionLabelX = 174 - Strings.positionLabel.length() * fontManager.textWidth(1);
        positionX = 174 - fontManager.textWidth(3);
        timerY = 0 + lineHeight;
        labelY = 0;
        timerX = 2;
        lapBarWidth = lapBar.getWidth();
    }

    /**
     * Must run before draw, which dereferences race, player and raceState.
     */
    public final void setRaceState(GameContext raceState) {
        this.raceState = raceState;
        race = BuddyRacingMIDlet.race;
        player = race.player;
        // Both raceLaps and segmentsPerLap must be non-zero. With raceLaps 3 and segmentsPerLap 4:
        // cellSize=27+9=36, cellCount=9, cellRemainder=(83-36)/3=15.
        cellSize = 83 / race.raceLaps + (race.raceLaps * race.raceLaps);
        cellCount = cellSize / race.segmentsPerLap;
        cellRemainder = 83 - (cellCount * race.segmentsPerLap);
        cellRemainder /= race.raceLaps;
    }

    public final void clearCountdown() {
        countdownDigits.setCharAt(0, ' ');
        countdownDigits.setCharAt(1, ' ');
        countdownDigits.setCharAt(2, ' ');
        countdownDigits.setCharAt(3, ' ');
        countdownDigits.setCharAt(4, ' ');
    }

    /**
     * Draws in a fixed order so later items land on top: the lap bar and markers, both gauges,
     * position and timer, the optional status line, the footer labels, the countdown, then the
     * pause text.
     */
    public final void draw(Graphics graphics) {
        int fill;
        int markerX = 0;
        if (player.segmentIndex > 0)
        {
            // The fill is proportional to the player's segment out of raceLaps*segmentsPerLap segments.
            // For example, segment 6 of 12 on an 80-pixel bar fills 40.
            fill = (player.segmentIndex * lapBarWidth) / (race.raceLaps * race.segmentsPerLap);
        } else {
            fill = 0;
        }
        // Anchor 20 is top-left. The empty bar is drawn first, then the filled part clipped to
        // fill pixels, and a fill at or past the bar width draws the full image.
        graphics.drawImage(lapBarEmpty, barX, barY, 20);
        if (lapBar.getWidth() > fill) {
            graphics.drawRegion(lapBar, 0, 0, fill, lapBar.getHeight(), 0, barX, barY, 20);
        } else {
            graphics.drawImage(lapBar, barX, barY, 20);
        }
        graphics.setColor(0);
        for (int index = 0; index < race.cars.length; index++) {
            if (race.cars[index].segmentIndex > 0)
            {
                markerX = (race.cars[index].segmentIndex * lapBar.getWidth()) / (race.raceLaps * race.segmentsPerLap);
            } else {
                markerX = 0;
            }
            // Clamps markers to the last pixel column, so a car past the final segment stays on
            // the bar.
            if (markerX > (lapBar.getWidth() - 1))
            {
                markerX = lapBar.getWidth() - 1;
            }
            graphics.drawLine(barX + markerX, barY + 1, barX + markerX, barY + lapBar.getHeight() - 1);
        }
        // fixed-point fill height of the turbo gauge
        fill = (player.boostTimer * FixedPoint.SCALE * turboLeftImage.getHeight()) / player.boostLimit >> FixedPoint.SHIFT;
        if (fill < 0) {
            fill = 0;
        }
        // Anchor 36 is bottom-left, so a partial gauge shows the lowest fill rows and
        // grows upward from gaugeBottomY.
        if (player.boostTimer >= player.boostLimit) {
            graphics.drawRegion(turboLeftImage, 0, 0, turboLeftImage.getWidth(), turboLeftImage.getHeight(), 0, turboGaugeX, gaugeBottomY, 36);
        } else if (fill != 0) {
            graphics.drawRegion(turboLeftImage, 0, turboLeftImage.getHeight() - fill, turboLeftImage.getWidth(), fill, 0, turboGaugeX, gaugeBottomY, 36);
        }
        // Scales speed against maxSpeed the same way, and a negative speed uses its absolute
        // value.
        fill = (player.speed * FixedPoint.SCALE * turboLeftImage.getHeight()) / player.maxSpeed >> FixedPoint.SHIFT;
        if (fill < 0) {
            fill = -fill;
        }
        if (player.speed >= player.maxSpeed)
        {
            graphics.drawRegion(turboRightImage, 0, 0, turboLeftImage.getWidth(), turboLeftImage.getHeight(), 0, speedGaugeX, gaugeBottomY, 36);
        } else if (fill != 0) {
            graphics.drawRegion(turboRightImage, 0, turboLeftImage.getHeight() - fill, turboLeftImage.getWidth(), fill, 0, speedGaugeX, gaugeBottomY, 36);
        }
        fontManager.setFont(normalFont);
        // Digits come from BuddyRacingMIDlet.charset starting at index 4, the same lookup the
        // timer uses.
        if (raceState.countdown < 3000) {
            // Until countdown reaches 3000 the position always reads 4.
            positionText.setCharAt(0, '4');
        } else {
            positionText.setCharAt(0, BuddyRacingMIDlet.charset[4 + race.position]);
        }
        fontManager.drawText(graphics, positionX, timerY, positionText);
        fontManager.drawText(graphics, positionLabelX, labelY, Strings.positionLabel);
        int elapsedMs = (int) (race.elapsed);
        // For example, 125000 ms gives minutes 2 and seconds 5, shown as "2:05", while slot 1
        // keeps its colon. Any time of ten minutes or more is held at 9:59.
        minutes = elapsedMs / 60000;
        seconds = (elapsedMs - (minutes * 60000)) / 1000;
        if (minutes > 9) {
            minutes = 9;
            seconds = 59;
        }
        timeText.setCharAt(0, BuddyRacingMIDlet.charset[minutes + 4]);
        timeText.setCharAt(2, BuddyRacingMIDlet.charset[seconds / 10 + 4]);
        timeText.setCharAt(3, BuddyRacingMIDlet.charset[seconds % 10 + 4]);
        fontManager.drawText(graphics, timerX, timerY, timeText);
        fontManager.drawText(graphics, timerX, labelY, Strings.timeLabel);
        if (player.isBehind() && !race.resumable)
        {
            fontManager.drawMultilineText(graphics, statusX, lineHeight + lineHeight + 0, statusText);
        }
        // The footer labels use the highlighted font, matching the footerY and rightTextX that the
        // constructor measured with it.
        fontManager.setFont(highlightedFont);
        fontManager.drawText(graphics, rightTextX, footerY, labelText);
        fontManager.drawText(graphics, 0, footerY, footerText);
        if (raceState.countdownActive && !race.resumable)
        {
            // countdown rises through 1 to 2999: up to 999 shows 3, 1000 to 1999 shows 2, and 2000
            // to 2999 shows 1.
            if ((raceState.countdown > 0) && (raceState.countdown < 3000)) {
                switch (raceState.countdown / 1000) {
                    case 0:
                        countdownDigits.setCharAt(2, '3');
                        break;
                    case 1:
                        countdownDigits.setCharAt(2, '2');
                        break;
                    case 2:
                        countdownDigits.setCharAt(2, '1');
                        break;
                }
                largeFont.drawText(graphics, countdownX, countdownY, countdownDigits);
            } else {
                // After the countdown, "start" appears during the first second of elapsed race
                // time and overwrites all five slots.
                if ((elapsedMs > 0) && (elapsedMs < 1000)) {
                    {
                        countdownDigits.setCharAt(0, 's');
                        countdownDigits.setCharAt(1, 't');
                        countdownDigits.setCharAt(2, 'a');
                        countdownDigits.setCharAt(3, 'r');
                        countdownDigits.setCharAt(4, 't');
                        largeFont.drawText(graphics, countdownX, countdownY, countdownDigits);
                    }
                }
            }
        }
        // The pause message appears while the race is paused. The hint lines sit two and three
        // tile heights below it.
        if (race.resumable && BuddyRacingMIDlet.trackData.paused)
        {
            largeFont.drawText(graphics, messageX, messageY, Strings.pauseLabel);
            fontManager.setFont(normalFont);
            fontManager.drawText(graphics, hintX, messageY + (normalFont.tileHeight * 2), Strings.pressHashLabel);
            fontManager.drawText(graphics, hintX, messageY + (normalFont.tileHeight * 3), Strings.toContinueLabel);
        }
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.BuddyRacingMIDlet;

/**
 * Draws the race HUD: the lap progress bar with a marker per car, the turbo and speed gauges, lap
 * and position, the timer, the wrong-way notice, the soft-key labels, the start countdown and the
 * end message. Layout assumes a 176x208 screen, and x=88 is the horizontal centre.
 */
public final class Ticker {
    public int timerX = 0;
    public int turboBarX = 0;
    public int gearX = 0;
    public int leftBarX = 0;
    public int rightBarX = 0;
    public int labelY = 0;
    public int barY = 0;
    public int timerY = 0;
    public int trackY = 0;
    private GameSave race;
    private WrappingTextRenderer fontManager;
    private TextRenderer largeFont;
    private RacerAi progress;
    private int minutes = 0;
    private int seconds = 0;
    private int cellSize = 83;
    private int cellCount = 83;
    private int statusX;
    private int lineHeight;
    private int labelX;
    private StringBuffer lapText = new StringBuffer("4/4");
    private StringBuffer timeText = new StringBuffer("0:00");
    private StringBuffer statusText = Strings.wrongWayLabel;
    private StringBuffer labelText = Strings.menuLabel;
    private StringBuffer footerText = Strings.restartLabel;
    private StringBuffer countdownDigits = new StringBuffer("     ");
    private Image turboLeftImage;
    private Image turboRightImage;
    public Image track;
    public Image trackBackground;
    private int cellRemainder;
    private TileSheet highlightedFont;
    private TileSheet normalFont;
    private TileSheet secondaryFont;
    private int footerY;
    private int rightTextX;
    private int startX;
    private int startY;
    private int messageX;
    private int messageY;
    private int hintX;
    private GameContext raceState;
    private int trackWidth;

    public Ticker() {
        new StringBuffer("1");
        fontManager = WrappingTextRenderer.getInstance();
        largeFont = TextRenderer.getInstance();
        largeFont.setFont("FONT_NORMAL_L");
        highlightedFont = WrappingTextRenderer.getFont("FONT_HIGHLIGHTED");
        secondaryFont = WrappingTextRenderer.getFont("FONT_NORMAL");
        fontManager.setFont(highlightedFont);
        // The footer sits one text line above the bottom edge at 208.
        footerY = 208 - fontManager.textHeight(1);
        // Right-aligns a four-character label against the 176-pixel width.
        rightTextX = 176 - fontManager.textWidth(4);
        normalFont = WrappingTextRenderer.getFont("FONT_NORMAL");
        fontManager.setFont(secondaryFont);
        // Centres the five-character countdown buffer, widened by two character cells, on x=88.
        startX = 88 - (fontManager.textWidth(countdownDigits.length() + 2) >> 1);
        startY = 52;
        messageX = 88 - largeFont.advanceWidth(Strings.pauseLabel.length()) / 2;
        hintX = 88 - fontManager.textWidth(Strings.pressHashLabel.length()) / 2;
        messageY = 69;
        fontManager.setFontByName("FONT_NORMAL");
        statusX = 88 - (fontManager.textWidth(9) >> 1);
        lineHeight = fontManager.textHeight(1);
        try {
            turboLeftImage = Image.createImage("/turboL.png");
            // Transform 2 is the horizontal mirror, so the right gauge is the left image flipped
            // and has the same size.
            turboRightImage = Image.createImage(turboLeftImage, 0, 0, turboLeftImage.getWidth(), turboLeftImage.getHeight(), 2);
            track = BuddyRacingMIDlet.maps.lapBar;
            trackBackground = BuddyRacingMIDlet.maps.lapBarEmpty;
        } catch (Exception e) {
        }
        // Centres the bar on x=88, then shifts it right by 5% of its width. For example, a
        // 100-pixel bar gives 88+5-50=43.
        turboBarX = 88 + track.getWidth() * 5 / 100 - (track.getWidth() >> 1);
        barY = 4;
        leftBarX = 0;
        rightBarX = 176 - turboLeftImage.getWidth();
        // The gauges are drawn with a bottom-left anchor, so this is their bottom edge: 32 pixels
        // below the gauge image height.
        trackY = 0 + turboLeftImage.getHeight() + 27;
        trackY += 5;
        labelX = 174 - Strings.positionLabel.length() * fontManager.textWidth(1);
        gearX = 174 - fontManager.textWidth(3);
        timerY = 0 + lineHeight;
        labelY = 0;
        timerX = 2;
        trackWidth = (int) track.getWidth();
    }

    /**
     * Must run before draw, which dereferences race, progress and raceState.
     */
    public final void setRaceState(GameContext raceState) {
        this.raceState = raceState;
        race = BuddyRacingMIDlet.race;
        progress = race.leader;
        // Both goalTime and trackKind must be non-zero. With goalTime 3 and trackKind 4:
        // cellSize=27+9=36, cellCount=9, cellRemainder=(83-36)/3=15.
        cellSize = 83 / race.goalTime + (race.goalTime * race.goalTime);
        cellCount = cellSize / race.trackKind;
        cellRemainder = 83 - (cellCount * race.trackKind);
        cellRemainder /= race.goalTime;
    }

    /**
     * Blanks all five characters, because the "start" text written in draw stays in the buffer
     * until this runs.
     */
    public final void clearCountdown() {
        countdownDigits.setCharAt(0, ' ');
        countdownDigits.setCharAt(1, ' ');
        countdownDigits.setCharAt(2, ' ');
        countdownDigits.setCharAt(3, ' ');
        countdownDigits.setCharAt(4, ' ');
    }

    public final void draw(Graphics graphics) {
        int segmentWidth;
        int segmentX = 0;
        if (progress.segmentIndex > 0)
        {
            // The fill is proportional to the leader's segment out of goalTime*trackKind segments.
            // For example, segment 6 of 12 on an 80-pixel bar fills 40.
            segmentWidth = (int) ((progress.segmentIndex * trackWidth) / (race.goalTime * race.trackKind));
        } else {
            segmentWidth = 0;
        }
        graphics.drawImage(trackBackground, turboBarX, barY, 20);
        // Once the fill reaches the bar width, the whole image is drawn instead of a clipped
        // region.
        if (track.getWidth() > segmentWidth) {
            graphics.drawRegion(track, 0, 0, segmentWidth, track.getHeight(), 0, turboBarX, barY, 20);
        } else {
            graphics.drawImage(track, turboBarX, barY, 20);
        }
        graphics.setColor(0);
        // Each marker is clamped to the last pixel column so a car past the end stays inside the
        // bar.
        for (int index = 0; index < race.cars.length; index++) {
            if (race.cars[index].segmentIndex > 0)
            {
                segmentX = (int) ((race.cars[index].segmentIndex * track.getWidth()) / (race.goalTime * race.trackKind));
            } else {
                segmentX = 0;
            }
            if (segmentX > (track.getWidth() - 1))
            {
                segmentX = (int) (track.getWidth() - 1);
            }
            graphics.drawLine(turboBarX + segmentX, barY + 1, turboBarX + segmentX, barY + track.getHeight() - 1);
        }
        // fixed-point fill height of the turbo gauge
        segmentWidth = (int) (progress.boostTimer * FixedPoint.SCALE * turboLeftImage.getHeight()) / progress.boostLimit >> FixedPoint.SHIFT;
        // A negative turbo value shows an empty gauge.
        if (segmentWidth < 0) {
            segmentWidth = 0;
        }
        // Anchor 36 is bottom-left, so a partial gauge shows the lowest segmentWidth rows and
        // grows upward from trackY.
        if (progress.boostTimer >= progress.boostLimit) {
            graphics.drawRegion(turboLeftImage, 0, 0, turboLeftImage.getWidth(), turboLeftImage.getHeight(), 0, leftBarX, trackY, 36);
        } else if (segmentWidth != 0) {
            graphics.drawRegion(turboLeftImage, 0, turboLeftImage.getHeight() - segmentWidth, turboLeftImage.getWidth(), segmentWidth, 0, leftBarX, trackY, 36);
        }
        segmentWidth = (int) (progress.speed * FixedPoint.SCALE * turboLeftImage.getHeight()) / progress.maxSpeed >> FixedPoint.SHIFT;
        if (segmentWidth < 0) {
            // The speed gauge shows magnitude, so negative speed still fills it.
            segmentWidth = -segmentWidth;
        }
        if (progress.speed >= progress.maxSpeed)
        {
            graphics.drawRegion(turboRightImage, 0, 0, turboLeftImage.getWidth(), turboLeftImage.getHeight(), 0, rightBarX, trackY, 36);
        } else if (segmentWidth != 0) {
            graphics.drawRegion(turboRightImage, 0, turboLeftImage.getHeight() - segmentWidth, turboLeftImage.getWidth(), segmentWidth, 0, rightBarX, trackY, 36);
        }
        fontManager.setFont(normalFont);
        // Digits come from BuddyRacingMIDlet.charset starting at index 4, the same lookup the
        // timer uses.
        if (raceState.countdown < 3000) {
            lapText.setCharAt(0, '4');
        } else {
            lapText.setCharAt(0, BuddyRacingMIDlet.charset[4 + (int) (race.position)]);
        }
        fontManager.drawText(graphics, gearX, timerY, lapText);
        fontManager.drawText(graphics, labelX, labelY, Strings.positionLabel);
        int elapsedMs = (int) (race.elapsed);
        // For example, 125000 ms gives 2:05. There is only one minute digit, so the display caps
        // at 9:59.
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
        // The wrong-way label goes two lines down and only while the race is unfinished.
        if (progress.isBehind() && !race.finished)
        {
            fontManager.drawMultilineText(graphics, statusX, lineHeight + lineHeight + 0, statusText);
        }
        fontManager.setFont(highlightedFont);
        fontManager.drawText(graphics, rightTextX, footerY, labelText);
        fontManager.drawText(graphics, 0, footerY, footerText);
        if (raceState.countdownActive && !race.finished)
        {
            // The countdown runs upward in milliseconds: 0-999 shows 3, 1000-1999 shows 2,
            // 2000-2999 shows 1, always in the middle character.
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
                largeFont.drawText(graphics, startX, startY, countdownDigits);
            } else {
                // "start" shows during the first second of race time and overwrites every
                // countdown character.
                if ((elapsedMs > 0) && (elapsedMs < 1000)) {
                    {
                        countdownDigits.setCharAt(0, 's');
                        countdownDigits.setCharAt(1, 't');
                        countdownDigits.setCharAt(2, 'a');
                        countdownDigits.setCharAt(3, 'r');
                        countdownDigits.setCharAt(4, 't');
                        largeFont.drawText(graphics, startX, startY, countdownDigits);
                    }
                }
            }
        }
        // The pause message appears while the race is paused. The hint lines sit two and three
        // tile heights below it.
        if (race.finished && BuddyRacingMIDlet.maps.paused)
        {
            largeFont.drawText(graphics, messageX, messageY, Strings.pauseLabel);
            fontManager.setFont(normalFont);
            fontManager.drawText(graphics, hintX, messageY + (normalFont.tileHeight * 2), Strings.pressHashLabel);
            fontManager.drawText(graphics, hintX, messageY + (normalFont.tileHeight * 3), Strings.toContinueLabel);
        }
    }
}

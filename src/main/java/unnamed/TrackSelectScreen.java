/*
 * Shows a track and difficulty picker along with the selected track's best lap and race times, and
 * hands the choice to the shared race object when the screen is left. The menu is built once, on
 * first activation. Later activations only reload the stage from race.stage and refresh the stage
 * number and times. onKey lets the menu handle each key first, then steps the track or difficulty
 * for whichever row has focus, refusing any step onto a locked track. setTracksLocked handles the
 * two codes registered in the constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

public final class TrackSelectScreen extends Screen implements ScreenListener {
   /**
    * Height of the track, difficulty and best-time rows.
    */
   private short rowHeight;
   private Menu menu;
   private WrappingTextRenderer fontManager;
   private short trackLeftId;
   private short trackRightId;
   private short difficultyLeftId;
   private short difficultyRightId;
   private short bestLapItem;
   private short bestTimeItem;
   private short trackRowId;
   private short difficultyRowId;
   /**
    * Read from race.difficulty once, at construction; after that only cycleDifficulty changes it.
    */
   private short difficulty = BuddyRacingMIDlet.race.difficulty;
   /**
    * Replaced by race.stage on every activation.
    */
   private short trackIndex = 0;
   /**
    * Centres the title horizontally on x = 88, half the 176-pixel width.
    */
   private short titleX = (short)(88 - (TextRenderer.getInstance().advanceWidth(Strings.selectTrackLabel.length()) >> 1));
   private short titleY = (short)(17 - (TextRenderer.getInstance().heightFor(1) >> 1));
   /**
    * This control's visibility decides whether onItemSelected starts the race.
    */
   private int startItemId;

   public TrackSelectScreen(String name, Game game) {
      super(name, game);
      // Typing the key sequence 0,1 toggles cheat mode and gives code 0 (unlock all); while it is
      // on, 8,8 gives code 1 (lock all but the first).
      game.registerCheat(new KeySet(new int[]{48, 49}), this);
      game.addCheatCode(new KeySet(new int[]{56, 56}), 1);
   }

   public final boolean onActivate(Object arg) {
      // The menu is built only once, so its controls and ids persist across activations.
      if(this.menu==null) {
         this.fontManager = WrappingTextRenderer.getInstance();
         this.rowHeight = 17;
         // Columns are half an arrow width of margin, an arrow, a flexible middle, another arrow
         // and the margin again; Menu.create sizes the -1 entries.
         short[] columns = new short[]{(short)(BuddyRacingMIDlet.trackData.leftArrow.tileWidth / 2), (short)BuddyRacingMIDlet.trackData.leftArrow.tileWidth, (short) -1, (short)BuddyRacingMIDlet.trackData.leftArrow.tileWidth, (short)(BuddyRacingMIDlet.trackData.leftArrow.tileWidth / 2)};
         this.menu = Menu.create((short)11, new short[]{(short) TrackData.titleRowHeight, (short)(10 + TrackData.gapRowHeight), (short) -1, this.rowHeight, this.rowHeight, (short) -1, this.rowHeight, this.rowHeight, this.rowHeight, this.rowHeight, (short) -1}, columns, 176, 208, (byte)1, (byte)0);
         this.menu.listener = this;
         // The track label uses the Strings.stage01Name buffer, whose characters 6 and 7 are
         // rewritten with the stage number.
         this.trackRowId = (short)this.menu.addText(2, 0, 2, 2, null, Strings.stage01Name);
         this.trackLeftId = (short)this.menu.addText(4, -1, 2, 1, BuddyRacingMIDlet.trackData.leftArrow, null);
         this.trackRightId = (short)this.menu.addText(4, -1, 2, 3, BuddyRacingMIDlet.trackData.rightArrow, null);
         this.difficultyLeftId = (short)this.menu.addText(4, -1, 4, 1, BuddyRacingMIDlet.trackData.leftArrow, null);
         this.difficultyRowId = (short)this.menu.addText(2, 1, 4, 2, null, Strings.gameNormalLabel);
         this.difficultyRightId = (short)this.menu.addText(4, -1, 4, 3, BuddyRacingMIDlet.trackData.rightArrow, null);
         this.menu.addText(2, -1, 6, 2, null, Strings.bestTimeHeader);
         this.bestLapItem = (short)this.menu.addText(2, -1, 7, 2, null, Strings.lapTimeZero);
         this.bestTimeItem = (short)this.menu.addText(2, -1, 8, 2, null, Strings.raceTimeZero);
          int backId = this.menu.addControl(2, 0, 0, -1, 10, 4, 36, 36, null, Strings.backLabel, 0, 0);
         this.menu.setControlFonts(backId, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
         this.startItemId = this.menu.addControl(2, 0, 0, -1, 10, 0, 33, 33, null, Strings.beginLabel, 0, 0);
         this.menu.setControlFonts(this.startItemId, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
         BuddyRacingMIDlet.trackData.formatTime(BuddyRacingMIDlet.trackData.bestLapTimes[this.trackIndex], this.menu.controls[this.bestLapItem].text, this.menu.controls[this.bestLapItem].text.length() - 5);
         BuddyRacingMIDlet.trackData.formatTime(BuddyRacingMIDlet.trackData.bestTimes[this.trackIndex], this.menu.controls[this.bestTimeItem].text, this.menu.controls[this.bestTimeItem].text.length() - 5);
         // Characters 6 and 7 hold the two-digit, 1-based stage number: trackIndex 11 writes '1'
         // and '2'. Indices 0 to 98 give two digits.
         Strings.stage01Name.setCharAt(6, (char)(48 + (this.trackIndex + 1) / 10));
         Strings.stage01Name.setCharAt(7, (char)(48 + (this.trackIndex + 1) % 10));
         // A delta of 0 only sets the difficulty label to match the stored difficulty.
         this.cycleDifficulty(0);
         (this.menu.controls[this.trackRightId]).fontIndex = 1;
         (this.menu.controls[this.trackLeftId]).fontIndex = 1;
      }

      // The stage, name and times are refreshed on every activation, not only the first.
      this.trackIndex = (short)BuddyRacingMIDlet.race.stage;
      Strings.stage01Name.setCharAt(6, (char)(48 + (this.trackIndex + 1) / 10));
      Strings.stage01Name.setCharAt(7, (char)(48 + (this.trackIndex + 1) % 10));
      BuddyRacingMIDlet.trackData.formatTime(BuddyRacingMIDlet.trackData.bestLapTimes[this.trackIndex], this.menu.controls[this.bestLapItem].text, this.menu.controls[this.bestLapItem].text.length() - 5);
      BuddyRacingMIDlet.trackData.formatTime(BuddyRacingMIDlet.trackData.bestTimes[this.trackIndex], this.menu.controls[this.bestTimeItem].text, this.menu.controls[this.bestTimeItem].text.length() - 5);
      return true;
   }

   public final void onItemSelected(int menuId, int itemId) {
      // The race starts only while the start control is visible; both menu selections and key -6
      // come through here.
      if((this.menu.getControl(this.startItemId)).visible) {
         this.manager.setState("GameState");
      }

   }

   public final void onKey(int key) {
      // The menu sees each key first, so the focus checks below use the focus as it is after this
      // key.
      this.menu.handleKey(key);
      if(key==-7) {
         this.manager.setState("CarSelect");
      }

      if(key==-6) {
         this.onItemSelected(0, 0);
      }

      // -4 steps to the next track and wraps from the last slot to 0. A step onto a locked track
      // is undone, and the method returns before the labels change. Example: with 5 slots at index
      // 4 the step goes to 0, or stays at 4 if track 0 is locked.
      if(key==-4) {
         if(this.menu.focusIndex == this.trackRowId) {
            if(this.trackIndex < BuddyRacingMIDlet.trackData.slotCount - 1) {
               ++this.trackIndex;
               if(BuddyRacingMIDlet.trackData.trackLocked[this.trackIndex]) {
                  --this.trackIndex;
                  return;
               }
            } else {
               this.trackIndex = 0;
               if(BuddyRacingMIDlet.trackData.trackLocked[this.trackIndex]) {
                  this.trackIndex = (short)(BuddyRacingMIDlet.trackData.slotCount - 1);
                  return;
               }
            }

            Strings.stage01Name.setCharAt(6, (char)(48 + (this.trackIndex + 1) / 10));
            Strings.stage01Name.setCharAt(7, (char)(48 + (this.trackIndex + 1) % 10));
            BuddyRacingMIDlet.trackData.formatTime(BuddyRacingMIDlet.trackData.bestLapTimes[this.trackIndex], this.menu.controls[this.bestLapItem].text, this.menu.controls[this.bestLapItem].text.length() - 5);
            BuddyRacingMIDlet.trackData.formatTime(BuddyRacingMIDlet.trackData.bestTimes[this.trackIndex], this.menu.controls[this.bestTimeItem].text, this.menu.controls[this.bestTimeItem].text.length() - 5);
         } else if(this.menu.focusIndex == this.difficultyRowId) {
            this.cycleDifficulty(1);
         }
      } else if(key==-3) {
         if(this.menu.focusIndex == this.trackRowId) {
            if(this.trackIndex > 0) {
               --this.trackIndex;
               if(BuddyRacingMIDlet.trackData.trackLocked[this.trackIndex]) {
                  ++this.trackIndex;
                  return;
               }
            } else {
               this.trackIndex = (short)(BuddyRacingMIDlet.trackData.slotCount - 1);
               if(BuddyRacingMIDlet.trackData.trackLocked[this.trackIndex]) {
                  this.trackIndex = 0;
                  return;
               }
            }

            Strings.stage01Name.setCharAt(6, (char)(48 + (this.trackIndex + 1) / 10));
            Strings.stage01Name.setCharAt(7, (char)(48 + (this.trackIndex + 1) % 10));
            BuddyRacingMIDlet.trackData.formatTime(BuddyRacingMIDlet.trackData.bestLapTimes[this.trackIndex], this.menu.controls[this.bestLapItem].text, this.menu.controls[this.bestLapItem].text.length() - 5);
            BuddyRacingMIDlet.trackData.formatTime(BuddyRacingMIDlet.trackData.bestTimes[this.trackIndex], this.menu.controls[this.bestTimeItem].text, this.menu.controls[this.bestTimeItem].text.length() - 5);
         } else if(this.menu.focusIndex == this.difficultyRowId) {
            this.cycleDifficulty(-1);
         }
      } else {
         if(this.menu.focusIndex == this.trackRowId) {
            (this.menu.controls[this.trackRightId]).fontIndex = 1;
            (this.menu.controls[this.trackLeftId]).fontIndex = 1;
         } else {
            (this.menu.controls[this.trackRightId]).fontIndex = 0;
            (this.menu.controls[this.trackLeftId]).fontIndex = 0;
         }

         if(this.menu.focusIndex == this.difficultyRowId) {
            (this.menu.controls[this.difficultyLeftId]).fontIndex = 1;
            (this.menu.controls[this.difficultyRightId]).fontIndex = 1;
         } else {
            (this.menu.controls[this.difficultyLeftId]).fontIndex = 0;
            (this.menu.controls[this.difficultyRightId]).fontIndex = 0;
         }
      }

   }

   /**
    * Clears to black, draws the background at the top-left, then the menu, and draws the title
    * last so it sits on top.
    */
   public final void onPaint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, 20);
      this.menu.draw(graphics);
      TextRenderer.getInstance().drawText(graphics, this.titleX, this.titleY, Strings.selectTrackLabel);
   }

   /**
    * The difficulty cycles through 0..2; Java's % keeps the sign, so -1 % 3 is -1 and is mapped to
    * 2.
    */
   private void cycleDifficulty(int delta) {
      this.difficulty = (short)((this.difficulty + delta) % 3);
      if(this.difficulty < 0) {
         this.difficulty = 2;
      }

      // The label is swapped for a different shared buffer rather than edited in place.
      switch(this.difficulty) {
      case 0:
         (this.menu.controls[this.difficultyRowId]).text = Strings.gameEasyLabel;
         break;
      case 1:
         (this.menu.controls[this.difficultyRowId]).text = Strings.gameNormalLabel;
         break;
      case 2:
         (this.menu.controls[this.difficultyRowId]).text = Strings.gameHardLabel;
      }

   }

   /**
    * Commits the chosen difficulty, the stage and that stage's lap count to the shared race, then
    * saves settings; System.gc only asks the VM to collect.
    */
   public final void onDeactivate() {
      BuddyRacingMIDlet.race.setDifficulty(this.difficulty);
      BuddyRacingMIDlet.race.raceLaps = BuddyRacingMIDlet.trackData.lapCounts[this.trackIndex];
      BuddyRacingMIDlet.race.stage = this.trackIndex;
      BuddyRacingMIDlet.trackData.saveSettings();
      System.gc();
   }

   /**
    * Code 0 clears every lock flag and also calls unlockTrack for each slot. Code 1 locks every
    * slot from index 1 on, leaving the first track open. Other codes do nothing.
    */
   public final void setTracksLocked(int code) {
      switch(code) {
      case 0:
         for(int index = 0; index < BuddyRacingMIDlet.trackData.slotCount; ++index) {
            BuddyRacingMIDlet.trackData.trackLocked[index] = false;
            BuddyRacingMIDlet.trackData.unlockTrack(index);
         }
         break;
      case 1:
         for(int index = 1; index < BuddyRacingMIDlet.trackData.slotCount; ++index) {
            BuddyRacingMIDlet.trackData.trackLocked[index] = true;
         }
      }

   }
}

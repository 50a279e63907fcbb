/*
 * Runs the options menu: the first activation builds a Menu, and selections and keys then switch
 * music on or off, step a volume level that wraps from 0 to 5, or open a prompt that can clear
 * high scores. Each change goes straight to BuddyRacingMIDlet.trackData and MusicPlayer, so sound
 * changes at once, and key -7 saves the music flag and volume before switching to the "Menu"
 * state. Clearing scores is a round trip: showClearPrompt hands off to "StateRestart", and a later
 * onActivate with Boolean true resets the scores.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import root.BuddyRacingMIDlet;

public final class OptionsScreen extends Screen implements ScreenListener {
   /**
    * Null until the first onActivate builds it; onPaint, onTick and onKey all dereference it, so
    * activation must come first.
    */
   private Menu menu;
   /**
    * Ids returned by addControl and addText; musicStateId and volumeValueId index menu.controls
    * for text swaps, while the rest are compared with focusIndex and itemId.
    */
   private short musicStateId;
   private short volumeValueId;
   private short musicToggleId;
   private short volumeItemId;
   private short clearScoresId;
   /**
    * Copy of trackData.musicEnabled, refreshed on each tick and activation and written back when
    * leaving with key -7.
    */
   private boolean musicWasOn;
   /**
    * Kept in 0..5; MusicPlayer gets it times 20, so 0..100.
    */
   private short volumeLevel;
   /**
    * Centres the title on y 17, half of TrackData.titleRowHeight (34).
    */
   private short titleY = (short)(17 - (TextRenderer.getInstance().heightFor(1) >> 1));
   /**
    * Centres the title on x 88, half of the 176-pixel width that onPaint fills.
    */
   private short titleX = (short)(88 - (TextRenderer.getInstance().advanceWidth(Strings.optionsLabel.length()) >> 1));

   public OptionsScreen(String name, Game game) {
      super(name, game);
   }

   /**
    * The flag is flipped before playTrack, because playTrack returns without playing while music
    * is disabled.
    */
   private void toggleMusic() {
      BuddyRacingMIDlet.trackData.musicEnabled = !BuddyRacingMIDlet.trackData.musicEnabled;
      if(BuddyRacingMIDlet.trackData.musicEnabled) {
         this.menu.controls[this.musicStateId].text = Strings.onLabel;
         BuddyRacingMIDlet.trackData.playTrack(BuddyRacingMIDlet.trackData.menuTrack);
      } else {
         this.menu.controls[this.musicStateId].text = Strings.offLabel;
         MusicPlayer.stop();
      }

   }

   /**
    * Wraps both ways, for example 5 + 1 = 6 becomes 0 and 0 - 1 = -1 becomes 5, then updates the
    * label, the player and trackData.
    */
   private void changeVolume(int delta) {
      this.volumeLevel = (short)(this.volumeLevel + delta);
      if(this.volumeLevel < 0) {
         this.volumeLevel = 5;
      }

      if(this.volumeLevel > 5) {
         this.volumeLevel = 0;
      }

      // The buffer was built as a space plus the level, so index 1 is the only character that
      // changes.
      this.menu.controls[this.volumeValueId].text.setCharAt(1, BuddyRacingMIDlet.charset[4 + this.volumeLevel % 6]);
      MusicPlayer.setVolume(this.volumeLevel * 20);
      BuddyRacingMIDlet.trackData.volume = this.volumeLevel;
   }

   /**
    * menuId is ignored, and selecting the volume row only steps upward, wrapping from 5 back to 0.
    */
   public final void onItemSelected(int menuId, int itemId) {
      if(itemId==this.musicToggleId) {
         this.toggleMusic();
      } else if(itemId==this.volumeItemId) {
         this.changeVolume(1);
      } else if(itemId==this.clearScoresId) {
         this.showClearPrompt();
      }

   }

   public final void onKey(int key) {
      // Key -7 stores musicWasOn and volumeLevel in trackData, writes them with saveSettings, and
      // then leaves for "Menu".
      if(key==-7) {
         BuddyRacingMIDlet.trackData.musicEnabled = this.musicWasOn;
         BuddyRacingMIDlet.trackData.volume = this.volumeLevel;
         BuddyRacingMIDlet.trackData.saveSettings();
         this.manager.setState("Menu");
      } else if(key==-6) {
         // Passes focusIndex as the item id, which works only while focus indices match the ids
         // returned by addControl.
         this.onItemSelected(0, this.menu.focusIndex);
      } else if(key==-3) {
         if(this.menu.focusIndex == this.volumeItemId) {
            this.changeVolume(-1);
         } else if(this.menu.focusIndex == this.musicToggleId) {
            this.toggleMusic();
         }
      } else if(key==-4) {
         if(this.menu.focusIndex == this.volumeItemId) {
            this.changeVolume(1);
         } else if(this.menu.focusIndex == this.musicToggleId) {
            this.toggleMusic();
         }
      } else {
         this.menu.handleKey(key);
      }

   }

   public final void onPaint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
      graphics.drawImage(BuddyRacingMIDlet.trackData.background, 0, 0, 20);
      this.menu.draw(graphics);
      TextRenderer.getInstance().drawText(graphics, this.titleX, this.titleY, Strings.optionsLabel);
   }

   public final boolean onActivate(Object arg) {
      // A Boolean true comes back through arg after the clear prompt, and triggers the reset
      // before the menu is shown again.
      if(arg!=null && (Boolean)arg) {
         BuddyRacingMIDlet.trackData.resetHighScores();
      }

      // The menu is built once and reused on later activations; only the on/off label is refreshed
      // below.
      if(this.menu==null) {
          WrappingTextRenderer fontManager = WrappingTextRenderer.getInstance();
          fontManager.setFontByName("FONT_NORMAL");
          short itemHeight = (short)fontManager.textHeight(1);
          int charW = fontManager.textWidth(1);
          this.musicWasOn = BuddyRacingMIDlet.trackData.musicEnabled;
          this.volumeLevel = (short)BuddyRacingMIDlet.trackData.volume;
          // The single space keeps the level at index 1, where changeVolume overwrites it.
          StringBuffer volumeBuffer = new StringBuffer(" " + this.volumeLevel);
          short[] columns = new short[]{(short)13, (short)(4 * charW), (short) -1, (short)(4 * charW), (short)13};
          this.menu = Menu.create((short)7, new short[]{(short) TrackData.titleRowHeight, (short) TrackData.gapRowHeight, (short)(itemHeight + (itemHeight >> 1)), itemHeight, itemHeight, itemHeight, itemHeight, itemHeight, (short) -1}, columns, 176, 208, (byte)1, (byte)0);
          this.menu.listener = this;
          this.musicToggleId = (short)this.menu.addControl(2, 0, 0, 0, 3, 1, 17, 17, null, Strings.musicLabel, 0, 0);
          this.musicStateId = (short)this.menu.addControl(2, 0, 0, -1, 3, 3, 20, 20, null, Strings.onLabel, 0, 0);
          this.volumeItemId = (short)this.menu.addControl(2, 0, 0, 1, 5, 1, 17, 17, null, Strings.volumeLabel, 0, 0);
          this.volumeValueId = (short)this.menu.addControl(2, 0, 0, -1, 5, 3, 20, 20, null, volumeBuffer, 0, 0);
         this.menu.getControl(this.volumeItemId).text = Strings.volumeLabel;
         this.clearScoresId = (short)this.menu.addText(4, 2, 7, 2, null, Strings.clearHighScoreLabel);
          int backItem = this.menu.addControl(2, 0, 0, -1, 8, 4, 36, 36, null, Strings.backLabel, 0, 0);
         this.menu.setControlFonts(backItem, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
          int selectItem = this.menu.addControl(2, 0, 0, -1, 8, 0, 33, 33, null, Strings.selectLabel, 0, 0);
         this.menu.setControlFonts(selectItem, "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED", "FONT_HIGHLIGHTED");
      }

      // Resyncs the label, because the music flag may have changed while another state was active.
      this.musicWasOn = BuddyRacingMIDlet.trackData.musicEnabled;
      if(this.musicWasOn) {
         this.menu.controls[this.musicStateId].text = Strings.onLabel;
      } else {
         this.menu.controls[this.musicStateId].text = Strings.offLabel;
      }

      return true;
   }

   public final void onDeactivate() {
      // Hints the VM to collect garbage when leaving this screen.
      System.gc();
   }

   /**
    * Sends three buffers to "StateRestart": "Options" twice and the confirm text.
    */
   private void showClearPrompt() {
      StringBuffer[] confirmArgs;
      (confirmArgs = new StringBuffer[3])[0] = new StringBuffer("Options");
      confirmArgs[1] = new StringBuffer("Options");
      confirmArgs[2] = Strings.clearConfirm;
      this.manager.setStateWithParam("StateRestart", confirmArgs);
   }

   public final void onTick(int deltaTime) {
      // Re-reads the flag every tick, so the label follows changes made outside this screen.
      this.musicWasOn = BuddyRacingMIDlet.trackData.musicEnabled;
      if(this.musicWasOn) {
         this.menu.controls[this.musicStateId].text = Strings.onLabel;
      } else {
         this.menu.controls[this.musicStateId].text = Strings.offLabel;
      }

   }
}

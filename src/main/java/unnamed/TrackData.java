/*
 * Holds shared game data and its persistence: per-track tables, arrow and lap-bar images, music
 * settings, best times and the save game, all loaded in the constructor and then read and written
 * by screens through public fields. RecordStoreHelper keeps three stores: "BuddyRacingHS" with one
 * RecordEntry per track, "BuddyRacingSettings" with one StateRecord, and "SaveGame". The
 * constructor creates the first two with defaults when they are absent. The best-time arrays
 * mirror highScores by trackIndex, and loadHighScores and updateHighScore keep the two in step.
 * loadGame must run before saveSettings, which reads saveData.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import root.BuddyRacingMIDlet;

public final class TrackData {
	/**
	 * Fixed per-slot ids set in the constructor, with one entry for each of the slotCount tracks.
	 */
	public byte[] sceneryIds;
	public byte[] skyIds;
	/**
	 * Indexed by track index 0..slotCount-1 and filled from highScores by loadHighScores.
	 */
	public boolean[] trackLocked;
	public int[] bestLapTimes;
	public int[] bestTimes;
	/**
	 * Stay null until loadHighScores finds stored records.
	 */
	public StringBuffer[] bestLapNames;
	public StringBuffer[] bestTimeNames;
	public StringBuffer playerInitials;
	public byte selectedCar;
	/**
	 * Laps per track, set in the constructor; for example, track 1 has 4.
	 */
	public int[] lapCounts;
	/**
	 * RecordEntry objects loaded from "BuddyRacingHS"; after any edit the entry must be written
	 * back with saveRecord to persist.
	 */
	public Vector highScores;
	public RecordStoreHelper storage;
	public StateRecord settings;
	/**
	 * During the constructor it briefly holds the arrow images and their rotated copies.
	 */
	public Image background;
	public TileSheet leftArrow;
	public TileSheet rightArrow;
	public TileSheet leftArrowRotated;
	public TileSheet rightArrowRotated;
	public Image lapBar;
	public Image lapBarEmpty;
	public GameSave saveData;
	public Ticker ticker;
	/**
	 * Sizes every per-track array, so it is set first in the constructor.
	 */
	public int slotCount;
	public static int titleRowHeight = 34;
	public static int gapRowHeight = 13;
	public int menuTrack;
	public boolean paused;
	/**
	 * Stays -1 until playTrack starts a tune.
	 */
	public int currentTrack;
	public String[] musicTracks;
	public int fogBandCount;
	public boolean musicEnabled;
	/**
	 * Volume level 0..5, scaled by 20 whenever it is handed to MusicPlayer.
	 */
	public int volume;

	public TrackData() {
		this.slotCount = 10;
		this.playerInitials = new StringBuffer("----");
		this.selectedCar = 0;
		this.menuTrack = 1;
		this.paused = false;
		this.currentTrack = -1;
		this.musicTracks = new String[3];
		this.fogBandCount = 16;
		this.musicEnabled = false;
		this.musicTracks[0] = "/Tune7.mid";
		this.musicTracks[1] = "/Tune8.mid";
		this.musicTracks[2] = "/Tune9.mid";
		try {
			// Transform 5 is Sprite.TRANS_ROT90 in MIDP, which swaps width and height, so the
			// rotated sheets split their height into 3 frames instead of their width.
			this.background = Image.createImage("/arrowL.png");
			this.leftArrow = new TileSheet(this.background, this.background
					.getWidth() / 3, this.background.getHeight());
			this.background = Image.createImage(this.background, 0, 0,
					this.background.getWidth(), this.background.getHeight(), 5);
			this.leftArrowRotated = new TileSheet(this.background, this.background
					.getWidth(), this.background.getHeight() / 3);
			background = Image.createImage("/arrowR.png");
			this.rightArrow = new TileSheet(background, background.getWidth() / 3,
					background.getHeight());
			// This rotates the arrowR image just loaded, so rightArrowRotated is built from the
			// rotated copy.
			this.background = Image.createImage(this.background, 0, 0, background
					.getWidth(), background.getHeight(), 5);
			this.rightArrowRotated = new TileSheet(background, background
					.getWidth(), background.getHeight() / 3);
			// The backdrop drawn by the option and setup screens is kept in background after the
			// arrows are built.
			background = Image.createImage("/background_wind.jpg");
			this.lapBar = Image.createImage("/lapBar.png");
			this.lapBarEmpty = Image.createImage("/lapBarEmpty.png");
		} catch (IOException e) {
		}
		// If an image fails to load, the IOException is swallowed, so the fields after the failing
		// load stay null while the table setup below still runs.
		this.sceneryIds = new byte[this.slotCount];
		this.skyIds = new byte[this.slotCount];
		this.sceneryIds[0] = (byte) 0;
		this.sceneryIds[1] = (byte) 1;
		this.sceneryIds[2] = (byte) 2;
		this.sceneryIds[3] = (byte) 3;
		this.sceneryIds[4] = (byte) 0;
		this.sceneryIds[5] = (byte) 2;
		this.sceneryIds[6] = (byte) 1;
		this.sceneryIds[7] = (byte) 3;
		this.sceneryIds[8] = (byte) 0;
		this.sceneryIds[9] = (byte) 2;
		this.skyIds[0] = (byte) 0;
		this.skyIds[1] = (byte) 1;
		this.skyIds[2] = (byte) 4;
		this.skyIds[3] = (byte) 3;
		this.skyIds[4] = (byte) 2;
		this.skyIds[5] = (byte) 5;
		this.skyIds[6] = (byte) 0;
		this.skyIds[7] = (byte) 3;
		this.skyIds[8] = (byte) 5;
		this.skyIds[9] = (byte) 3;

		this.trackLocked = new boolean[this.slotCount];
		this.bestLapTimes = new int[this.slotCount];
		this.bestTimes = new int[this.slotCount];
		for (int i = 0; i < this.slotCount; i++) {
			this.trackLocked[i] = false;
			this.bestLapTimes[i] = 0;
			this.bestTimes[i] = 0;
		}
		this.lapCounts = new int[this.slotCount];
		this.lapCounts[0] = 3;
		this.lapCounts[1] = 4;
		this.lapCounts[2] = 4;
		this.lapCounts[3] = 4;
		this.lapCounts[4] = 3;
		this.lapCounts[5] = 3;
		this.lapCounts[6] = 3;
		this.lapCounts[7] = 4;
		this.lapCounts[8] = 3;
		this.lapCounts[9] = 4;
		this.storage = new RecordStoreHelper();
		// In both branches the last step is loadHighScores, so the per-track arrays get filled; a
		// fresh store is seeded with defaults first.
		if (this.storage.exists("BuddyRacingHS")) {
			loadHighScores();
		} else {
			createDefaultHighScores();
			loadHighScores();
		}
		if (this.storage.exists("BuddyRacingSettings")) {
			loadSettings();
		} else {
			// First run: creates the settings store with music on, volume 5 and "----" initials,
			// and mirrors these values into the fields.
			this.storage.createStore("BuddyRacingSettings");
			this.settings = new StateRecord();
			this.settings.playerInitials = new StringBuffer("----");
			this.settings.musicEnabled = true;
			this.settings.volume = 5;
			this.volume = 5;
			this.musicEnabled = true;
			this.storage.addRecord("BuddyRacingSettings", this.settings);
		}
		// Applies the stored volume only when a player already exists.
		if (MusicPlayer.currentPlayer != null) {
			MusicPlayer.setVolume(this.volume * 20);
		}
	}

	public final void playTrack(int track) {
		// While music is disabled, nothing plays and currentTrack keeps its old value.
		if (!this.musicEnabled) {
			return;
		}
		// an invalid index picks the first or the third tune at random
		if (track < 0 || track >= this.musicTracks.length) {
			// nextInt() % 2 is -1, 0 or 1, so abs gives 0 or 1, and 1 is bumped to 2; saveData
			// must already exist for rng.
			track = Math.abs(this.saveData.rng.nextInt() % 2);
			if (track == 1) {
				track++;
			}
		}
		try {
			// The previous player is released before the new tune is loaded.
			MusicPlayer.releaseAll();
			MusicPlayer.load(this.musicTracks[track]);
		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Plays in a loop count of -1, then reapplies the volume to the new player.
		MusicPlayer.play(new Integer(0), -1);
		MusicPlayer.setVolume(this.volume * 20);
		this.currentTrack = track;
		try {
			// Blocks the caller for 100 ms after starting playback.
			Thread.sleep(100L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public final void loadGame() {
		if (this.storage.exists("SaveGame")) {
			try {
				Vector saves = this.storage.loadAll("SaveGame", Class.forName("unnamed.GameSave"));
				// A missing high-score list or an unreadable store falls back to a fresh GameSave;
				// otherwise only the first stored save is used.
				if (this.highScores == null || saves == null) {
					this.saveData = new GameSave();
				} else {
					this.saveData = ((GameSave) saves.elementAt(0));
					this.saveData.setDifficulty(this.settings.difficulty);
				}
			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Aghrrr there's no such class!");
			}
		} else {
			this.saveData = new GameSave();
		}
		// In both cases stage and difficulty are taken from the settings record, overriding the
		// values in the save.
		this.saveData.stage = this.settings.stage;
		this.saveData.difficulty = this.settings.difficulty;
		this.ticker = new Ticker();
	}

	private void loadHighScores() {
		try {
			this.highScores = this.storage.loadAll("BuddyRacingHS", Class.forName("unnamed.RecordEntry"));
			if (this.highScores != null) {
				this.bestLapNames = new StringBuffer[this.slotCount];
				this.bestTimeNames = new StringBuffer[this.slotCount];
				for (int i = 0; i < this.highScores.size(); i++) {
					RecordEntry record = (RecordEntry) this.highScores.elementAt(i);
					// Each trackIndex must be below slotCount, because it indexes all the arrays.
					this.bestLapNames[record.trackIndex] = record.bestLapName;
					this.bestTimeNames[record.trackIndex] = record.bestTimeName;
					this.bestLapTimes[record.trackIndex] = record.bestLap;
					this.bestTimes[record.trackIndex] = record.bestTime;
					this.trackLocked[record.trackIndex] = record.locked;
				}
				// create the records of tracks missing from the store
				if (this.highScores.size() < this.slotCount) {
					for (int i = this.highScores.size(); i < this.slotCount; i++) {
						RecordEntry record = new RecordEntry();
						record.bestLap = 0;
						record.bestTime = 0;
						record.bestLapName = new StringBuffer("none");
						record.bestTimeName = new StringBuffer("none");
						record.trackIndex = (byte) i;
						this.highScores.addElement(record);
						this.storage.addRecord("BuddyRacingHS", record);
					}
					loadHighScores();
				}
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Aghrrr there's no such class!");
		}
	}

	/**
	 * Clears the locked flag for the record whose trackIndex equals index and writes it back.
	 */
	public final void unlockTrack(int index) {
		// If no record has that index, nothing changes and nothing is written.
		if (this.highScores != null) {
			RecordEntry record = null;
			for (int i = 0; i < this.highScores.size(); i++) {
				record = (RecordEntry) this.highScores.elementAt(i);
				if (record.trackIndex == index) {
					record.locked = false;
					this.storage.saveRecord("BuddyRacingHS", record);
					break;
				}
			}
		}
	}

	/**
	 * A null bestLapName leaves the best lap alone and a null bestTimeName leaves the best time
	 * alone; the record is written either way.
	 */
	public final void updateHighScore(int index, int bestLap, int bestTime,
			StringBuffer bestLapName, StringBuffer bestTimeName) {
		if (this.highScores != null) {
			RecordEntry record = null;
			// The loop leaves record on the matching entry, or on the last element when none
			// matches.
			for (int i = 0; i < this.highScores.size(); i++) {
				record = (RecordEntry) this.highScores.elementAt(i);
				if (record.trackIndex == index) {
					break;
				}
			}
			if (bestLapName != null) {
				record.bestLapName = bestLapName;
				record.bestLap = bestLap;
				// index also indexes the arrays, so it must be below slotCount.
				this.bestLapTimes[index] = bestLap;
				this.bestLapNames[index] = bestLapName;
			}
			if (bestTimeName != null) {
				record.bestTimeName = bestTimeName;
				record.bestTime = bestTime;
				this.bestTimes[index] = bestTime;
				this.bestTimeNames[index] = bestTimeName;
			}
			this.storage.saveRecord("BuddyRacingHS", record);
		}
	}

	private void loadSettings() {
		try {
			Vector record = this.storage.loadAll("BuddyRacingSettings", Class
					.forName("unnamed.StateRecord"));
			if (record != null) {
				// Only the first record of the settings store is read.
				this.settings = ((StateRecord) record.elementAt(0));
				this.playerInitials = this.settings.playerInitials;
				this.volume = this.settings.volume;
				this.musicEnabled = this.settings.musicEnabled;
				this.selectedCar = this.settings.selectedCar;
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Aghrrr there's no such class!");
		}
	}

	public final void saveSettings() {
		// Requires saveData, so loadGame must have run; stage and difficulty come from it.
		this.settings.musicEnabled = this.musicEnabled;
		this.settings.volume = this.volume;
		this.settings.playerInitials = this.playerInitials;
		this.settings.stage = this.saveData.stage;
		this.settings.difficulty = this.saveData.difficulty;
		this.settings.selectedCar = this.selectedCar;
		this.storage.saveRecord("BuddyRacingSettings", this.settings);
	}

	// writes minutes and seconds as two digits each at offset and offset + 3
	public static void formatTime(int millis, StringBuffer buffer, int offset) {
		// Example: 125000 ms gives 2 minutes and 5 seconds, stored as 0,2 at offset and 0,5 at
		// offset + 3; offset + 2 is left untouched.
		int minutes = millis / 60000;
		int seconds = (millis - minutes * 60000) / 1000;
		// 6000000 ms is 100 minutes, which is clamped to 99:59 so it still fits two digits.
		if (minutes > 99) {
			minutes = 99;
			seconds = 59;
		}
		buffer.setCharAt(offset, BuddyRacingMIDlet.charset[4 + minutes / 10]);
		buffer.setCharAt(offset + 1, BuddyRacingMIDlet.charset[4 + minutes % 10]);
		buffer.setCharAt(offset + 3, BuddyRacingMIDlet.charset[4 + seconds / 10]);
		buffer.setCharAt(offset + 4, BuddyRacingMIDlet.charset[4 + seconds % 10]);
	}

	public final void resetHighScores() {
		// Only times and names are reset; the locked flags are kept.
		for (int i = 0; i < this.highScores.size(); i++) {
			RecordEntry record = (RecordEntry) this.highScores.elementAt(i);
			record.bestLap = 0;
			record.bestTime = 0;
			record.bestLapName = new StringBuffer("none");
			record.bestTimeName = new StringBuffer("none");
			this.storage.saveRecord("BuddyRacingHS", record);
		}
		// Reloads so the arrays pick up the cleared values.
		loadHighScores();
	}

	private void createDefaultHighScores() {
		this.storage.createStore("BuddyRacingHS");
		this.highScores = new Vector();
		for (int i = 0; i < this.slotCount; i++) {
			RecordEntry record = new RecordEntry();
			record.bestLap = 0;
			record.bestTime = 0;
			record.bestLapName = new StringBuffer("none");
			record.bestTimeName = new StringBuffer("none");
			record.trackIndex = (byte) i;
			// Only track 0 starts unlocked.
			if (i == 0) {
				record.locked = false;
			} else {
				record.locked = true;
			}
			this.highScores.addElement(record);
		}
		this.storage.saveAll("BuddyRacingHS", this.highScores);
	}

	public final void saveGame() {
		// The first save adds the record; later saves overwrite it.
		if (this.storage.exists("SaveGame")) {
			this.storage.saveRecord("SaveGame", this.saveData);
		} else {
			this.storage.createStore("SaveGame");
			this.storage.addRecord("SaveGame", this.saveData);
		}
	}
}

/*
 * Game entry point. init() waits for the common resource pool, sets the character sets of both
 * text renderers, loads track and save data, registers every named screen with the state manager
 * and starts at "Splash". The loading callback hands the finished pool id to the renderers, and
 * cleanup() saves game and settings when the MIDlet is destroyed.
 */
package root;

import framework.MIDletTemplate;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import unnamed.InfoScreen;
import unnamed.CreditsScreen;
import unnamed.RaceResultsState;
import unnamed.GameContext;
import unnamed.GameSave;
import unnamed.MainMenuState;
import unnamed.HelpScreen;
import unnamed.ConfirmScreen;
import unnamed.NameEntryScreen;
import unnamed.OptionsScreen;
import unnamed.TrackSelectScreen;
import unnamed.ResourceManager;
import unnamed.FrameAnimationState;
import unnamed.TextRenderer;
import unnamed.WrappingTextRenderer;
import unnamed.MusicQuestionScreen;
import unnamed.TrackData;
import unnamed.CarSelectScreen;
import unnamed.HighScoresState;

public class BuddyRacingMIDlet extends MIDletTemplate
{
	public BuddyRacingMIDlet()
	{
		// Runs after the superclass constructor has already called init(). It sets this class's
		// own static midlet field, which hides MIDletTemplate.midlet.
		midlet = this;
	}
	
	public static BuddyRacingMIDlet midlet;
	
	// information about the tracks
	public static TrackData trackData;
	
	public static GameSave race;
	
	// game state containing actual game code
	public static GameContext game;
	
	/**
	 * Raw key codes that screen onKey handlers compare against; HighScoresState matches the arrow
	 * codes and the right softkey this way.
	 */
	public static final int SOFTKEY_LEFT  = -6;
	public static final int SOFTKEY_RIGHT = -7;
	public static final int KEY_FIRE = -5;
	public static final int KEY_UP_ARROW = -1;
	public static final int KEY_DOWN_ARROW = -2;
	public static final int KEY_RIGHT_ARROW = -4;
	public static final int KEY_LEFT_ARROW = -3;

	/**
	 * Each key-state value is a distinct single bit, so several can be combined in one mask.
	 */
	public static final int KEY_STATE_UP     = 2;
	public static final int KEY_STATE_DOWN   = 64;
	public static final int KEY_STATE_RIGHT  = 32;
	public static final int KEY_STATE_LEFT   = 4;
	public static final int KEY_STATE_FIRE   = 256;
	
	/**
	 * Character set handed to WrappingTextRenderer in init(); glyph order follows this array, so entries
	 * must not be reordered.
	 */
	public static final char[] charset =
	{
		' ',
		'-',
		'#',
		':',
		
		'0',
		'1',
		'2',
		'3',
		'4',
		'5',
		'6',
		'7',
		'8',
		'9',
		
		'a',
		'b',
		'c',
		'd',
		'e',
		'f',
		'g',
		'h',
		'i',
		'j',
		'k',
		'l',
		'm',
		'n',
		'o',
		'p',
		'q',
		'r',
		's',
		't',
		'u',
		'v',
		'w',
		'x',
		'y',
		'z',
		
		'?',
		'!',
		'.',
		',',
		'(',
		')',
		'*',
		'/'
	};
	
	/**
	 * Handed to TextRenderer.setCharSet in init(). It holds only the space, the lowercase letters
	 * and the digits 1 to 3.
	 */
	public static final char[] largeCharset =
	{
		' ',
		
		'a',
		'b',
		'c',
		'd',
		'e',
		'f',
		'g',
		'h',
		'i',
		'j',
		'k',
		'l',
		'm',
		'n',
		'o',
		'p',
		'q',
		'r',
		's',
		't',
		'u',
		'v',
		'w',
		'x',
		'y',
		'z',
		'1',
		'2',
		'3'
	};
	
	public final void init()
	{
		// join() blocks until the loading thread ends, so everything below runs after the pool
		// load. An interrupt is only printed, and setup carries on.
		final Thread thread = ResourceManager.getInstance().loadPoolAsync(this, "/common.res", (short) -1);

		try
		{
			thread.join();
		}

		catch (final InterruptedException interruptedException)
		{
			interruptedException.printStackTrace();
		}
		
		WrappingTextRenderer.setCharset(charset);
		
		TextRenderer.setCharSet(largeCharset);
		
		// The loaded save data is also exposed through the static race field.
		trackData = new TrackData();
		trackData.loadGame();
		
		race = trackData.saveData;
		
		TextRenderer.getInstance().setFont("FONT_NORMAL_L");
		
		// Splash frames are the logo and then the start image. If either load fails, the whole
		// array becomes null and FrameAnimationState receives null.
		Image image[] = new Image[2];
		
		try
		{
			image[0] = Image.createImage("/logo.png");
			image[1] = Image.createImage("/start1.jpg");
		}
		
		catch (IOException exception)
		{
			image = null;
		}
		
		// One colour and one 1500 ms delay per frame, paired by index with the two images.
		// "MusicQuestionState" is passed along as the name of the state that follows.
		int colors [] = {0x00FFFFFF, 0x0};
		int delays [] = {1500, 1500};
		
		stateManager.registerState(new FrameAnimationState("Splash", stateManager, image, colors, delays, "MusicQuestionState", true));
		
		// Kept in the static game field as well as registered, and System.gc() runs right after it
		// is built.
		game = new GameContext("GameState", stateManager);
		stateManager.registerState(game);
		System.gc();
		
		// State names registered here are the strings other screens pass to setState, such as
		// "Menu" in HighScoresState.
		stateManager.registerState(new HelpScreen("Help", stateManager));
		
		stateManager.registerState(new MainMenuState("Menu", stateManager));
		
		stateManager.registerState(new CarSelectScreen("CarSelect", stateManager));
		stateManager.registerState(new TrackSelectScreen("TrackSelect", stateManager));
		stateManager.registerState(new OptionsScreen("Options", stateManager));
		stateManager.registerState(new CreditsScreen("About", stateManager));
		stateManager.registerState(new HighScoresState("HighScores", stateManager));
		stateManager.registerState(new ConfirmScreen("StateRestart", stateManager));
		stateManager.registerState(new InfoScreen("BlockInfoState", stateManager));
		stateManager.registerState(new NameEntryScreen("NameEnterState", stateManager));
		stateManager.registerState(new MusicQuestionScreen("MusicQuestionState", stateManager));
		stateManager.registerState(new RaceResultsState("End", stateManager));
		
		// and set the current state
		stateManager.setState("Splash");
	}
	
    /**
     * Only progress 100 (loading finished) passes the pool id to both text renderers.
     */
    public void onResourcesLoadingProgress(short poolId, short progress, String errorMessage) 
    {    
        if (progress == 100) 
        {       
            WrappingTextRenderer.setResourcesPoolId(poolId);
            TextRenderer.setPoolId(poolId);
        }
    }
	
	public final void cleanup()
	{
		// Saves the game, resets TextRenderer and only then saves settings; the getInstance()
		// call's result is not used.
		trackData.saveGame();
		TextRenderer.getInstance();
		TextRenderer.reset();
		trackData.saveSettings();
	}
	
	/**
	 * Every resource type this loader is asked about yields null.
	 */
	public Object loadUnknownResource(short poolId, String resourceName, String resourceType, String fileName, String parameters)
	{
		return null;
	}
}

/*
 * Holds the game's interface text as shared static StringBuffers read by the screens: titles, menu
 * labels, help pages and credits. Because each buffer is mutable and shared, an edit made through
 * one reference is seen by every screen that uses it. Several entries are padded with spaces so
 * that values shown in turn keep the same length. The screens center titles from the character
 * count alone.
 */
package unnamed;

public final class Strings
{
	/**
	 * Padded to the three characters of "off" so the toggle keeps one length.
	 */
	public static final StringBuffer onLabel					  = new StringBuffer(" on");
	public static final StringBuffer offLabel					 = new StringBuffer("off");
	public static final StringBuffer backLabel					= new StringBuffer("back");
	public static final StringBuffer okLabel					  = new StringBuffer("ok");
	public static final StringBuffer menuLabel					= new StringBuffer("menu");
	public static final StringBuffer exitLabel					= new StringBuffer("exit");
	public static final StringBuffer yesLabel					 = new StringBuffer("yes");
	public static final StringBuffer noLabel					  = new StringBuffer("no");
	public static final StringBuffer musicPrompt				  = new StringBuffer("enable music?");
	public static final StringBuffer selectCartLabel			  = new StringBuffer("select cart");
	public static final StringBuffer selectLabel				  = new StringBuffer("select");
	public static final StringBuffer space						= new StringBuffer(" ");
	public static final StringBuffer enterNameLabel			   = new StringBuffer("enter your name");
	public static final StringBuffer changeLetterHelp			 = new StringBuffer("press up or down\n to change letter");
	public static final StringBuffer nameEntryFooter			  = new StringBuffer("there are 10 tracks to unlock\n\n to unlock next track you have to be at least second");
	public static final StringBuffer lapTimeLabel				 = new StringBuffer("lap time");
	public static final StringBuffer raceTimeLabel				= new StringBuffer("race time");
	public static final StringBuffer resultsLabel				 = new StringBuffer("results");
	public static final StringBuffer restartLabel				 = new StringBuffer("restart");
	public static final StringBuffer aimLabel					  = new StringBuffer("aim");
	public static final StringBuffer controlsLabel				 = new StringBuffer("controls");
	public static final StringBuffer unlockTracksInfo			  = new StringBuffer("there are 9 tracks to unlock.\nfinish on first or second position to pass to the next level.");
	/**
	 * Each item sits three lines after the previous one, the same spacing keyLegend uses.
	 */
	public static final StringBuffer controlsHelp				  = new StringBuffer("accelerate\n\n\nbreak - back\n\n\nturn\n\n\nturbo\n\n\npause\n\n\nmusic on/off\n");
	public static final StringBuffer stage01Label				  = new StringBuffer("stage 01");
	public static final StringBuffer bestLapLabel				 = new StringBuffer("best lap");
	public static final StringBuffer bestTimeLabel				= new StringBuffer("best time");
	public static final StringBuffer continueLabel				= new StringBuffer("continue");
	public static final StringBuffer newRaceLabel				 = new StringBuffer("new race");
	public static final StringBuffer optionsLabel				 = new StringBuffer("options");
	public static final StringBuffer helpLabel					= new StringBuffer("help");
	public static final StringBuffer aboutLabel				   = new StringBuffer("about");
	public static final StringBuffer highScoresLabel			  = new StringBuffer("high scores");
	public static final StringBuffer musicLabel					= new StringBuffer("music");
	public static final StringBuffer volumeLabel				   = new StringBuffer("volume");
	public static final StringBuffer clearHighScoreLabel	   = new StringBuffer("clear high score");
	public static final StringBuffer clearConfirm			= new StringBuffer("do you really wish to clear high scores?");
	public static final StringBuffer selectTrackLabel			= new StringBuffer("select track");
	/**
	 * The easy and hard labels are padded to the 12 characters of "game: normal" so all three
	 * difficulty labels match in length.
	 */
	public static final StringBuffer gameEasyLabel				= new StringBuffer("game:   easy");
	public static final StringBuffer gameNormalLabel			  = new StringBuffer("game: normal");
	public static final StringBuffer gameHardLabel				= new StringBuffer("game:   hard");
	public static final StringBuffer bestTimeHeader			  = new StringBuffer("best time");
	public static final StringBuffer lapTimeZero				  = new StringBuffer("lap:  00:00");  /* padded to the same length as raceTimeZero */
	public static final StringBuffer raceTimeZero				 = new StringBuffer("race: 00:00");
	public static final StringBuffer stage01Name				  = new StringBuffer("stage 01");
	public static final StringBuffer beginLabel					= new StringBuffer("begin");
	public static final StringBuffer wrongWayLabel				   = new StringBuffer("wrong way");
	public static final StringBuffer positionLabel				   = new StringBuffer("pos");
	public static final StringBuffer timeLabel					 = new StringBuffer("time");
	public static final StringBuffer pauseLabel					= new StringBuffer("pause");
	public static final StringBuffer allUnlockedMsg				= new StringBuffer("congratulations\n you have unlocked all tracks");
	public static final StringBuffer gameTitle				   = new StringBuffer("buddy racing");
	/**
	 * Built from four parts, giving five lines with one blank line before the question.
	 */
	public static final StringBuffer overwriteWarning			  = new StringBuffer("you will lose\n"+"your old game\n\n"+"do you wish to\n"+"continue?");
	public static final StringBuffer newTrackMsg				   = new StringBuffer("you have\n unlocked new track");
	public static final StringBuffer tracksLabel				  = new StringBuffer("tracks");
	public static final StringBuffer loadingLabel				 = new StringBuffer("loading");
	/**
	 * Color names are padded to six characters, the length of "yellow".
	 */
	public static final StringBuffer colorRed					 = new StringBuffer("red   ");
	public static final StringBuffer colorYellow				  = new StringBuffer("yellow");
	public static final StringBuffer colorBlue					= new StringBuffer("blue  ");
	public static final StringBuffer colorGreen				   = new StringBuffer("green ");
	public static final StringBuffer playerNameLabel			  = new StringBuffer("player name");
	/**
	 * Padded to 11 characters, the length of toContinueLabel below.
	 */
	public static final StringBuffer pressHashLabel			   = new StringBuffer("  press #  ");
	public static final StringBuffer toContinueLabel			  = new StringBuffer("to continue");
	public static final StringBuffer keyLegend					= new StringBuffer("\nup\n\n\ndown\n\n\nleft - right\n\n\nfire\n\n\n#\n\n\n*");
	/**
	 * Holds the headings for the credits page. CreditsScreen scrolls this text and creditsNames in
	 * step, so the line breaks of both must stay in register.
	 */
	public static final StringBuffer creditsText				  = new StringBuffer("copyrights 2006\n" + "lumen soft\n\n" + " powered by\n" + " lumen terrain engine\n\n" + "team leader\n\n\n" + "developers\n\n\n\n\n\n\n\n" + "graphics\n\n\n\n\n\n"
																			  + " tracks:\n\n\n\n" + "music\n\n");

	public static final StringBuffer creditsNames				  = new StringBuffer("copyrights 2006\n" + "lumen soft\n\n" + " powered by\n" + " lumen terrain engine\n\n\n" + "marek lis\n\n\n" + "robert\n"
																			  + "zielny\n" + "damian\n" + "brzoza\n" + "oskar\n" + "wierzba\n\n\n" + "karol\n" + "jasinek\n"
																			  + "filip\n" + "sosna\n\n\n" + "damian\n" + "brzoza\n\n\n" + "tadeusz\n" + "klon");

	static
	{
		new StringBuffer("you");
		new StringBuffer("(hs)");
		new StringBuffer("start");
		new StringBuffer("lap");
	}
}

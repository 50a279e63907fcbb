/*
 * Caches MIDI players built from resources in a static table keyed by Integer and plays one at a
 * time. play stops the current player, loads the requested track on first use, starts it and
 * records it in currentId and currentPlayer, which stop, setVolume and releaseAll also read.
 * releaseAll closes every cached player and empties the table, so later plays reload from
 * resources.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import root.BuddyRacingMIDlet;

public final class MusicPlayer
{
	private static final Hashtable		players		 = new Hashtable();
	/**
	 * Its class is java.lang.Object, and Class.getResourceAsStream resolves a path without a
	 * leading slash against that class's package.
	 */
	private static final Object			resourceAnchor	 = new Object(); //use this just to fetch class reference
	public static Integer				currentId 	 = null;
	public static Player		 currentPlayer 	 = null;

	public static Integer load(final String path) throws IOException, MediaException
	{
		Player player;
		(player = Manager.createPlayer(resourceAnchor.getClass().getResourceAsStream(path), "audio/midi")).realize();
		player.prefetch();

		// The id is the lowest one not yet taken, so no stored player is overwritten.
		int free = 0;
		while (players.containsKey(new Integer(free))) free++;
		final Integer id = new Integer(free);
		players.put(id, player);

		return id;
	}

	public static void play(final Integer track, final int loopCount)
	{
		try
		{
			// The previous player is stopped even when the same track is requested again, so that
			// track restarts.
			if (currentId != null)
			{
				currentPlayer.stop();
			}

			// Loads a track on its first use and keeps it under its track index.
			if (players.get(track) == null)
			{
				// load stores the player under a free id; removing it by that id and putting it
				// under the track index leaves no extra entry. For example, with an empty cache,
				// track 2 is stored at 0 and then moved to 2.
				players.put(track, players.remove(load(BuddyRacingMIDlet.trackData.musicTracks[track.intValue()])));
			}

			currentPlayer = (Player) players.get(track);
			currentPlayer.setLoopCount(loopCount);
			currentPlayer.start();

			currentId = track;
		}
		catch (Exception ex)
		{
			// Any failure stops playback and turns music off globally; stop itself may throw a
			// RuntimeException out of this handler.
			stop();
			BuddyRacingMIDlet.trackData.musicEnabled = false;
		}
	}

	public static void stop()
	{
		try
		{
			if (currentId == null)
			{
				return;
			}
			currentPlayer.stop();
			currentId = null;
		}
		catch (Exception ex)
		{
			throw new RuntimeException("playMusic Exception: " + ex.getMessage());
		}
	}

	private static VolumeControl getVolumeControl()
	{
		if (currentPlayer == null)
		{
			return null;
		}
		VolumeControl volumeControl;

		// Returns null only when nothing has been played yet; a player without volume support
		// throws instead.
		if ((volumeControl = (VolumeControl) currentPlayer.getControl("VolumeControl")) == null)
		{
			throw new RuntimeException("VolumeControl not supported.");
		}

		return volumeControl;
	}

	public static void setVolume(final int volume)
	{
		if (currentPlayer == null)
		{
			return;
		}

		final VolumeControl volumeControl;
		if ((volumeControl = getVolumeControl()) != null)
		{
			volumeControl.setLevel(volume);
		}
	}

	public static void releaseAll()
	{
		if (!players.isEmpty())
		{
			Player player;
			final Enumeration items = players.elements();

			while (items.hasMoreElements())
			{
				if ((player = (Player) items.nextElement()).getState() != Player.CLOSED)
				{
					player.close();
				}
			}
		}
		players.clear();

		currentId = null;
		currentPlayer = null;
	}
}

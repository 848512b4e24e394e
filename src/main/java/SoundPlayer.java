/*
 * Loads MIDI resources into realized Players, numbered by the order of load calls, and plays one
 * of them at a time. A resource that cannot be opened is stored as null, so its id stays valid and
 * play and setVolume skip it. play stops the current Player before it starts another.
 */
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through javax.microedition.media. While GameCanvas.volume is 0 nothing is played; where
 * the phone cannot play MIDI the game goes on silent.
 */
public final class SoundPlayer {

	private Vector players = new Vector();
	private Player current;

	/**
	 * Opens the MIDI resource at path and returns the id that play takes.
	 */
	public int load(String path) {
		Player player = null;
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
		} catch (Throwable exception) {
			player = null;
		}
		// Adding null as well keeps each later id equal to its place in the load order.
		players.addElement(player);
		return players.size() - 1;
	}

	/**
	 * Plays the music of id from its start, loops times, or over and over for 0.
	 */
	public void play(int id, int loops) {
		// With volume 0 the call returns before stop, so music that is already playing goes on.
		if (GameCanvas.volume == 0) {
			return;
		}
		stop();
		current = (Player)players.elementAt(id);
		if (current == null) {
			return;
		}
		try {
			// In MMAPI a loop count of -1 repeats without end, and 1 plays once.
			current.setLoopCount(loops == 0 ? -1 : loops);
			current.setMediaTime(0);
			current.start();
		} catch (Throwable exception) {
		}
	}

	/**
	 * level runs from 0 to 100.
	 */
	public void setVolume(int level) {
		for (int i = 0; i < players.size(); i++) {
			Player player = (Player)players.elementAt(i);
			VolumeControl control = player == null ? null : (VolumeControl)player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(level);
			}
		}
	}

	public void stop() {
		if (current != null) {
			try {
				current.stop();
			} catch (Throwable exception) {
			}
		}
	}
}

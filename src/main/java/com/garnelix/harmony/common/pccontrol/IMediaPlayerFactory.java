package com.garnelix.harmony.common.pccontrol;

/**
 * Creates the media players of the PC.
 */
public interface IMediaPlayerFactory {
	/**
	 * @param type type of the media player: "iTunes", "WMP" or "Winamp"
	 * @return the media player of that type, or null if the type is unknown
	 */
	IMediaPlayer createMediaPlayer(String type);
}

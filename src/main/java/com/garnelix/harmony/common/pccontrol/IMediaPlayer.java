package com.garnelix.harmony.common.pccontrol;

/**
 * A media player on the PC that the remote control can drive.
 */
public interface IMediaPlayer {
	/**
	 * Starts the media player.
	 */
	void start();

	/**
	 * Quits the media player.
	 */
	void quit();

	/**
	 * PcConfig calls exactly one of these methods per action id. Only the seek methods get an
	 * argument.
	 */
	void play();

	void pause();

	void stop();

	/**
	 * Fast forwards for the given time.
	 * 
	 * @param second time to fast forward, in seconds
	 */
	void fastForward(double second);

	/**
	 * Rewinds for the given time.
	 * 
	 * @param second time to rewind, in seconds
	 */
	void rewind(double second);

	void nextTrack();

	void prevTrack();

	void volumeUp();

	void volumeDown();
}

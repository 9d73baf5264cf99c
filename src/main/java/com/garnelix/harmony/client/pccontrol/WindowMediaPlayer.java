/*
 * Controls a media player COM object through the wmp wrapper classes behind the IMediaPlayer
 * interface. Each command calls init() and then getPlayer(), which builds the WMPPlayer on the
 * controller once and caches it. done() clears that cache, so the next command builds a fresh
 * player. Fast forward and rewind hold the calling thread for the requested time before resuming
 * normal play.
 */
package com.garnelix.harmony.client.pccontrol;

import com.garnelix.harmony.client.pccontrol.wmp.WMPControls;
import com.garnelix.harmony.client.pccontrol.wmp.WMPPlayer;
import com.garnelix.harmony.client.pccontrol.wmp.WMPPlaylist;
import com.garnelix.harmony.client.pccontrol.wmp.WMPPlaylistArray;
import com.garnelix.harmony.client.pccontrol.wmp.WMPPlaylistCollection;
import com.garnelix.harmony.client.pccontrol.wmp.WMPSettings;
import com.garnelix.harmony.common.pccontrol.IMediaPlayer;

public class WindowMediaPlayer extends COMObjectAccessor implements IMediaPlayer
{
	private WMPPlayer mPlayer;

	public WindowMediaPlayer()
	{
		super("clsid:{6BF52A52-394A-11d3-B153-00C04F79FAA6}");
	}

	@Override
	public void done()
	{
		super.done();
		mPlayer = null;
	}

	/**
	 * On first use, the first playlist from getAll() becomes current, but only when at least one
	 * playlist exists.
	 */
	private WMPPlayer getPlayer()
	{
		if (mPlayer == null)
		{
			WMPPlayer player = new WMPPlayer(getController());
			WMPPlaylistCollection playlistCollection = player.getPlaylistCollection();
			WMPPlaylistArray playlistArray = playlistCollection.getAll();
			if (playlistArray.getCount() > 0)
			{
				WMPPlaylist playlist = playlistArray.getItem(0L);
				player.setCurrentPlaylist(playlist);
			}
			mPlayer = player;
		}
		return mPlayer;
	}

	public void start()
	{
		init();
		getPlayer();
	}

	/**
	 * A null controller means the player was never started, so quit does nothing then. Stopping
	 * before done() halts playback before the COM link is released.
	 */
	public void quit()
	{
		//make sure only close WMP when it is open before
		if(getController() != null)
		{
			getPlayer().getControls().stop(); 
			done();
		}
	}

	public void play()
	{
		init();
		getPlayer().getControls().play();
	}

	public void pause()
	{
		init();
		getPlayer().getControls().pause();
	}

	public void stop()
	{
		init();
		getPlayer().getControls().stop();
	}

	/**
	 * Example: 2.5 seconds sleeps 2500 ms. If the sleep is interrupted, the stack trace is printed
	 * and play() still runs.
	 */
	public void fastForward(double second)
	{
		init();
		WMPControls controls = getPlayer().getControls();
		controls.fastForward();
		try
		{
			Thread.sleep((int) (second * 1000));
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		controls.play();
	}

	public void rewind(double second)
	{
		init();
		WMPControls controls = getPlayer().getControls();
		controls.rewind();
		try
		{
			Thread.sleep((int) (second * 1000));
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		controls.play();
	}

	public void nextTrack()
	{
		init();
		getPlayer().getControls().nextTrack();
	}

	public void prevTrack()
	{
		init();
		getPlayer().getControls().prevTrack();
	}

	public void volumeUp()
	{
		init();
		setVolume(1.1);
	}

	public void volumeDown()
	{
		init();
		setVolume(0.9);
	}

	/**
	 * Scales the volume by delta and clamps it to 0..100. Example: at 50, going down gives 45. At
	 * 0, going up starts from 5, and 5 × 1.1 truncates to 5.
	 */
	private void setVolume(double delta)
	{
		WMPSettings settings = getPlayer().getSettings();
		int currentValue = settings.getVolume();
		if (currentValue == 0 && delta > 1.0)
			currentValue = 5;
		int nextValue = (int) (currentValue * delta);
		// Truncation would stall small volumes on the way up. At 8, 8 × 1.1 = 8.8 truncates to 8,
		// so the value is forced to 9.
		if (delta > 1.0 && nextValue == currentValue)
			nextValue = currentValue + 1;
		if (nextValue >= 100)
			nextValue = 100;
		if (nextValue <= 0)
			nextValue = 0;
		settings.setVolume(nextValue);
	}
}

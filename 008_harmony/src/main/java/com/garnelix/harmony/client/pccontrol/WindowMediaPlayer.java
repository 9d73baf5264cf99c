/*
 * Drives a COM media-player object through the IMediaPlayer operations, keeping one COM connection
 * and one cached player wrapper alive between calls. Every operation calls init, which reconnects
 * only after done has torn the connection down, then reaches the object through getPlayer and its
 * controls or settings. Only quit releases the connection.
 */
package com.garnelix.harmony.client.pccontrol;

import com.garnelix.harmony.client.pccontrol.wmp.WMPControls;
import com.garnelix.harmony.client.pccontrol.wmp.WMPPlayer;
import com.garnelix.harmony.client.pccontrol.wmp.WMPPlaylist;
import com.garnelix.harmony.client.pccontrol.wmp.WMPPlaylistArray;
import com.garnelix.harmony.client.pccontrol.wmp.WMPPlaylistCollection;
import com.garnelix.harmony.client.pccontrol.wmp.WMPSettings;
import com.garnelix.harmony.common.pccontrol.IMediaPlayer;

public class WindowMediaPlayer extends COMObjectAccessor implements IMediaPlayer {

    /**
     * Bound to the current controller; null until first use and again after done, so it never
     * outlives the connection it wraps.
     */
    private WMPPlayer mPlayer;

    public WindowMediaPlayer() {
        super("clsid:{6BF52A52-394A-11d3-B153-00C04F79FAA6}");
    }

    public void done() {
        super.done();
        mPlayer = null;
    }

    private WMPPlayer getPlayer() {
        if (mPlayer == null) {
            WMPPlayer player = new WMPPlayer(getController());
            WMPPlaylistCollection playlistCollection = player.getPlaylistCollection();
            WMPPlaylistArray playlistArray = playlistCollection.getAll();
            // Index 0 is requested only when the count shows it exists; with no playlists the
            // player's current playlist is left as is.
            if (playlistArray.getCount() > 0) {
                WMPPlaylist playlist = playlistArray.getItem(0);
                player.setCurrentPlaylist(playlist);
            }
            mPlayer = player;
        }
        return mPlayer;
    }

    public void start() {
        init();
        getPlayer();
    }

    public void quit() {
        // Skipped without a controller, so a second quit in a row does nothing because done has
        // nulled it.
        if (getController() != null) {
            WMPPlayer player = getPlayer();
            WMPControls control = player.getControls();
            control.stop();

            done();
        }
    }

    public void play() {
        init();
        WMPPlayer player = getPlayer();
        WMPControls control = player.getControls();
        control.play();
    }

    public void pause() {
        init();
        WMPPlayer player = getPlayer();
        WMPControls control = player.getControls();
        control.pause();
    }

    public void stop() {
        init();
        WMPPlayer player = getPlayer();
        WMPControls control = player.getControls();
        control.stop();
    }

    public void fastForward(double second) {
        init();
        WMPPlayer player = getPlayer();
        WMPControls control = player.getControls();
        control.fastForward();
        try {
            // Blocks the caller, e.g. 2.5 seconds sleeps 2500 ms, then resumes normal play; an
            // interrupt ends the wait early and play still runs.
            Thread.sleep((int) (second * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        control.play();

    }

    public void rewind(double second) {
        init();
        WMPPlayer player = getPlayer();
        WMPControls control = player.getControls();
        control.rewind();
        try {
            Thread.sleep((int) (second * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        control.play();
    }

    public void nextTrack() {
        init();
        WMPPlayer player = getPlayer();
        WMPControls control = player.getControls();
        control.nextTrack();
    }

    public void prevTrack() {
        init();
        WMPPlayer player = getPlayer();
        WMPControls control = player.getControls();
        control.prevTrack();
    }

    public void volumeUp() {
        init();
        setVolume(1.1);
    }

    public void volumeDown() {
        init();
        setVolume(0.9);
    }

    /**
     * Scales the volume by delta, with the compound *= truncating back to int, and clamps to
     * 0..100. Going up from 0 it starts at 5, and 5 * 1.1 = 5.5 truncates to 5 and is bumped to 6.
     * 95 * 1.1 = 104.5 becomes 104 and clamps to 100, and 1 * 0.9 becomes 0.
     */
    private void setVolume(double delta) {
        WMPPlayer player = getPlayer();
        WMPSettings settings = player.getSettings();
        int value = settings.getVolume();
        if (value == 0 && delta > 1) {
            value = 5;
        }
        int previous = value;
        value *= delta;
        // truncation would otherwise keep low volumes from rising
        if (delta > 1 && value <= previous) {
            value = previous + 1;
        }
        if (value >= 100) {
            value = 100;
        }
        if (value <= 0) {
            value = 0;
        }
        settings.setVolume(value);
    }
}

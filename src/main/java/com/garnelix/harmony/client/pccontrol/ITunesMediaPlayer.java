/*
 * Controls a COM application object, identified by name, through IMediaPlayer, opening and closing
 * the COM connection around every operation. Each method calls init, wraps the controller in a new
 * ITunesApplication, issues one command and calls done, so no wrapper or thread survives between
 * calls. The connection opened by the constructor is reused and closed by the first call.
 */
package com.garnelix.harmony.client.pccontrol;

import com.garnelix.harmony.client.pccontrol.itunes.ITunesApplication;
import com.garnelix.harmony.common.pccontrol.IMediaPlayer;

public class ITunesMediaPlayer extends COMObjectAccessor implements IMediaPlayer {
    public ITunesMediaPlayer() {
        super("iTunes.Application");
    }

    private ITunesApplication getPlayer() {
        return new ITunesApplication(getController());

    }

    public void start() {
        init();
        ITunesApplication player = getPlayer();
        // The returned state is discarded; start only performs one round trip and then closes the
        // connection.
        player.getPlayerState();
        done();
    }

    public void quit() {
        init();
        ITunesApplication player = getPlayer();
        player.quit();
        done();

    }

    public void play() {
        init();
        ITunesApplication player = getPlayer();
        player.play();
        done();
    }

    public void pause() {
        init();
        ITunesApplication player = getPlayer();
        player.pause();
        done();
    }

    public void stop() {
        init();
        ITunesApplication player = getPlayer();
        player.stop();
        done();
    }

    public void prevTrack() {
        init();
        ITunesApplication player = getPlayer();
        player.previousTrack();
        done();
    }

    public void nextTrack() {
        init();
        ITunesApplication player = getPlayer();
        player.nextTrack();
        done();
    }

    public void fastForward(double second) {
        init();
        ITunesApplication player = getPlayer();
        player.fastForward();
        try {
            // Blocks for the given span, e.g. 1.5 seconds sleeps 1500 ms, then resumes playback;
            // an interrupt ends the wait early but resume still runs.
            Thread.sleep((int) (second * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        player.resume();
        done();
    }

    public void rewind(double second) {
        init();
        ITunesApplication player = getPlayer();
        player.rewind();
        try {
            Thread.sleep((int) (second * 1000));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        player.resume();
        done();
    }

    public void volumeUp() {
        setVolume(1.1);
    }

    public void volumeDown() {
        setVolume(0.9);
    }

    /**
     * Same scaling and clamping as the media-player volume: going up from 0 starts at 5 and
     * becomes 6, 50 going down becomes 45, and results stay within 0..100. init happens here
     * because both volume methods route through it.
     */
    private void setVolume(double delta) {
        init();
        ITunesApplication player = getPlayer();
        int value = player.getSoundVolume();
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
        player.setSoundVolume(value);
        done();
    }
}

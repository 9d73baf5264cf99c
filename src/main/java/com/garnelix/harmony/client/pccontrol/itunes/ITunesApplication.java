/*
 * Wraps a COM Dispatch and exposes each application command as a method that invokes the member of
 * the same name through late binding. Results are ignored except for the volume, which is read
 * with a call and written with a property put.
 */
package com.garnelix.harmony.client.pccontrol.itunes;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class ITunesApplication extends ActiveXComponent {

    public ITunesApplication(Dispatch dispatchToBeWrapped) {
        super(dispatchToBeWrapped);
    }

    public void getPlayerState() {
        Dispatch.call(this, "PlayerState");
    }

    public void quit() {
        Dispatch.call(this, "Quit");
    }

    public void play() {
        Dispatch.call(this, "Play");
    }

    public void pause() {
        Dispatch.call(this, "Pause");
    }

    public void stop() {
        Dispatch.call(this, "Stop");
    }

    public void previousTrack() {
        Dispatch.call(this, "PreviousTrack");
    }

    public void nextTrack() {
        Dispatch.call(this, "NextTrack");
    }

    public void fastForward() {
        Dispatch.call(this, "FastForward");
    }

    public void rewind() {
        Dispatch.call(this, "Rewind");
    }

    public void resume() {
        Dispatch.call(this, "Resume");
    }

    public int getSoundVolume() {
        int ret;
        Variant p = Dispatch.call(this, "SoundVolume");
        // A null result is treated as volume 0, which the volume scaling then raises to 5 before
        // stepping up.
        if (p == null) {
            ret = 0;
        } else {
            ret = p.toInt();
        }
        return ret;
    }

    public void setSoundVolume(int i_Value) {
        Dispatch.put(this, "SoundVolume", new Variant(i_Value));
    }

}

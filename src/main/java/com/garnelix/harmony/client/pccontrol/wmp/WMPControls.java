/*
 * Issues transport commands to a player controls object by calling its members through numeric
 * dispatch ids. This skips name lookup but ties each method to the ids of that interface.
 */
package com.garnelix.harmony.client.pccontrol.wmp;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Dispatch;

public class WMPControls extends ActiveXComponent {

    public WMPControls(Dispatch dispatchToBeDisplaced) {
        super(dispatchToBeDisplaced);
    }

    public void play() {
        Dispatch.call(this, 51);
    }

    public void pause() {
        Dispatch.call(this, 53);
    }

    public void fastForward() {
        Dispatch.call(this, 54);
    }

    public void rewind() {
        Dispatch.call(this, 55);
    }

    public void prevTrack() {
        Dispatch.call(this, 59);
    }

    public void nextTrack() {
        Dispatch.call(this, 58);
    }

    public void stop() {
        Dispatch.call(this, 52);
    }

}

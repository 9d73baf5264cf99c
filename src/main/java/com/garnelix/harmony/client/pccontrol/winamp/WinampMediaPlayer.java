/*
 * Forwards every IMediaPlayer operation to a same-named native method in a JNI library. The
 * library is loaded once when the class initializes. If it cannot be found on java.library.path,
 * the first use throws UnsatisfiedLinkError and later uses fail to load the class.
 */
package com.garnelix.harmony.client.pccontrol.winamp;

import com.garnelix.harmony.common.pccontrol.IMediaPlayer;

public class WinampMediaPlayer implements IMediaPlayer{
    private static final String DLL_NAME = "WinampMediaPlayer";

    static {
        System.loadLibrary(DLL_NAME);
    }

    public void start() {
        nativeStart();
    }

    public void quit() {
        nativeQuit();
    }

    public void play() {
        nativePlay();
    }

    public void pause() {
        nativePause();
    }

    public void stop() {
        nativeStop();
    }

    public void fastForward(double second) {
        // The seconds argument is not passed to native code, here or in rewind.
        nativeFastForward();
    }

    public void rewind(double second) {
        nativeRewind();
    }

    public void nextTrack() {
        nativeNextTrack();
    }

    public void prevTrack() {
        nativePrevTrack();
    }

    public void volumeUp() {
        nativeVolumeUp();
    }

    public void volumeDown() {
        nativeVolumeDown();
    }

    /**
     * Each needs a matching JNI export in the loaded library, or its first call throws
     * UnsatisfiedLinkError.
     */
    private native void nativeStart();
    private native void nativeQuit();
    private native void nativePlay();
    private native void nativePause();
    private native void nativeStop();
    private native void nativeFastForward();
    private native void nativeRewind();
    private native void nativeNextTrack();
    private native void nativePrevTrack();
    private native void nativeVolumeUp();
    private native void nativeVolumeDown();
}

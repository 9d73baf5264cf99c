/*
 * Maps a player type name to one shared IMediaPlayer per name, creating it on first request and
 * returning the cached instance afterward. Names are matched exactly and case-sensitively; any
 * other name, including null, returns null and caches nothing.
 */
package com.garnelix.harmony.client.pccontrol;

import com.garnelix.harmony.client.pccontrol.winamp.WinampMediaPlayer;
import com.garnelix.harmony.common.pccontrol.IMediaPlayer;
import com.garnelix.harmony.common.pccontrol.IMediaPlayerFactory;

import java.util.HashMap;
import java.util.Map;

public class MediaPlayerFactoryImp implements IMediaPlayerFactory {

    private Map mMap = new HashMap();

    public IMediaPlayer createMediaPlayer(String type) {
        if ("iTunes".equals(type)) {
            IMediaPlayer ret = (IMediaPlayer) mMap.get(type);
            if (ret == null) {
                // Construction opens the COM connection, so if it throws, nothing is stored and
                // the next request tries again.
                ret = new ITunesMediaPlayer();
                mMap.put(type, ret);
            }
            return ret;
        } else if ("WMP".equals(type)) {
            IMediaPlayer ret = (IMediaPlayer) mMap.get(type);
            if (ret == null) {
                ret = new WindowMediaPlayer();
                mMap.put(type, ret);
            }
            return ret;
        } else if ("Winamp".equals(type)) {
            IMediaPlayer ret = (IMediaPlayer) mMap.get(type);
            if (ret == null) {
                ret = new WinampMediaPlayer();
                mMap.put(type, ret);
            }
            return ret;
        }
        return null;
    }
}

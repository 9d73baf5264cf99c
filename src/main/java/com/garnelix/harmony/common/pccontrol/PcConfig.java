package com.garnelix.harmony.common.pccontrol;

import com.garnelix.harmony.common.device.services.devicecontrolleraction.ConfigurationVersion;
import com.garnelix.harmony.util.ByteUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Configuration of the PC as a device the remote control drives. It carries
 * out the actions sent by the remote on the media players of the PC.
 * <p>
 * An action id (3 bytes) names the media player in its second byte
 * (1 = iTunes, 2 = Windows Media Player, 3 = Winamp) and the command in its
 * low byte (see the ACTION_ constants).
 * <p>
 * The media player factory and the configuration version are read from the
 * resource "/pccontrol.properties": key "pccontrol.MediaPlayerFactory" names
 * the IMediaPlayerFactory class, key "pccontrol.ConfigurationVersion" holds
 * the version as hex digits. A configuration without a version accepts
 * actions of any version.
 */
public class PcConfig {
	private static final Logger g_logger = Logger.getLogger(PcConfig.class);

	public static final int ACTION_START = 1;
	public static final int ACTION_QUIT = 2;
	public static final int ACTION_PLAY = 3;
	public static final int ACTION_PAUSE = 4;
	public static final int ACTION_STOP = 5;
	public static final int ACTION_FAST_FORWARD = 6;
	public static final int ACTION_REWIND = 7;
	public static final int ACTION_NEXT_TRACK = 8;
	public static final int ACTION_PREV_TRACK = 9;
	public static final int ACTION_VOLUME_UP = 10;
	public static final int ACTION_VOLUME_DOWN = 11;

	/**
	 * Media player types, indexed by the player byte of an action id.
	 */
	private static final String[] MEDIA_PLAYER_TYPES = { null, "iTunes", "WMP", "Winamp" };

	/**
	 * Time that one fast forward or rewind action lasts, in seconds.
	 */
	private static final double SEEK_SECONDS = 5.0;

	private IMediaPlayerFactory m_MediaPlayerFactory;

	private ConfigurationVersion m_Version;

	private PcConfig(IMediaPlayerFactory i_MediaPlayerFactory, ConfigurationVersion i_Version) {
		m_MediaPlayerFactory = i_MediaPlayerFactory;
		m_Version = i_Version;
	}

	/**
	 * Creates the configuration of this PC from "/pccontrol.properties".
	 * 
	 * @return the configuration; without the resource it has no media player
	 *         factory and no version
	 */
	public static PcConfig createPcConfig() {
		IMediaPlayerFactory factory = null;
		ConfigurationVersion version = null;
		InputStream is = PcConfig.class.getResourceAsStream("/pccontrol.properties");
		if (is != null) {
			Properties props = new Properties();
			try {
				props.load(is);
				String factoryClassName = props.getProperty("pccontrol.MediaPlayerFactory");
				if (factoryClassName != null) {
					// Class.forName uses this class's loader. The class needs an accessible
					// no-argument constructor; otherwise the Exception branch logs it and the
					// factory stays null.
					Class factoryClass = Class.forName(factoryClassName.trim());
					factory = (IMediaPlayerFactory) factoryClass.getDeclaredConstructor().newInstance();
				}
				String versionString = props.getProperty("pccontrol.ConfigurationVersion");
				if (versionString != null && versionString.trim().length() > 0) {
					version = new ConfigurationVersion(ByteUtil.getBytesFromHexString(versionString.trim()));
				}
			} catch (IOException e) {
				g_logger.error("Could not read pccontrol.properties", e);
			} catch (Exception e) {
				g_logger.error("Could not create the media player factory", e);
			} finally {
				// The stream is closed on every path. A failure to close is ignored because the
				// values are already read.
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return new PcConfig(factory, version);
	}

	/**
	 * @param i_version version of the configuration an action was made for
	 * @return true if the action may be carried out on this configuration
	 */
	public boolean isVersionOk(ConfigurationVersion i_version) {
		// Without a configured version, any version passes, null included. With one, equals
		// decides.
		if (m_Version == null) {
			return true;
		}
		return m_Version.equals(i_version);
	}

	/**
	 * Carries out an action on the media player it names.
	 * 
	 * @param i_action action id
	 * @throws DeviceControlException if the action or its media player is unknown
	 */
	public void sendAction(int i_action) throws DeviceControlException {
		// Bits 8 to 15 pick the player and bits 0 to 7 the command, and the top byte is masked
		// off. For example, 0x000306 gives player 3 (Winamp) and command 6 (fast forward).
		int playerIndex = (i_action >> 8) & 0xff;
		int command = i_action & 0xff;
		// Index 0 holds null, so a zero player byte is rejected the same way as one past the end
		// of the table.
		if (playerIndex >= MEDIA_PLAYER_TYPES.length || MEDIA_PLAYER_TYPES[playerIndex] == null) {
			throw new DeviceControlException("Unknown media player in action " + i_action);
		}
		// This check comes after the player check, so an unknown player is reported even when no
		// factory is configured.
		if (m_MediaPlayerFactory == null) {
			throw new DeviceControlException("No media player factory for action " + i_action);
		}
		// The factory is asked again on every action; this class keeps no player between actions.
		IMediaPlayer player = m_MediaPlayerFactory.createMediaPlayer(MEDIA_PLAYER_TYPES[playerIndex]);
		if (player == null) {
			throw new DeviceControlException("Media player " + MEDIA_PLAYER_TYPES[playerIndex] + " is not available");
		}
		g_logger.debug("Action " + command + " on " + MEDIA_PLAYER_TYPES[playerIndex]);
		// Commands outside 1 to 11, including 0, reach default and throw only after the player was
		// obtained.
		switch (command) {
		case ACTION_START:
			player.start();
			break;
		case ACTION_QUIT:
			player.quit();
			break;
		case ACTION_PLAY:
			player.play();
			break;
		case ACTION_PAUSE:
			player.pause();
			break;
		case ACTION_STOP:
			player.stop();
			break;
		case ACTION_FAST_FORWARD:
			player.fastForward(SEEK_SECONDS);
			break;
		case ACTION_REWIND:
			player.rewind(SEEK_SECONDS);
			break;
		case ACTION_NEXT_TRACK:
			player.nextTrack();
			break;
		case ACTION_PREV_TRACK:
			player.prevTrack();
			break;
		case ACTION_VOLUME_UP:
			player.volumeUp();
			break;
		case ACTION_VOLUME_DOWN:
			player.volumeDown();
			break;
		default:
			throw new DeviceControlException("Unknown action " + i_action);
		}
	}
}

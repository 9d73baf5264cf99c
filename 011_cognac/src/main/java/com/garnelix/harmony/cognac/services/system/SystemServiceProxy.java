/*
 * Serves the device's system service over a TCP sender. Incoming response packets for service 2
 * with the listed command ids go to onPacket. Each query builds a command, sends it with
 * sendPacket, reads the reply with getPacket, and rebuilds a command object from the reply's raw
 * bytes to check validity and status. Queries retry a fixed number of times before throwing
 * ServiceException. The system info is cached, and the healthy flag links successive
 * getRegionVersion calls. Several interface methods return fixed values or throw.
 */
package com.garnelix.harmony.cognac.services.system;

import com.garnelix.harmony.cognac.commands.GetGUIDCommand;
import com.garnelix.harmony.cognac.commands.GetRegionIdsCommand;
import com.garnelix.harmony.cognac.commands.GetRegionVersionCommand;
import com.garnelix.harmony.cognac.commands.GetSystemInfoCommand;
import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.commands.SetGUIDCommand;
import com.garnelix.harmony.cognac.exception.DeviceException;
import com.garnelix.harmony.cognac.services.AbstractTcpService;
import com.garnelix.harmony.common.device.progress.ProgressContext;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.device.services.system.GUID;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.services.ServiceException;

import org.apache.log4j.Logger;

public class SystemServiceProxy extends AbstractTcpService implements ISystemService
{
	private static final Logger LOGGER = Logger.getLogger(SystemServiceProxy.class);

	/**
	 * Cached SystemInfo object
	 */
	private SystemInfo m_SystemInfo;
	/**
	 * Starts true and is set false when getRegionVersion gives up. While it is false, a region
	 * version is accepted only when two consecutive valid replies in the same call report the same
	 * value; the next accepted reply sets it true again.
	 */
	private boolean healthy = true;

	/**
	 * Constructor
	 */
	public SystemServiceProxy(ITcpSender sender)
	{
		super(sender);
	}

	/**
	 * Return the version of the service implemented by this class.
	 */
	@Override
	public int getVersion()
	{
		return 1;
	}

	@Override
	public boolean attemptToHandlePacket(Packet packet)
	{
		byte serviceId = packet.getServiceId();
		int commandId = packet.getCommandId();
		boolean isRequest = packet.isRequest();

		// Only responses are claimed. A request packet with a listed id falls out of the switch,
		// and so do other ids or services, so the method returns false.
		if (serviceId == 2)
		{
			switch (commandId)
			{
			// System commands
			case 0x61:
			case 0x62:
			case 0x65:
			case 0x67:
			case 0x68:
			case 0x6A:
			case 0x6B:
			case 0x6C:
			case 0x6D:
			case 0x6E:
			case 0x6F:
				if (!isRequest)
				{
					onPacket(packet);

					return true;
				}
			}
		}

		return false;
	}

	/**
	 * @see com.garnelix.harmony.common.device.registry.IDeviceService#getInterfaceList()
	 */
	@Override
	public byte[] getInterfaceList() throws ServiceException
	{
		return new byte[0];
	}

	/**
	 * @see com.garnelix.harmony.common.device.registry.IDeviceService#isInterfaceSupported(int)
	 */
	@Override
	public boolean isInterfaceSupported(int interfaceID) throws ServiceException
	{
		return false;
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#getSystemInfo()
	 */
	@Override
	public SystemInfo getSystemInfo() throws ServiceException
	{
		// Do we already have a valid cache data?
		if (m_SystemInfo != null)
		{
			// Once a valid SystemInfo has been stored, every later call returns it without
			// contacting the device; nothing shown here clears it.
			return m_SystemInfo;
		}

		LOGGER.debug("Sending getSystemInfo command");

		int maxAttemps = 3;
		int delayBetweenGetInfo = 1000;

		// Up to three attempts. A one second sleep follows every failed attempt, including the
		// last, so a device that never answers costs about three seconds plus the time spent in
		// getPacket. An interruption during the sleep is logged and the loop continues.
		for (int attempt = 0; attempt < maxAttemps; ++attempt)
		{
			GetSystemInfoCommand command = new GetSystemInfoCommand();
			sendPacket(command);

			Packet packet = getPacket();

			if (packet != null)
			{
				GetSystemInfoCommand systemInfo = new GetSystemInfoCommand(packet.getRawBytes());

				if (systemInfo.isValidResponse())
				{
					// Cache result
					m_SystemInfo = systemInfo.getSystemInfo();
					return m_SystemInfo;
				}
			}

			// Wait for one second before retrying
			try
			{
				Thread.sleep(delayBetweenGetInfo);
			}
			catch (InterruptedException e)
			{
				LOGGER.error("Error when trying to sleep one second. Thread id " + Thread.currentThread().getName(), e);
			}

			LOGGER.debug("Retry number " + (attempt + 1) + " for SystemInfo...");
		}

		throw new ServiceException("Firmware return invalid system information.");
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#getGUID()
	 */
	@Override
	public GUID getGUID() throws ServiceException
	{
		LOGGER.debug("Sending GetGuid command");

		// Two attempts with no delay between them; a missing or invalid reply leads straight to
		// the retry.
		for (int attempt = 0; attempt < 2; ++attempt)
		{
			GetGUIDCommand command = new GetGUIDCommand();
			sendPacket(command);

			Packet packet = getPacket();
			if (packet != null)
			{
				GetGUIDCommand response = new GetGUIDCommand(packet.getRawBytes());
				if (response.isValidResponse())
				{
					return response.getGUID();
				}
			}

			LOGGER.debug("Retry for GetGuid...");
		}

		throw new ServiceException("Firmware returns invalid GUID.  Please contact customer service.");
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#setGUID(GUID)
	 */
	@Override
	public void setGUID(GUID guid) throws ServiceException
	{
		LOGGER.debug("Sending SetGuid command");

		SetGUIDCommand command = new SetGUIDCommand(guid);
		sendPacket(command);

		Packet packet = getPacket();
		// Success needs a valid response with status 1. Any other reply throws with the status the
		// device reported, and no reply at all throws with status 0.
		if (packet != null)
		{
			SetGUIDCommand response = new SetGUIDCommand(packet.getRawBytes());
			int status = response.getStatus();
			if (response.isValidResponse() && status == 1)
			{
				return;
			}

			throw new ServiceException(new DeviceException(status));
		}
		throw new ServiceException(new DeviceException(0));
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#getUnitName()
	 */
	@Override
	public String getUnitName() throws ServiceException
	{
		// Fixed value; setUnitName, getLocation and setLocation likewise neither read from nor
		// write to the device.
		return "";
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#setUnitName(java.lang.String)
	 */
	@Override
	public void setUnitName(String unitName) throws ServiceException
	{
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#getLocation()
	 */
	@Override
	public String getLocation() throws ServiceException
	{
		return "";
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#setLocation(java.lang.String)
	 */
	@Override
	public void setLocation(String location) throws ServiceException
	{
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#getBatteryLevel()
	 */
	@Override
	public int getBatteryLevel() throws ServiceException
	{
		// Callers get a checked ServiceException here, unlike getManufactoringIdString, which
		// throws an unchecked exception.
		throw new ServiceException("Function not implemented.");
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#isHardwareFlagSet()
	 */
	@Override
	public boolean isHardwareFlagSet() throws ServiceException
	{
		throw new ServiceException("Function not implemented.");
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#getRegionIds(byte)
	 */
	@Override
	public byte[] getRegionIds(byte flags) throws ServiceException
	{
		LOGGER.debug("Sending GetRegionIds command");

		for (int attempt = 0; attempt < 2; ++attempt)
		{
			GetRegionIdsCommand command = new GetRegionIdsCommand(flags);
			sendPacket(command);

			Packet packet = getPacket();
			if (packet != null)
			{
				GetRegionIdsCommand getRegionIdsCommand = new GetRegionIdsCommand(packet.getRawBytes());
				int status = getRegionIdsCommand.getStatus();

				// A reply with status other than 1 or an invalid response is logged and counts as
				// a failed attempt.
				if (status == 1 && getRegionIdsCommand.isValidResponse())
				{
					return getRegionIdsCommand.getRegionIds();
				}

				if (LOGGER.isDebugEnabled())
				{
					LOGGER.debug("GetRegionIDs failed (status=" + status + ",isResponse=" + getRegionIdsCommand.isResponse() + ",commandId=" + getRegionIdsCommand.getCommandId() + ")");
				}
			}

			LOGGER.debug("Retry for GetRegionIds...");
		}

		LOGGER.error("Firmware return invalid GetRegionIds.");
		throw new ServiceException("Firmware return invalid RegionIds");
	}

	/**
	 * @see com.garnelix.harmony.common.device.services.system.ISystemService#getRegionVersion(byte)
	 */
	@Override
	public String getRegionVersion(byte regionId) throws ServiceException
	{
		LOGGER.debug("Sending GetRegionVersion command: " + regionId);

		// Seeds the comparison used in the unhealthy state, so the first valid reply there is only
		// recorded and a second, matching reply is needed.
		int lastVersion = -1;

		for (int attempt = 0; attempt < 3; ++attempt)
		{
			GetRegionVersionCommand command = new GetRegionVersionCommand(regionId);
			sendPacket(command);

			Packet packet = getPacket();
			// A second read is tried without resending the command. If it is also empty, the loop
			// ends and the method marks the service unhealthy and throws.
			if (packet == null)
			{
				// Try getting the packet once more
				packet = getPacket();
				// Nothing received, give up
				if (packet == null)
				{
					break;
				}
			}

			GetRegionVersionCommand regionVersionCommand = new GetRegionVersionCommand(packet.getRawBytes());
			int status = regionVersionCommand.getStatus();

			if (status == 1 && regionVersionCommand.isValidResponse())
			{
				// Example: healthy is false, attempt 0 returns 0x0102, which is recorded; attempt
				// 1 returns 0x0102 again, so "1.2" is returned and healthy becomes true. If
				// attempt 1 returned 0x0103 instead, that value would be recorded and attempt 2
				// would need 0x0103.
				if (this.healthy || lastVersion == regionVersionCommand.getRegionVersion())
				{
					this.healthy = true;
					return getFriendlyRegionVersion(regionVersionCommand.getRegionVersion());
				}

				LOGGER.warn("Region version does not match with last call, will try again.");
				lastVersion = regionVersionCommand.getRegionVersion();
			}

			// Also runs after a mismatched but valid reply, so the debug log shows status 1 there.
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("GetRegionVersion failed (status=" + status + ",isResponse=" + regionVersionCommand.isResponse() + ",commandId=" + regionVersionCommand.getCommandId() + ")");
			}
		}

		// Reached after three attempts without an accepted version or when no packet arrived, so
		// the next call demands two agreeing replies.
		this.healthy = false;
		throw new ServiceException("Could not get version response for region " + regionId);
	}

	/**
	 * Convert a region version as stored in Cognac to a human readable representation to be presented to the user.
	 */
	private String getFriendlyRegionVersion(int regionVersion)
	{
		// Only the low 16 bits are used: the high byte becomes the major part and the low byte the
		// minor part, so 0x0A05 gives "10.5".
		return Integer.toString(((regionVersion & 0xFF00) >> 8)) + "." + Integer.toString((regionVersion & 0xFF));
	}

	@Override
	public boolean beforeWriteLicense() throws ServiceException
	{
		// Fixed false, as does eraseLicense, without sending anything to the device.
		return false;
	}

	@Override
	public boolean eraseLicense(ProgressContext context) throws ServiceException
	{
		return false;
	}

	@Override
	public String getManufactoringIdString() throws ServiceException
	{

		// Unchecked exception, so it is not covered by callers' ServiceException handling.
		throw new UnsupportedOperationException("Function not implemented for Cognac platform.");
	}
}

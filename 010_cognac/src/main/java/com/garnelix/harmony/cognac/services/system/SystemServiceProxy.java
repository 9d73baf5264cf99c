/*
 * Sends system-service commands to the device over the TCP sender given to the base class and
 * returns the parsed replies. Each query method builds a command, sends it with sendPacket, reads
 * the reply with getPacket and re-parses the reply's raw bytes with the same command class before
 * checking it. attemptToHandlePacket is the filter that hands matching non-request packets to
 * onPacket. Most reads try twice before throwing ServiceException. setGUID is sent once. System
 * info is cached after its first valid reply.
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
   * Holds the first valid system info. Once set, getSystemInfo returns it without contacting the
   * device, and nothing in this class clears it.
   */
  private SystemInfo m_SystemInfo;


  public SystemServiceProxy(ITcpSender tcpSender)
  {
    super(tcpSender);
  }


  public int getVersion()
  {
    return 1;
  }


  /**
   * Claims only non-request packets with service id 2 whose command id is in the listed set. It
   * forwards each one to onPacket and returns true. Every other packet returns false so other
   * handlers can take it.
   */
  public boolean attemptToHandlePacket(Packet i_data)
  {
    final byte serviceId = i_data.getServiceId();
    final int commandId = i_data.getCommandId();
    final boolean isRequest = i_data.isRequest();

    if (serviceId == 2) {
      switch (commandId) {
        case 97:
        case 98:
        case 101:
        case 103:
        case 104:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
          // A request with a matching id breaks out of the switch and reaches the final return
          // false, so only replies are consumed here.
          if (!isRequest) {
            onPacket(i_data);
            return true;
          }
          break;
      }
    }
    return false;
  }


  public byte[] getInterfaceList()
    throws ServiceException
  {
    return new byte[0];
  }


  public boolean isInterfaceSupported(int i_interface)
    throws ServiceException
  {
    return false;
  }


  /**
   * The cache check comes first, so only the first successful call costs a round trip. The field
   * is read and written without synchronization.
   */
  public SystemInfo getSystemInfo()
    throws ServiceException
  {
    if (m_SystemInfo != null) {
      return m_SystemInfo;
    }
    LOGGER.debug("Sending getSystemInfo command");
    int retryTimes = 2;
    // There are two attempts in all, each with a fresh command. A missing reply and an invalid one
    // are both retried. After the second failure the method throws.
    for (int retry = 0; retry < retryTimes; retry++) {
      GetSystemInfoCommand command = new GetSystemInfoCommand();
      sendPacket(command);
      final Packet responsePacket = getPacket();
      if (null != responsePacket) {

        // The reply is rebuilt from its raw bytes so the command class can validate it and decode
        // the system info from it.
        GetSystemInfoCommand response = new GetSystemInfoCommand(responsePacket.getRawBytes());
        if (response.isValidResponse()) {

          m_SystemInfo = response.getSystemInfo();
          return m_SystemInfo;
        }
      }
      LOGGER.debug("Retry for SystemInfo...");
    }
    throw new ServiceException("Firmware return invalid system information.");
  }


  /**
   * Uses the same two-attempt pattern as getSystemInfo, but nothing is cached, so every call
   * queries the device.
   */
  public GUID getGUID()
    throws ServiceException
  {
    LOGGER.debug("Sending GetGuid command");
    final int retryTimes = 2;
    for (int retry = 0; retry < retryTimes; retry++) {
      GetGUIDCommand guidCommand = new GetGUIDCommand();
      sendPacket(guidCommand);
      final Packet responsePacket = getPacket();
      if (null != responsePacket) {
        GetGUIDCommand response = new GetGUIDCommand(responsePacket.getRawBytes());
        if (response.isValidResponse()) {
          return response.getGUID();
        }
      }
      LOGGER.debug("Retry for GetGuid...");
    }
    throw new ServiceException("Firmware returns invalid GUID.  Please contact customer service.");
  }


  public void setGUID(GUID i_data)
    throws ServiceException
  {
    LOGGER.debug("Sending SetGuid command");
    // A single attempt with no retry. Success requires both a valid response and status 1.
    final SetGUIDCommand guidCommand = new SetGUIDCommand(i_data);
    sendPacket(guidCommand);
    final Packet responsePacket = getPacket();
    if (null != responsePacket) {
      final SetGUIDCommand response = new SetGUIDCommand(responsePacket.getRawBytes());
      final int status = response.getStatus();
      if (response.isValidResponse() && status == 1) {
        return;
      }
      // A reply that fails either check is reported with its own status code. This includes a
      // status of 1 carried by an invalid response.
      throw new ServiceException(new DeviceException(status));
    }
    // A missing reply is reported as DeviceException with code 0.
    throw new ServiceException(new DeviceException(0));
  }


  public String getUnitName()
    throws ServiceException
  {
    return "";
  }


  public void setUnitName(String i_name)
    throws ServiceException
  {
  }


  public String getLocation()
    throws ServiceException
  {
    return "";
  }


  public void setLocation(String i_location)
    throws ServiceException
  {
  }


  public byte[] getRegionIds(byte i_RegionsType)
    throws ServiceException
  {
    LOGGER.debug("Sending GetRegionIds command");
    final int retryTimes = 2;
    for (int retry = 0; retry < retryTimes; retry++) {
      // The region type is sent unchanged on each attempt. Status 1 and isValidResponse must both
      // hold before the IDs are returned.
      GetRegionIdsCommand getRegionIdsCommand = new GetRegionIdsCommand(i_RegionsType);
      sendPacket(getRegionIdsCommand);
      final Packet responsePacket = getPacket();
      if (null != responsePacket) {
        final GetRegionIdsCommand response = new GetRegionIdsCommand(responsePacket.getRawBytes());
        final int status = response.getStatus();
        if (status == 1 && response.isValidResponse()) {
          return response.getRegionIds();
        }
        // The failure details are only built when debug logging is on. Either way the attempt then
        // falls through to the retry.
        if (LOGGER.isDebugEnabled()) {
          StringBuffer buffer = new StringBuffer("GetRegionIDs failed (");
          buffer.append("status=").append(status).append(",");
          buffer.append("isResponse=").append(response.isResponse()).append(",");
          buffer.append("commandId=").append(response.getCommandId()).append(")");
          LOGGER.debug(buffer.toString());
        }
      }
      LOGGER.debug("Retry for GetRegionIds...");
    }
    LOGGER.error("Firmware return invalid GetRegionIds.");
    throw new ServiceException("Firmware return invalid RegionIds");
  }


  public int getRegionVersion(byte i_regionId)
    throws ServiceException
  {
    LOGGER.debug("Sending GetRegionVersion command");
    final int retryTimes = 2;
    for (int retry = 0; retry < retryTimes; retry++) {
      // Mirrors getRegionIds for a single region. It makes two attempts and needs both status 1
      // and a valid response, then returns the decoded version number.
      GetRegionVersionCommand getRegionVersionCommand = new GetRegionVersionCommand(i_regionId);
      sendPacket(getRegionVersionCommand);
      final Packet responsePacket = getPacket();
      if (null != responsePacket) {
        final GetRegionVersionCommand response = new GetRegionVersionCommand(responsePacket.getRawBytes());
        final int status = response.getStatus();
        if (status == 1 && response.isValidResponse()) {
          return response.getRegionVersion();
        }
        if (LOGGER.isDebugEnabled()) {
          StringBuffer buffer = new StringBuffer("GetRegionVersion failed (");
          buffer.append("status=").append(status).append(",");
          buffer.append("isResponse=").append(response.isResponse()).append(",");
          buffer.append("commandId=").append(response.getCommandId()).append(")");
          LOGGER.debug(buffer.toString());
        }
      }
      LOGGER.debug("Retry for GetRegionVersion...");
    }
    LOGGER.error("Firmware return invalid RegionVersion.");
    throw new ServiceException("Firmware return invalid RegionVersion.");
  }
}

/*
 * Reads and sets the device clock over the TCP sender given to the base class. Each method sends a
 * command with sendPacket and reads its reply with getPacket. attemptToHandlePacket passes
 * non-request replies with service id 2 and command id 112 or 113 to onPacket.
 */
package com.garnelix.harmony.cognac.services.time;

import com.garnelix.harmony.cognac.commands.GetCurrentTimeCommand;
import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.commands.UpdateTimeCommand;
import com.garnelix.harmony.cognac.exception.DeviceException;
import com.garnelix.harmony.cognac.services.AbstractTcpService;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.device.services.time.ITimeService;
import com.garnelix.harmony.common.services.ServiceException;

import java.util.Calendar;

import org.apache.log4j.Logger;

public class TimeServiceProxy extends AbstractTcpService implements ITimeService
{
  private static final Logger LOGGER = Logger.getLogger(TimeServiceProxy.class);


  public TimeServiceProxy(ITcpSender tcpSender)
  {
    super(tcpSender);
  }


  public int getVersion()
  {
    return 1;
  }


  public Calendar getCurrentTime()
    throws ServiceException
  {
    LOGGER.debug("Sending getCurrentTime command");
    final int retryTimes = 2;
    // Only a missing reply triggers the second attempt. A reply with any status other than 1
    // throws immediately, without a retry. isValidResponse is not consulted here.
    for (int retry = 0; retry < retryTimes; retry++) {
      GetCurrentTimeCommand command = new GetCurrentTimeCommand();
      sendPacket(command);
      final Packet responsePacket = getPacket();
      if (null != responsePacket) {
        LOGGER.debug("Got response of GetCurrentTime() command...");
        final GetCurrentTimeCommand response = new GetCurrentTimeCommand(responsePacket.getRawBytes());
        final int status = response.getStatus();
        if (status == 1) {
          return response.getTime();
        }
        throw new ServiceException(new DeviceException(status));
      }
      LOGGER.debug("Retry for GetCurrentTimeCommand");
    }
    throw new ServiceException("Firmware return invalid current time information.");
  }


  public void updateTime(Calendar i_seconds)
    throws ServiceException
  {
    LOGGER.debug("Sending setCurrentTime command");
    // A single attempt. The status is read straight from the raw reply packet rather than from a
    // re-parsed UpdateTimeCommand.
    UpdateTimeCommand command = new UpdateTimeCommand(i_seconds);
    sendPacket(command);
    final Packet responsePacket = getPacket();
    if (null != responsePacket) {
      LOGGER.debug("Got response packet for update time info...");
      int status = responsePacket.getStatus();
      if (status != 1) {
        throw new ServiceException(new DeviceException(status));
      }
    }
    else {
      // No reply is reported as DeviceException code 0, the same convention the other proxies use.
      throw new ServiceException(new DeviceException(0));
    }
  }


  /**
   * A request with a matching id falls through to false, so only device replies are consumed.
   */
  public boolean attemptToHandlePacket(Packet i_data)
  {
    final byte serviceId = i_data.getServiceId();
    final int commandId = i_data.getCommandId();
    final boolean isRequest = i_data.isRequest();

    if (serviceId == 2) {
      switch (commandId) {
        case 112:
        case 113:
          if (!isRequest) {
            onPacket(i_data);
            return true;
          }
          break;
      }
    }
    return false;
  }
}

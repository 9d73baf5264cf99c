/*
 * Exposes a device's Z-Wave node id and home id over the channel given to the constructor. Each
 * getter or setter sends one command with sendPacket, reads one reply with getPacket, and turns a
 * missing reply or any status other than 1 into a ServiceException. attemptToHandlePacket picks
 * out this service's replies and passes them to onPacket. The raw Z-Wave send methods throw
 * UnsupportedOperationException, and the version queries return constants.
 */
package com.garnelix.harmony.cognac.services.zwave;

import com.garnelix.harmony.cognac.commands.GetHomeIdCommand;
import com.garnelix.harmony.cognac.commands.GetNodeIdCommand;
import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.commands.SetHomeIdCommand;
import com.garnelix.harmony.cognac.commands.SetNodeIdCommand;
import com.garnelix.harmony.cognac.exception.DeviceException;
import com.garnelix.harmony.cognac.services.AbstractTcpService;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.device.services.zwave.IZwaveSerialService;
import com.garnelix.harmony.common.services.ServiceException;

/** Z-Wave service proxy class. */
public class ZwaveServiceProxy extends AbstractTcpService implements IZwaveSerialService {

  /**
   * Instantiates a new proxy.
   *
   * @param i_sender the sender
   */
  public ZwaveServiceProxy(ITcpSender i_sender) {
    super(i_sender);
  }

  /** {@inheritDoc} */
  @Override
  public void initiateZwaveTCPChannel() throws ServiceException {
  }

  /** {@inheritDoc} */
  @Override
  public byte getNodeId() throws ServiceException {
    // Request and reply happen in strict order: the command is sent first, and the next getPacket
    // result is taken as its reply.
    GetNodeIdCommand command = new GetNodeIdCommand();
    sendPacket(command);

    Packet responsePkt = getPacket();
    if (responsePkt != null) {
      // The reply is parsed again as a GetNodeIdCommand so that its status and node id can be read
      // from the raw bytes. Only status 1 counts as success, so a reply with status 5 ends as a
      // ServiceException wrapping DeviceException(5).
      GetNodeIdCommand res = new GetNodeIdCommand(responsePkt.getRawBytes());
      int status = res.getStatus();
      if (status != 1) {
        throw new ServiceException(new DeviceException(status));
      } else {
        return res.getNodeId();
      }
    } else {
      // A null reply becomes DeviceException(0), so callers see the same exception type as for an
      // error status sent by the device.
      throw new ServiceException(new DeviceException(0));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setNodeId(byte i_nodeId) throws ServiceException {
    SetNodeIdCommand command = new SetNodeIdCommand(i_nodeId);
    sendPacket(command);

    Packet responsePkt = getPacket();
    if (responsePkt != null) {
      // Setters only need the status, so the generic Packet is read directly instead of being
      // parsed again as a command.
      int status = responsePkt.getStatus();
      if (status != 1) {
        throw new ServiceException(new DeviceException(status));
      }
    } else {
      throw new ServiceException(new DeviceException(0));
    }
  }

  /** {@inheritDoc} */
  @Override
  public int getHomeId() throws ServiceException {
    GetHomeIdCommand command = new GetHomeIdCommand();
    sendPacket(command);

    Packet responsePkt = getPacket();
    if (responsePkt != null) {
      // As in getNodeId, GetHomeIdCommand parses the raw reply so that the int home id and the
      // status can be read.
      GetHomeIdCommand res = new GetHomeIdCommand(responsePkt.getRawBytes());
      int status = res.getStatus();
      if (status != 1) {
        throw new ServiceException(new DeviceException(status));
      } else {
        return res.getHomeId();
      }
    } else {
      throw new ServiceException(new DeviceException(0));
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setHomeId(int i_homeId) throws ServiceException {
    SetHomeIdCommand command = new SetHomeIdCommand(i_homeId);
    sendPacket(command);

    Packet responsePkt = getPacket();
    if (responsePkt != null) {
      int status = responsePkt.getStatus();
      if (status != 1) {
        throw new ServiceException(new DeviceException(status));
      }
    } else {
      throw new ServiceException(new DeviceException(0));
    }
  }

  /** {@inheritDoc} */
  @Override
  public int getVersion() {
    return 0;
  }

  /** {@inheritDoc} */
  @Override
  public String getZwaveVersionId() throws ServiceException {
    return "";
  }

  /** {@inheritDoc} */
  @Override
  public void sendLongZwaveRequest(byte[] i_data, int i_size) throws ServiceException {
    // This unchecked exception is not wrapped in ServiceException, so a caller that catches only
    // ServiceException will not catch it.
    throw new UnsupportedOperationException("Unsupported method : sendLongZwaveRequest");
  }

  /** {@inheritDoc} */
  @Override
  public void sendLongZwaveResponse(byte[] i_data, int i_size) throws ServiceException {
    throw new UnsupportedOperationException("Unsupported method : sendLongZwaveResponse");
  }

  /** {@inheritDoc} */
  @Override
  public void sendShortZwaveRequest(byte[] i_data) throws ServiceException {
    throw new UnsupportedOperationException("Unsupported method : sendShortZwaveRequest");
  }

  /** {@inheritDoc} */
  @Override
  public void sendShortZwaveResponse(byte[] i_data) throws ServiceException {
    throw new UnsupportedOperationException("Unsupported method : sendShortZwaveResponse");
  }

  /**
   * Accepts a packet only when it has service id 2, a command id from 134 to 137, and is not a
   * request. Only then is it passed to onPacket and true returned. For example, a request with
   * command 135 returns false and is not passed on.
   */
  @Override
  public boolean attemptToHandlePacket(Packet i_data) {
    boolean handled = false;

    final byte serviceId = i_data.getServiceId();
    final int commandId = i_data.getCommandId();
    final boolean isRequest = i_data.isRequest();
    // accept only responses of the Z-Wave service (id 2) for its commands 134..137
    if (serviceId == 2) {
      switch (commandId) {
        case 134:
        case 135:
        case 136:
        case 137:
          if (!isRequest) {
            onPacket(i_data);
            handled = true;
          }
          break;
        default:
          break;
      }
    }
    return handled;
  }
}

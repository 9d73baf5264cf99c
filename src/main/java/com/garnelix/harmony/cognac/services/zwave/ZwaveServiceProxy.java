/*
 * Sends Z-Wave node-id and home-id get/set commands to the device over the inherited TCP service,
 * and checks each reply. Every supported call follows the same order: send a command packet with
 * sendPacket, read one reply with getPacket, then compare the reply's status with
 * Packet.STATUS_OK. A good reply returns its parsed field, or nothing for a set. A missing reply
 * or a bad status throws ServiceException wrapping a DeviceException. attemptToHandlePacket is the
 * receiving side: it picks out responses to these four commands and passes them to the inherited
 * onPacket.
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

public class ZwaveServiceProxy extends AbstractTcpService implements IZwaveSerialService {

    public ZwaveServiceProxy(ITcpSender i_tcpSender) {
        super(i_tcpSender);
    }

    public int getVersion() {
        return 0;
    }

    public void initiateZwaveTCPChannel() throws ServiceException {
    }

    /**
     * Returns the node id read from the reply. A null reply throws with code 0, and a reply whose
     * status is not STATUS_OK throws with that status as the code.
     */
    public byte getNodeId() throws ServiceException {
        Packet getNodeIdPacket = new GetNodeIdCommand();

        sendPacket(getNodeIdPacket);
        Packet receivedPacket = getPacket();

        int errorOnlyOnOneByse = 0;
        int commandStatus;
        byte nodeId;

        if (null != receivedPacket) {
            // The reply is parsed again from its raw bytes as a GetNodeIdCommand so that its typed
            // getNodeId accessor can read the id field.
            GetNodeIdCommand nodeIdResponse = new GetNodeIdCommand(receivedPacket.getRawBytes());
            commandStatus = nodeIdResponse.getStatus();
            if (commandStatus != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(commandStatus));
            }
            else {
                nodeId = nodeIdResponse.getNodeId();
            }
        }
        else {
            throw new ServiceException(new DeviceException(errorOnlyOnOneByse));
        }
        return nodeId;
    }

    /**
     * Reads only the status, straight from the generic Packet, because a set reply carries no
     * payload to parse. On a null reply commandStatus is still 0, so the thrown code is 0, as in
     * the other methods.
     */
    public void setNodeId(byte i_nodeId) throws ServiceException {
        Packet setNodeIdPacket = new SetNodeIdCommand(i_nodeId);
        int commandStatus = 0;

        sendPacket(setNodeIdPacket);
        Packet recievedPacket = getPacket();

        if (null != recievedPacket) {
            Packet setNodeIdResponse = recievedPacket;
            commandStatus = setNodeIdResponse.getStatus();
            if (commandStatus != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(commandStatus));
            }
        }
        else {
            throw new ServiceException(new DeviceException(commandStatus));
        }
    }

    public void setTempHomeNodeIdCommand(int i_homeId, byte i_nodeId) throws ServiceException {
    }

    /**
     * Both branches inside the if either return or throw, so the throw after it is reached only
     * when getPacket returned null.
     */
    public int getHomeId() throws ServiceException {
        Packet getHomeIdPacket = new GetHomeIdCommand();

        sendPacket(getHomeIdPacket);
        Packet receivedPacket = getPacket();

        int homeId = 0;
        int errorOnlyOneByte=0;
        int commandStatus;

        if (null != receivedPacket) {
            GetHomeIdCommand getHomeIdResponse = new GetHomeIdCommand(receivedPacket.getRawBytes());
            commandStatus = getHomeIdResponse.getStatus();
            if (commandStatus != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(commandStatus));
            }
            else {
                homeId = getHomeIdResponse.getHomeId();
                return homeId;
            }
        }

        throw new ServiceException(new DeviceException(errorOnlyOneByte));
    }

    /**
     * Follows the same send, receive and status-check order as setNodeId, but with a
     * SetHomeIdCommand built from the given home id.
     */
    public void setHomeId(int i_homeId) throws ServiceException {
        Packet setHomeIdPacket = new SetHomeIdCommand(i_homeId);
        int errorOnlyOnOneByse = 0;
        int commandStatus;

        sendPacket(setHomeIdPacket);
        Packet receivedPacket = getPacket();

        if (null != receivedPacket) {
            Packet setIdResponse  = receivedPacket;
            commandStatus = setIdResponse.getStatus();
            if (commandStatus != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(commandStatus));
            }
        }
        else {
            throw new ServiceException(new DeviceException(errorOnlyOnOneByse));
        }
    }

    public String getZwaveVersionId() throws ServiceException {
        //TODO: implement this method
        return "";
    }

    /**
     * These four raw send methods throw the unchecked UnsupportedOperationException, not
     * ServiceException, so a caller that catches only ServiceException will not catch it.
     */
    public void sendLongZwaveRequest(byte[] i_data, int i_length) throws ServiceException {
        throw new UnsupportedOperationException("Unsupported method : sendLongZwaveRequest");
    }

    public void sendLongZwaveResponse(byte[] i_data, int i_length) throws ServiceException {
        throw new UnsupportedOperationException("Unsupported method : sendLongZwaveResponse");
    }

    public void sendShortZwaveRequest(byte[] i_data) throws ServiceException {
        throw new UnsupportedOperationException("Unsupported method : sendShortZwaveRequest");
    }

    public void sendShortZwaveResponse(byte[] i_data) throws ServiceException {
        throw new UnsupportedOperationException("Unsupported method : sendShortZwaveResponse");
    }

    /**
     * Returns true only when this proxy takes the packet. For example, a response in
     * SERVICE_FAMILY_CLIENT with COMMAND_GET_HOME_ID goes to onPacket and returns true. The same
     * command sent as a request, any other command id, or any other service returns false.
     */
    public boolean attemptToHandlePacket(Packet packet) {
        byte serviceId = packet.getServiceId();
        int commandId = packet.getCommandId();
        boolean isRequest = packet.isRequest();
        boolean returnValue = false;

        // Z-Wave service, responses to the long/short request/response commands
        if (serviceId == Packet.SERVICE_FAMILY_CLIENT) {

            // The switch has no default branch, so any other command id leaves returnValue false.
            switch (commandId) {

                case Packet.COMMAND_SET_NODE_ID :
                case Packet.COMMAND_GET_NODE_ID :
                case Packet.COMMAND_SET_HOME_ID :
                case Packet.COMMAND_GET_HOME_ID :
                    if (!isRequest) {
                        onPacket(packet);
                        returnValue = true;
                    }
                    else
                        // I don't handle them
                        returnValue = false;
            }
        }

        return returnValue;
    }
}

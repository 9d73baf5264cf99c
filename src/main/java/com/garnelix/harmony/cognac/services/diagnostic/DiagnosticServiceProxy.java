/*
 * Sends diagnostic commands to the unit and turns each reply into a return value or an exception.
 * Each request method builds a command packet and sends it with the inherited sendPacket. It then
 * blocks in getPacket for up to TIME_OUT (20000 ms) waiting for a queued reply. Replies reach that
 * queue through attemptToHandlePacket, which the service manager calls for every parsed packet;
 * packets it accepts are queued with onPacket. getPacket takes the oldest queued packet without
 * checking which command it answers, so replies stay paired with requests only while one request
 * is in flight at a time. A failing status becomes a ServiceException wrapping a DeviceException;
 * no reply becomes STATUS_NULL.
 */
package com.garnelix.harmony.cognac.services.diagnostic;

import com.garnelix.harmony.cognac.commands.EchoTcpCommand;
import com.garnelix.harmony.cognac.commands.EchoUdpCommand;
import com.garnelix.harmony.cognac.commands.InvalidateRegionCommand;
import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.commands.PingTcpCommand;
import com.garnelix.harmony.cognac.commands.PingUdpCommand;
import com.garnelix.harmony.cognac.commands.ResetCommand;
import com.garnelix.harmony.cognac.commands.ResetTestFlagCommand;
import com.garnelix.harmony.cognac.exception.DeviceException;
import com.garnelix.harmony.cognac.services.AbstractTcpService;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.services.ServiceException;

import org.apache.log4j.Logger;

/**
 * This class implements an proxy which allows communication with the low level
 * Cognac Diagnostic service. This service can send echo, ping, reset and
 * invalidate region commands to the hub.
 */
public class DiagnosticServiceProxy extends AbstractTcpService implements
        IDiagnosticService {
    /** Class logger. */
    private static final Logger LOGGER = Logger
            .getLogger(DiagnosticServiceProxy.class);

    /**
     * Default constructor
     * 
     * @param i_tcpSender
     *            The TcpSender use to send data to the unit
     */
    public DiagnosticServiceProxy(ITcpSender i_tcpSender) {
        // The sender is kept by AbstractTcpService. It is used both to send bytes and, through
        // isValid, to decide whether sending and waiting happen at all.
        super(i_tcpSender);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#getVersion()
     */
    public int getVersion() {
        // This is a fixed value and is not queried from the unit.
        return 1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#initiateDiagnosticTcpChannel()
     */
    public void initiateDiagnosticTcpChannel() throws ServiceException {
    // nothing to do here
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#closeTcpChannel(int)
     */
    public boolean closeTcpChannel(int i_errorCode) {
        // Returns true without sending anything; i_errorCode is not used.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#echoUDP(byte[])
     */
    public byte[] echoUDP(byte[] i_data) throws ServiceException {
        LOGGER.debug("Sending echoUDP command");

        EchoUdpCommand echoUDPCommand = new EchoUdpCommand(i_data);
        // If the sender is not valid, nothing is sent. getPacket then does not wait, so an empty
        // queue gives null and the call fails with STATUS_NULL.
        sendPacket(echoUDPCommand);

        // Returns the oldest queued packet, or null after the timeout.
        Packet packet = getPacket();
        // The reply is rebuilt from its raw bytes through the two-argument constructor, so that
        // getStatus and getData can be read as an echo reply.
        EchoUdpCommand response = packet == null ? null
                : new EchoUdpCommand(packet.getRawBytes(), true);
        if (response != null) {
            LOGGER.debug("Got Response udp packet for echoUDP info...");
            int status = response.getStatus();
            if (status != Packet.STATUS_OK) {
                // The device status becomes the exception's message; for example, status 2
                // produces "DeviceCognacStatusUnitBusy".
                throw new ServiceException(new DeviceException(status));
            }
            return response.getData();
        } else {
            // A timeout or an empty queue is reported with the STATUS_NULL code, so callers can
            // tell it apart from a status sent by the device.
            throw new ServiceException(
                    new DeviceException(Packet.STATUS_NULL));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#echoTCP(byte[])
     */
    public byte[] echoTCP(byte[] i_data) throws ServiceException {
        LOGGER.debug("Sending echoTCP command");

        EchoTcpCommand echoTCPCommand = new EchoTcpCommand(i_data);
        // Follows the same send-then-wait pattern as echoUDP, but with the TCP echo command.
        sendPacket(echoTCPCommand);

        Packet packet = getPacket();
        EchoTcpCommand response = packet == null ? null
                : new EchoTcpCommand(packet.getRawBytes(), true);
        if (response != null) {
            LOGGER.debug("Got response tcp packet for echoTCP info...");
            int status = response.getStatus();
            // Any status other than STATUS_OK throws, so the echoed data is returned only for a
            // successful reply.
            if (status != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(status));
            }
            return response.getData();
        } else {
            throw new ServiceException(
                    new DeviceException(Packet.STATUS_NULL));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#pingUDP(int)
     */
    public boolean pingUDP(int i_numTrips) {
        LOGGER.debug("Sending pingUDP command");

        // Only one ping is sent no matter what i_numTrips is; the argument is not used.
        PingUdpCommand pingUDPCommand = new PingUdpCommand();
        sendPacket(pingUDPCommand);

        Packet packet = getPacket();
        if (packet != null) {
            LOGGER.debug("Got response upd packet for pingUDP info...");
            int status = packet.getStatus();
            // No reply and a bad status both lead to false below; unlike pingTCP, this method
            // never throws.
            if (status == Packet.STATUS_OK) {
                return true;
            }
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#pingTCP(int)
     */
    public void pingTCP(int i_numTrips) throws ServiceException {
        LOGGER.debug("Sending pingTCP command");

        PingTcpCommand pingTCPCommand = new PingTcpCommand();
        sendPacket(pingTCPCommand);

        Packet packet = getPacket();
        if (packet != null) {
            LOGGER.debug("Got response tcp packet for pingTCP info...");
            int status = packet.getStatus();
            // An OK status means the ping succeeded; the reply carries nothing else that is read
            // here.
            if (status == Packet.STATUS_OK) {
                // status ok, nothing more to check
            } else {
                throw new ServiceException(new DeviceException(status));
            }
        } else {
            // No reply within the timeout throws instead of returning quietly.
            throw new ServiceException(
                    new DeviceException(Packet.STATUS_NULL));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#readMemory(com.garnelix.harmony.common.device.progress.IProgressContext,
     *      int, int)
     */
    public byte[] readMemory(IProgressContext i_progressContext,
            int i_startAddress, int i_size) throws ServiceException {
        // Returns null without contacting the unit; none of the arguments are used.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#writeMemory(com.garnelix.harmony.common.device.progress.IProgressContext,
     *      int, int, byte[])
     */
    public void writeMemory(IProgressContext i_progressContext,
            int i_startAddress, int i_size, byte[] i_data)
            throws ServiceException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#reset()
     */
    public void reset() throws ServiceException {
        LOGGER.debug("Sending reset command");

        ResetCommand resetCommand = new ResetCommand();
        // Only the status of the reply is checked; no payload is read from it.
        sendPacket(resetCommand);

        Packet packet = getPacket();
        if (packet != null) {
            LOGGER.debug("Got response for reset info...");
            int status = packet.getStatus();
            if (status != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(status));
            }
            // no more data
        } else {
            throw new ServiceException(
                    new DeviceException(Packet.STATUS_NULL));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#resetUSB()
     */
    public void resetUSB() throws ServiceException {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#calculateChecksum(int,
     *      int, int)
     */
    public int calculateChecksum(int i_startAddress, int i_numBytes, int i_seed)
            throws ServiceException {
        // Returns 0 without contacting the unit, whatever the address, length or seed.
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#invalidateTestFirmware()
     */
    public void invalidateTestFirmware() throws ServiceException {
        LOGGER.debug("Sending invalidate test command");

        // The region id is fixed here; callers cannot choose another region through this method.
        byte testFirmwareRegionId = 2;

        InvalidateRegionCommand invalidateRegionCommand = new InvalidateRegionCommand(
                testFirmwareRegionId);
        // The reply is accepted by attemptToHandlePacket only if it is not a request, like the
        // other replies to commands this proxy sends.
        sendPacket(invalidateRegionCommand);

        Packet packet = getPacket();
        if (packet != null) {
            LOGGER.debug("Got response for reset info...");
            int status = packet.getStatus();
            if (status != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(status));
            }
            // no more data
        } else {
            throw new ServiceException(
                    new DeviceException(Packet.STATUS_NULL));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService#resetTestFlags()
     */
    public void resetTestFlags() throws ServiceException {
        LOGGER.debug("Sending clear Test flags");

        ResetTestFlagCommand resetTestFlagsCommand = new ResetTestFlagCommand();
        sendPacket(resetTestFlagsCommand);

        Packet packet = getPacket();
        if (packet != null) {
            LOGGER.debug("Got response for reset info...");
            int status = packet.getStatus();
            // An OK packet status is not enough on its own; the reply is also parsed for a result
            // code.
            if (status == Packet.STATUS_OK) {
                ResetTestFlagCommand response = new ResetTestFlagCommand(packet
                        .getRawBytes());
                // A nonzero result code throws even though the packet status was OK. The exception
                // is built from the packet status, not from the result code.
                if (response.getResultCode() != 0) {
                    throw new ServiceException(new DeviceException(status));
                }
            } else {
                throw new ServiceException(new DeviceException(status));
            }
            // no more data
        } else {
            throw new ServiceException(
                    new DeviceException(Packet.STATUS_NULL));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.garnelix.harmony.cognac.services.AbstractTcpService#
     * attemptToHandlePacket(com.garnelix.harmony.cognac.commands.Packet)
     */
    public boolean attemptToHandlePacket(Packet i_data) {
        // The service manager calls this for each parsed packet and stops offering the packet to
        // other services once this returns true.
        LOGGER.debug("Attempting to handle LTCP packet: " + i_data.toString());
        byte serviceId = i_data.getServiceId();
        int commandId = i_data.getCommandId();
        boolean isRequest = i_data.isRequest();

        // Packets from any other service family are declined, so the manager can offer them to the
        // next service.
        if (serviceId == Packet.SERVICE_FAMILY_CLIENT) {
            switch (commandId) {
            // responses to the commands sent by this proxy
            case Packet.COMMAND_UDP_ECHO:
            case Packet.COMMAND_UDP_PING:
            case Packet.COMMAND_TCP_ECHO:
            case Packet.COMMAND_TCP_PING:
            case Packet.COMMAND_RESET:
            case Packet.COMMAND_INVALIDATE_REGION:
                // Only non-request packets with these command ids are queued as replies; requests
                // with the same ids fall through and are declined.
                if (!isRequest) {
                    onPacket(i_data);
                    return true;
                }
                break;
            case Packet.COMMAND_RESET_TEST_FLAG:
                // Reset-test-flag packets are queued whether or not they are requests.
                onPacket(i_data);
                return true;
            default:
                break;
            }
        }
        // Returning false leaves the packet for any remaining services in the manager's list.
        return false;
    }
}

/*
 * Acts as the client side of the device's time service over a TCP sender. getCurrentTime and
 * updateTime each send one command and then block on getPacket for the reply.
 * attemptToHandlePacket, which is called with incoming packets, passes non-request time responses
 * of the client service family to onPacket. Both request methods turn a reply with a non-OK status
 * into a ServiceException that wraps a DeviceException carrying that status.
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

public class TimeServiceProxy extends AbstractTcpService implements ITimeService {
    private static final Logger LOGGER = Logger.getLogger(TimeServiceProxy.class);

    public TimeServiceProxy(ITcpSender sender) {
        super(sender);
    }

    public int getVersion() {
        return 1;
    }

    /**
     * Sends at most retryCount (2) GetCurrentTimeCommand requests, and only a null reply leads to
     * another attempt. A reply with a non-OK status throws at once without a retry. Two null
     * replies in a row end in the message exception at the bottom.
     */
    public Calendar getCurrentTime() throws ServiceException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending getCurrentTime command");
        }

        //retry in case no packet was received from the firmware.
        final int retryCount = 2;
        int retry = 0;
        while (retry < retryCount) {
            GetCurrentTimeCommand cmd = new GetCurrentTimeCommand();
            sendPacket(cmd);

            Packet resPkt = getPacket();
            if (resPkt != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Got response of GetCurrentTime() command...");
                }

                // Re-parse the raw reply bytes as a GetCurrentTimeCommand so that getTime can read
                // the time the reply carries.
                GetCurrentTimeCommand res = new GetCurrentTimeCommand(resPkt.getRawBytes());
                int status = res.getStatus();
                if (status == Packet.STATUS_OK) {
                    return res.getTime();
                }
                else {
                    throw new ServiceException(new DeviceException(status));
                }
            }

            retry++;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Retry for GetCurrentTimeCommand");
            }
        }

        throw new ServiceException("Firmware return invalid current time information.");
    }

    /**
     * Makes a single attempt, unlike getCurrentTime. A missing reply is reported as a
     * DeviceException with STATUS_NULL, and the status is read from the plain Packet because only
     * the status is used.
     */
    public void updateTime(Calendar date) throws ServiceException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending setCurrentTime command");
        }

        UpdateTimeCommand setUpTimeCommand = new UpdateTimeCommand(date);
        sendPacket(setUpTimeCommand);

        Packet packet = getPacket();
        if (packet != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Got response packet for update time info...");
            }
            int status = packet.getStatus();
            if (status == Packet.STATUS_OK) {
                // Status code is success
                return;
            }
            else {
                throw new ServiceException(new DeviceException(status));
            }
        }
        else {
            throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
        }
    }

    /**
     * Claims only responses, never requests, whose service id is SERVICE_FAMILY_CLIENT and whose
     * command id is get-current-time or update-time. Those packets go to onPacket and the method
     * returns true; every other packet gives false.
     */
    public boolean attemptToHandlePacket(Packet i_data) {
        byte serviceId = i_data.getServiceId();
        int commandId = i_data.getCommandId();
        boolean isRequest = i_data.isRequest();
        switch (serviceId) {
            case Packet.SERVICE_FAMILY_CLIENT:
                // time command responses
                switch (commandId) {
                    case Packet.COMMAND_GET_CURRENT_TIME:
                    case Packet.COMMAND_UPDATE_TIME:
                        if(!isRequest)
                        {
                            onPacket(i_data);
                            return true;
                        }
                        break;
                }
                break;
        }
        return false;
    }
}

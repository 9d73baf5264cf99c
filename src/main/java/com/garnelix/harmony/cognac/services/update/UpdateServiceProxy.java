/*
 * Acts as the client side of the device's firmware update and region-read protocol over a TCP
 * sender. Each exchanging method sends a command, blocks on getPacket for the reply, and turns a
 * missing reply or a non-OK status into a ServiceException that wraps a DeviceException. The
 * update steps are startUpdate, then writeUpdate (header, chopped data packets, done), then
 * calculateUpdateChecksum and finishUpdate. writeUpdate records the image size in m_PreviousSize,
 * and the checksum and finish steps pass it to calculateDelay. attemptToHandlePacket forwards
 * non-request responses of these commands to onPacket. Two methods do work only for skin ids
 * listed in Packet.VODKA_SKINS_ID_HACK.
 */
package com.garnelix.harmony.cognac.services.update;

import com.garnelix.harmony.cognac.commands.CalculateUpdateChecksumCommand;
import com.garnelix.harmony.cognac.commands.FinalizeUpdateOperationCommand;
import com.garnelix.harmony.cognac.commands.FinishUpdateCommand;
import com.garnelix.harmony.cognac.commands.Packet;
import com.garnelix.harmony.cognac.commands.ReadRegionCommand;
import com.garnelix.harmony.cognac.commands.ReadRegionDataCommand;
import com.garnelix.harmony.cognac.commands.ReadRegionDoneCommand;
import com.garnelix.harmony.cognac.commands.StartUpdateCommand;
import com.garnelix.harmony.cognac.commands.WriteUpdateDataCommand;
import com.garnelix.harmony.cognac.commands.WriteUpdateDoneCommand;
import com.garnelix.harmony.cognac.commands.WriteUpdateHeaderCommand;
import com.garnelix.harmony.cognac.exception.DeviceException;
import com.garnelix.harmony.cognac.services.AbstractTcpService;
import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.usblan.ITcpSender;
import com.garnelix.harmony.common.device.services.system.SystemInfo;
import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.update.InvalidDataSection;
import com.garnelix.harmony.common.device.services.update.MemoryType;
import com.garnelix.harmony.common.http.remote.RemoteResourceLocator;
import com.garnelix.harmony.common.http.remote.RemoteResourceLocatorException;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.usblan.UsbLanDevice;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class UpdateServiceProxy extends AbstractTcpService implements IUpdateService {
    private static final Logger LOGGER = Logger.getLogger(UpdateServiceProxy.class);

    /**
     * Holds the size of the last image passed to writeUpdate and stays -1 until then. It is only
     * fed to calculateDelay, which returns the same timeout for any size.
     */
    private int m_PreviousSize = -1;

    /**
     * 5 * 60 * 1000 = 300000 ms, the reply timeout returned by calculateDelay.
     */
    protected static final int UPDATE_TIME_OUT = 5 * 60 * 1000; // 5 mins.

    public UpdateServiceProxy(ITcpSender sender) {
        super(sender);
    }

    public int getVersion() {
        return 1;
    }

    public void waitBeforeWriteStateData() {
    }

    public void writeSingleMemory(IProgressContext progressContext, int address, int memory, MemoryType type)
        throws ServiceException {
    }

    public InvalidDataSection verifyUpdate(IProgressContext progress, byte[] i_Data, int region) {
        return null;
    }

    /**
     * Returns a fixed 50000 ms whatever the size.
     */
    public int getRebootDelay(int size) {
        return 50000;//50s
    }

    /**
     * Returns a fixed 900000 ms (15 * 60 * 1000) for any size, three times UPDATE_TIME_OUT.
     */
    public int getCommunicationConstant(int i_Size) {
        return 15 * 60 * 1000; // 15 minutes.
    }

    public boolean isRequiredHardReset() {
        return true;
    }

    public boolean isRequiredToCloseTcpChannelForEachUpdate() {
        return false;
    }

    public boolean initiateUpdateTCPChannel() throws ServiceException {
        return false;
    }

    public boolean closeTcpChannel(int size) {
        return true;
    }

    private int calculateDelay(int i_Size) {
        // the response timeout is the same for every size
        return UPDATE_TIME_OUT;
    }

    /**
     * Synchronized like the other exchanging methods, so one instance never runs two of these
     * send-and-wait sequences at once. A null reply or a non-OK status throws; otherwise the
     * method simply returns.
     */
    public synchronized void startUpdate(int i_flags, int region) throws ServiceException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Send startUpdate command");
        }
        StartUpdateCommand cmd = new StartUpdateCommand(i_flags, region);
        sendPacket(cmd);

        Packet packet = getPacket();
        if (packet != null) {
            int status = packet.getStatus();
            if (status != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(status));
            }
            // Status code is success - we continue
        }
        else {
            throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
        }
    }

    /**
     * Runs the write phase in three steps on one progress sub-context. First it sends the header
     * carrying the size and region and waits with the long timeout. Then it sends every data chunk
     * in order, and finally a done command for the region. The progress limit moves to 5, 20, 95
     * and then 100 percent as each step is reached.
     */
    public synchronized void writeUpdate(byte[] i_firmware, int i_size, int region, IProgressContext progress)
        throws ServiceException {
        IProgressContext subProgress = progress.pushContext();
        subProgress.setLimitAsPercentage(5);
        // This is only checked when assertions are enabled. Callers must pass a size equal to the
        // array length, because the header announces i_size while the chunks are cut from the
        // whole array.
        assert i_firmware.length == i_size;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending data header");
        }

        // Recorded before the header is sent, so the size is kept even if the header exchange then
        // fails.
        m_PreviousSize = i_size;
        int timeout = calculateDelay(i_size);

        WriteUpdateHeaderCommand headerCommand = new WriteUpdateHeaderCommand(i_size, region);
        sendPacket(headerCommand);

        Packet packet = getPacket(timeout);
        if (packet != null) {
            int status = packet.getStatus();

            if (status == Packet.STATUS_OK) {
                LOGGER.debug("Got data header response OK");
                packet.clear();

            }
            else {
                throw new ServiceException(new DeviceException(status));
            }
        }
        else {
            throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
        }

        subProgress.setLimitAsPercentage(20);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending data packets");
        }
        // Split the image into payloads. Each payload becomes one WriteUpdateDataCommand tagged
        // with the region, and all of them are built before any is sent.
        byte[][] dataBytes = Packet.getChoppedPackets(i_firmware);

        int numberOfPackets = dataBytes.length;
        Packet[] outputPackets = new Packet[numberOfPackets];

        for (int indexPacket = 0; indexPacket < numberOfPackets; ++indexPacket) {
            outputPackets[indexPacket] = new WriteUpdateDataCommand((byte) region, dataBytes[indexPacket]);
        }

        subProgress.setLimitAsPercentage(95);

        for (int index = 0; index < numberOfPackets; ++index) {
            // With 4 packets the fraction goes 0.25, 0.5, 0.75 and 1.0. It is set before each
            // send, so progress is already full while the last chunk is going out.
            subProgress.setProgressAsFraction((index + 1.0) / numberOfPackets);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Sending data packet[" + index + "]...");
            }

            sendPacket(outputPackets[index]);

            // Uses the default getPacket timeout rather than the long one, and a null reply does
            // not stop the loop.
            packet = getPacket();

            // the status of each data packet is read but not checked
            if (packet != null) {
                packet.getStatus();
            }
        } // end for

        LOGGER.debug("Send done packet");

        WriteUpdateDoneCommand doneCommand = new WriteUpdateDoneCommand((byte) region);
        sendPacket(doneCommand);

        // The reply to the done command decides whether the write phase succeeded; a missing reply
        // or a non-OK status throws.
        packet = getPacket();
        if (packet != null) {
            int status = packet.getStatus();
            if (status == Packet.STATUS_OK) {
                LOGGER.debug("Got done packet response OK");
                packet.clear();
            }
            else {
                throw new ServiceException(new DeviceException(packet.getStatus()));
            }
        }
        else {
            throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
        }

        subProgress.setLimitAsPercentage(100);
    }

    public boolean isChecksumRequired() {
        return true;
    }

    public synchronized int calculateUpdateChecksum(byte[] i_firmware, int i_seed, int region) throws ServiceException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending calculate checksum packet, seed = " + i_seed);
        }

        int timeout = calculateDelay(m_PreviousSize);

        // Only the seed and the region go into the request.
        CalculateUpdateChecksumCommand cmd = new CalculateUpdateChecksumCommand(i_seed, (byte) region);
        sendPacket(cmd);

        Packet packet = getPacket(timeout);
        // A null reply leaves upd null, which falls through to the STATUS_NULL branch below.
        CalculateUpdateChecksumCommand upd = packet != null ? new CalculateUpdateChecksumCommand(packet.getRawBytes()) : null;
        if (upd != null) {
            int status = upd.getStatus();
            if (status == Packet.STATUS_OK) {
                // Status code is success
                return upd.getChecksum();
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
     * Puts i_validate and the region into a FinishUpdateCommand and waits with calculateDelay's
     * timeout. An OK status returns; anything else is logged and thrown.
     */
    public synchronized void finishUpdate(boolean i_validate, int region) throws ServiceException {
        int timeout = calculateDelay(m_PreviousSize);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending finish update packet with timeout value: " + timeout);
        }

        FinishUpdateCommand cmd = new FinishUpdateCommand(i_validate, (byte) region);
        sendPacket(cmd);

        Packet packet = getPacket(timeout);
        if (packet != null) {
            int status = packet.getStatus();
            // Check for error
            if (status == Packet.STATUS_OK) {
                // Status code is success
                return;
            }
            else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("response packet not valid (status code " + status + "), throw service exception");
                }
                throw new ServiceException(new DeviceException(status));
            }
        }
        else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("does not get response packet, throw service exception");
            }
            throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
        }
    }

    /**
     * Reads one region in two phases. First, a ReadRegionCommand reply with OK status gives the
     * size. Then a request/response loop copies chunks into a buffer of exactly that size. Each
     * data reply that has bytes triggers another data request, a zero-length reply triggers
     * ReadRegionDoneCommand, and the first response with any other command id ends the loop.
     * Example: for size 10, replies of 6, 4 and 0 bytes take offset to 6, 10 and 10, and the next,
     * non-data reply returns the buffer.
     */
    public synchronized byte[] readRegion(IProgressContext progress, int region) throws ServiceException {
        IProgressContext subProgress = progress.pushContext();
        int region_size = 0;
        subProgress.setLimitAsPercentage(1);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending read config region packet");
        }
        ReadRegionCommand cmd = new ReadRegionCommand(region);
        sendPacket(cmd);

        Packet readRegionPacket = getPacket();
        ReadRegionCommand readRegionCmd = readRegionPacket != null ? new ReadRegionCommand(readRegionPacket.getRawBytes()) : null;
        if (readRegionCmd != null) {
            int status = readRegionCmd.getStatus();
            // Check for error

            if (status == Packet.STATUS_OK) {
                // Status code is success
                region_size = readRegionCmd.getSize();
                // A negative size would make the array allocation below throw
                // NegativeArraySizeException, so it is reported as STATUS_NULL instead.
                if (region_size < 0) {
                    throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
                }
            }
            else {
                throw new ServiceException(new DeviceException(status));
            }
        }
        else {
            throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
        }

        byte[] byteData = new byte[region_size];
        int offset = 0;
        boolean readEnough = false;
        subProgress.setLimitAsPercentage(99);
        // This second context is pushed from progress, not from subProgress, and tracks the
        // fraction of bytes copied.
        IProgressContext subsubProgress = progress.pushContext();
        // Only the first data request is sent here; each later request is sent inside the loop
        // after the previous reply arrives.
        ReadRegionDataCommand request = new ReadRegionDataCommand((byte) region);
        sendPacket(request);

        while (!readEnough) {

            Packet packet = getPacket();
            // A missing reply, or a packet that is not a response, aborts the whole read.
            if (packet != null && packet.isResponse()) {
                switch (packet.getCommandId()) {
                    case Packet.COMMAND_READ_REGION_DATA: {
                        // read region data response
                        ReadRegionDataCommand cmdData = new ReadRegionDataCommand(packet.getRawBytes(), true);
                        byte[] tempData = cmdData.getData();
                        int readedBytes = cmdData.getActualLength();
                        // Reject a chunk with a negative length, no data, a length beyond its own
                        // array, or a length that would run past byteData. This keeps arraycopy in
                        // bounds and the total no larger than region_size.
                        if (readedBytes < 0 || tempData == null || readedBytes > tempData.length
                            || readedBytes > byteData.length - offset) {
                            throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
                        }
                        System.arraycopy(tempData, 0, byteData, offset, readedBytes);

                        offset += readedBytes;

                        // A zero-length chunk marks the end of the region data.
                        if (readedBytes > 0) {
                            ReadRegionDataCommand nextCommand = new ReadRegionDataCommand((byte) region);
                            sendPacket(nextCommand);
                        }
                        else {
                            //send done command
                            ReadRegionDoneCommand doneCommand = new ReadRegionDoneCommand((byte) region);
                            sendPacket(doneCommand);
                        }
                        // With region_size 10 and offset 6 this reports 0.6.
                        subsubProgress.setProgressAsFraction((double) offset / (double) (region_size));
                    }
                    break;
                    // A response with any other command id, such as the reply to
                    // ReadRegionDoneCommand, finishes the read and fills both progress levels.
                    default:
                        subProgress.setLimitAsPercentage(100);
                        subProgress.setProgressAsPercentage(100);
                        readEnough = true;
                        break;
                }
            }
            else {
                throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
            }
        }
        return byteData;
    }

    /**
     * Passes non-request packets of the client service family with one of the listed update or
     * region command ids to onPacket. It returns false in every case, including after forwarding a
     * packet.
     */
    public boolean attemptToHandlePacket(Packet packet) {
        LOGGER.debug("Attempting to handle LTCP packet: " + packet.toString());
        byte serviceId = packet.getServiceId();
        int commandId = packet.getCommandId();
        boolean isRequest = packet.isRequest();
        switch (serviceId) {
            case Packet.SERVICE_FAMILY_CLIENT:
                // update and read region command responses
                switch (commandId) {
                    case Packet.COMMAND_START_UDPATE:
                    case Packet.COMMAND_WRITE_UPDATE_HEADER:
                    case Packet.COMMAND_WRITE_UPDATE_DATA:
                    case Packet.COMMAND_WRITE_UPDATE_DONE:
                    case Packet.COMMAND_GET_UDPATE_CHECKSUM:
                    case Packet.COMMAND_FINISH_UPDATE:
                    case Packet.COMMAND_READ_REGION:
                    case Packet.COMMAND_READ_REGION_DATA:
                    case Packet.COMMAND_READ_REGION_DONE:
                    case Packet.COMMAND_FINALIZE_UPDATE_OPERATION:
                        if(!isRequest)onPacket(packet);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    public void notifyUpgradeOnUnitDisconnected() {
        notifyUnitDisconnected();
    }

    /**
     * Does its work only for units whose skin id is in VODKA_SKINS_ID_HACK and whose firmware type
     * is application; every other unit gets METHOD_NOT_IMPLEMENTED. For the matching units the RF
     * settings XML is fetched with RemoteResourceLocator from the device host at path
     * /xmluserrfsetting.
     */
    public String readRFConfigurationData(Unit unit) throws ServiceException {
        if (Packet.VODKA_SKINS_ID_HACK.contains(new Integer(unit.getSkinId())) &&
            unit.getSystemInfo().getFirmwareType() == SystemInfo.FIRMWARE_TYPE_APPLICATION) {
            String deviceHost = null;
            // The cast requires the unit's USB device to be a UsbLanDevice; any other type throws
            // ClassCastException.
            UsbLanDevice device = (UsbLanDevice) unit.getUsbDevice();
            Iterator iter = device.getCommunicationChannels().iterator();
            while (iter.hasNext()) {
                IUsbDeviceCommunicationChannel channel = (IUsbDeviceCommunicationChannel) iter.next();
                // The host comes from the device, not from the channel, and is taken only once at
                // least one channel is valid. With no valid channel deviceHost stays null and
                // "USP_Disconnect" is thrown.
                if (channel.isValid()) {
                    deviceHost = device.getHost();
                    break;
                }
            }
            if (deviceHost != null) {
                RemoteResourceLocator resourceLocator = new RemoteResourceLocator(deviceHost);
                try {
                    String xmlString = resourceLocator.getResourceFromPath("/xmluserrfsetting");
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(xmlString);
                    }
                    return xmlString;
                }
                catch (RemoteResourceLocatorException e) {
                    throw new ServiceException(e);
                }
            }
            else {
                throw new ServiceException("USP_Disconnect");
            }
        }
        return METHOD_NOT_IMPLEMENTED;
    }

    /**
     * Sends FinalizeUpdateOperationCommand with a short 5000 ms timeout, but only for skin ids in
     * VODKA_SKINS_ID_HACK; for other units it does nothing. A missing reply or a non-OK status
     * throws.
     */
    public synchronized void finalizeUpdateOperation(Unit unit) throws ServiceException {
        if (Packet.VODKA_SKINS_ID_HACK.contains(new Integer(unit.getSkinId()))) {
            int timeout = 5000;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Sending finalize update operation packet.");
            }
            FinalizeUpdateOperationCommand finalizeUpdateOperationCommand = new FinalizeUpdateOperationCommand();
            sendPacket(finalizeUpdateOperationCommand);
            Packet packet = getPacket(timeout);
            if (packet != null) {
                int status = packet.getStatus();
                if (status != Packet.STATUS_OK) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("response packet not valid (status code " + status + "), throw service exception");
                    }
                    throw new ServiceException(new DeviceException(status));
                }
            }
            else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("does not get response packet, throw service exception");
                }
                throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
            }
        }
    }
}

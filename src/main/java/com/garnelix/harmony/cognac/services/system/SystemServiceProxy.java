/*
 * Implements the system service over the TCP sender. Each query builds a command object and sends
 * it with the inherited sendPacket, then reads the reply with getPacket. It rebuilds the same
 * command type from the reply bytes to check validity and status. attemptToHandlePacket passes
 * replies carrying the system-service command ids to the inherited onPacket. System info is cached
 * after the first valid reply, and a healthy flag shared across getRegionVersion calls decides
 * whether one reply is enough. Several interface methods return fixed values or throw.
 */
package com.garnelix.harmony.cognac.services.system;

import com.garnelix.harmony.cognac.commands.GetGUIDCommand;
import com.garnelix.harmony.cognac.commands.GetManufacturingIdCommand;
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

public class SystemServiceProxy extends AbstractTcpService implements ISystemService {
    private static final Logger LOGGER;
    private SystemInfo m_SystemInfo;
    /**
     * This is true until a getRegionVersion call runs out of attempts. While it is false, that
     * method needs two agreeing replies, and a success sets it back to true.
     */
    private boolean healthy;

    public SystemServiceProxy(ITcpSender i_tcpSender) {
        super(i_tcpSender);
        this.healthy = true;
    }

    public int getVersion() {
        return 1;
    }

    /**
     * Returns true only when the packet was passed to onPacket; every other packet gets false.
     */
    public boolean attemptToHandlePacket(Packet i_data) {
        byte serviceId = i_data.getServiceId();
        int commandId = i_data.getCommandId();
        boolean isRequest = i_data.isRequest();
        // only responses of the system service (id 2) are handled here
        if (serviceId == Packet.SERVICE_FAMILY_CLIENT) {
            switch (commandId) {
                case Packet.COMMAND_GET_SYSTEM_INFO:
                case Packet.COMMAND_GET_INTERFACE_LIST:
                case Packet.COMMAND_IS_INTERFACE_SUPPORTED:
                case Packet.COMMAND_GET_GUID:
                case Packet.COMMAND_SET_GUID:
                case Packet.COMMAND_GET_NAME:
                case Packet.COMMAND_SET_NAME:
                case Packet.COMMAND_GET_LOCATION:
                case Packet.COMMAND_SET_LOCATION:
                case Packet.COMMAND_GET_REGION_IDS:
                case Packet.COMMAND_GET_REGION_VERSION:
                    // A request carrying one of these ids falls through to default and is
                    // declined, so only replies reach onPacket.
                    if (!isRequest) {
                        onPacket(i_data);
                        return true;
                    }
                default:
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns an empty list without contacting the device; isInterfaceSupported likewise always
     * answers false.
     */
    public byte[] getInterfaceList() throws ServiceException {
        return new byte[0];
    }

    public boolean isInterfaceSupported(int i_id) throws ServiceException {
        return false;
    }

    /**
     * Once a valid reply is cached, later calls return it without contacting the device. Nothing
     * in this class clears the cache.
     */
    public SystemInfo getSystemInfo() throws ServiceException {
        if (this.m_SystemInfo != null) {
            return this.m_SystemInfo;
        }
        LOGGER.debug("Sending getSystemInfo command");
        int retry = 0;
        int delayBetweenGetInfo = 1000;
        int maxAttemps = 3;
        // There are up to three attempts, and each failed attempt is followed by a one-second
        // pause, including the last. A full failure therefore waits about three seconds before
        // throwing.
        while (retry < maxAttemps) {
            GetSystemInfoCommand command = new GetSystemInfoCommand();
            sendPacket(command);
            Packet responsePacket = getPacket();
            if (responsePacket != null) {
                GetSystemInfoCommand response = new GetSystemInfoCommand(responsePacket.getRawBytes());
                if (response.isValidResponse()) {
                    this.m_SystemInfo = response.getSystemInfo();
                    return this.m_SystemInfo;
                }
            }
            retry++;
            try {
                Thread.sleep(delayBetweenGetInfo);
            } catch (InterruptedException e) {
                LOGGER.error("Error when trying to sleep one second. Thread id " + Thread.currentThread().getName(), e);
            }
            LOGGER.debug("Retry number " + retry + " for SystemInfo...");
        }
        throw new ServiceException("Firmware return invalid system information.");
    }

    /**
     * Two attempts run back to back with no pause. The GUID is not cached, so each call queries
     * the device.
     */
    public GUID getGUID() throws ServiceException {
        LOGGER.debug("Sending GetGuid command");
        int retry = 0;
        while (retry < 2) {
            GetGUIDCommand guidCommand = new GetGUIDCommand();
            sendPacket(guidCommand);
            Packet responsePacket = getPacket();
            if (responsePacket != null) {
                GetGUIDCommand response = new GetGUIDCommand(responsePacket.getRawBytes());
                if (response.isValidResponse()) {
                    return response.getGUID();
                }
            }
            retry++;
            LOGGER.debug("Retry for GetGuid...");
        }
        throw new ServiceException("Firmware returns invalid GUID.  Please contact customer service.");
    }

    /**
     * This makes a single attempt. An invalid reply or a non-OK status raises a ServiceException
     * wrapping that status, and no reply at all wraps STATUS_NULL.
     */
    public void setGUID(GUID i_data) throws ServiceException {
        LOGGER.debug("Sending SetGuid command");
        SetGUIDCommand guidCommand = new SetGUIDCommand(i_data);
        sendPacket(guidCommand);
        Packet responsePacket = getPacket();
        if (responsePacket != null) {
            SetGUIDCommand response = new SetGUIDCommand(responsePacket.getRawBytes());
            int status = response.getStatus();
            if (!response.isValidResponse() || status != Packet.STATUS_OK) {
                throw new ServiceException(new DeviceException(status));
            }
            return;
        }
        throw new ServiceException(new DeviceException(Packet.STATUS_NULL));
    }

    /**
     * Name and location are never exchanged with the device. The getters return empty strings and
     * the setters do nothing.
     */
    public String getUnitName() throws ServiceException {
        return "";
    }

    public void setUnitName(String i_name) throws ServiceException {
    }

    public String getLocation() throws ServiceException {
        return "";
    }

    public void setLocation(String i_name) throws ServiceException {
    }

    public int getBatteryLevel() throws ServiceException {
        throw new ServiceException("Function not implemented.");
    }

    public boolean isHardwareFlagSet() throws ServiceException {
        throw new ServiceException("Function not implemented.");
    }

    /**
     * Two attempts run without delay, and a reply counts only if its status is OK and it is valid.
     * The failure details are assembled only when debug logging is enabled.
     */
    public byte[] getRegionIds(byte required) throws ServiceException {
        LOGGER.debug("Sending GetRegionIds command");
        int retry = 0;
        while (retry < 2) {
            GetRegionIdsCommand getRegionIdsCommand = new GetRegionIdsCommand(required);
            sendPacket(getRegionIdsCommand);
            Packet responsePacket = getPacket();
            if (responsePacket != null) {
                GetRegionIdsCommand response = new GetRegionIdsCommand(responsePacket.getRawBytes());
                int status = response.getStatus();
                if (status == Packet.STATUS_OK && response.isValidResponse()) {
                    return response.getRegionIds();
                }
                if (LOGGER.isDebugEnabled()) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("GetRegionIDs failed");
                    buffer.append(" (status=").append(status);
                    buffer.append(",isResponse=").append(response.isResponse());
                    buffer.append(",commandId=").append(response.getCommandId());
                    buffer.append(")");
                    LOGGER.debug(buffer.toString());
                }
            }
            retry++;
            LOGGER.debug("Retry for GetRegionIds...");
        }
        LOGGER.error("Firmware return invalid GetRegionIds.");
        throw new ServiceException("Firmware return invalid RegionIds");
    }

    public String getRegionVersion(byte regionId) throws ServiceException {
        LOGGER.debug("Sending GetRegionVersion command: " + regionId);
        int previousVersion = -1;
        // There are at most three attempts. A missing reply gets one more getPacket call; if that
        // is also empty, the loop ends at once and skips any remaining attempts.
        for (int i = 0; i < 3; i++) {
            GetRegionVersionCommand getRegionVersionCommand = new GetRegionVersionCommand(regionId);
            sendPacket(getRegionVersionCommand);
            Packet responsePacket = getPacket();
            if (responsePacket == null) {
                responsePacket = getPacket();
                if (responsePacket == null) {
                    break;
                }
            }
            GetRegionVersionCommand response = new GetRegionVersionCommand(responsePacket.getRawBytes());
            int status = response.getStatus();
            if (status == Packet.STATUS_OK && response.isValidResponse()) {
                // after a failure, a version is only trusted once two replies agree
                if (this.healthy || previousVersion == response.getRegionVersion()) {
                    this.healthy = true;
                    return getFriendlyRegionVersion(response.getRegionVersion());
                }
                LOGGER.warn("Region version does not match with last call, will try again.");
                previousVersion = response.getRegionVersion();
            }
            // This debug message also runs after a valid reply that did not match the previous
            // one, not only after a bad status.
            if (LOGGER.isDebugEnabled()) {
                StringBuffer sb = new StringBuffer();
                sb.append("GetRegionVersion failed");
                sb.append(" (status=").append(status);
                sb.append(",isResponse=").append(response.isResponse());
                sb.append(",commandId=").append(response.getCommandId());
                sb.append(")");
                LOGGER.debug(sb.toString());
            }
        }
        // Reached after a break or after three attempts. Marking the service unhealthy makes the
        // next call require two agreeing replies.
        this.healthy = false;
        throw new ServiceException("Could not get version response for region " + regionId);
    }

    /**
     * The high byte becomes the major number and the low byte the minor one. For 515 (0x0203),
     * (515 & 65280) >> 8 = 2 and 515 & 255 = 3, giving "2.3". Bits above the low 16 are dropped.
     */
    private String getFriendlyRegionVersion(int regionVersion) {
        StringBuffer versionBuffer = new StringBuffer();
        versionBuffer.append((regionVersion & 65280) >> 8);
        versionBuffer.append(".");
        versionBuffer.append(regionVersion & 255);
        return versionBuffer.toString();
    }

    /**
     * The license hooks do nothing here and report false.
     */
    public boolean beforeWriteLicense() throws ServiceException {
        return false;
    }

    public boolean eraseLicense(ProgressContext progressContent) throws ServiceException {
        return false;
    }

    /**
     * Only skins listed in Packet.HENNESSY_AND_VODKA_SKINS_ID_HACK are queried, and getSystemInfo
     * may itself send commands if nothing is cached yet. Any other skin, or no reply in time, ends
     * in UnsupportedOperationException.
     */
    public String getManufactoringIdString() throws ServiceException {
        int TID_RESPONSE_TIMEOUT = 2000;
        GetManufacturingIdCommand command = new GetManufacturingIdCommand();
        if (Packet.HENNESSY_AND_VODKA_SKINS_ID_HACK.contains(new Integer(getSystemInfo().getSkin()))) {
            sendPacket(command);
            // Unlike the other queries, this uses the getPacket overload with an explicit timeout
            // value of 2000.
            Packet packet = getPacket(TID_RESPONSE_TIMEOUT);
            if (packet != null) {
                return new GetManufacturingIdCommand(packet.getRawBytes()).getManufacturingId();
            }
        }
        throw new UnsupportedOperationException("Function not implemented for this remote.");
    }

    static {
        LOGGER = Logger.getLogger(SystemServiceProxy.class);
    }
}

/*
 * Turns a numeric device status into a checked exception whose message is a fixed status name. The
 * constructor picks that name once, from a switch over the status code. The two getters then read
 * back the stored code and name.
 */
package com.garnelix.harmony.cognac.exception;

/**
 * Use this exception to notify the Device Service about which exception occur.
 */
public class DeviceException extends Exception {
    /**
     * Set only in the constructor and never null, because every status code reaches some branch of
     * the switch, including the default one.
     */
    private String m_Message;

    private int m_StatusCode;

    /**
     * @param i_statusCode
     *            the status code of the Invalid Packet
     */
    public DeviceException(int i_statusCode) {
        // The raw code is stored before the switch, so getStatusCode returns it even when no named
        // case matches.
        m_StatusCode = i_statusCode;
        switch (m_StatusCode) {
        case 0:
            m_Message = "DeviceCognacStatusNoResponse";
            break;
        case 2:
            m_Message = "DeviceCognacStatusUnitBusy";
            break;
        case 3:
            m_Message = "DeviceCognacStatusBadVersion";
            break;
        case 4:
            m_Message = "DeviceCognacStatusUnknownHandle";
            break;
        case 5:
            m_Message = "DeviceCognacStatusUnknownAction";
            break;
        case 6:
            m_Message = "DeviceCognacStatusAlreadyAborted";
            break;
        case 7:
            m_Message = "DeviceCognacStatusNoMoreData";
            break;
        case 8:
            m_Message = "DeviceCognacStatusInvalid address";
            break;
        case 9:
            m_Message = "DeviceCognacStatusInvalidTCPCommand";
            break;
        case 10:
            m_Message = "DeviceCognacStatusBadDataLength";
            break;
        case 11:
            m_Message = "DeviceCognacStatusBadRegion";
            break;
        case 12:
            m_Message = "DeviceCognacStatusBadPacket";
            break;
        case 13:
            m_Message = "DeviceCognacStatusPause";
            break;
        case 14:
            m_Message = "DeviceCognacStatusFailed";
            break;
        // 0x7f is matched in the same switch as the small consecutive codes, so it gets a named
        // message too.
        case 0x7f:
            m_Message = "DeviceCognacStatusBadChecksum";
            break;
        default:
            // Any code without a named case ends up here; for example, status 20 gives the message
            // "Unexpected error! - status = 20".
            m_Message = "Unexpected error! - status = " + m_StatusCode;
            break;
        }
    }

    /**
     * @return a String containing the applicable message description
     */
    public String getMessage() {
        // This overrides Throwable.getMessage, so callers see the status name chosen in the
        // constructor and never a message passed to the superclass (none is passed).
        return m_Message;
    }

    /**
     * @return the status code
     */
    public int getStatusCode() {
        return m_StatusCode;
    }
}

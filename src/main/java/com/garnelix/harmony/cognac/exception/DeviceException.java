/*
 * Turns a numeric status code from a Packet into an exception with a fixed, readable text. The
 * text is chosen once, in the constructor, by matching the code against the Packet status
 * constants. The raw code stays available through getStatusCode, so callers can branch on it
 * rather than on the text.
 */
package com.garnelix.harmony.cognac.exception;

import com.garnelix.harmony.cognac.commands.Packet;

public class DeviceException extends Exception {

    /**
     * Raw code as given to the constructor; it is never changed afterwards.
     */
    private int m_StatusCode;
    private String m_Message;

    public DeviceException(int errorCode) {
        m_StatusCode = errorCode;
        switch (m_StatusCode) {
            case Packet.STATUS_NULL:
                m_Message = "No response";
                break;
            case Packet.STATUS_BUSY:
                m_Message = "Unit busy";
                break;
            case Packet.STATUS_BAD_VERSION:
                m_Message = "Bad version";
                break;
            case Packet.STATUS_UNKNOWN_HANDLE:
                m_Message = "Unknown handle";
                break;
            case Packet.STATUS_UNKNOWN_ACTION:
                m_Message = "Unknown action";
                break;
            case Packet.STATUS_ALREADY_ABORTED:
                m_Message = "Already aborted";
                break;
            case Packet.STATUS_NO_MORE_DATA:
                m_Message = "No more data";
                break;
            case Packet.STATUS_INVALID_ADDRESS:
                m_Message = "Invalid address";
                break;
            case Packet.STATUS_INVALID_TCP_COMMAND:
                m_Message = "Invalid TCP command";
                break;
            case Packet.STATUS_BAD_DATA_LENGTH:
                m_Message = "Bad data length";
                break;
            case Packet.STATUS_BAD_REGION:
                m_Message = "Bad region";
                break;
            case Packet.STATUS_BAD_PACKET:
                m_Message = "Bad packet";
                break;
            case Packet.STATUS_PAUSE:
                m_Message = "Pause";
                break;
            case Packet.STATUS_FAILED:
                m_Message = "Failed";
                break;
            case Packet.STATUS_BAD_CHECKSUM:
                m_Message = "Bad checksum";
                break;
            // A code that matches no case still yields an exception, and the number is appended to
            // the text so it is not lost.
            default:
                m_Message = "Unexpected error! - status = " + m_StatusCode;
        }
    }

    /**
     * The text is never passed to the superclass constructor, so this override is what exposes it
     * to getMessage and to Throwable.toString, which reads it through getLocalizedMessage.
     */
    @Override
    public String getMessage() {
        return m_Message;
    }

    public int getStatusCode() {
        return m_StatusCode;
    }
}

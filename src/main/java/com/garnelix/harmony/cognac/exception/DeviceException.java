package com.garnelix.harmony.cognac.exception;

public class DeviceException extends Exception {

    private int m_StatusCode;
    private String m_Message;

    public DeviceException(int errorCode) {
        m_StatusCode = errorCode;
        switch (m_StatusCode) {
            case 0x00:
                m_Message = "No response";
                break;
            case 0x02:
                m_Message = "Unit busy";
                break;
            case 0x03:
                m_Message = "Bad version";
                break;
            case 0x04:
                m_Message = "Unknown handle";
                break;
            case 0x05:
                m_Message = "Unknown action";
                break;
            case 0x06:
                m_Message = "Already aborted";
                break;
            case 0x07:
                m_Message = "No more data";
                break;
            case 0x08:
                m_Message = "Invalid address";
                break;
            case 0x09:
                m_Message = "Invalid TCP command";
                break;
            case 0x0A:
                m_Message = "Bad data length";
                break;
            case 0x0B:
                m_Message = "Bad region";
                break;
            case 0x0C:
                m_Message = "Bad packet";
                break;
            case 0x0D:
                m_Message = "Pause";
                break;
            case 0x0E:
                m_Message = "Failed";
                break;
            case 0x7F:
                m_Message = "Bad checksum";
                break;
            default:
                m_Message = "Unexpected error! - status = " + m_StatusCode;
        }
    }

    @Override
    public String getMessage() {
        return m_Message;
    }

    public int getStatusCode() {
        return m_StatusCode;
    }
}

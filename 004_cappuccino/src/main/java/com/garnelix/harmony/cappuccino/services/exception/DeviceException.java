/*
 * Turns a numeric device status code into an exception whose message text is chosen once, in the
 * constructor, from a fixed table; callers read back both the code and that text.
 */
package com.garnelix.harmony.cappuccino.services.exception;

public class DeviceException extends Exception {

    private String m_Message;
    private int m_StatusCode;

    /**
     * Codes 0 and 2 through 13 get fixed texts, and any other value goes to the default, which
     * embeds the number: 42 gives "Unexpected error! - status = 42", and 1 is handled the same
     * way.
     */
    public DeviceException(int i_StatusCode) {
        m_StatusCode = i_StatusCode;
        switch (m_StatusCode) {
            case 2:
                m_Message = "Unit is busy";
                break;

            case 3:
                m_Message = "Bad version";
                break;

            case 4:
                m_Message = "Unknown handle";
                break;

            case 5:
                m_Message = "Unknown Action";
                break;

            case 6:
                m_Message = "Already Aborted";
                break;

            case 7:
                m_Message = "No More Data";
                break;

            case 8:
                m_Message = "Invalid address";
                break;

            case 9:
                m_Message = "Invalid TCP command";
                break;
                
            case 0:
                m_Message = "No response from the device";
                break;

            case 10:
                m_Message = "Bad data length";
                break;

            case 11:
                m_Message = "Bad region";
                break;

            case 12:
                m_Message = "Invalid argument";
                break;

            case 13:
                m_Message = "Device is not ready";
                break;

            default:
                m_Message = "Unexpected error! - status = " + m_StatusCode;
                break;
        }
    }

    /**
     * The implicit super constructor passes no message, so this override is what makes the table
     * text visible through getMessage.
     */
    public String getMessage() {
        return m_Message;
    }

    public int getStatusCode() {
        return m_StatusCode;
    }
}

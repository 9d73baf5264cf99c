/*
 * Stores the outcome of one asynchronous exchange (either raw callback bytes, or a send success
 * flag and status) and then sets the called-back flag and notifies one thread waiting on this
 * object's monitor.
 */
package com.garnelix.harmony.common.device.protocol.zwave;

public class SimpleZwaveModuleCallback
    implements IZwaveModuleSender.IZwaveModuleCallback, IZwaveModuleSendDataCallback
{
    private byte[] m_callbackData = null;
    private boolean m_wasCalledBack = false;
    private boolean m_sendDataCallbackSuccess = false;
    private int m_sendDataCallbackStatus = 0;

    public void onCallback( byte[] i_data )
    {
        assert this.m_callbackData == null;
        this.m_callbackData = i_data;
        notifyWasCalledBack();
    }

    public boolean wasCalledBack()
    {
        return m_wasCalledBack;
    }


    public byte[] getCallbackData()
    {
        assert m_callbackData != null;
        return this.m_callbackData;
    }

    public void onSendPacket( boolean i_wasSuccessful, int i_status )
    {
        assert !m_sendDataCallbackSuccess;
        assert m_sendDataCallbackStatus == 0;
        m_sendDataCallbackSuccess = i_wasSuccessful;
        m_sendDataCallbackStatus = i_status;
        notifyWasCalledBack();
    }

    /**
     * With assertions enabled, each instance may be notified only once, so onCallback and
     * onSendPacket must not both fire on the same object. notify wakes a single waiter, and that
     * waiter must be in wait on this same object.
     */
    public synchronized void notifyWasCalledBack()
    {
        assert !m_wasCalledBack;
        m_wasCalledBack = true;
        this.notify();
    }

    public boolean getSendDataCallbackSuccess()
    {
        return (m_sendDataCallbackSuccess);
    }
}

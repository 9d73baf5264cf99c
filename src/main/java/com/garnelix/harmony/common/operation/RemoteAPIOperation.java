/*
 * Sends a raw byte command to a unit's remote API service and logs the device's replies as hex.
 * executeInternal looks up the sender from m_unit and caches it. It then registers this object as
 * the receiver and either leaves API mode or enters it and forwards the bytes. Replies come back
 * asynchronously through onResponseReceived.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPIReceiver;
import com.garnelix.harmony.common.device.services.remoteapi.IRemoteAPISender;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.ByteUtil;

import org.apache.log4j.Logger;

public class RemoteAPIOperation
  extends AbstractOperation
  implements IRemoteAPIReceiver
{
  private static final Logger m_logger = Logger.getLogger(RemoteAPIOperation.class);
  /**
   * Private copy of the command bytes; null means there is nothing to send, and executeInternal
   * returns early.
   */
  private byte[] m_Command = null;
  private IRemoteAPISender m_Sender = null;
  
  public RemoteAPIOperation(String i_ClientSoftwareVersion, String i_ClientSoftwareType, String i_UserAgent, Skin i_Skin, byte[] i_commandLine)
  {
    super(i_ClientSoftwareVersion, i_ClientSoftwareType, i_UserAgent, i_Skin);
    if (i_commandLine != null) {
      // Cloned so that later changes to the caller's array do not alter the queued command.
      this.m_Command = i_commandLine.clone();
    } else {
      this.m_Command = null;
    }
  }
  
  protected void deleteFile() {}
  
  protected void executeInternal()
  {
    // The lookup result is cached; if the unit has no sender the field stays null, so the lookup
    // is retried on the next call.
    if (this.m_Sender == null)
    {
      this.m_Sender = ((IRemoteAPISender)this.m_unit.getService(IRemoteAPISender.class));
      if (this.m_Sender == null) {
        System.out.println("/API Error 001: API mode not implemented for the device type");
      }
    }
    if ((this.m_Command == null) || (this.m_Sender == null)) {
      return;
    }
    // The receiver is registered before any command is sent, so a reply cannot arrive before this
    // object is listening.
    this.m_Sender.setReceiver(this);
    // A single 0xFF byte is the request to leave API mode
    if ((this.m_Command.length == 1) && (this.m_Command[0] == -1))
    {
      this.m_unit.getServiceManager().leaveAPIMode();
      System.out.println("/API OK 01: quit API mode");
    }
    else
    {
      // Every other command, including an empty array, switches the service manager into API mode
      // before the bytes are forwarded.
      this.m_unit.getServiceManager().enterAPIMode();
      this.m_Sender.executeCommand(this.m_Command);
    }
  }
  
  protected boolean updateService(Unit i_unit, IOperationListener i_operationListener)
  {
    return false;
  }
  
  public void onResponseReceived(byte[] i_data)
  {
    m_logger.debug("/API OK 00: " + ByteUtil.getHexStringFromBytes(i_data, " "));
  }
  
  public OperationType getOperationType()
  {
    return null;
  }
}

/*
 * Implements the diagnostic service on top of HID commands. pingUDP sends one request and reports
 * whether the device's reply decodes as valid. readMemory and writeMemory pass through to the
 * flash service found with getService. Each reset method sends a ResetCommand with its own
 * argument and then calls resetHIDReceiver, without reading a reply.
 */
package com.garnelix.harmony.hid.services.diagnostic;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.GetVersionCommand;
import com.garnelix.harmony.hid.commands.ReadEepromCommand;
import com.garnelix.harmony.hid.commands.ReadEepromData;
import com.garnelix.harmony.hid.commands.ResetCommand;
import com.garnelix.harmony.hid.commands.VersionData;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;

public class DiagnosticHidService extends AbstractHidService implements IDiagnosticService {
   /**
    * Set once by the constructor; it picks which request pingUDP sends to check that the device
    * answers.
    */
   private boolean m_UseEepromForPing;

   public DiagnosticHidService(IHIDSender i_HIDSender, boolean i_UseEepromForPing) {
      super(i_HIDSender);
      m_UseEepromForPing = i_UseEepromForPing;
   }

   public int getVersion() {
      // todo: this shouldn't return a hardcoded version
      return 0;
   }

   public void initiateDiagnosticTcpChannel() throws ServiceException {
      // Intentionally does nothing.
   }

   public boolean closeTcpChannel(int i_Timeout) {
      return true;
   }

   public byte[] echoUDP(byte[] i_Buffer) throws ServiceException {
      // todo: should do something
      return new byte[0];
   }

   /**
    * i_SequenceNumber is not used. The result is true only when the single reply read after the
    * request is valid, and false on every other path.
    */
   public boolean pingUDP(int i_SequenceNumber) {
      if (m_UseEepromForPing) {
         // The same command object that built the request also decodes the reply into
         // ReadEepromData.
         ReadEepromCommand command = new ReadEepromCommand(0);
         sendHIDData(command.getRawBytes());
         byte[] response = getHIDData();
         ReadEepromData returnValue = command.getResponse(response);
         if (returnValue.isValid()) {
            return true;
         }
      } else {
         GetVersionCommand versionCommand = new GetVersionCommand();
         sendHIDData(versionCommand.getRawBytes());
         byte[] response = getHIDData();
         // The version reply is parsed by the VersionData constructor instead of by the command
         // object.
         VersionData returnValue = new VersionData(response);
         if (returnValue.isValid()) {
            return true;
         }
      }
      return false;
   }

   public byte[] echoTCP(byte[] i_Buffer) throws ServiceException {
      // todo: should do something
      return new byte[0];
   }

   public void pingTCP(int i_SequenceNumber) throws ServiceException {
      // todo: should do something
   }

   public byte[] readMemory(IProgressContext i_ProgressContext, int i_StartAddress, int i_Size)
         throws ServiceException {

      IFlashService flashService = (IFlashService) getService(IFlashService.class);
      // The buffer is exactly i_Size bytes and readFlash fills it in place, so a negative size
      // throws NegativeArraySizeException before the flash is touched.
      byte[] data = new byte[i_Size];
      flashService.readFlash(i_ProgressContext, i_StartAddress, data);
      return data;
   }

   public void writeMemory(IProgressContext i_ProgressContext, int i_Address, int i_Size, byte[] i_BinaryData)
         throws ServiceException {
      // A child progress context is limited to 5 percent around the invalidation step, then raised
      // to 100 percent before the write.
      IProgressContext subProgress = i_ProgressContext.pushContext();
      subProgress.setLimitAsPercentage(5);

      IFlashService flashService = (IFlashService) getService(IFlashService.class);

      flashService.invalidateFlash();

      // sets to final writing on flash
      subProgress.setLimitAsPercentage(100);

      flashService.writeFlash(i_ProgressContext, i_Address, i_BinaryData, true);
   }

   public void reset() throws ServiceException {
      // The ResetCommand argument is the only thing that differs between reset, resetUSB and
      // invalidateTestFirmware. Each one resets the HID receiver right after sending, with no
      // reply read.
      ResetCommand outResetCommand = new ResetCommand(2);
      sendHIDData(outResetCommand.getRawBytes());
      resetHIDReceiver();
   }

   public void resetUSB() throws ServiceException {
      ResetCommand outResetCommand = new ResetCommand(1);
      sendHIDData(outResetCommand.getRawBytes());
      resetHIDReceiver();
   }

   public void resetTestFlags() throws ServiceException {
   }

   public void invalidateTestFirmware() throws ServiceException {
      ResetCommand outResetCommand = new ResetCommand(4);
      sendHIDData(outResetCommand.getRawBytes());
      resetHIDReceiver();
   }

   public int calculateChecksum(int i_StartAddress, int i_Size, int i_Seed) throws ServiceException {
      // This method always throws, so callers only ever get a ServiceException that carries this
      // message key.
      throw new ServiceException("HIDServiceExceptionCalculateChecksumFailed");
   }
}

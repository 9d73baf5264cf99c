/*
 * Provides the diagnostic service over HID. The UDP ping sends a version request and reports
 * whether a valid version reply came back. Both resets send a ResetCommand and then reset the HID
 * receiver without reading a reply. Memory writes are handed to the flash service found through
 * getService: it first invalidates the flash and then writes the data.
 */
package com.garnelix.harmony.hid.services.diagnostic;

import com.garnelix.harmony.common.device.progress.IProgressContext;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.GetVersionCommand;
import com.garnelix.harmony.hid.commands.ResetCommand;
import com.garnelix.harmony.hid.commands.VersionData;
import com.garnelix.harmony.hid.core.flash.IFlashService;
import com.garnelix.harmony.hid.services.AbstractHidService;

public class DiagnosticHidService extends AbstractHidService implements IDiagnosticService
{

    /**
     * Constructor
     * 
     * @param i_HIDSender
     */
    public DiagnosticHidService(IHIDSender i_HIDSender)
    {
        super(i_HIDSender);
    }

    @Override
    public int getVersion()
    {
        return 0;
    }

    @Override
    public void initiateDiagnosticTcpChannel() throws ServiceException
    {
    }

    @Override
    public boolean closeTcpChannel(int time)
    {
        return true;
    }

    @Override
    public byte[] echoUDP(byte[] data) throws ServiceException
    {
        return new byte[0];
    }

    @Override
    public boolean pingUDP(int trips)
    {
        // a version request is used as the ping
        final GetVersionCommand versionCommand = new GetVersionCommand();
        sendHIDData(versionCommand.getRawBytes());
        final byte[] responseBytes = getHIDData();
        // The reply is parsed straight into VersionData instead of through the command, and its
        // isValid alone decides the result.
        final VersionData returnValue = new VersionData(responseBytes);
        if (returnValue.isValid())
        {
            return true;
        }
        return false;
    }

    @Override
    public byte[] echoTCP(byte[] data) throws ServiceException
    {
        return new byte[0];
    }

    @Override
    public void pingTCP(int trips) throws ServiceException
    {
    }

    @Override
    public byte[] readMemory(IProgressContext progressContext, int startAddress, int size) throws ServiceException
    {
        return new byte[0];
    }

    @Override
    public void writeMemory(IProgressContext progressContext, int startAddress, int size, byte[] data) throws ServiceException
    {
        final IProgressContext childProgress = progressContext.pushContext();
        // The child context covers the first 5% while the flash is invalidated, and is then
        // widened to 100% before the write.
        childProgress.setLimitAsPercentage(5);

        // invalidate flash
        final IFlashService flashService = (IFlashService)getService(IFlashService.class);
        // If invalidation throws, the write below is never reached.
        flashService.invalidateFlash();

        childProgress.setLimitAsPercentage(100);

        // The data and start address go to writeFlash as given, with the outer progress context
        // and the flag true.
        flashService.writeFlash( progressContext, startAddress, data, true );
    }

    @Override
    public void reset() throws ServiceException
    {
        final ResetCommand outResetCommand = new ResetCommand(2);
        sendHIDData(outResetCommand.getRawBytes());
        // No reply is awaited; the receiver is reset right after the command is sent.
        resetHIDReceiver();
    }

    @Override
    public void resetUSB() throws ServiceException
    {
        // This differs from reset only in the argument given to ResetCommand.
        final ResetCommand outResetCommand = new ResetCommand(1);
        sendHIDData(outResetCommand.getRawBytes());
        resetHIDReceiver();
    }

    @Override
    public void resetTestFlags() throws ServiceException
    {
    }

    @Override
    public void invalidateTestFirmware() throws ServiceException
    {
    }

    @Override
    public int calculateChecksum( int startAddress, int size, int i_initial ) throws ServiceException
    {
        throw new ServiceException("calculateChecksum failed");
    }
}

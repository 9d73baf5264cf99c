/*
 * Initializes units attached over USB by handing them to a list of HID unit factories, which
 * subclasses fill and empty through the protected add and remove methods. The USB entry point
 * takes one communication channel from the device. The factories are then tried in the order they
 * were added, and the first one that accepts the unit is confirmed by reading the unit's GUID.
 * Serial-port initialization returns false. Static helpers check that a unit answers a system-info
 * ping after a USB reset, and whether a remote skin is known to any installed skin.
 */
package com.garnelix.harmony.common.unit;

import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.device.services.system.ISystemService;
import com.garnelix.harmony.common.remotedevice.RemoteSkin;
import com.garnelix.harmony.common.services.IService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.comm.SerialPort;

import org.apache.log4j.Logger;

/**
 * Factory that initializes USB units through the registered HID unit factories.
 *
 */
public class GeneralUnitFactory implements IUnitFactory
{
    private static final Logger g_logger = Logger.getLogger(GeneralUnitFactory.class);

    /**
     * Holds IHidUnitFactory instances; the order they were added is the order initialize tries
     * them, so an earlier factory wins when several could accept a unit.
     */
    private List m_HidUnitFactories = new ArrayList();

    protected void addHidUnitFactory(IHidUnitFactory smallFactory)
    {
        m_HidUnitFactories.add(smallFactory);
    }

    protected void removeHidUnitFactory(IHidUnitFactory smallFactory)
    {
        // Removes the first element equal to the argument; if the factory was added twice, one
        // copy stays.
        m_HidUnitFactories.remove(smallFactory);
    }

    private void printUnitInfo(Unit unit) {
        // Vendor and product IDs are logged in hexadecimal, e.g. 1133 is written as 46d.
        g_logger.info("Vendor ID: " + Integer.toHexString(unit.getVendorID()));
        g_logger.info("Product ID: " + Integer.toHexString(unit.getProductID()));
        g_logger.info("Architecture Id: " + unit.getArchitectureId());
        g_logger.info("Skin Id: " + unit.getSkinId());
        g_logger.info("UsbDevicePath: " + unit.getUsbDevicePath());
    }

    public boolean initialize(Unit unit, SerialPort serialPort) {
        return false;
    }

    public boolean initialize(Unit unit, IUsbDevice usbDevice)
    {
        printUnitInfo(unit);
        // Only the first element the set's iterator yields is tried; any further channels are
        // ignored.
        Set communicationChannels = usbDevice.getCommunicationChannels();
        Iterator channelIt = communicationChannels.iterator();
        IUsbDeviceCommunicationChannel channel = null;
        if (channelIt.hasNext())
        {
            channel = (IUsbDeviceCommunicationChannel) channelIt.next();
            if (channel != null)
            {
                g_logger.debug("UsbDeviceCommunicationChannel: found.");
                return initialize(unit, usbDevice, channel);
            }
            else
            {
                g_logger.debug("UsbDeviceCommunicationChannel: null.");
                return false;
            }
        }
        else
        {
            g_logger.debug("UsbDeviceCommunicationChannel: not found.");
            return false;
        }
    }

    /**
     * Returns false if either the system or diagnostic service is missing from the given service.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean initializeUnitService(IService service)
    {
        ISystemService systemService= (ISystemService) service.getService(ISystemService.class);
        if(systemService==null)
        {
            return false;
        }
        
        IDiagnosticService diagnosticService= (IDiagnosticService) service.getService(IDiagnosticService.class);
        if(diagnosticService==null)
        {
            return false;
        }
        
        try
        {
            // The system-info call serves as a ping after resetting USB; a ServiceException thrown
            // by this first reset skips the retry and goes straight to the outer catch.
            diagnosticService.resetUSB();
            try
            {
                systemService.getSystemInfo();
            }
            catch (ServiceException e)
            {
                g_logger.info("Retry ping.. ");
                try
                {
                    // If the sleep is interrupted, the trace is printed and the retry still runs.
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                // Second attempt: a ServiceException from this reset or ping reaches the outer
                // catch and yields false.
                diagnosticService.resetUSB();
                systemService.getSystemInfo();
            }      
        }
        catch (ServiceException e)
        {
            e.printStackTrace();
            g_logger.info("Missed second ping.. The device might not implement this service");
            return false;
        }       
        return true;
        
    }
    
    /**
     * Returns false if the factory list is empty or no factory accepts the unit.
     */
    protected boolean initialize(Unit unit, IUsbDevice usbDevice, IUsbDeviceCommunicationChannel channel)
    {
        int skinId = unit.getSkinId();
        // Two descriptors of the unit's skin are passed to each factory: one built from the skin
        // id and one from the vendor/product pair.
        RemoteSkin remoteSkin1 = new RemoteSkin(skinId);
        RemoteSkin remoteSkin2 = new RemoteSkin(unit.getVendorID(), unit.getProductID());
        for (Iterator it = m_HidUnitFactories.iterator(); it.hasNext(); )
        {
            IHidUnitFactory hidUnitFactory = (IHidUnitFactory)it.next();
            boolean res = hidUnitFactory.initialize(unit, usbDevice, channel, remoteSkin1, remoteSkin2);
            if(res){
                try
                {
                    g_logger.debug("Get GUID from remote...");
                    // A factory's success counts only if the GUID can be read; if reading it
                    // throws, false is returned without trying the remaining factories.
                    unit.getGUID();
                }
                catch (Exception e)
                {
                    g_logger.error("Error getting GUID: ", e);
                    res = false;
                }
                return res;
            }
        }
        return false;

    }

    /**
     * Returns true when the translator list of any installed skin contains an element equal to the
     * argument; with no skins, false.
     */
    public static boolean foundSkinId(RemoteSkin skinId)
    {
        boolean found = false;
        ISkinService skinService = (ISkinService)com.garnelix.harmony.common.services.ServiceManager.getInstance().getService(com.garnelix.harmony.oemdata.oemskin.ISkinService.class);
        
        List skins = skinService.getAllSkins();
        for (Iterator it = skins.iterator(); it.hasNext();)
        {
            Skin skin = (Skin)it.next();
            IMessageTranslatorService messageService = skinService.getMessageTranslatorService(skin);
            List remoteSkins = messageService.getSkins();
            // The loop keeps scanning after a match, but found is never reset, so the result is
            // the same.
            if (remoteSkins.contains(skinId))
            {
               found = true;
            }
        }
        return found;
    }
}

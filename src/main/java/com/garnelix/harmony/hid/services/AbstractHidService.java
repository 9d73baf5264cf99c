package com.garnelix.harmony.hid.services;

import com.garnelix.harmony.common.device.protocol.hid.IHIDReceiver;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This is the base service class for all HID services.
 * It has helper methods for sending and receiving data
 * from the harmony device.
 * 
 */
public abstract class AbstractHidService extends AbstractService implements IHIDReceiver
{
	private static final Logger	LOGGER							= Logger.getLogger(AbstractHidService.class);

	/** reference to the HID sender */
	protected IHIDSender				m_HIDSender;

	/** default time out for the HID service */
	private final static int	TIME_OUT						= 20000;

	/** List of HID data */
	private final List						m_pendingHidPackets			= Collections.synchronizedList(new ArrayList());
	
	/**
	 * Constructor
	 *
	 * @param i_HIDSender the HID Sender to use
	 */
	public AbstractHidService(IHIDSender i_HIDSender)
	{
		m_HIDSender = i_HIDSender;
	}
	
    /**
     * Gets the maximum payload size in bytes 
     * 
     * @return max payload size
     */
    public int getMaxOutputPayloadSize()
    {
        return m_HIDSender.getMaxOutputPayloadSize();
    }
    
    /**
     * Gets the maximum payload size in bytes 
     * 
     * @return max payload size
     */
    public int getMaxInputPayloadSize()
    {
        return m_HIDSender.getMaxInputPayloadSize();
    }

	/**
	 * onHIDPacket
	 * @param i_data
	 * @see com.garnelix.harmony.common.device.protocol.hid.IHIDReceiver#onHIDPacket(byte[])
	 */
	public void onHIDPacket(byte[] i_data)
	{
		// wait and notify need the list's own monitor, so the lock is held explicitly even though
		// the list is already synchronized.
		synchronized (m_pendingHidPackets)
		{
			// Packets queue up even when no reader is waiting, and they stay until read or
			// cleared.
			m_pendingHidPackets.add(i_data);
			// Wakes at most one thread waiting in getHIDDataContinue.
			m_pendingHidPackets.notify();

			// log it
			if (LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled())
			{
				LOGGER.info("receive: " + ByteUtil.getHexStringFromBytes(i_data));
			}
		}
	}

	/**
	 * Clears any HID input data received from the unit.
	 */
	public void clearHIDData()
	{
		synchronized (m_pendingHidPackets)
		{
			m_pendingHidPackets.clear();
			// A reader woken here finds the list empty and returns null at once instead of waiting
			// out its timeout.
			m_pendingHidPackets.notify();

			// log it
			if (LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled())
			{
				LOGGER.info("hid data cleared");
			}
		}
	}

	/**
	 * sendHIDData - send one HID packet at a time
	 * @param i_data
	 */
	public void sendHIDData(final byte[] i_data)
	{
		// With an invalid sender the data is dropped without any error.
		if (m_HIDSender.isValid())
		{
			synchronized (m_pendingHidPackets)
			{
				// The receiver is registered before sending, and holding the lock delays delivery
				// of a reply until the send has returned.
				m_HIDSender.setHIDReceiver(this);
				m_HIDSender.sendHIDPacket(i_data);

				// log it
				if (LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled())
				{
					LOGGER.info("sent: " + ByteUtil.getHexStringFromBytes(i_data));
				}
			}
		}
	}

	/**
	 * sendHIDData - send a set of HID packets at a time
	 * @param i_data
	 */
	public void sendHIDData(final byte[][] i_data)
	{
		if (m_HIDSender.isValid())
		{
			synchronized (m_pendingHidPackets)
			{
				m_HIDSender.setHIDReceiver(this);
				m_HIDSender.sendHIDPackets(i_data);

				// log it
				if (LOGGER.isInfoEnabled() && !LOGGER.isDebugEnabled())
				{
					for (int i = 0; i < i_data.length; i++)
					{
						LOGGER.info("sent: " + ByteUtil.getHexStringFromBytes(i_data[i]));
					}
				}
			}
		}
	}

	/**
	 * Return HID data from the device using the default timeout  
	 * @return array of bytes or null if no hid data
	 */
	public byte[] getHIDData()
	{
		return getHIDData(TIME_OUT);
	}

	/**
	 * Return HID data from the device 
	 * 
	 * @param i_nTimeOut the timeout in milliseconds to wait for data
	 * @return array of bytes or null if no hid data
	 */
	public byte[] getHIDData(int i_nTimeOut)
	{
		byte[] receivedData = getHIDDataContinue(i_nTimeOut);
		// The receiver is detached even after a timeout, so later packets are not queued;
		// multi-packet replies need getHIDDataContinue.
		resetHIDReceiver();
		return receivedData;
	}

	/**
	 * Return HID data from the device using the default timeout. Add HIDReceiver before this call and delete it after.
	 * @return array of bytes or null if no hid data
	 */
	public byte[] getHIDDataContinue()
	{
		return getHIDDataContinue(TIME_OUT);
	}

	/**
	 * Return HID data from the device. Add HIDReceiver before this call and delete it after.
	 * @param i_nTimeOut The timeout to wait for data
	 * @return array of bytes or null if no hid data
	 */
	public byte[] getHIDDataContinue(int i_nTimeOut)
	{
		byte[] data = null;

		synchronized (m_pendingHidPackets)
		{
		    // only sleep if we are still connected and there is no data to pull out
			if (m_pendingHidPackets.isEmpty() && m_HIDSender.isValid())
			{
				try
				{
					// we need a timeout here as well in case no one sends us data
					m_pendingHidPackets.wait(i_nTimeOut);
				}
				catch (InterruptedException e)
				{
					// The interrupt is swallowed and its status stays cleared; whatever is queued,
					// or null, is returned.
					e.printStackTrace();
				}
			}

			// Also reached after a timeout, an interrupt or a clear. Seconds in the log use
			// integer division, so 1500 ms is logged as 1.
			if (!m_pendingHidPackets.isEmpty())
			{
				// Oldest packet first.
				data = (byte[]) m_pendingHidPackets.get(0);
				m_pendingHidPackets.remove(0);
			}
			else
			{
				// no data arrived before the timeout; null is returned
				LOGGER.debug((i_nTimeOut / 1000) + " seconds timeout detected");
			}
		}

		return data;
	}


	/**
	 * Detaches this service as receiver from the HID sender.
	 */
	public void resetHIDReceiver()
	{
		synchronized (m_pendingHidPackets)
		{
			m_HIDSender.setHIDReceiver(null);
		}
	}

	/**
	 * On some operating systems, the HID connection fails causing dropped packets. This forces the ping to occur
	 * so that we dont drop packets as often.
	 */
	public void selectivePingUnit()
	{
		// Only Mac OS X gets the extra ping.
		if(OSUtil.isMacOsx())
		{
			pingUnit();
		}
	}

	/**
	 * Pings the unit through the diagnostic service, if one is available.
	 */
	public void pingUnit()
	{
		// Without a diagnostic service no ping is sent.
		IDiagnosticService diagService = (IDiagnosticService) getService(IDiagnosticService.class);
		if (diagService != null)
		{
			// Two attempts in total; a second failure is only logged.
			if (!diagService.pingUDP(1))
			{
				// try once more before giving up
				if (!diagService.pingUDP(1))
				{
					LOGGER.debug("Could not recover thread");
				}
			}
		}

	}

	/**
	 * Pads the data with zeroes up to a multiple of the block size.
	 *
	 * @param data the data to pad
	 * @param blocksize the size of the data block
	 * @return array of bytes 
	 */
	protected byte[] fillDataByBlockSize(byte[] data, int blocksize)
	{
	    byte[] fulldata = null;
	    
        int dataSize = data.length;
        
        // Fill in each block with zeroes
        int mod = dataSize % blocksize;
        // For example, 10 bytes with blocksize 8 gives mod 2 and a 16-byte copy ending in 6 zero
        // bytes. A blocksize of 0 throws ArithmeticException.
        if (mod > 0)
        {
            // create new bytes
            fulldata = new byte[dataSize + (blocksize - mod)];
            
            // copy original data
            System.arraycopy(data, 0, fulldata, 0, dataSize);  
        }
        else
        {
            // Data that is already a whole number of blocks, including empty data, comes back as
            // the same array, not a copy.
            fulldata = data;
        }
	    
	    return fulldata;
	}
}

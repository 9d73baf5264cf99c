package com.garnelix.harmony.hid.services;

import com.garnelix.harmony.common.device.protocol.hid.IHIDReceiver;
import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.diagnostic.IDiagnosticService;
import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.util.OSUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base for services that talk to a unit over HID: packets go out through the sender, and replies
 * delivered to onHIDPacket are queued until a getHIDData call takes them, oldest first.
 */
public abstract class AbstractHidService extends AbstractService implements IHIDReceiver
{
	private static final Logger LOGGER = Logger.getLogger( AbstractHidService.class );

	protected IHIDSender m_HIDSender;

	/** The receive timeout. */
	private static final int TIME_OUT = 20000; // 20 seconds before time out
	/** The buffer for receive the pending hid packets data. */
	private final List m_pendingHidPackets = Collections.synchronizedList( new ArrayList() );

	/**
	 * The constructor
	 * @param i_HIDSender
	 *            The HID Sender
	 */
	public AbstractHidService( final IHIDSender i_HIDSender )
	{
		m_HIDSender = i_HIDSender;
	}

	public int getMaxOutputPayloadSize()
	{
		return m_HIDSender.getMaxOutputPayloadSize();
	}

	public int getMaxInputPayloadSize()
	{
		return m_HIDSender.getMaxInputPayloadSize();
	}

	public void onHIDPacket( final byte[] i_data )
	{

		// Adding and notifying under the same lock that getHIDDataContinue waits on means a packet
		// queued while a reader waits wakes it. notify wakes only one waiting reader.
		synchronized( m_pendingHidPackets )
		{
			LOGGER.debug( "ready to send HID data received notification" );
			m_pendingHidPackets.add( i_data );
			m_pendingHidPackets.notify();
			LOGGER.debug( "HID data received notification sent" );
		}
	}

	public void clearHIDData()
	{
		synchronized( m_pendingHidPackets )
		{
			LOGGER.debug( "ready to send notification to clear HID data" );
			// Clearing also wakes a waiting reader, which then finds the queue empty and returns
			// null.
			m_pendingHidPackets.clear();
			m_pendingHidPackets.notify();
			LOGGER.debug( "notification sent for clearing HID data" );
		}
	}

	public void sendHIDData( final byte[] data )
	{
		if( m_HIDSender.isValid() )
		{
			// The receiver is registered and the packet sent while holding the queue lock. A reply
			// reaching onHIDPacket from another thread blocks on that lock until the send returns.
			// If the sender is not valid, nothing is registered or sent.
			synchronized( m_pendingHidPackets )
			{
				LOGGER.debug( "ready to send HID data" );
				// We sync here to make sure that we have the lock
				m_HIDSender.setHIDReceiver( this );
				m_HIDSender.sendHIDPacket( data );
				LOGGER.debug( "finish to send HID data" );
			}
		}
	}

	public void sendHIDData( final byte[][] data )
	{
		if( m_HIDSender.isValid() )
		{
			synchronized( m_pendingHidPackets )
			{
				LOGGER.debug( "ready to send HID data" );
				// We sync here to make sure that we have the lock
				m_HIDSender.setHIDReceiver( this );
				m_HIDSender.sendHIDPackets( data );
				LOGGER.debug( "finish to send HID data" );
			}
		}
	}

	/**
	 * Gets the hid data.
	 * @return the hid data if any
	 */
	public byte[] getHIDData()
	{
		return getHIDData( AbstractHidService.TIME_OUT );
	}

	/**
	 * Gets the hid data.
	 * @param i_data
	 *            The timeout in milliseconds
	 * @return the hid data if any
	 */
	public byte[] getHIDData( final int i_data )
	{
		LOGGER.debug( "get HID data" );
		// Detaches this service as receiver after taking one packet. Use getHIDDataContinue to
		// keep receiving replies that span several packets.
		final byte[] bytes = getHIDDataContinue( i_data );
		resetHIDReceiver();
		return bytes;
	}

	/**
	 * Gets the hid data and does not reset the receiver. Keeps object as receiver
	 * @return the hid data if any
	 */
	public byte[] getHIDDataContinue()
	{
		return getHIDDataContinue( AbstractHidService.TIME_OUT );
	}

	/**
	 * Gets the hid data and does not reset the receiver. Keeps object as receiver
	 * @param i_time
	 *            The timeout in milliseconds
	 * @return the HID data if any
	 */
	public byte[] getHIDDataContinue( final int i_time )
	{
		byte[] bytes = null;

		synchronized( m_pendingHidPackets )
		{
			// Waits only when nothing is queued and the sender is valid. An invalid sender returns
			// null at once. There is a single timed wait: a notify, the timeout or an interrupt
			// ends it, and the interrupt is not rethrown. A timeout of 0 waits without limit, and
			// a negative one throws IllegalArgumentException.
			if( m_pendingHidPackets.isEmpty() && m_HIDSender.isValid() )
			{
				try
				{
					// Integer division: a 500 ms timeout is logged as 0 seconds.
					LOGGER.debug( "wait for HID data " + ( i_time / 1000 ) + " seconds" );
					m_pendingHidPackets.wait( i_time );
				}
				catch( final InterruptedException e )
				{
					e.printStackTrace();
				}
			}

			if( !( m_pendingHidPackets.isEmpty() ) )
			{
				LOGGER.debug( "HID data received" );
				bytes = (byte[])m_pendingHidPackets.get( 0 );
				m_pendingHidPackets.remove( 0 );
			}
			else
			{
				LOGGER.debug( ( i_time / 1000 ) + " seconds timeout detected" );
			}
		}

		return bytes;
	}

	public void resetHIDReceiver()
	{
		synchronized( m_pendingHidPackets )
		{
			m_HIDSender.setHIDReceiver( null );
		}
	}

	/**
	 * On macOS this pings the unit; on other systems it does nothing.
	 */
	public void selectivePingUnit()
	{
		if( OSUtil.isMacOsx() )
		{
			pingUnit();
		}
	}

	/**
	 * Tries to ping the unit, but this doesn't always work.
	 */
	public void pingUnit()
	{
		final IDiagnosticService diagService = (IDiagnosticService)getService( IDiagnosticService.class );
		// calling pingUDP doesn't always get through, so it is tried twice
		if( diagService != null )
		{
			// The second ping is sent only if the first fails. If both fail, the only effect is a
			// debug log.
			if( !diagService.pingUDP( 1 ) )
			{
				if( !diagService.pingUDP( 1 ) )
				{
					LOGGER.debug( "Could not recover thread" );
				}
			}
		}
	}

	/**
	 * Pads the data with zeros up to a multiple of the block size.
	 * @param i_data
	 *            the data
	 * @param i_blockSize
	 *            the block size
	 * @return the padded data, or the data itself if already aligned
	 */
	protected byte[] fillDataByBlockSize( final byte[] i_data, final int i_blockSize )
	{
		byte[] fullData = null;
		final int dataSize = i_data.length;
		// Example: 10 bytes with block size 8 leaves remainder 2, so a 16-byte array is returned
		// with the last 6 bytes zero. Aligned input, including an empty array, is returned as the
		// same array, not a copy. A block size of 0 throws ArithmeticException.
		final int remainingData = dataSize % i_blockSize;

		if( remainingData > 0 )
		{
			fullData = new byte[dataSize + ( i_blockSize - remainingData )];
			System.arraycopy( i_data, 0, fullData, 0, dataSize );
		}
		else
		{
			fullData = i_data;
		}
		return fullData;
	}
}

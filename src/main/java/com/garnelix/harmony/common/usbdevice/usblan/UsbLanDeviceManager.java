/*
 * Discovers remote devices on the network and keeps a registry of them, firing connect and
 * disconnect events through the base class. A daemon thread started by the constructor calls
 * refreshUSBList every second. When the set of network interfaces changes, or a refresh is forced,
 * it closes the JmDNS instances, rebuilds them with createJmDNS and then gives them listeners with
 * init. On Mac OS X, one JmDNS instance per non-loopback IPv4 address listens for the remote
 * service type, and each resolved service is registered as a device. On other systems createJmDNS
 * instead probes a configured host over TCP and registers the device it reports. Devices sit in
 * m_UsbDevices keyed by name, with their hosts in m_UsbDevicesHost; both change only inside the
 * synchronized add and remove methods, while the static m_Lock serializes rebuilds, listener setup
 * and service requests.
 */
package com.garnelix.harmony.common.usbdevice.usblan;

import com.garnelix.harmony.common.usbdevice.AbstractUsbDeviceManager;
import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.UsbType;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.log4j.Logger;

public class UsbLanDeviceManager 
	extends AbstractUsbDeviceManager 
{
	private static final Logger LOGGER = Logger.getLogger(UsbLanDeviceManager.class);
	
	private static final String COGNAC_REMOTE_SERVICE_TYPE = "_remotesrv._tcp.local.";
	/**
	 * Static, so every instance of this manager shares and rebuilds the same JmDNS instances; it
	 * is only touched while m_Lock is held.
	 */
	private static List mJmDNSList = new ArrayList();
	/**
	 * Held while the JmDNS list is rebuilt, while listeners are attached and while service info is
	 * requested, so a request never runs against an instance that is being closed.
	 */
	private static Object m_Lock = new Object();
	/**
	 * Types accepted by addUsbDevice; refreshSuppportedUSBDevices replaces the whole list while
	 * the monitor and listener threads may be reading it, hence the synchronized wrapper.
	 */
	private List m_SupportUSBTypes = Collections.synchronizedList(new ArrayList());
	/**
	 * Device name to device; names are "Remote3_<host>" from the TCP probe or "<service
	 * name>_<listener id>" from mDNS.
	 */
	private Map m_UsbDevices = new HashMap();
	/**
	 * Listener id to listener, kept so refreshUSBList can detach each listener before closing its
	 * JmDNS instance.
	 */
	private Map m_JmDNSListeners = new HashMap();
	/**
	 * Hosts that already own a device, so a second device for the same host is refused even under
	 * a different name.
	 */
	private Set m_UsbDevicesHost = new HashSet();

	/**
	 * Interfaces seen at the last poll; it starts empty, so the first poll that finds any
	 * interface triggers a rebuild with the longer retry count.
	 */
	private Set m_NetworkInterfaces = new HashSet();
	
	private Thread m_MonitorServiceThread =
		new Thread(
			new MonitorServiceRunnable(),
			"MonitorServiceThread");
		
	public UsbLanDeviceManager()
	{
        // watch the network interfaces in the background
	    m_MonitorServiceThread.setDaemon(true);
        // The thread polls for the life of the process; as a daemon it does not keep the JVM
        // alive.
        m_MonitorServiceThread.start();
	}
	
	/**
	 * Attaches a listener to each instance in mJmDNSList and must run after createJmDNS, under
	 * m_Lock. Only the Mac path fills that list, so on other systems no listener is added.
	 */
	private void init()
	{
		String serviceType = COGNAC_REMOTE_SERVICE_TYPE;
		
		synchronized(m_Lock)
		{
			LOGGER.debug("Adding listener...");
            int i = 0;
            while (i < mJmDNSList.size())
            {
                try
                {
                    JmDNS mDns = (JmDNS) mJmDNSList.get(i);
                    String hostIP = getJmDnsIp(mDns, String.valueOf(i));
                    RemoteServiceListener listener = new RemoteServiceListener(hostIP);
                    // Stored under the same key that refreshUSBList later computes through
                    // getJmDnsIp, so the listener can be found again and removed.
                    m_JmDNSListeners.put(hostIP, listener);
                    mDns.addServiceListener(serviceType, listener);
                    // Advanced only on success; after a ConcurrentModificationException the same
                    // index is tried again a second later, and the fresh listener replaces the map
                    // entry.
                    i++;
                }
                catch (ConcurrentModificationException e)
                {
                    // retry the same instance after waiting
                    LOGGER.info("Concurrent exception in JmDNS due to cache setup.  Wait 1 second to the cache to complete.");
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception ine)
                    {
                    }

                }
            }
		}
	}
	
	
	public void releaseUsbDevice(IUsbDevice usbDevice)
	{
		// The token string must equal the map key the device was stored under, or nothing is
		// removed.
		removeUsbDevice(usbDevice.getToken().getString());
	}
 
	/**
	 * Always returns true; it does no setup.
	 */
	public static boolean initialize()
	{
		return true;
	}

	/**
	 * Reads a setting of the USB-LAN hub (address, ports): a system property of that name,
	 * else the key in "/comm.properties", else the default.
	 */
	static String getSetting(String key, String defaultValue)
	{
		// The file is loaded again on every call, with no caching.
		Properties props = new Properties();
		InputStream is = UsbLanDeviceManager.class.getResourceAsStream("/comm.properties");
		if (is != null)
		{
			try
			{
				props.load(is);
				is.close();
			}
			catch (IOException e)
			{
				LOGGER.error("Could not read comm.properties", e);
			}
		}
		// A system property wins over the file: with -Dcomm.usbLanPort=4000 the port is 4000
		// whatever comm.properties says.
		return System.getProperty(key, props.getProperty(key, defaultValue));
	}
	
	/**
	 * retry is the number of TCP probe attempts; callers pass 2, or 10 when interfaces were added.
	 */
	private void createJmDNS(int retry) throws IOException
	{
        LOGGER.debug("Creating JmDNS...");
        // Only cleared here; the caller has already closed the old instances.
        mJmDNSList.clear();
		// On Mac OSX, a JmDNS instance is created for every IPv4 address.
			Enumeration e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements())
			{
			    NetworkInterface networkInterface = (NetworkInterface) e.nextElement();
			    //count addresses of this interface
			    int addressSize = 0;
			    Enumeration e2 = networkInterface.getInetAddresses();
			    while (e2.hasMoreElements())
			    {
			        InetAddress address = (InetAddress) e2.nextElement();
	                if (!address.isLoopbackAddress())
	                {
	                	if(address instanceof Inet4Address)
	                	{
	                		// Each address gets its own instance; a failure on one address is
	                		// printed and the loop moves on.
	                		if(OSUtil.isMacOsx())
	                		{
	                			try 
	                			{
	                				JmDNS mDns2 = new JmDNS(address);
	                				mDns2.registerServiceType(COGNAC_REMOTE_SERVICE_TYPE);
	                				mJmDNSList.add(mDns2);
	                			} 
	                			catch (IOException ee) 
	                			{
	                				ee.printStackTrace();
	                			}
	                		}
	                		else // other OS: probe the link-local address directly
	                		{
	                		    // retry is the parameter itself, not a per-address copy. A
	                		    // finished probe breaks out and leaves it unchanged, so the next
	                		    // IPv4 address probes again, but failed attempts use it up for
	                		    // later addresses. The target is always the configured host, not
	                		    // the address being iterated.
	                		    for(; retry > 0; retry--)
	                		    {
		                		    String harmonyHUBLinkLocalIP = getSetting("comm.usbLanHost", "169.254.1.2");
		        					int broadcastPort = Integer.parseInt(getSetting("comm.usbLanPort", "3074"));
		        					Socket sock = null;
		        					InetAddress inetAddr = InetAddress.getByName(harmonyHUBLinkLocalIP);
		
		        					try 
		        					{
		        						InetSocketAddress inetSocketAddr = new InetSocketAddress(inetAddr, broadcastPort);
		        					    sock = new Socket();
		        						// The 500 ms connect and read timeouts keep each attempt
		        						// short, since the whole rebuild runs under m_Lock.
		        						sock.connect(inetSocketAddr, 500);
		        						sock.setSoTimeout(500);
		        						byte[] bytesToWrite = new byte[4];
		        						int cmd = 0x2;
		        						int service = 0x61;
		        						// Puts cmd in the high nibble and bits 8 to 11 of service
		        						// in the low nibble: (0x2 << 4) | ((0x61 & 0xf00) >> 8)
		        						// gives 0x20, and the next byte gets 0x61.
		        						bytesToWrite[0] = (byte) ((cmd << 4) | ((service & 0xf00) >> 8));
		        						bytesToWrite[1] = (byte) (service & 0xff);
		        						bytesToWrite[2] = (byte)0x80;
		        						bytesToWrite[3] = (byte)0;
		        						sock.getOutputStream().write(bytesToWrite, 0, bytesToWrite.length);
		        						
		        						byte[] buf = new byte[4];
		        						int len = sock.getInputStream().read(buf);
		        						if (len != -1)
		        						{
		        							// The 23-byte body is read only when the low seven
		        							// bits of the third reply byte equal 1; any other
		        							// reply adds no device but still ends the retry loop.
		        							if ((buf[2] & 0x7f) == 1)
		        							{
		        								byte[] buf2 = new byte[23];
		        								len = sock.getInputStream().read(buf2);
		        								if(len != -1)
		        								{
		        									// Each field is two bytes read big-endian, at
		        									// offsets 1, 4, 7 and 18 of the body.
		        									int usbVendorId = ByteUtil.getIntFromByteArray(buf2, 1, 2, ByteOrder.BIG_ENDIAN);
		        									int usbProductId = ByteUtil.getIntFromByteArray(buf2, 4, 2, ByteOrder.BIG_ENDIAN);
		        									int indexType = ByteUtil.getIntFromByteArray(buf2, 7, 2, ByteOrder.BIG_ENDIAN);
		        									int articleId = ByteUtil.getIntFromByteArray(buf2, 18, 2, ByteOrder.BIG_ENDIAN);
		        									String host = inetAddr.getHostAddress();
		        									// The version packs the low byte of indexType above
		        									// the low byte of articleId: indexType 0x0102 and
		        									// articleId 0x0304 give 0x0200 | 0x04 = 0x0204. Name
		        									// and host come from the same address, so a later
		        									// probe of that host is dropped as a duplicate by
		        									// addUsbDevice.
		        									addUsbDevice("Remote3_" + host, usbVendorId, usbProductId, (indexType << 8) & 0xff00 | (articleId & 0x00ff), host, harmonyHUBLinkLocalIP, broadcastPort);
		        								}
		        							}
		        						}
		        						// no error, stop retrying
		        						break;
		        					} 
		        					catch (UnknownHostException ex) 
		        					{
		        						// Both failure kinds fall through to the next attempt; an
		        						// IOException trace is logged only at debug level.
		        						LOGGER.error("UnknownHostException: " + ex.getMessage());
		        					} 
		        					catch (IOException ex) 
		        					{
		        						if(LOGGER.isDebugEnabled())
		        						{
		        							StringWriter writer = new StringWriter();
		        							PrintWriter printWriter = new PrintWriter(writer);
		        							ex.printStackTrace(printWriter);
		        							LOGGER.error(writer.toString());
		        						}
		        					}
		        					finally
		        					{
		        						try 
		        						{
		        							sock.close();
		        						} 
		        						catch (IOException e1) 
		        						{
		        							// ignore
		        						}
		        					}
		        				}
	                		}
	                	}
	        		}
                	// Counts every address, loopback included, so the error below fires only for
                	// an interface with no addresses at all.
                	addressSize++;
	            }
                if(addressSize == 0) LOGGER.error("Network interface : " + networkInterface + " is missing address.");
			}
	
		LOGGER.debug("end of creating JmDNS...");
	}


	/**
	 * Returns a new set holding only valid devices. Invalid ones are collected first and removed
	 * after the loop, because removing them while iterating the map values would throw
	 * ConcurrentModificationException. removeUsbDevice re-enters the same monitor.
	 */
	public synchronized Set getUsbDevices()
	{
		
		Set returnValue = new HashSet();
		List removedUsbDevices = new ArrayList();
		Iterator it = m_UsbDevices.values().iterator();
		while(it.hasNext())
		{
			IUsbDevice usbDevice = (IUsbDevice)it.next();
			if(usbDevice.isValid())
				returnValue.add(usbDevice);
			else
				removedUsbDevices.add(usbDevice);
		}
		
		it = removedUsbDevices.iterator();
		while(it.hasNext())
		{
			LOGGER.info("remove USB Device"); //$NON-NLS-1$
			IUsbDevice usbDevice = (IUsbDevice)it.next();
			removeUsbDevice(usbDevice.getToken().getString());
		}
		
		return returnValue;
	}
	

	/**
	 * Parses null as 0, text starting with "0x" through ByteUtil as hex, and anything else as
	 * decimal, so "42" gives 42. Other text, including an upper-case "0X" prefix, throws
	 * NumberFormatException, which serviceResolved catches.
	 */
	private static int parseInt(String str)
	{
		if(str == null)
			return 0;
		
		if(str.startsWith("0x"))
			return ByteUtil.getIntFromHexString(str);
		else
			return Integer.parseInt(str);
	}
	
		

	/**
	 * An unknown ref is ignored. Freeing the host lets that host register again. The cast requires
	 * every stored device to be a UsbLanDevice. The disconnect event fires before the device is
	 * invalidated.
	 */
	protected synchronized void removeUsbDevice(String ref)
	{	
		LOGGER.info("removeUsbDevice : " + ref); //$NON-NLS-1$
		IUsbDevice usbDevice = (IUsbDevice)m_UsbDevices.remove(ref);
		if(usbDevice != null)
		{
			m_UsbDevicesHost.remove(((UsbLanDevice)usbDevice).getHost());	// remove host IP address
			fireUsbDevicedDisconnected(usbDevice);
			usbDevice.invalid();
		}
		
	}

	protected synchronized void addUsbDevice(    
		String name, 
		int vendorId, 
		int productId, 
		int versionNumber, 
		String localHostAddress,
    	String host, 
    	int portNo)
	{
		LOGGER.info("addUsbDevice : " + name); //$NON-NLS-1$
		UsbType usbType = new UsbType(vendorId, productId);
		// Unsupported types are only printed; while the supported list is empty, nothing is ever
		// added.
		if(m_SupportUSBTypes.contains(usbType))
		{
			// only one device per name and per host
			if(!m_UsbDevices.containsKey(name) && !m_UsbDevicesHost.contains(host))  
			{
				// A duplicate name or host returns silently, with no event.
				IUsbDevice usbDevice = 
					createUsbDevice(
						name, 
						vendorId, 
						productId, 
						versionNumber, 
						localHostAddress, 
						host, 
						portNo);
				
				m_UsbDevices.put(name, usbDevice);
				m_UsbDevicesHost.add(host);
				fireUsbDeviceConnected(usbDevice);
			}
		}
		else
			System.out.println("UsbDevice : not supported");
	}

	/**
	 * Factory hook called only from addUsbDevice, under its lock; an override must still return a
	 * UsbLanDevice, because removeUsbDevice casts to it.
	 */
	protected IUsbDevice createUsbDevice(
		String name, 
		int vendorId, 
		int productId, 
		int versionNumber,
        String localHostAddress,
        String host, 
        int portNo)
    {
	            
		System.out.println("createUsbDevices : " + name);
		return new UsbLanDevice(
					name, 
					vendorId, 
					productId, 
					versionNumber,
                    localHostAddress, 
                    host, 
                    portNo);
	}


	/**
	 * Replaces the supported types, then forces a full rebuild so every service is found again and
	 * checked against the new list. Devices already registered stay, even if their type is
	 * dropped.
	 */
	public void refreshSuppportedUSBDevices(Collection usbTypes)
	{
		clearUsbDevices();			
		Iterator it = usbTypes.iterator();
		while(it.hasNext())
		{
			UsbType usbType = (UsbType)it.next();
			addUSBDevice(usbType);
		}
		
		refreshUSBList(true);
	}

	private void addUSBDevice(UsbType usbType)
	{
		m_SupportUSBTypes.add(usbType);
	}

	private void clearUsbDevices()
	{
		m_SupportUSBTypes.clear();
	}

	/**
	 * Bound to one JmDNS instance. m_id is that instance's interface IP, or its list index as a
	 * fallback, and is appended to service names so the same service seen on two interfaces gets
	 * two distinct keys.
	 */
	private class RemoteServiceListener 	implements ServiceListener
	{
		private String m_id;
		public RemoteServiceListener(String id) {
			m_id = id;
		}
		public void serviceAdded(ServiceEvent event) 
		{
			String name = event.getName();
			String type = event.getType();
			
			if(COGNAC_REMOTE_SERVICE_TYPE.equals(type))
			{
				System.out.println("serviceAdded : " + name+"_"+m_id);			
				LOGGER.info("REMOTE is detected.");
				// Runs on its own thread because the request takes m_Lock, which a rebuild may be
				// holding.
				new Thread(
					new RequestServiceRunnable(name, type, event.getDNS()),
					"RequestServiceThread").start();
			}
		}
		
		public void serviceRemoved(ServiceEvent event) 
		{
			String name = event.getName();	
			
			if(COGNAC_REMOTE_SERVICE_TYPE.equals(event.getType()))
			{
				System.out.println("serviceRemoved : " + name+"_"+m_id);	
				LOGGER.info("REMOTE is removed.");
				// Builds the same key that serviceResolved registered, so the matching device is
				// removed.
				removeUsbDevice(name+"_"+m_id);
			}
		}
		
		public void serviceResolved(ServiceEvent event) 
		{
			String name = event.getName();	
			if(COGNAC_REMOTE_SERVICE_TYPE.equals(event.getType()))
			{
				System.out.println("serviceResolved : " + name+"_"+m_id);
				LOGGER.info("REMOTE is added.");
				ServiceInfo serviceInfo = event.getInfo();
				String host = serviceInfo.getHostAddress();
				int portNo = serviceInfo.getPort();
    			
				
				try
				{
					String usbProductId = serviceInfo.getPropertyString("UsbProductId");
					String usbVendorId = serviceInfo.getPropertyString("UsbVendorId");
					String usbVersionNumber = serviceInfo.getPropertyString("UsbVersionNumber");
					boolean create = true;
					String type = serviceInfo.getPropertyString("DeviceType");
					if(type != null && type.equalsIgnoreCase("simulator"))
					{						
						// a simulator is only accepted from the local host
						try
						{
							 // A simulator is accepted only when its address equals
							 // InetAddress.getLocalHost(); if the lookup fails, it is rejected.
							 create = serviceInfo.getInetAddress().equals(InetAddress.getLocalHost());
							 LOGGER.debug("Simulator device is from localhost = " + create);
						}
						catch(UnknownHostException uhe)
						{
							create = false;
						}					
					}
					// Missing properties parse as 0, so such a device is checked as vendor 0,
					// product 0.
					if(create)
						addUsbDevice(
								name + "_"+m_id,
								parseInt(usbVendorId), 
								parseInt(usbProductId), 
								parseInt(usbVersionNumber),
								m_id,
								host, 
								portNo);
				}
				catch(NumberFormatException nfe)
				{
					nfe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks the event's JmDNS instance to resolve the named service, which leads to
	 * serviceResolved; it waits for m_Lock, and any error is only printed.
	 */
	private class RequestServiceRunnable
		implements Runnable
	{
		private String m_Name;
		private String m_Type;	
		private JmDNS m_jmdns;
		
		RequestServiceRunnable(String name, String type, JmDNS jmdns)
		{
			m_Name = name;
			m_Type = type;
			m_jmdns = jmdns;
		}
	
		public void run() 
		{
			synchronized(m_Lock)
			{
			    try
			    {
			    	if(m_jmdns != null)
			    		m_jmdns.requestServiceInfo(m_Type, m_Name);
			    }
			    catch(Throwable t)
			    {
			    	t.printStackTrace();
			    }
			}
		}
	}
	private class MonitorServiceRunnable
		implements Runnable
	{
		private volatile boolean mTerminateThread = false;
		public MonitorServiceRunnable()
		{
		}
	
		public void run() 
		{
			while(!mTerminateThread)
			{
			    try
			    {
                    // Catching Throwable keeps one failed poll from ending the thread.
                    refreshUSBList(false);
			        //give it some rest
			        Thread.sleep(1000);
			    }
			    catch(Throwable t)
			    {
			        t.printStackTrace();
			    }
			}
		}
	}
	
	
	/**
	 * A forced call skips the interface check. Otherwise it rebuilds when the interface count
	 * differs or a current interface was absent last time. With last {eth0} and now {eth0, en1},
	 * the sizes differ and the rebuild uses retry 10; a same-size swap rebuilds with retry 2. The
	 * new set is saved even when nothing is rebuilt.
	 */
	private void refreshUSBList(boolean force)
	{
        LOGGER.debug("Closing JmDNS...");	    
		String serviceType = COGNAC_REMOTE_SERVICE_TYPE;


		synchronized(m_Lock)
		{
			boolean refreshInterface = false;
			
			int retry = 2;
			
			// close and recreate mJmDNS if there is changes in the network interface list
			if(force)	refreshInterface = true;
			else
			{
				Set currNIs = new HashSet();
					
				try 
				{
					Enumeration e = NetworkInterface.getNetworkInterfaces();
					while (e.hasMoreElements())
					{
						NetworkInterface nI = (NetworkInterface) e.nextElement();
						currNIs.add(nI);
					}
					
					if(m_NetworkInterfaces.size() != currNIs.size())
					{
						LOGGER.info("Refresh network interfaces list");
						
						refreshInterface = true;
					}
					else
					{
						Iterator it = currNIs.iterator();
						while(it.hasNext())
						{
							NetworkInterface nI = (NetworkInterface) it.next();
							if(!m_NetworkInterfaces.contains(nI))
							{
								LOGGER.info("USBLanDeviceManager::  add new " + nI.getName());
								refreshInterface = true;
							}
						}
					}
					
					if(m_NetworkInterfaces.size() < currNIs.size())
						retry = 10;	// re-try longer when interfaces were added
					
					m_NetworkInterfaces = currNIs;
				}
				catch(SocketException se)
				{
					se.printStackTrace();
				}
			}
			
			
			if(refreshInterface)
			{
				LOGGER.info("need to refresh network interface");
				for(int i =0 ; i<mJmDNSList.size() ;i++)
				{
					JmDNS mDns = (JmDNS)mJmDNSList.get(i);
					// Uses the same index fallback as init, so the key matches the one the
					// listener was stored under.
					String hostIP = getJmDnsIp(mDns, String.valueOf(i));
					RemoteServiceListener listener = (RemoteServiceListener)m_JmDNSListeners.get(hostIP);
					if(listener != null)
					{
						mDns.removeServiceListener(serviceType, listener);
					}
					mDns.close();
				}				
				mJmDNSList.clear();
				m_JmDNSListeners.clear();
				try 
    			{
					// createJmDNS must come before init; if it throws, init is skipped and the
					// instances get no listeners until the next rebuild.
					createJmDNS(retry);
					init();
				} 
    			catch (IOException e) 
    			{
    				e.printStackTrace();
    			}
			}
		}
	}
	
	/**
	 * Returns the instance's interface address, or defaultval when that lookup throws; callers
	 * pass the list index, so instance 0 falls back to the key "0".
	 */
	private String getJmDnsIp(JmDNS jmdns, String defaultval)
	{
        String retval = defaultval;
        try
        {
            retval = jmdns.getInterface().getHostAddress();
        }
        catch (IOException e)
        {
            LOGGER.debug("Error getting IP for an instance of JmDNS, use default value: " + defaultval, e);
        }
        catch (Throwable t)
        {
        	LOGGER.debug("Error getting IP for an instance of JmDNS, use default value: " + defaultval, t);
        }
        
        return retval;
	}
}

/*
 * Finds USB network devices of the Belcarra driver on macOS and makes sure each one has an enabled
 * network service. It does this by running the networksetup tool and parsing its text output. The
 * constructor resolves the tool path once, and each method that runs the tool throws if no path
 * was found. hasDevicesPluggedIn must run first: it scans the hardware ports and stores the
 * matches in m_connectedBelcarraPorts, which the other public queries read without rescanning.
 * hasConfiguredDevices compares each stored port with the service list and, where a service is
 * disabled or absent, enables or creates one.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MacBelcarraConfigurator
{
    private static final String DEFAULT_COMMAND_LOCATION = "/usr/sbin";

    private static final String OPTION_CREATE_NETWORK_SERVICE = "-createnetworkservice";

    private static final String BELCARRA_SERVICE_NAME = "HarmonyRemote";

    /**
     * Results of simpleDetection: the hardware port name is listed as a service as is, listed with
     * a leading '*', or not listed at all.
     */
    private static final int CONFIGURED = 1;
    private static final int INACTIVE = 2;
    private static final int REMOVED = 3;
    
    private static final Logger LOGGER = Logger.getLogger(MacBelcarraConfigurator.class);
    
    /**
     * Ports matched by the last hasDevicesPluggedIn call, each a map with the keys Hardware Port,
     * Device and Ethernet Address; it stays empty until that call.
     */
    private List m_connectedBelcarraPorts = new ArrayList();
    
    /**
     * Canonical path of networksetup, or null when neither directory holds it; every method that
     * runs the tool checks for null first and throws.
     */
    private String commandName;
    private boolean configured;
    
    public MacBelcarraConfigurator()
    {
        try
        {
            // Looks in /usr/sbin first, then in the ARDAgent support folder. A failure is only
            // logged, so construction never fails; later tool calls throw instead.
            File commandFile = new File(DEFAULT_COMMAND_LOCATION, getCommandName());
            if (!commandFile.exists())
            {
                commandFile = new File("/System/Library/CoreServices/RemoteManagement/ARDAgent.app/Contents/Support", getCommandName());
                if (!commandFile.exists())
                {
                    throw new Exception("Packed command file not found! - " + commandFile.getCanonicalPath());
                }
            }
            commandName = commandFile.getCanonicalPath();
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to initialize Belcarra configurator: ", e);
        }
    }
    
    /**
     * Splits the text on '\n' and drops every line that mentions Apple USB or iPhone USB, so those
     * adapters never reach the matching. For "a\nb\n" it yields "a" and "b" and stops once
     * startIndex reaches the length, so no trailing empty line is added. A text without a newline
     * yields itself, and "" yields one empty line.
     */
    private List getLines(String result)
    {
        List lines = new ArrayList();
        
        int startIndex = 0;
        int nextIndex = -1;
        do
        {
            nextIndex = result.indexOf('\n', startIndex);
            String line = "";
            if (nextIndex >= 0)
            {
                line = result.substring(startIndex, nextIndex);
            }
            else
            {
                line = result.substring(startIndex);
            }
            
            if (line != null && !line.contains("Apple USB") && !line.contains("iPhone USB"))
            {
                lines.add(line);
            }
            
            startIndex = nextIndex + 1;
        }
        while (startIndex < result.length() && nextIndex != -1);
        
        return lines;
    }
    
    /**
     * Turns the -listallhardwareports output into one map per block. A blank line closes the
     * current map and starts a new one, and only non-empty maps are kept.
     */
    private List getHardwarePorts() throws Exception
    {
        if (commandName == null)
        {
            throw new Exception("Command(networksetup) not found by any means. Can not configure Belcarra driver automatically.");
        }
        
        String [] sudoCommand = {commandName, "-listallhardwareports"};
        
        String result = ShellCommander.executeReturn(sudoCommand);
        
        List hardwarePorts = new ArrayList();
        
        List lines = getLines(result);
        
        HashMap map = null;
        for (int i = 0; i < lines.size(); i++)
        {
            String line = (String) lines.get(i);
            if (line.length() == 0)
            {
                if (map != null && map.size() > 0)
                {
                    hardwarePorts.add(map);
                }
                map = new HashMap();
            }
            
            // Lines without ': ' are ignored. The value is everything after the first ': ', so
            // "Device: en5" stores Device -> en5.
            int index = line.indexOf(": ");
            if (index >= 0)
            {
                map.put(line.substring(0, index), line.substring(index + 2));
            }
        }
        
        return hardwarePorts;
    }
    
    /**
     * Keeps only the ports whose Ethernet Address equals one of three fixed values, and copies
     * just the three keys that later methods read.
     */
    private List findConnectedBelcarraPorts() throws Exception
    {
        List belcarraList = new ArrayList();
        
        List hardwarePorts = getHardwarePorts();
        
        for (int i = 0; i < hardwarePorts.size(); i++)
        {
            Map map = (Map) hardwarePorts.get(i);
            
            boolean isBelcarraDriver = false;
            if ("02:00:00:00:01:01".equals(map.get("Ethernet Address")))
            {
                isBelcarraDriver = true;
            }
            else if ("02:00:00:01:ff:00".equals(map.get("Ethernet Address")))
            {
                isBelcarraDriver = true;
            }
            else if ("02:00:00:00:ff:00".equals(map.get("Ethernet Address")))
            {
                isBelcarraDriver = true;
            }
            
            if (isBelcarraDriver)
            {
                HashMap beclarraDeviceMap = new HashMap();
                String key = "Hardware Port";
                beclarraDeviceMap.put(key, map.get(key));
                key = "Device";
                beclarraDeviceMap.put(key, map.get(key));
                key = "Ethernet Address";
                beclarraDeviceMap.put(key, map.get(key));
                
                belcarraList.add(beclarraDeviceMap);
            }
        }
        
        return belcarraList;
    }
    
    /**
     * Replaces m_connectedBelcarraPorts with a fresh scan; the other public queries depend on this
     * call.
     */
    public boolean hasDevicesPluggedIn() throws Exception
    {
        m_connectedBelcarraPorts = findConnectedBelcarraPorts();
        if (m_connectedBelcarraPorts.size() > 0)
        {
            return true;
        }
        
        return false;
    }

    /**
     * True when a stored port has the first of the three fixed addresses; hasConfiguredDevices
     * then skips all service checks.
     */
    public boolean isBelcarraAlwaysInterface() throws Exception
    {
        if (m_connectedBelcarraPorts == null)
            return false;

        // We check if always interface belcarra exists
        for (int i = 0; i < m_connectedBelcarraPorts.size(); i++) {
            Map deviceInfo = (Map) m_connectedBelcarraPorts.get(i);

            if ("02:00:00:00:01:01".equals(deviceInfo.get("Ethernet Address"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pings only when a stored port has that same fixed address, and a null remoteIp falls back to
     * 169.254.1.2. Each such port triggers a test with a 2500 ms timeout; an exception from the
     * test counts as unreachable, while a failing host lookup propagates.
     */
    public boolean isRemoteReachable(String remoteIp) throws Exception
    {
        if (m_connectedBelcarraPorts == null)
            return false;

        String hostIp = (remoteIp != null) ? remoteIp : "169.254.1.2";

        // We check if always interface belcarra exists
        for (int i = 0; i < m_connectedBelcarraPorts.size(); i++) {
            Map deviceInfo = (Map) m_connectedBelcarraPorts.get(i);

            if ("02:00:00:00:01:01".equals(deviceInfo.get("Ethernet Address"))) {

                InetAddress remote = InetAddress.getByName(hostIp);
                try {
                    if (remote.isReachable(2500))
                        return true;
                } catch (Exception e) { LOGGER.debug("isRemoteReachable Not Reachable"); }
            }
        }
        return false;
    }
    
    /**
     * Returns the Device value of each stored port, in scan order; the list is empty before
     * hasDevicesPluggedIn.
     */
    public List getConnectedBelcarraDeviceNames()
    {
        List connectedBelcarraDeviceNames = new ArrayList();
        for (int i = 0; i < m_connectedBelcarraPorts.size(); i++)
        {
            Map deviceInfo = (Map) m_connectedBelcarraPorts.get(i);
            String deviceName = (String) deviceInfo.get("Device");
            connectedBelcarraDeviceNames.add(deviceName);
        }

        return connectedBelcarraDeviceNames;
    }
    
    /**
     * Returns the raw -getinfo text for one service; a non-zero exit of the tool surfaces as an
     * exception from ShellCommander.
     */
    private String getNetworkServiceInfo(String networkServiceName) throws Exception
    {
        if (commandName == null)
        {
            throw new Exception("Command(networksetup) not found by any means. Can not configure Belcarra driver automatically.");
        }
        
        String [] sudoCommand = {commandName, "-getinfo", networkServiceName};
        
        return ShellCommander.executeReturn(sudoCommand);
    }
    
    /**
     * Drops the first output line and keeps the rest as service names, with any leading '*' left
     * in place for simpleDetection.
     */
    private List getNetworkServicesNames() throws Exception
    {
        if (commandName == null)
        {
            throw new Exception("Command(networksetup) not found by any means. Can not configure Belcarra driver automatically.");
        }
        
        String [] sudoCommand = {commandName, "-listallnetworkservices"};
        
        String result = ShellCommander.executeReturn(sudoCommand);
        
        List lines = getLines(result);
        
        lines.remove(0);
        
        return lines;
    }
    
    /**
     *   Return
     *   1: Device configured as active network service
     *   2: Device configured as inactive network service
     *   3: Device not configured as network service
     * @param deviceInfo
     * @return
     * @throws Exception 
     */
    private int simpleDetection(Map deviceInfo) throws Exception
    {
        List configuredServices = getNetworkServicesNames();
        
        String hardwarePort = (String) deviceInfo.get("Hardware Port");
        if (configuredServices.contains(hardwarePort))
        {
            return CONFIGURED;
        }
        // Matching is on the whole name, so hardware port X counts as inactive only when the list
        // holds exactly "*X".
        if (configuredServices.contains("*" + hardwarePort))
        {
            return INACTIVE;
        }
        
        return REMOVED;
    }
    
    /**
     * Collects the Ethernet Address of every service whose name, after removing a leading '*',
     * contains Ethernet Adaptor, which is the naming configureDriver is given below. It runs
     * -getinfo once for each such service.
     */
    private List getListOfConnectedMacAddress() throws Exception
    {
        List macAddresses = new ArrayList();
        String macAddress;
        
        List configuredServices = getNetworkServicesNames();
        
        for (int i = 0; i < configuredServices.size(); i++)
        {
            String networkServiceName = (String) configuredServices.get(i);
            
            if (networkServiceName.indexOf('*') == 0)
            {
                networkServiceName = networkServiceName.substring(1);
            }
            if (networkServiceName != null && networkServiceName.contains("Ethernet Adaptor"))
            {
                LOGGER.info("getListOfConnectedMacAddress networkServiceName =" + networkServiceName);
                String result = getNetworkServiceInfo(networkServiceName);
                LOGGER.info("getListOfConnectedMacAddress result =" + result);
                
                List lines = getLines(result);
                
                for (int j = 0; j < lines.size(); j++)
                {
                    String line = (String) lines.get(j);
                    
                    if (line.indexOf("Ethernet Address: ") >= 0)
                    {
                        // Takes the text after the first ': ', so "Ethernet Address:
                        // 02:00:00:00:01:01" gives the full address despite the colons inside it.
                        macAddress = line.substring(line.indexOf(": ") + 2);
                        macAddresses.add(macAddress);
                    }
                }
            }
        }
        
        return macAddresses;
    }
    
    /**
     * Matches by address rather than by name as simpleDetection does, so a service named
     * differently from its hardware port still counts.
     */
    private boolean isDeviceConfiguredByGetInfo(Map deviceInfo) throws Exception
    {
        List macAddresses = getListOfConnectedMacAddress();
        
        String ethernetAddress = (String) deviceInfo.get("Ethernet Address");
        
        if (macAddresses.contains(ethernetAddress))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns true when at least one stored port ends up usable, and tries to repair the others
     * along the way.
     */
    public boolean hasConfiguredDevices() throws Exception
    {
        boolean configured = false;
        
        if (m_connectedBelcarraPorts.size() > 0)
        {
            // An always-interface port decides the result alone: true only if the default address
            // answers a ping.
            if (isBelcarraAlwaysInterface()) {
                return isRemoteReachable(null);
            }

            List configuredServices = getNetworkServicesNames();
            
            // Index 0 requires at least one listed service; when the name contains '*', its first
            // character is removed.
            String networkServiceName = (String) configuredServices.get(0);
            if (networkServiceName != null && networkServiceName.indexOf('*') >= 0)
            {
                networkServiceName = networkServiceName.substring(1);
            }
            
            boolean networksetupwork = true;
            String result = getNetworkServiceInfo(networkServiceName);
            
            // Output starting with "There is no ip info" sends every port to the name-only branch
            // below, which matches exactly by name and changes nothing.
            if (result != null && result.indexOf("There is no ip info") == 0) 
            {
                networksetupwork = false;
            } 
            
            for (int i = 0; i < m_connectedBelcarraPorts.size(); i++)
            {
                Map deviceInfo = (Map) m_connectedBelcarraPorts.get(i);
                
                String deviceName = (String) deviceInfo.get("Device"); 
                
                boolean configuredByInfo = isDeviceConfiguredByGetInfo(deviceInfo);
                
                if (networksetupwork)
                {
                    configuredByInfo = isDeviceConfiguredByGetInfo(deviceInfo);
                    
                    int detectionType = simpleDetection(deviceInfo);
                    
                    // A port found by address counts as configured unless its same-named service
                    // is disabled, in which case it is re-enabled. A port not found by address
                    // follows the name result: configured, re-enable, or create a new service.
                    if (configuredByInfo)
                    {
                        if (detectionType == INACTIVE)
                        {
                            String hardwarePort = (String) deviceInfo.get("Hardware Port");
                            boolean fixed = reactiveDriver(hardwarePort);

                            if (fixed)
                            {
                                configured = true;
                                System.err.println(deviceName + " IS FIXED");
                            }
                            else
                            {
                                System.err.println(deviceName + " IS NOT FIXED");
                            }
                            
                        }
                        else
                        {
                            configured = true;
                        }
                    }
                    else if (detectionType == CONFIGURED)
                    {
                        configured = true;
                    }
                    else if (detectionType == INACTIVE)
                    {
                        System.err.println(deviceName + " IS inactive");
                        String hardwarePort = (String) deviceInfo.get("Hardware Port");
                        boolean fixed = reactiveDriver(hardwarePort);
                        
                        if (fixed)
                        {
                            configured = true;
                            System.err.println(deviceName + " IS FIXED");
                        }
                        else
                        {
                            System.err.println(deviceName + " IS NOT FIXED");
                        }
                    }
                    else
                    {
                        System.err.println(deviceName + " IS missing");
                        // Device en5, for example, gives "Ethernet Adaptor (en5)", the form
                        // getListOfConnectedMacAddress searches for.
                        String newNetworkServiceName = "Ethernet Adaptor (" + deviceName + ")";
                        boolean fixed = configureDriver(deviceName, newNetworkServiceName);
                        if (fixed)
                        {
                            configured = true;
                            System.err.println(deviceName + " IS FIXED");
                        }
                        else
                        {
                            System.err.println(deviceName + " IS NOT FIXED");
                        }
                    }
                }
                else
                {
                    if (simpleDetection(deviceInfo) == CONFIGURED)
                    {
                        configured = true;
                    }
                    else
                    {
                        System.err.println(deviceName + " IS not configured");
                    }
                }
            }
        }
        
        LOGGER.debug("At least one of the Belcarra driver IS " + (configured?"":"NOT ") + "configured");
        
        return configured;
    }
    
    /**
     * Turns a service on by name, using the hardware port name that simpleDetection matched. A
     * non-zero exit returns false, but a missing tool path still throws.
     */
    public boolean reactiveDriver(String hardwarePort)  throws Exception
    {
        if (commandName == null)
        {
            throw new Exception("Command(networksetup) not found by any means. Can not configure Belcarra driver automatically.");
        }
        
        String [] sudoCommand = {commandName, "-setnetworkserviceenabled", hardwarePort, "on"};
        
        try
        {
            ShellCommander.execute(sudoCommand);
            
            LOGGER.debug("enabled to Belcarra");
            
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Creates a service with the given name on interface nic, with the same return and exception
     * rules as reactiveDriver.
     */
    public boolean configureDriver(String nic, String networkServiceName)  throws Exception
    {
        if (commandName == null)
        {
            throw new Exception("Command(networksetup) not found by any means. Can not configure Belcarra driver automatically.");
        }
        
        String [] sudoCommand = {commandName, OPTION_CREATE_NETWORK_SERVICE, networkServiceName, nic};
        
        try
        {
            ShellCommander.execute(sudoCommand);
            
            LOGGER.debug("create network service to Belcarra");
            
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * File name the constructor looks up in both directories.
     */
    private String getCommandName()
    {
        return "networksetup";
    }
}

/*
 * Finds a bundled networksetup helper when constructed, looks up the BSD name of a target USB
 * network interface from the system plist, and uses both to check for and create a network
 * service. If the helper is missing, the constructor only logs, so commandName stays null until
 * configureDriver throws. getNetworkInterfaceName fills and caches the nic field through
 * MacNetworkInterfaceConfig. networkServiceConfigured and isDevicePluggedIn are the only callers
 * of that lookup. configureDriver passes nic as its last argument, so one of the two checks must
 * run before it.
 */
package com.garnelix.harmony.cognac.mac.workaround;

import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class MacBelcarraConfigurator {
	
	private static final String DEFAULT_COMMAND_LOCATION = "/Applications/Logitech Harmony Remote Software.app/Contents/Support";
	private static final String OPTION_CREATE_NETWORK_SERVICE = "-createnetworkservice";
	private static final String BELCARRA_SERVICE_NAME = "HarmonyRemote";
	
	private static final String COMMAND_IFCONFIG = "/sbin/ifconfig";
	private static final String OPTION_LIST = "-l";
	
	private static final Logger LOGGER = 
		Logger.getLogger(MacBelcarraConfigurator.class);
	
	private String nic;
	private String commandName;
	private boolean configured;
	
	/**
	 * Picks the helper name from the OS version check and stores its canonical path, so later
	 * calls run an absolute path.
	 */
	public MacBelcarraConfigurator(){
		try{
			File commandFile = 
				new File(DEFAULT_COMMAND_LOCATION, getCommandName());
			if(commandFile.exists() || commandFile.exists()){
				commandName = commandFile.getCanonicalPath();
			}else{
				throw new Exception("Packed command file not found! - " 
						+ commandFile.getCanonicalPath());
			}
		}catch(Exception e){
			LOGGER.error("Failed to initialize Belcarra configurator: ", e);
		}
	}
	
	public void configureDriver()
			throws Exception{
		LOGGER.debug("Start Belcarra driver configure process");
		LOGGER.debug("About to execute networksetup command: " + commandName);
		if(commandName == null){
			throw new Exception("Command(networksetp) not found by any" +
					" means. Can not configure Belcarra driver automatically.");
		}
		// An argument array is passed to exec without a shell, so the helper path, which contains
		// spaces, stays a single argument.
		String[] sudoCommand = {
				commandName, OPTION_CREATE_NETWORK_SERVICE, 
				BELCARRA_SERVICE_NAME, nic
		};
		// Throws when the exit code is not zero, so the success log below is reached only on exit
		// 0.
		ShellCommander.execute(sudoCommand);
		LOGGER.debug("Belcarra driver configured successfully");
	}

	public boolean networkServiceConfigured() throws Exception {
		// A true result is cached for the life of this object. A false result re-scans the
		// interfaces on every call.
		if(!configured){
			//1, get belcarra nic name
			getNetworkInterfaceName();
			if (nic != null) {
				// 2, get system nic list
				Enumeration enumer = NetworkInterface.getNetworkInterfaces();
				NetworkInterface networkInterface = null;
				while (enumer.hasMoreElements()) {
					networkInterface = (NetworkInterface) enumer.nextElement();
					// 3, if belcarra nic exists, then configured
					if (nic.equals(networkInterface.getName())) {
						configured = true;
						break;
					}
				}
			}
		}
		LOGGER.debug("Belcarra driver IS " + (configured?"":"NOT ") + "configured");
		return configured;
	}
	
	public boolean isDevicePluggedIn() throws Exception{
		boolean pluggedIn = false;
		getNetworkInterfaceName();
		if (nic != null) {
			// 1, check if belcarra nic exists in system
			String[] command = { COMMAND_IFCONFIG,
					OPTION_LIST };
			String result = ShellCommander.executeReturn(command);
			// This is a plain substring test on the ifconfig -l output, so a name such as en1 also
			// matches inside en10.
			if (result != null && result.indexOf(nic) > -1) {
				pluggedIn = true;
			}
		}
		LOGGER.debug("USB LAN Device IS " + (pluggedIn?"":"NOT ") + "connected.");
		return pluggedIn;
	}
	
	private void getNetworkInterfaceName()
			throws Exception {
		// A null result is not cached, so the plist is read again on each call while no interface
		// matches.
		if (nic == null) {
			MacNetworkInterfaceConfig config = new MacNetworkInterfaceConfig();
			nic = config.getBecarraNic();
		}
	}
	
	private String getCommandName(){
		if(OSUtil.isLeopard()){
			return "networksetup-leopard";
		}else{
			return "networksetup-panther";
		}
	}
}

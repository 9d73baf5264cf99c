/*
 * Holds AppleScript sources for installing, checking, loading, unloading and removing a USB
 * network kernel extension and for inspecting network state, and hands them out as strings through
 * getter methods. Most scripts are fixed texts returned unchanged. The installer and
 * network-window scripts contain ${Name} placeholders, which are filled through packVar and
 * MessageTranslator texts before being returned. Most scripts end by assigning a text of the form
 * AppleScriptResult=true, false or abort to a variable, so their outcome comes back as that text.
 */
package com.garnelix.harmony.cognac.mac.workaround;

public class AppleScriptHelper {

	/**
	 * Regex-escaped because $ and { are regex metacharacters; used with VAR_POSTFIX so replaceAll
	 * matches the literal ${ ... } placeholder.
	 */
	public static final String VAR_PREFIX = "\\$\\{";
	public static final String VAR_POSTFIX = "\\}";
	
	/**
	 * Opens the package in ${PATH}, then polls through System Events once per second until no
	 * process named Installer is left. Finder then checks for the kext in
	 * /System/Library/Extensions. If the kext is present the outer loop exits; if not, a dialog
	 * offers two buttons. Button2 exits, and button1 runs the installer again. The outer loop also
	 * stops if the chosen button's text is exactly No, since that value lands in relaunch.
	 */
	private static final String APPLESCRIPT_USBLAN_DRIVER =
		"set relaunch to \"Yes\"\n" +
		"repeat until relaunch is \"No\"\n" +
		"do shell script \"open \\\"${PATH}/RemoteControlUsbKext.pkg\\\"\"\n" +
		"tell application \"System Events\"\n" +
		"set finished to false\n" +
		"repeat while finished is false\n" +
		"delay 1\n" +
		"set procs to the name of processes\n" +
		"set finished to (procs does not contain \"Installer\")\n" +
		"end repeat\n" +
		"end tell\n" +
		"tell application \"Finder\"\n" +
		"if item \"RemoteControl.USBLAN_usbpart.kext\" of folder \"Extensions\" of folder \"Library\" of folder \"System\" of startup disk exists then\n" +
		"exit repeat\n" +
		"else\n"+
		"set answer to display dialog \"${MessageUSBLanDialogDescription}\" buttons {\"${MessageUSBLanDialogButton1}\", \"${MessageUSBLanDialogButton2}\"} default button \"${MessageUSBLanDialogButton1}\"\n"+
		"set relaunch to button returned of answer\n" +
		"if relaunch is equal to \"${MessageUSBLanDialogButton2}\" then\n" +
		"exit repeat\n" +
		"end if\n" +
		"end if\n" +
		"end tell\n" +
		"end repeat";
	
	/**
	 * A missing kext yields abort rather than false, so callers see three possible outcomes only
	 * if they also handle abort.
	 */
	private static final String APPLESCRIPT_USBLAN_CHECK =
		"tell application \"Finder\"\n" +
		"if item \"RemoteControl.USBLAN_usbpart.kext\" of folder \"Extensions\" of folder \"Library\" of folder \"System\" of startup disk exists then\n" +
		"set scriptreturn to \"AppleScriptResult=true\"\n" +
		"else\n" +
		"set scriptreturn to \"AppleScriptResult=abort\"\n" +
		"end if\n" +
		"end tell";
	
	  /**
	   * The whole ifconfig output is searched with contains, so a match on any interface gives
	   * true.
	   */
	  private static final String COGNAC_ISCONNECTED =
	    "set ipResult to do shell script \"ifconfig\"\n" +
	    "if ipResult contains \"02:00:00:00:ff:00\" then\n" +
	    "set scriptret to \"AppleScriptResult=true\"\n" +
	    "else\n" +
	    "set scriptret to \"AppleScriptResult=false\"\n" +
	    "end if\n";
	    
	  /**
	   * The check uses substring matching on the full ifconfig output, the same way as
	   * COGNAC_ISCONNECTED, but looks for a fixed inet text instead.
	   */
	  private static final String COGNAC_ISCONFIGURED =
	    "set ipResult to do shell script \"ifconfig\"\n" +
	    "if ipResult contains \"inet 192.168.142.1\" then\n" +
	    "set scriptret to \"AppleScriptResult=true\"\n" +
	    "else\n" +
	    "set scriptret to \"AppleScriptResult=false\"\n" +
	    "end if\n";
	    
	    /**
	     * The window is addressed by its title, which is the ${MsgNetwork} placeholder filled in
	     * by getOpenNetworkWindowInSystemPreferences.
	     */
	    private static final String OPEN_NETWORK_WINDOW_OF_SYSTEM_PREFERENCES =
	    "tell application \"System Preferences\" to set current pane to pane \"com.apple.preference.network\"\n" +
	    "tell application \"System Events\" to tell process \"System Preferences\" to tell window \"${MsgNetwork}\"\n" +
	    "activate\n" +
	    "end tell\n";
	     
	    /**
	     * Only tests whether a process with that name exists; it says nothing about which pane or
	     * window is showing.
	     */
	    private static final String IS_SYSTEM_PREFERENCES_WINDOWS_OPENED =
	    "set isOpen to false\n" + 
	    "tell application \"System Events\" to set isOpen to exists (first process whose name is \"System Preferences\")\n" +
	    "if isOpen then\n" +
	    "set scriptret to \"AppleScriptResult=true\"\n" +
	    "else\n" +
	    "set scriptret to \"AppleScriptResult=false\"\n" +
	    "end if\n";
	    		    
	    /**
	     * The extensions folder is listed once, and each of the three kexts found in that listing
	     * is removed with administrator privileges. A failed removal only clears bresult, so later
	     * removals and the receipt cleanup still run. The receipt step removes every receipts
	     * entry starting with RemoteControl through the shell wildcard. The ignoring case block
	     * makes every contains test case-insensitive.
	     */
	    private static final String UNINSTALL_USBLAN_DRIVER =
	    "set driver1 to \"Belcarra.USBLAN_netpart.kext\"\n" +
	    "set driver2 to \"Belcarra.USBLAN_usbpart.kext\"\n" +
	    "set driver3 to \"RemoteControl.USBLAN_usbpart.kext\"\n" +
	    "set rctdriver to \"RemoteControl\"\n" +
	    
	    // remove kext    
	    "set extensionpath to \"/System/Library/Extensions/\"\n" +
	    "set receiptpath to \"/Library/Receipts/\"\n" +    
	    "set bresult to true\n" +
	    "set lsret to do shell script \"ls \" & extensionpath as string\n" +
	    "ignoring case\n" +
	    "if lsret contains driver1 then\n" +
	    "try\n" +
	    "do shell script \"sudo rm -r \" & extensionpath & driver1 with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    "if lsret contains driver2 then\n" +
	    "try\n" +
	    "do shell script \"sudo rm -r \" & extensionpath & driver2 with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    "if lsret contains driver3 then\n" +
	    "try\n" +
	    "do shell script \"sudo rm -r \" & extensionpath & driver3 with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    
	    // remove receipt
	    "set lsret to do shell script \"ls \" & receiptpath as string\n" +
	    "if lsret contains rctdriver then\n" +
	    "try\n" +
	    "do shell script \"sudo rm -r \" & receiptpath & rctdriver & \"*\" with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    "end ignoring\n" +
	    "if bresult then\n" +
	    "set scpret to \"AppleScriptResult=true\"\n" +
	    "else\n" +
	    "set scpret to \"AppleScriptResult=false\"\n" +
	    "end if\n";
	    
	    /**
	     * Nothing is loaded unless all three kexts appear in the extensions listing; otherwise the
	     * result is false. Driver3 is loaded first without checking kextstat, then driver2 and
	     * driver1, each only while bresult holds and only if the kextstat snapshot taken before
	     * any load lacks its bundle id. The major number from uname -r picks the path: for 7.9.0,
	     * awk prints 7, which is less than 8, so the nested PlugIns paths are used; for 10.8.0 it
	     * prints 10 and the plain names are used.
	     */
	    private static final String LOAD_USBLAN_DRIVER = 
	    "set driver1 to \"Belcarra.USBLAN_netpart.kext\"\n" +
	    "set driver2 to \"Belcarra.USBLAN_usbpart.kext\"\n" +
	    "set driver3 to \"RemoteControl.USBLAN_usbpart.kext\"\n" +
	    "set driver1_ext to \"Belcarra.USBLAN_netpart.kext/Contents/PlugIns/Belcarra.USBLAN_netpart.kext\"\n" +
	    "set driver2_ext to \"Belcarra.USBLAN_usbpart.kext/Contents/PlugIns/Belcarra.USBLAN_usbpart.kext\"\n" +
	    "set driver3_ext to \"RemoteControl.USBLAN_usbpart.kext/Contents/PlugIns/RemoteControl.USBLAN_usbpart.kext\"\n" +
    
	    "set drivername1 to \"com.belcarra.iokit.usblan_netpart\"\n" +
	    "set drivername2 to \"com.belcarra.iokit.usblan_usbpart\"\n" +
	    "set drivername3 to \"com.remotecontrol.usblan.usbpart\"\n" +
	    
	    "set extensionpath to \"/System/Library/Extensions/\"\n" +
	    
	    "set loadcmd to \"sudo kextload \"\n" +
	    "set statcmd to \"kextstat\"\n" +
	    
	    "set bresult to true\n" +
	    
	    "set driver1_name to driver1\n" +
	    "set driver2_name to driver2\n" +
	    "set driver3_name to driver3\n" +
    
	    "set osmajor to do shell script \"uname -r | awk -F. '{print $1}'\"\n" +
	    "if (osmajor as integer) is less than 8 then\n" +
	    "set driver1_name to driver1_ext\n" +
	    "set driver2_name to driver2_ext\n" +
	    "set driver3_name to driver3_ext\n" +
	    "end if\n" +
    
	    "ignoring case\n" +
	    
	    "set kextret to do shell script statcmd\n" +
	    "set lsret to do shell script \"ls \" & extensionpath as string\n" +
	    "if lsret contains driver1 and lsret contains driver2 and lsret contains driver3 then\n" +
	    "try\n" +
	    "do shell script loadcmd & extensionpath & driver3_name with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    
	    "if bresult and kextret does not contain drivername2 then\n" +
	    "try\n" +
	    "do shell script loadcmd & extensionpath & driver2_name with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    
	    "if bresult and kextret does not contain drivername1 then\n" +
	    "try\n" +
	    "do shell script loadcmd & extensionpath & driver1_name with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    
	    "else\n" +
	    "set bresult to false\n" +
	    "end if\n" +
	    
	    "end ignoring\n" + 
	    
	    "if bresult then\n" +
	    "set scpresult to \"AppleScriptResult=true\"\n" +
	    "else\n" +
	    "set scpresult to \"AppleScriptResult=false\"\n" +
	    "end if";
	    
	    /**
	     * Unloads in the reverse of load order: 3, then 2, then 1. Each step depends on a kextstat
	     * snapshot taken once at the start. After the first failure the later steps are skipped
	     * because each is guarded by bresult, unlike the uninstall script, which keeps going.
	     */
	    private static final String UNLOAD_USBLAN_DRIVER = 
	    "set driver1 to \"Belcarra.USBLAN_netpart.kext\"\n" +
	    "set driver2 to \"Belcarra.USBLAN_usbpart.kext\"\n" +
	    "set driver3 to \"RemoteControl.USBLAN_usbpart.kext\"\n" +
	    
	    "set drivername1 to \"com.belcarra.iokit.usblan_netpart\"\n" +
	    "set drivername2 to \"com.belcarra.iokit.usblan_usbpart\"\n" +
	    "set drivername3 to \"com.remotecontrol.usblan.usbpart\"\n" +
	    
	    "set extensionpath to \"/System/Library/Extensions/\"\n" +
	    
	    "set unloadcmd to \"sudo kextunload \"\n" +
	    "set bresult to true\n" +
	    "set statresult to do shell script \"kextstat\" as string\n" +
	    
	    "ignoring case\n" + 
	    "if statresult contains drivername3 then\n" +
	    "try\n" +
	    "do shell script unloadcmd & extensionpath & driver3 with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    
	    "if bresult and statresult contains drivername2 then\n" +
	    "try\n" +
	    "do shell script unloadcmd & extensionpath & driver2 with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    
	    "if bresult and statresult contains drivername1 then\n" +
	    "try\n" +
	    "do shell script unloadcmd & extensionpath & driver1 with administrator privileges\n" +
	    "on error number errnum\n" +
	    "set bresult to false\n" +
	    "end try\n" +
	    "end if\n" +
	    
	    "end ignoring\n" +
	    
	    "if bresult then\n" +
	    "set scpresult to \"AppleScriptResult=true\"\n" +
	    "else\n" +
	    "set scpresult to \"AppleScriptResult=false\"\n" +
	    "end if\n";		    
	    
	    /**
	     * Returns null when any of the three dialog texts is missing, so callers must check for
	     * null before running the script.
	     */
	    public String getLaunchUSBLanInstaller(String dir) {
	    	String result = null;
	    	
	    	String descVar = "MessageUSBLanDialogDescription";
	    	String btn1Var = "MessageUSBLanDialogButton1";
	    	String btn2Var = "MessageUSBLanDialogButton2";
	    	
	    	String descTxt = MessageTranslator.getInstance().getText(descVar);
	    	String btn1Txt = MessageTranslator.getInstance().getText(btn1Var);
	    	String btn2Txt = MessageTranslator.getInstance().getText(btn2Var);
	    	
	    	if((null != descTxt) && (null != btn1Txt) && (null != btn2Txt)){
	    		// PATH is filled first. For a dir of /Volumes/X, the shell line becomes open
	    		// "/Volumes/X/RemoteControlUsbKext.pkg". dir is placed inside the escaped quotes
	    		// without further quoting.
	    		result = APPLESCRIPT_USBLAN_DRIVER.replaceAll(packVar("PATH"), dir);
	    		
	    		result = result.replaceAll(packVar(descVar), descTxt);
	    		// replaceAll replaces every occurrence. Button1 appears both in the buttons list
	    		// and as the default button, and button2 appears in the list and in the exit
	    		// comparison, so all these spots get the same text.
	    		result = result.replaceAll(packVar(btn1Var), btn1Txt);
	    		result = result.replaceAll(packVar(btn2Var), btn2Txt);
	    	
	    	}
	    	return result;
	    }
	
	    /**
	     * For var PATH this returns the regex \$\{PATH\}, which matches the literal text ${PATH}
	     * in the script.
	     */
	    public String packVar(String var){
    	return new StringBuffer().append(VAR_PREFIX).append(var).append(VAR_POSTFIX).toString();
	    }
	    	    
	    /**
	     * The check result is read from the AppleScriptResult text the script assigns last.
	     */
	    public String getCheckUSBLan() {
	    	return APPLESCRIPT_USBLAN_CHECK;
	    }
	    
	    public String getIsCognacConnected() {
	    	return COGNAC_ISCONNECTED;
	    }
	
	    public String getIsCognacConfigured() {
	    	return COGNAC_ISCONFIGURED;
	    }
	    
	    /**
	     * MsgNetwork must equal the real window title, or the tell window block cannot find the
	     * window to activate.
	     */
	    public String getOpenNetworkWindowInSystemPreferences() {
	    	String result = OPEN_NETWORK_WINDOW_OF_SYSTEM_PREFERENCES;
	    	
	    	String var = "MsgNetwork";
	    	String txt = MessageTranslator.getInstance().getText(var);
	    	
	    	result = result.replaceAll(packVar(var), txt);
	    	return result;
	    }
	    
	    /**
	     * The result reflects only whether the process is running at the moment the script
	     * executes.
	     */
	    public String getIsSystemPreferencesWindowOpened() {
	    	return IS_SYSTEM_PREFERENCES_WINDOWS_OPENED;
	    }
	    
	    /**
	     * Returned as is. True only when every attempted removal succeeded; it is also true when
	     * nothing was present to remove.
	     */
	    public String getUninstallUSBLanDriver() {
	    	return UNINSTALL_USBLAN_DRIVER;
	    }
	    
	    /**
	     * Returned as is. Its last assignment yields true only if all three kexts were found and
	     * every kextload attempted succeeded.
	     */
	    public String getLoadUSBLanDriver() {
	    	return LOAD_USBLAN_DRIVER;
	    }
	    
	    /**
	     * Returned as is. It also yields true when none of the bundle ids appear in kextstat,
	     * since no unload is attempted then.
	     */
	    public String getUnloadUSBLanDriver() {
	    	return UNLOAD_USBLAN_DRIVER;
	    }

}

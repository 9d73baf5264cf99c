package com.garnelix.harmony.applescript;

import com.garnelix.harmony.util.OSUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * This class is used execute AppleScripts scripts on the Macintosh.
 * AppleScripts can also be launched from shell script files, but that is not within this class.
 * The purpose of this class is to use AppleScripts for a specific task.
 * AppleScripts can be run from command line, for example:
 * 
 * osascript -e ''tell application "System Events" to restart''
 * 
 *
 */
public class AppleScript 
{
	private static final String CLASS_NSAPPLICATION 	= "com.apple.cocoa.application.NSApplication";
	private static final String CLASS_NSAPPLEEVENTDESC 	= "com.apple.cocoa.foundation.NSAppleEventDescriptor";
	private static final String CLASS_NSAPPLESCRIPT 	= "com.apple.cocoa.foundation.NSAppleScript";
	private static final String CLASS_NSMUTABLEDICTIONARY = "com.apple.cocoa.foundation.NSMutableDictionary";
	
	private static final String METHOD_SHAREDAPPLICATION = "sharedApplication";
	private static final String METHOD_EXECUTE 			= "execute";
	private static final String METHOD_STRINGVALUE 		= "stringValue";
	
	private static final Logger LOGGER = Logger.getLogger(AppleScript.class);

    /**
     * The ignoring block lets the script go on without waiting for System Events to answer the
     * restart request.
     */
    private static final String RESTART_COMPUTER = "ignoring application responses\n" +
													"tell application \"System Events\"\n" +
													"restart\n" +
													"end tell\n" +
													"end ignoring\n";
	/**
	 * Execute the AppleScript through the Cocoa classes, loaded by reflection.
	 * @param script The AppleScript to execute.
	 * @return 	The string value of the script's result, "AppleScriptResult=none" if the
	 * 			script returned nothing, or an empty string when not on Mac OS X or on failure.
	 */
	public String execute(String script)
	{
        // Stays empty when not on Mac OS X, or when any step below throws, since every exception
        // is logged and swallowed.
        String result = "";
		if(OSUtil.isMacOsx()) {
            try 
			{
                // The Cocoa bridge classes are loaded by name at run time, so this class still
                // loads on platforms that lack them.
                ClassLoader loader = getClassLoader(); 
                
                LOGGER.debug("AppleScript ready to execute.");
               	Class nsApp = loader.loadClass(CLASS_NSAPPLICATION);
                
                Class[] types = new Class[] { };
                Object[] params = new Object[] { };
                // getDeclaredMethod finds only methods declared by that class itself, not
                // inherited ones, so each name must be looked up on its declaring class.
                Method method = nsApp.getDeclaredMethod(METHOD_SHAREDAPPLICATION, types);
                // Called only for its side effect; the returned application object is discarded.
                // For a static method the target argument is ignored.
                method.invoke(nsApp, params);

                Class nsAppleScript = loader.loadClass(CLASS_NSAPPLESCRIPT);
                types = new Class[] { String.class };
                Constructor ct = nsAppleScript.getConstructor(types);
                params = new Object[] { script };
                Object appleScipt = ct.newInstance(params);
                
                Class nsDic = loader.loadClass(CLASS_NSMUTABLEDICTIONARY);
                types = new Class[] { nsDic };
                // Passed to execute as its error argument; it is not read afterwards.
                Object errors = nsDic.newInstance();
                params = new Object[] { errors };
                LOGGER.debug("All AppleScript support classes loaded.");
                
                method = nsAppleScript.getDeclaredMethod(METHOD_EXECUTE, types);
                Object results = method.invoke(appleScipt, params);
				LOGGER.debug("AppleScript executed.");
                
                // A null result is reported with this marker string, which differs from the empty
                // string returned on failure.
                if (null != results)
				{
                    Class nsAppEvent = loader.loadClass(CLASS_NSAPPLEEVENTDESC);
                    types = new Class[]{ };
                    params = new Object[]{ };
                    method = nsAppEvent.getDeclaredMethod(METHOD_STRINGVALUE, types);
                	result = (String) method.invoke(results, params);
				}
                else 
					result = "AppleScriptResult=none";
               	LOGGER.debug("Script executed with result: " + result);
            }
            catch (ClassNotFoundException ce) {
                LOGGER.error("ClassNotFoundException. ", ce);
            }
            catch (SecurityException se) {
                LOGGER.error("SecurityException. ", se);
            }
            catch (NoSuchMethodException ne) {  
                LOGGER.error("NoSuchMethodException. ", ne);
            }
            catch (IllegalArgumentException ie) {
                LOGGER.error("IllegalArgumentException. ", ie);
            }
            catch (IllegalAccessException ia) {
                LOGGER.error("IllegalAccessException. ", ia);
            }
            catch (InvocationTargetException ite) {
                LOGGER.error("InvocationTargetException. ", ite);
            }
            catch (Exception e) {
                LOGGER.error("Exception. ", e);
            }
         }
         return result;
	}
	
    public void restartComputer()
    {
        LOGGER.debug("restartComputer: restart");
        execute(RESTART_COMPUTER);
    }
    
    /**
     * Falls back to the system class loader when the class reports a null loader, as classes from
     * the bootstrap loader do.
     */
    private ClassLoader getClassLoader() 
	{
		ClassLoader loader = AppleScript.class.getClassLoader();
		
		if (null == loader)
		{
			loader = ClassLoader.getSystemClassLoader();
		}
		LOGGER.debug("ClassLoader: " + AppleScript.class.getClassLoader().getClass().getName());
		return loader;
	}

	/**
	 * @return the restart computer script
	 */
	public String getRestartComputer()
	{
		return RESTART_COMPUTER;
	}
	
}

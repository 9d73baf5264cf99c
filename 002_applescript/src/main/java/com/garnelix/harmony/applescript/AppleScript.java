/*
 * Runs AppleScript source on Mac OS X by reaching the Cocoa-Java bridge classes only through
 * reflection, so this class compiles and loads without them. Execute sets up the shared
 * NSApplication, builds an NSAppleScript from the text, runs it with a fresh mutable dictionary as
 * the error argument, and turns any returned descriptor into a string. On other systems, or when a
 * step throws an exception, the exception is logged and an empty string comes back. A restart
 * script is held as a constant that can be run or read back.
 */
package com.garnelix.harmony.applescript;

import com.garnelix.harmony.util.OSUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class AppleScript {
  private static final String CLASS_NSAPPLICATION              = "com.apple.cocoa.application.NSApplication";
  
  private static final String CLASS_NSAPPLEEVENTDESC           = "com.apple.cocoa.foundation.NSAppleEventDescriptor";
  
  private static final String CLASS_NSAPPLESCRIPT              = "com.apple.cocoa.foundation.NSAppleScript";
  
  private static final String CLASS_NSMUTABLEDICTIONARY        = "com.apple.cocoa.foundation.NSMutableDictionary";
  
  private static final String METHOD_SHAREDAPPLICATION         = "sharedApplication";
  
  private static final String METHOD_EXECUTE                   = "execute";
  
  private static final String METHOD_STRINGVALUE               = "stringValue";
  
  /**
   * The logger's class comes from the lazy appleScriptClass cache; since that field has no
   * initializer, the value stored here during static setup is not reset when the later declaration
   * is reached.
   */
  private static final Logger LOGGER                           = Logger.getLogger(AppleScript.appleScriptClass == null ? (AppleScript.appleScriptClass = classForName("com.garnelix.harmony.applescript.AppleScript")) : AppleScript.appleScriptClass);
  
  /**
   * The ignoring block lets the restart be sent to System Events without waiting for a reply.
   */
  private static final String RESTART_COMPUTER                 = "ignoring application responses" + "\n"
                                                                   + "tell application \"System Events\"" + "\n"
                                                                   + "restart" + "\n" + "end tell" + "\n"
                                                                   + "end ignoring" + "\n";
  
  public AppleScript() {
  }
  
  /**
   * Returns an empty string off Mac OS X or after a caught exception, the marker
   * AppleScriptResult=none when the script yields null, and otherwise the descriptor's string
   * value.
   */
  public String execute(String script) {
    String result = "";
    
    if (OSUtil.isMacOsx()) {
      try {
        ClassLoader loader = getClassLoader();
        
        LOGGER.debug("AppleScript ready to execute.");
        Class nsApp = loader.loadClass(CLASS_NSAPPLICATION);
        
        Class[] types = new Class[] {};
        Object[] params = new Object[] {};
        Method method = nsApp.getDeclaredMethod(METHOD_SHAREDAPPLICATION, types);
        // The target argument is ignored for this static method; the return value is discarded, so
        // the call is made only for its side effect on the shared application.
        method.invoke(nsApp, params);
        
        Class nsAppleScript = loader.loadClass(CLASS_NSAPPLESCRIPT);
        // The constructor is found by its exact parameter list, here a single String.
        types = new Class[] { AppleScript.stringClass == null ? (AppleScript.stringClass = classForName("java.lang.String")) : AppleScript.stringClass };
        Constructor constructor = nsAppleScript.getConstructor(types);
        params = new Object[] { script };
        Object appleScipt = constructor.newInstance(params);
        
        Class nsDic = loader.loadClass(CLASS_NSMUTABLEDICTIONARY);
        types = new Class[] { nsDic };
        Object errors = nsDic.newInstance();
        params = new Object[] { errors };
        LOGGER.debug("All AppleScript support classes loaded.");
        
        // getDeclaredMethod matches parameter types exactly, so execute is found only if its
        // declared parameter is NSMutableDictionary itself.
        method = nsAppleScript.getDeclaredMethod(METHOD_EXECUTE, types);
        Object results = method.invoke(appleScipt, params);
        LOGGER.debug("AppleScript executed.");
        
        if (null != results) {
          Class nsAppEvent = loader.loadClass(CLASS_NSAPPLEEVENTDESC);
          types = new Class[] {};
          params = new Object[] {};
          method = nsAppEvent.getDeclaredMethod(METHOD_STRINGVALUE, types);
          result = (String)method.invoke(results, params);
        } else {
          result = "AppleScriptResult=none";
        }
        
        LOGGER.debug("Script executed with result: " + result);
      } catch (ClassNotFoundException cnfe) {
        LOGGER.error("ClassNotFoundException. ", cnfe);
      } catch (SecurityException se) {
        LOGGER.error("SecurityException. ", se);
      } catch (NoSuchMethodException nsme) {
        LOGGER.error("NoSuchMethodException. ", nsme);
      } catch (IllegalArgumentException iae) {
        LOGGER.error("IllegalArgumentException. ", iae);
      } catch (IllegalAccessException iae) {
        LOGGER.error("IllegalAccessException. ", iae);
      } catch (InvocationTargetException ite) {
        LOGGER.error("InvocationTargetException. ", ite);
      } catch (Exception ex) {
        LOGGER.error("Exception. ", ex);
      }
    }
    return result;
  }
  
  public void restartComputer() {
    LOGGER.debug("restartComputer: restart");
    // The returned string is dropped, so a failed restart shows only in the log.
    execute(RESTART_COMPUTER);
  }
  
  private ClassLoader getClassLoader() {
    ClassLoader loader = (appleScriptClass == null ? (appleScriptClass = classForName("com.garnelix.harmony.applescript.AppleScript")) : appleScriptClass).getClassLoader();
    // getClassLoader returns null for classes loaded by the bootstrap loader, so the system loader
    // is used instead.
    if (null == loader) {
      loader = ClassLoader.getSystemClassLoader();
    }
    LOGGER.debug("ClassLoader: " + (appleScriptClass == null ? (appleScriptClass = classForName("com.garnelix.harmony.applescript.AppleScript")) : appleScriptClass).getClassLoader().getClass().getName());
    return loader;
  }
  
  public String getRestartComputer() {
    return RESTART_COMPUTER;
  }
  
  // Looks up a class by name; a missing class surfaces as NoClassDefFoundError
  static Class classForName(String x0) {
    try {
      return Class.forName(x0);
    } catch (ClassNotFoundException x1) {
      // Turns the checked exception into an error with the original as its cause, so the lazy
      // cache expressions can call this without a try block.
      throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(x1);
    }
  }
  
  // Cached class lookups, filled lazily
  static Class appleScriptClass;
  /**
   * Cached String class used to look up the NSAppleScript constructor.
   */
  static Class stringClass;
}

/*
 * Applies a log4j properties file only when it exists at the given path; otherwise the current
 * log4j setup stays unchanged.
 */
package com.garnelix.harmony.util;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

public class LoggingUtil {

    public final static String CLIENT_LOG4J_RELATIVE_PATH =  ".." + File.separator + "browserclientv6" + File.separator + "log4j.properties";
	
	public static void configure(String relativePath) {
		
		File log4jFile = new File(relativePath);
		if (log4jFile.exists()) {
			PropertyConfigurator.configure(relativePath);
		}
	}
    
}

package com.garnelix.harmony.updater;

/**
 * This interface offers constant definitions which used by updater.
 * */
public interface IUpdaterConstant {
	
	//file name of the download cache configuration.
	public static final String PATCH_CONFIG_FILE_NAME	=	"download.xml";
	
	//default folder name for patch folder.
	public static final String CONFIG_DEFAULT_FOLDER_NAME	=	"remotecontrol";
	
	//system property of the temporary folder
	public static final String SYSTEM_TEMP_FOLDER	=	"java.io.tmpdir";
	
	//file name of the client start configuration
	public static final String CONFIG_CLIENT_START	=	"configuration.cfg";
	
	//name of the shared common files area
	public static final String COMMON_FILES_SHARED		=	"Remote Control Software Shared";

}

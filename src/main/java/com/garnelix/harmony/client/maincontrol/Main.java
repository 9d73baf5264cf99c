package com.garnelix.harmony.client.maincontrol;

import com.apple.eawt.Application;
import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.operation.ClientOperationFactory;
import com.garnelix.harmony.client.web.DynamicWebHostService;
import com.garnelix.harmony.common.operation.IOperationFactory;
import com.garnelix.harmony.common.operation.OperationManager;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.UnitManager;
import com.garnelix.harmony.common.web.cookie.ASPCookieService;
import com.garnelix.harmony.oemdata.commands.CommandParser;
import com.garnelix.harmony.oemdata.commands.MainCommand;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.OSService;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.PackagePath;
import com.garnelix.harmony.util.language.LanguageUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Entry point. Sets up logging, look and feel, locale and services, then either becomes the
 * running instance for a skin or hands the command line to that instance.
 */
public class Main extends MainCommand
{
	private static final Logger LOGGER = Logger.getLogger(Main.class);
	
	public Main(String i_url)
	{		
		// Makes java.net connections use the operating system's proxy settings.
		System.setProperty("java.net.useSystemProxies", "true");
		
		// Only checked when assertions are enabled with -ea.
		assert !SwingUtilities.isEventDispatchThread();
	}


	/**
	 * A look and feel that fails to load is only logged, and Swing keeps its default one.
	 */
	private static void initializeLookAndFeel()
	{		
		try
		{
			String pNativeLookAndFeel = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel( pNativeLookAndFeel );
			
			// Remove the default About menu item defined by Apple for Mac
			if (OSUtil.isMacOsx()) 
			{
				// com.apple.eawt exists only on macOS runtimes, so it is touched only after the OS
				// check.
				Application app = new Application();
			    if (app.isAboutMenuItemPresent()) 
			    	app.removeAboutMenuItem();
			}
		}
		catch (ClassNotFoundException e)
		{
			// Could not set the look and feel.  It is OK, the default one will be used
			LOGGER.info("Main: " + e.toString());
		}
		catch (InstantiationException e)
		{
			LOGGER.info("Main: " + e.toString());
		}
		catch (IllegalAccessException e)
		{
			LOGGER.info("Main: " + e.toString());
		}
		catch (UnsupportedLookAndFeelException e)
		{
			LOGGER.info("Main: " + e.toString());
		}
	}
	
	/**
	 * Runs each command line, whether it comes from this process's arguments, from a command file
	 * or from ServerThread.
	 */
	public static class CommandHandler implements ICommandHandler
	{
		private MainControl mMainControl;
		/**
		 * Created lazily, so commands such as stop or the version and vendor queries finish
		 * without creating a MainControl.
		 */
		public MainControl getMainControl()
		{
			if (mMainControl == null)
			{
				
				if (OSUtil.isMacOsx())
				{
					// On macOS the MacMainControl subclass is used. Both variants get a fresh
					// UnitManager and operation factory.
					mMainControl = new MacMainControl(new OperationManager(createUnitManager(), createOperationFactory(), true));
				}
				else
				{
				
				mMainControl = new MainControl(new OperationManager(createUnitManager(), createOperationFactory(), true));
				}
			}
			return mMainControl;	
		}		
		
		/**
		 * Creates the UnitManager for the application.
		 */
		protected UnitManager createUnitManager()
		{
			return new UnitManager();
		}
		
		/**
		 * Creates the operation factory for the application.
		 */
		protected IOperationFactory createOperationFactory()
		{
			return new ClientOperationFactory();
		}
		
		/**
		 * Synchronized because command lines can come from several threads at once. Returning
		 * false tells CommandProcessor to release the lock and terminate. Invalid arguments return
		 * true so that an instance that is already running keeps going.
		 */
		public synchronized boolean runCommand(String[] args)
		{
			// Parse the command line to extract all the parameter the application run over
			// If the arguments are invalid, display the message to standard output
			CommandParser parser = null;
			try
			{
				parser=new CommandParser(args);
			}
			catch(Exception e)
			{
				System.out.println("Error: " + e.getMessage());
				LOGGER.warn(e.getMessage());
				return true;
			}
			
			
			ISkinService skinService = 
				(ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
			// The default locale may have been changed in main, so the skin texts are reloaded for
			// it.
			skinService.reloadLocale(Locale.getDefault());
		
			String url = ClientProperties.getDefaultUrl();
			if (parser.url() != null)
				url = parser.url();
			
			// Get skin
			Skin skin = Skin.GENERIC_SKIN;
			if(parser.vendor() != null)
			{
				skin = new Skin(parser.vendor());
			}
			
			// A patched start, or a launchbrowser.cmd marker file, forces the browser to open even
			// when it was not requested.
			if (ClientProperties.isRunInPatcherMode() || isLaunchBrowserDetected())
			{
				System.out.println("Launch the application with browser open due to just being patched");
				LOGGER.info("Launch the application with browser open due to being patched");
				parser.setLaunchBrowser(true);
			}
			
			// Log the input arguments
			for(int i = 0; i < args.length; i ++) 
			{      
				LOGGER.info("Input arguments:");
				LOGGER.info(args[i]);
			}
			
			// Remove the sign-on info when Save Authentication Info is turned off.
		    PreferenceHolder preferences = new PreferenceHolder(skin.getFolderName());			    
		    // When authentication saving is off, the stored user id, password and domain are
		    // cleared on every command.
		    preferences.load();
			if (!preferences.isSaveAuthenticationSetting())
			{
				preferences.setUserId("");
				preferences.setPassword("");
				preferences.setDomainName("");
				preferences.save();
			}
			
			if (parser.hasStop()) 
			{				
				// Stop returns before any UI is created.
				return false;
			}
			else
			{
				if (parser.hasLaunchBrowser())
				{
					MainControl mainControl = getMainControl();
					mainControl.showTrayMenu(skin);
					mainControl.showBrowser(skin, url);
				}
				else
				{
					if (parser.pathToHarmonyFile() != null)
					{
						MainControl mainControl = getMainControl();
						mainControl.showTrayMenu(skin);									
						mainControl.refreshUSBConnection();
						// This is the only branch whose result can be false. handleFile returns
						// false for a name without a dot or with an unknown extension, and that
						// makes a first instance exit.
						return mainControl.handleFile(skin, parser.pathToHarmonyFile());
					}
					else if (parser.pathToLearnIRFile() != null) 
					{
						// Invisible handle without any UI
						getMainControl().handleFileWithoutUI(skin, parser.pathToLearnIRFile());				
					}
					else if (parser.hasLearnIRStop())
					{
						getMainControl().stopLearningIr(skin);
					}
					else if (parser.pathToFWUpgradeFile() != null)
					{
						System.out.println("UpgradeFW operation starts");
						getMainControl().handleFileWithoutUI(skin, parser.pathToFWUpgradeFile());
					}
					else if (parser.pathToConfigUpdateFile() != null)
					{
						System.out.println("Config update operation starts");
						getMainControl().handleFileWithoutUI(skin, parser.pathToConfigUpdateFile());
					}					
					else if (parser.apiCommand() != null)
					{
						System.out.println("API command: " + ByteUtil.getHexStringFromBytes(parser.apiCommand()," "));
						MainControl mainControl = getMainControl();
						mainControl.showTrayMenu(skin);
						mainControl.executeRemoteAPICommand(skin, parser.apiCommand());
					}
					else if (parser.hasQueryVersion())
					{
						System.out.println("Version: " + ClientSoftware.getVersionAsString());
					}
					else if (parser.hasQueryVendor())
					{
						if (skin != null)
							System.out.println("Vendor: " + skin.getSkinName());
						else
							System.out.println("Vendor: " + "not specified");
					}
					else
					{
						MainControl mainControl = getMainControl();
						mainControl.showTrayMenu(skin);
					}
				}
			}
			return true;
		}

		public void terminateApp()
		{
			MainControl mainControl = getMainControl();
    		mainControl.terminateApplication(null);			
		}

		// Consumes the launchbrowser.cmd marker file if it is present
		private boolean isLaunchBrowserDetected()
		{
			File folder = new PackagePath().getLibraryFolder();			
	        File file = new File(folder,"launchbrowser.cmd");	        
	        
	        if (file.exists())
	        {	        	
	        	file.delete();	
	        	return true;
	        	
	        }
	        return false;
		}	
	}
	
	/**
	 * Builds the lock file path <app data>/<folder>/Monitor/<folder>Lock. For a skin folder "X"
	 * this gives .../X/Monitor/XLock, so each skin has its own running instance.
	 */
	private static void runCommands(String[] args, Skin skin)
	{
		ISkinService skinService = 
			(ISkinService) ServiceManager.getInstance().getService(ISkinService.class);
		IMessageTranslatorService messageTranslator = 
			skinService.getMessageTranslatorService(skin);
		
		int port = messageTranslator.getPort();
		LOGGER.info("Port : " + port);
		
		File monitorFolder = null;		
	    String folderName = skin.getFolderName();
	    String userFolder = null;
	    
		try
		{
			userFolder = OSService.getSpecialFolder(OSService.APP_DATA);				
		}
		catch (Exception e)
		{
			LOGGER.error("Fail to locate the folder to transfer command",e);
			// If the app data folder cannot be found, the user's home folder is used instead.
			userFolder = System.getProperty("user.home");
		}
	
		File userFile = new File(userFolder);
		// When userFolder does not exist, monitorFolder stays null and the lock file name is
		// resolved against the working directory.
		if (userFile.exists())
		{
		    File prefFolder = new File(userFolder + File.separator + folderName);
			if (!prefFolder.exists())
			{    
				prefFolder.mkdir();					
			}
			monitorFolder = new File(userFolder + File.separator + folderName + File.separator + "Monitor");
			if (!monitorFolder.exists())
			{    
				monitorFolder.mkdir();					
			}		
		}
		// getCanonicalPath gives CommandProcessor an absolute path, so getParent and getParentFile
		// point at the monitor folder.
		File lockFile = new File(monitorFolder,folderName + "Lock");
		try 
		{
			runCommands(args,lockFile.getCanonicalPath(), port);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * A port of -1 means the skin has no socket channel. The server thread is started before the
	 * lock check, in every process that has a port.
	 */
	private static void runCommands(String[] args, String fileName, int port)
	{
		assert !SwingUtilities.isEventDispatchThread();
		CommandHandler handler = new CommandHandler();
		// command lines also come on the skin's port (FileExtensionHandler)
		if (port != -1)
			new ServerThread(port, handler).start();
		CommandProcessor processor = new CommandProcessor(fileName);
		processor.executeCommand(handler, args);
	}

	public static void main(String[] args)
	{
		// A JavaFX property. It only takes effect when set before JavaFX starts.
		System.setProperty("prism.allowhidpi","false");
		
		// Load the log4j configuration file ONLY it exists
		if(new File("log4j.properties").exists())
		{
			// log4j is configured only when log4j.properties is in the working directory.
			PropertyConfigurator.configure("log4j.properties");
		}

		initializeLookAndFeel();
		
		// Parse the command line to extract all the parameter the application run over
		// If the arguments are invalid, display the message to standard output
		CommandParser parser = null;
		try
		{
			// Invalid arguments end the process before any service is registered or any lock is
			// taken.
			parser=new CommandParser(args);
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
			LOGGER.warn(e.toString());
			return;
		}
		
		// Get skin
		Skin skin = Skin.GENERIC_SKIN;
		if (parser.vendor() != null)
		{
			skin = new Skin(parser.vendor()); 
		}
		
		// Register the skin service before we execute any command
		SkinServiceImp skinServiceImp = null;
		// Stop without a vendor loads every known skin so that the stop can reach each running
		// instance. Any other command registers only the skin it names.
		if (parser.hasStop() && Skin.GENERIC_SKIN.equals(skin)) // Stop: reads and sets all skins.
		{
			skinServiceImp = new SkinServiceImp(true);
			skinServiceImp.readSkins();
			// the generic skin has no preferences node to be read from
			skinServiceImp.addSkin(Skin.GENERIC_SKIN);
		}
		else // otherwise, sets skin given but doesn't read the rest
		{
			skinServiceImp = new SkinServiceImp();
		}
		ServiceManager.getInstance().registerService(skinServiceImp);
		
		
		String locale = null;
		// Set Locale
		PreferenceHolder prefs = new PreferenceHolder(skin.getFolderName());		
		prefs.load();
		
		if (parser.language() != null)
		{
			// A given language is saved in the preferences, so later launches without one use it
			// too.
			locale = LanguageUtil.getLangIDIn2Chars(parser.language());
			
			// Save the two characters to the prefs			
			if(null != locale)
			{
				prefs.setDefaultLanguage(locale);			
				prefs.save();
			}																
		}	
		else// outside of mac, use the language saved in the preferences.
		{
			// On macOS, when no language argument is given, the JVM's default locale is kept.
			if (!OSUtil.isMacOsx())
			locale = prefs.getDefaultLanguage();				
		}
		
		// Set the new default locale if locale is specified
		if ( (null != locale) &&  (!"".equals(locale)) ) 
		{              
			 Locale.setDefault( new Locale(locale));  
		}
		
		// Register the service before we execute any command
		ASPCookieService cookieService = new ASPCookieService();
		ServiceManager.getInstance().registerService(cookieService);

		DynamicWebHostService webHostService = new DynamicWebHostService();
		ServiceManager.getInstance().registerService(webHostService);

		// Stop mode transfers the command line to the instances of all skins
		if( parser.hasStop() && Skin.GENERIC_SKIN.equals(skin) )	
		{
			// Each skin has its own lock file, so the stop command goes to every skin's instance
			// in turn.
			for(Object aSkin : skinServiceImp.getAllSkins())
			{
				runCommands(args, (Skin)aSkin);			
			}
		}
		// Run commands
		else
		{
			runCommands(args, skin);
		}
	}
}

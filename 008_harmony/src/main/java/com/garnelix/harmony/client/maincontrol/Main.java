package com.garnelix.harmony.client.maincontrol;

import com.apple.eawt.Application;
import com.garnelix.harmony.client.common.ClientLanguages;
import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.operation.ClientOperationFactory;
import com.garnelix.harmony.client.web.DynamicWebHostService;
import com.garnelix.harmony.common.operation.IOperationFactory;
import com.garnelix.harmony.common.operation.OperationManager;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.unit.UnitManager;
import com.garnelix.harmony.common.web.cookie.ASPCookieService;
import com.garnelix.harmony.oemdata.commands.MainCommand;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;
import com.garnelix.harmony.util.OSUtil;
import com.garnelix.harmony.util.file.PackagePath;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Entry point. The launch that takes the skin's lock file owns the running client; any later
 * launch only forwards its arguments to it.
 */
public class Main extends MainCommand {

	private static final Logger LOGGER = Logger.getLogger( Main.class);
	
	/**
	 * Constructor that accepts a command line.
	 */
	public Main (String i_url)
	{
		// Construction and command processing must stay off the Swing event thread.
		assert( !SwingUtilities.isEventDispatchThread());
	}
	
	private static void initializeLookAndFeel () {
		
		try {
			String pNativeLookAndFeel = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel( pNativeLookAndFeel);
            
            if( OSUtil.isMacOsx()) {
            	//	If we don't remove the item we will have two abouts eventually on the Mac
                Application app = new Application();
                if ( app.isAboutMenuItemPresent()) {
                    app.removeAboutMenuItem();
                }
			}
		} catch( java.lang.ClassNotFoundException e) {
			LOGGER.info( "Main: " + e.toString());
		} catch( java.lang.InstantiationException e) {
			LOGGER.info( "Main: " + e.toString());
		} catch( java.lang.IllegalAccessException e) {
			LOGGER.info( "Main: " + e.toString());
		} catch( UnsupportedLookAndFeelException e) {
			LOGGER.info( "Main: " + e.toString());
		}
	}
	
	/**
	 * The main method for the MainControl so we can do all of our initialization.
	 * Reads the vendor, language and stop arguments, then runs the commands for the
	 * selected skin, or for every skin when stopping the generic one.
	 * @param args the command line arguments
	 */
	public static void main ( String[] args)
	{
		final String VENDOR_ARGUMENT = "/vendor";
		File testFile = new File( "log4j.properties");
		if ( testFile.exists())
			PropertyConfigurator.configure( "log4j.properties");
	
		
		//	Set the look and feel
		initializeLookAndFeel();
		
		Skin skin = Skin.GENERIC_SKIN;
		boolean stop = false;
		String lang = "";
		
		//	We are going to do piecemeal for now until we get some across the board setup
		//	for the arguments.
		for ( final Iterator<String> it = Arrays.asList( args).iterator(); it.hasNext();)
		{
			String argument = (String) it.next();
			// Arguments are lowercased before matching, so vendor and language values are
			// lowercase. One separator character after the key is skipped, e.g. "/vendor:acme"
			// gives "acme".
			argument = argument.toLowerCase();
			if (argument.startsWith( VENDOR_ARGUMENT))
			{
				//	If there is something past the vendor argument, then we need to
				//	get rid of it and save the skin data.
				if ( argument.length() >= (VENDOR_ARGUMENT.length() + 1)) {
					//	We will compute the next part of the vendor configuration.
					String vendor = argument.substring(VENDOR_ARGUMENT.length() + 1);
					vendor = vendor.toLowerCase();
					skin = new Skin(vendor);
				}
			} else if (argument.toLowerCase().startsWith("/lang"))
			{
				if ( argument.length() >= ("/lang".length() + 1))
				{
					//	Take the language identifier that follows the argument.
					lang = argument.substring("/lang".length()+1);
				}
			} else if (argument.equalsIgnoreCase("/stop"))
			{
				stop = true;
			}
		}
		
		SkinServiceImp skinServiceImp;
		// Stopping without a vendor means stopping every skin, so all skins are read here and each
		// gets the commands below.
		if (stop && Skin.GENERIC_SKIN.equals(skin))
		{
			skinServiceImp = new SkinServiceImp(true);
			skinServiceImp.readSkins();
		} else
		{
			skinServiceImp = new SkinServiceImp();
		}
		
		ServiceManager.getInstance().registerService( skinServiceImp);
		
		String locale = null;
		
		// Preferences are kept per skin name.
		PreferenceHolder prefs = new PreferenceHolder(skin.getSkinName());

		prefs.load();
		// An explicit /lang wins and is saved for later launches; otherwise the saved language is
		// used, except on the Mac.
		if (!"".equals( lang))
		{
			locale = ClientLanguages.translateLanguageID(lang);

			//	If we updated our language, then we will save our state. This is so that
			//	future context menu operations refer to this same language
			
			if (null != locale)
			{
				prefs.setDefaultLanguage(locale);
				prefs.save();
			}
			
		
		} else if (!OSUtil.isMacOsx())
		{
			locale = prefs.getDefaultLanguage();
		}
		
		//	If we had a language, then we need to set it. Otherwise, there is a default.
		if ( null != locale && !"".equals(locale))
		{
			// The default locale must be set before commands run, since runCommand reloads skin
			// text from Locale.getDefault().
			Locale.setDefault(new Locale(locale));
		}
		
		//	Register the cookie service.
		ASPCookieService cookieService = new ASPCookieService();
		ServiceManager.getInstance().registerService( cookieService);

		DynamicWebHostService webHostService = new DynamicWebHostService( );
		ServiceManager.getInstance().registerService( webHostService);
		
		// Same condition as above: one command run per known skin.
		if (stop && Skin.GENERIC_SKIN.equals(skin))
		{
			//	We will call this for each of the skins.
			for (final Iterator<Skin> it = skinServiceImp.getAllSkins().iterator(); it.hasNext();)
			{
				Skin currentSkin = (Skin)it.next();
				runCommands(args, currentSkin);
			}
		} else
		{	
			runCommands(args, skin);
		}
	}
	
	private static void runCommands(String args[], Skin skin)
	{
		//	Get the port we are going to run on and set up the lock file
		ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService( ISkinService.class);
		IMessageTranslatorService messageTranslator = skinService.getMessageTranslatorService(skin);
		
		int port = messageTranslator.getPort();
		System.out.println("Port : " + port);
		
		File monitorFolder = null;
		String folderName = skin.getFolderName();
		String userFolder = System.getProperty( "user.home");
		File userFile = new File( userFolder);
		// If the home folder does not exist, monitorFolder stays null and the lock file is
		// resolved against the working directory.
		if ( userFile.exists())
		{
			File prefFolder = new File( userFolder + File.separator + folderName);
			if ( !prefFolder.exists())
			{
				prefFolder.mkdir();
			}
			
			monitorFolder = new File( userFolder + File.separator + folderName + File.separator + "Monitor");
			if ( !monitorFolder.exists())
			{
				monitorFolder.mkdir();
			}
		}
		
		File lockFile = new File( monitorFolder, folderName + "Lock");
		
		//	Now that we got our lock file, let's start it up.
		try {
			// The canonical path makes every launch for the same skin name the same lock file.
			runCommands( args, lockFile.getCanonicalPath());
		} catch( IOException e ) {
			e.printStackTrace();
		}
		
	}
	
	private static void runCommands (String[] args, String fileName)
	{
		assert( !SwingUtilities.isEventDispatchThread());
		
		//	This is the handler that is connected to the MainControl
		CommandHandler handler = new CommandHandler();
		
		//	This is the processor that receives the command line. It will see if we can run
		//	and then call the CommandHandler.
		CommandProcessor processor = new CommandProcessor( fileName);
				
		processor.executeCommand( handler, args);
	}
	
	/**
	 * The handler class that implements our main control and allows us to
	 * extend it or overload. What is more, we need to do that now for 
	 * special mac handling.
	 **/
	public static class CommandHandler implements ICommandHandler 
	{
		//	The main controller for our application. This controller
		//	will run the appropriate command.
		private MainControl mMainControl;
		
		/**
		 * Only create our main control when we need it. If we get a request
		 * to monitor and nothing else, then we just want to show an icon in
		 * the task bar, nothing more
		 */
		public MainControl getMainControl ()
		{
			if ( mMainControl == null)
			{
				if( OSUtil.isMacOsx()) {
					// The Mac gets MacMainControl so open-file and quit events reach it.
					mMainControl = new MacMainControl( new OperationManager( createUnitManager(), createOperationFactory(), true));
				} else {
					mMainControl = new MainControl( new OperationManager( createUnitManager(), createOperationFactory(), true));
				}
			}
			
			return mMainControl;
		}
	
		protected UnitManager createUnitManager() {
			return new UnitManager();
		}
	
		protected IOperationFactory createOperationFactory() {
			return new ClientOperationFactory();
		}
		
		/**
		 * Accept the command to run.
		 */
		
		synchronized public boolean runCommand( String[] i_Args)
		{
			final String CONFIG_ARGUMENT = "/config";
			final String STOP_ARGUMENT = "/stop";
			final String LANG_ARGUMENT = "/lang";
			final String VENDOR_ARGUMENT = "/vendor";
			final String URL_ARGUMENT = "/url";
			final String DEBUG_ARGUMENT = "/debug";
			final String LAUNCH_BROWSER_ARGUMENT = "/launchbrowser";
			final String MONITOR_ARGUMENT = "/monitor";
			String operation = MONITOR_ARGUMENT;
			String url = ClientProperties.getDefaultUrl();
			Skin skin = Skin.GENERIC_SKIN;
			
			// Any argument not matching a prefix, including "/stop", "/monitor" and
			// "/launchbrowser", becomes the operation; the last one wins. Without one the
			// operation stays /monitor.
			for ( final Iterator<String> it = Arrays.asList( i_Args).iterator(); it.hasNext();)
			{
				String argument = (String) it.next();
				if (argument.toLowerCase().startsWith(URL_ARGUMENT))
				{
					if ( argument.length() >= (URL_ARGUMENT.length() + 1))
					{
						//	URLs are case sensitive, so let's handle them.
						url = argument.substring(URL_ARGUMENT.length() + 1);
					}
				} else if (argument.toLowerCase().startsWith(CONFIG_ARGUMENT))
				{
					if ( argument.length() >= (CONFIG_ARGUMENT.length() + 1))
					{
					}
				} else if (argument.toLowerCase().startsWith(VENDOR_ARGUMENT))
				{
					//	If there is something past the vendor argument, then we need to
					//	get rid of it and save the skin data.
					if ( argument.length() >= (VENDOR_ARGUMENT.length() + 1))
					{
						//	We will compute the next part of the vendor configuration.
						String vendor = argument.substring(VENDOR_ARGUMENT.length() + 1);
						vendor = vendor.toLowerCase();
						skin = new Skin(vendor);
					}
				} else if (argument.toLowerCase().startsWith(LANG_ARGUMENT))
				{
					//	The language is handled at startup.
				} else if (argument.toLowerCase().startsWith(DEBUG_ARGUMENT))
				{
					//	We handle the debugging elsewhere.
				} else
				{
					//	We have to start with some kind of operation, be know as /MONITOR. If we
					//	didn't have anything, this is what we will be doing. Otherwise, we
					//	will be handing the operation that is assigned here.
					operation = argument;
				}
			}
			
			//	Each time we run something, this will change the locale.
			final ISkinService skinService = (ISkinService) ServiceManager.getInstance().getService( ISkinService.class);
			// Startup may have changed the default locale, so skin text is reloaded on every
			// command.
			skinService.reloadLocale(Locale.getDefault());
			
			boolean isPatcherMode = ClientProperties.isRunInPatcherMode();
			
			//	The only command that will stop the application is called STOP. Everything else will keep the application
			//	running. If we are running in patcher mode and we are not running a STOP command, we are going to force a spawn
			//	of a new browser window
			if (isPatcherMode && !operation.equalsIgnoreCase(STOP_ARGUMENT))
			{
				operation = LAUNCH_BROWSER_ARGUMENT;
			}

			//	If we have overridden the command, then we will ignore the previous
			//	implementation.
			if ( isLaunchBrowserDetected())
			{
				operation = LAUNCH_BROWSER_ARGUMENT;
			}
			
			assert( null != operation);
			assert( null != url);
			
			//	Let's run the command
			System.out.println("args:");
			for (int i = 0; i < i_Args.length; i++)
			{
				System.out.println(i_Args[i]);
			}
			
			PreferenceHolder preferences = new PreferenceHolder(skin.getSkinName());
			
			preferences.load();
			
			// With saving turned off, stored credentials are wiped on every command.
			if (!preferences.isSaveAuthenticationSetting())
			{
				//	If we aren't saving the authentication setting, we clear the saved user name and password.
				preferences.setUserId("");
				preferences.setPassword("");
				preferences.setDomainName("");

				//	Save the preferences here. This way we only save them if we have to.
				preferences.save();
			}
			
			// The return value decides the process: true keeps it running and holding the lock;
			// false ends it.
			if( operation.equalsIgnoreCase( MONITOR_ARGUMENT) ) {
				MainControl mainControl = getMainControl();
				mainControl.showTrayMenu( skin);
				return true;
			} else if ( operation.equalsIgnoreCase( STOP_ARGUMENT))
			{
				//	The stop argument. It is encouraged to do as little as possible, there should be little stack
				//	when we do this.
				return false;
			} else if ( operation.equalsIgnoreCase( LAUNCH_BROWSER_ARGUMENT))
			{
				MainControl mainControl = getMainControl();
				mainControl.showTrayMenu( skin);
				
				mainControl.showBrowser(skin, url);
			} else if ( operation.equalsIgnoreCase( CONFIG_ARGUMENT))
			{
				MainControl mainControl = getMainControl();
				mainControl.showTrayMenu( skin);
				
			} else
			{
				//	If there is no verb, then we will assume that the verb is the file name
				String fileName = operation;
				MainControl mainControl = getMainControl();
				
				mainControl.showTrayMenu( skin);
				//	Get ready for the next action
				
				mainControl.refreshUSBConnection();
					
				return mainControl.handleFile( skin, fileName);
			}
			// Browser launch and config fall through to here and keep running.
			return true;
		}
		
		/**
		 * This builds the main control if none exists yet, e.g. when /stop is the first command.
		 */
		public void terminateApp ()
		{
			MainControl mainControl = getMainControl();
			mainControl.terminateApplication(null);
		}
		
		/**
		 * The marker file sits in the library folder and affects only the next command.
		 */
		private boolean isLaunchBrowserDetected() {
			final File folder = new PackagePath().getLibraryFolder();
			final File file = new File( folder, "launchbrowser.cmd");
			
			if( file.exists()) {
				file.delete();
				return true;
			}
			return false;
		}
		
		
	}
}

/*
 * Mac version of MainControl that takes files opened through Apple eawt Application events and
 * sends them to handleFile with the generic skin. FileHandler is registered with the Application
 * in the constructor and removed again in terminateApplication, so no events reach it after
 * shutdown. Its quit event ends the application through terminateApplication with a null skin. The
 * other events only print their name, and preferenceChanged and initialWatchMonitor do nothing
 * here.
 */
package com.garnelix.harmony.client.maincontrol;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;
import com.garnelix.harmony.client.filemonitor.IFileListener;
import com.garnelix.harmony.common.operation.IOperationManager;
import com.garnelix.harmony.common.preferences.IPreferenceChangeListener;
import com.garnelix.harmony.oemdata.oemskin.Skin;

public class MacMainControl extends MainControl implements IPreferenceChangeListener
{
	private Application m_Application;	
	private FileHandler m_FileHandler;
	
    /**
     * Lets a file-monitor event go down the same path as an open-file event, always with the
     * generic skin.
     */
    public class FileMonitorListener implements IFileListener
	{
		public void fileFound(String i_Filename)
		{
			handleFile(Skin.GENERIC_SKIN, i_Filename);
		}
	}
	
	public MacMainControl(IOperationManager opManager)
	{		
		super(opManager);
		
		m_Application = new Application();
		
		m_FileHandler = new FileHandler();		
		
		m_Application.addApplicationListener(m_FileHandler);
	}
	
	@Override
	public void preferenceChanged()
	{
		
	}
	@Override
	protected void initialWatchMonitor(Skin i_Skin)
	{			
	}
	
	public void terminateApplication(Skin i_Skin)
	{    	
		super.terminateApplication(i_Skin);	
		// Runs after the superclass shutdown, so events that arrive during that shutdown still
		// reach FileHandler.
		m_Application.removeApplicationListener(m_FileHandler);
	}
	
	public class FileHandler implements ApplicationListener
	{
		
		public void handleAbout(ApplicationEvent arg0)
		{			
			System.out.println("about");
		}
		
		public void handleOpenApplication(ApplicationEvent arg0)
		{
			System.out.println("open application");
		}

		public void handleReOpenApplication(ApplicationEvent arg0)
		{
			System.out.println("reopen application");			
		}

		public void handleOpenFile(ApplicationEvent arg0)
		{
			System.out.println("open file");
			handleFile(Skin.GENERIC_SKIN,arg0.getFilename());				
			// Marks the open-file event as consumed once handleFile has returned.
			arg0.setHandled(true);
		
		}
		
		public void handlePreferences(ApplicationEvent arg0)
		{			
			System.out.println("preferences");
		}
		
		public void handlePrintFile(ApplicationEvent arg0)
		{			
			System.out.println("print file");
		}
		
		public void handleQuit(ApplicationEvent arg0)
		{
			System.out.println("quit");			
			terminateApplication(null);				    	   	
			// The quit event is marked handled only after terminateApplication returns.
			arg0.setHandled(true);
		}
		
	}
}

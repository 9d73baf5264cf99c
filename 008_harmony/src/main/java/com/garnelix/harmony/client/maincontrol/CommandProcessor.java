package com.garnelix.harmony.client.maincontrol;

import com.garnelix.harmony.client.filemonitor.ExtensionFilter;
import com.garnelix.harmony.client.filemonitor.WaitMonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Validate the command line.
 */
public class CommandProcessor {
	
	private File m_File = null;
	
	/**
	 * fileName is the lock file; its parent folder is where other launches drop their .hcm command
	 * files.
	 */
	public CommandProcessor (String fileName)
	{
		m_File = new File( fileName);
	}
	
	/**
	 * Execute the actual command. Remember the command if we have to.
	 * @param handler the handler that runs the command in the owning process
	 * @param args the command line arguments
	 */
	public void executeCommand ( ICommandHandler handler, String[] args)
	{
		boolean processAlreadyExisted;
		FileLock lock = null;
		
		try {
			// The file is left open, since closing its channel would release the lock held for the
			// life of this process.
			RandomAccessFile raf = new RandomAccessFile( m_File, "rw");
			
			FileChannel channel = raf.getChannel();
			
			// tryLock gives null when another process holds the lock. That, or an I/O error, means
			// this launch only forwards its arguments.
			lock = channel.tryLock();
			
			processAlreadyExisted = ( null == lock);
		} catch( IOException e ) {
			processAlreadyExisted = true;
		}
		
		if ( !processAlreadyExisted)
		{
			//	If we did not, then we will leave our lock file here and keep it for later.
			//	When a new version spawns, we get their stuff.
			String watchFolder = m_File.getParent();
			
			WaitMonitor waitMonitor = new WaitMonitor( watchFolder);
			
	        CommandFileHandler commandFileHandler = new CommandFileHandler(lock, waitMonitor, handler);
	        
	        ExtensionFilter extensionFilter = new ExtensionFilter( commandFileHandler);
	        
	        extensionFilter.addExtension( "hcm");
	        
	        waitMonitor.addFileListener( extensionFilter);
	        
	        waitMonitor.start();
	        
	        //	If there is a problem, we don't want them knocking at the door forever. We might want to
	        //	find an appropriate time out period in case something went wrong
	        try {
	        	// Poll every 500 ms until the monitor reports it is watching the folder.
	        	int retry = 0;
				while ( !waitMonitor.isMonitoring())
				{
					Thread.sleep(500);
					++retry;
					if (retry > 100)
					{
						waitMonitor.stop();
						handler.terminateApp();
					}
				}
			} catch( InterruptedException e ) {
			}
	        
			// The first command runs directly in this process; later ones arrive as command files.
			boolean keepConnection = handler.runCommand( args);
			
			if ( !keepConnection)
			{
				try {
					lock.release();
				} catch( IOException e ) {
					e.printStackTrace();
				}
				
				waitMonitor.stop();
				handler.terminateApp();
			}
		} else
		{
			//	Just leave our command here and let the real you, deal with it
			File newCommandFile = getNewArgFile();
			StringBuffer buf = new StringBuffer();
			
			for ( int i = 0; i < args.length; ++i)
			{
				buf.append( args[ i]);
				// "\r" separates arguments and CommandFileHandler reads them back one per line, so
				// an argument holding a line break arrives as two.
				buf.append( "\r");
			}
			
			final String argument = buf.toString();
			createArgFile( newCommandFile, argument);
		}
	}
	
	private File getNewArgFile ()
	{
		File newCommandFile = null;
		
		int suffix = 1;
		while (true)
		{
			// First unused name wins, e.g. cmd3.hcm when cmd1 and cmd2 already exist.
			newCommandFile = new File( m_File.getParentFile(), "cmd"+suffix+".hcm");
			if ( !newCommandFile.exists())
				break;
			
			++suffix;
		}
		
		return newCommandFile;
	}
	
	private void createArgFile ( File newCommandFile, String argument)
	{
		File tempFile = null;
		
		try {
			// The temp name ends in "tmp", not ".hcm", so the extension filter ignores it while it
			// is written.
			tempFile = File.createTempFile( "hcm", "tmp", m_File.getParentFile());
		} catch( IOException e1 ) {
			e1.printStackTrace();
		}
		
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream( tempFile);
			fos.write( argument.getBytes( "UTF-8"));
		} catch( IOException e ) {
		} finally
		{ 
			try {
				if ( fos != null) { fos.close();}
			} catch( IOException e ) {
			}
		}
		
		//	Rename so the monitor only sees the file once it is complete
		tempFile.renameTo( newCommandFile);
	}
}

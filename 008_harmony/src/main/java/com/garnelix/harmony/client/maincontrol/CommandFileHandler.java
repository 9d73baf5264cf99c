package com.garnelix.harmony.client.maincontrol;

import com.garnelix.harmony.client.filemonitor.IFileListener;
import com.garnelix.harmony.client.filemonitor.WaitMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

/**
 * Notifications. If a user runs something from the command line, that
 * will drop a file that will contain all of the parameters. We will take
 * those with us and run them through on the client already up and running.
 */

public class CommandFileHandler implements IFileListener {

	private ICommandHandler mHandler;
	private WaitMonitor m_WaitMonitor;
	private FileLock m_Lock;
	
	/**
	 * Create a new command file to handle incoming commands.
	 * @param lock a lock object so we can release the lock before leaving
	 * @param waitMonitor the monitor watching for command files, stopped on exit
	 * @param handler an object that accepts commands
	 */
	public CommandFileHandler(FileLock lock, WaitMonitor waitMonitor, ICommandHandler handler)
	{
		m_Lock = lock;
		mHandler = handler;
		m_WaitMonitor = waitMonitor;
	}
	
	/**
	 * A command file was found: read its lines as arguments, run them on a new thread
	 * and delete the file afterwards.
	 */
	
    @Override
    public void fileFound( String i_Filename ) {
    	
        File file = new File( i_Filename );
        InputStreamReader fileReader = null;
        
        try {
        	// Read as UTF-8 because CommandProcessor writes command files with UTF-8 bytes.
        	fileReader = new InputStreamReader( new FileInputStream( file ), "UTF-8" );
        
            BufferedReader reader = new BufferedReader( fileReader );

            //	Let's create a list to contain all of our passed in items
            List<String> argsList = new ArrayList<String>();
            //	Read in everything
            String command = reader.readLine();
            
            // Each line becomes one argument. readLine also splits on a lone "\r", the separator
            // CommandProcessor writes, and an empty file yields an empty array.
            while ( command != null ) {
                // Write each command to the list
                argsList.add( command );
                command = reader.readLine();
            }

            final String[] args = (String[]) argsList.toArray( new String[ 0 ] );
            
    		// The command runs on its own thread, so this callback can go on to delete the file
    		// without waiting for the command.
    		Runnable r = new Runnable() {
    			public void run() {
    				try {
    					boolean keepConnection = mHandler.runCommand( args);
    					// A false result means stop: stop watching, terminate, then release the
    					// lock so a later launch can take it and become the owner.
    					if (!keepConnection)
    					{
    						m_WaitMonitor.stop();
    						mHandler.terminateApp();
    						m_Lock.release();
    					}
    				} catch( IOException e ) {
    					e.printStackTrace();
    				}
    			}
    		};
            new Thread(r).start();
        } catch( FileNotFoundException e ) {
            e.printStackTrace();
        } catch( IOException e ) {
            e.printStackTrace();
        } finally {
            try {
                if ( fileReader != null ) {
                    fileReader.close();
                }
            } catch( IOException e ) {
                e.printStackTrace();
            }
            //	Wait just a bit before we delete them
            try {
            	// Pause 500 ms before deleting; an interrupt just ends the wait. The file is
            	// deleted whether or not reading succeeded.
            	Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            file.delete();
        }
        
    }

}

/*
 * Keeps one running instance per lock file by holding an exclusive file lock on it. The process
 * that gets the lock starts a WaitMonitor on the lock file's folder. That monitor sends files with
 * the "hcm" extension through an ExtensionFilter to a CommandFileHandler. The process then runs
 * its own arguments. A process that cannot get the lock instead writes its arguments to a new
 * cmdN.hcm file in that folder, and the running instance picks it up.
 */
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
 * This component will handle the command line input
 */
public class CommandProcessor
{
	private File m_File = null;
	
	public CommandProcessor(String fileName)
	{
		m_File = new File(fileName);		
	}
	
	public void executeCommand(ICommandHandler handler, String[] args)
	{
		//See if we're already running
		FileLock lock = null;
		boolean processAlreadyExisted = false;
		try
		{
			RandomAccessFile raf = new RandomAccessFile(m_File,"rw");
			FileChannel channel = raf.getChannel();

			// tryLock returns null when another program holds an overlapping lock. Both that and
			// an IOException count as an instance already running.
			lock = channel.tryLock();
			processAlreadyExisted = lock == null;
		}
		catch (IOException ioe)
		{
			processAlreadyExisted = true;
		}		
		
		if (!processAlreadyExisted) 
		{
			String watchFolder = m_File.getParent();			
			WaitMonitor waitMonitor=new WaitMonitor(watchFolder);	
			waitMonitor.setOwnLockFile(m_File);
			
			// The lock and monitor are handed over so that a stop command arriving by file can
			// release and stop them.
			CommandFileHandler commandFileHandler = new CommandFileHandler(lock, waitMonitor,handler);
			
			ExtensionFilter extensionFilter = new ExtensionFilter(commandFileHandler);
			extensionFilter.addExtension("hcm");
			
			waitMonitor.addFileListener(extensionFilter);
			
			//Start the waitMonitor before running the command
			waitMonitor.start();
			
			//Wait until the monitor thread has started
			try
			{
				// Polls every 500 ms. After more than 100 polls, about 50 seconds, it stops the
				// monitor and terminates the application.
				int retry = 0;
				while(!waitMonitor.isMonitoring())
				{
					Thread.sleep(500);
					if(++retry > 100)
					{
						//ERROR: Unable to start monitor thread.
						waitMonitor.stop();
						handler.terminateApp();
					}
				}
			}
			catch (InterruptedException e)			
			{				
			}
			
			// Runs only after the monitor is listening, so command files written by other launches
			// during this run are not missed.
			boolean keepConnection = handler.runCommand(args);
			
			if (!keepConnection)
			{
				try
				{
					// Releasing the lock lets a later launch become the running instance instead
					// of writing command files.
					lock.release();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
				
				waitMonitor.stop();
				handler.terminateApp();
				
			}
		}
		else
		{
			//pass the command to the running instance through a command file
			File newCommandFile = getNewArgFile();
			
			StringBuffer buf = new StringBuffer();
            // Each argument ends in "\r", so {"-a","b"} becomes "-a\rb\r", which
            // CommandFileHandler splits back with readLine.
            for(int i = 0; i < args.length; i ++) 
            {
                buf.append(args[i]);
                buf.append("\r");
            }
            String argument = buf.toString();
			
			createArgFile(newCommandFile, argument);		
		}
	}

	private File getNewArgFile()
	{
		File newCommandFile = null;
		int suffix = 1;
		while (true)
		{			
			// Tries cmd1.hcm, cmd2.hcm and so on, and returns the first name that does not exist
			// yet.
			newCommandFile = new File(m_File.getParentFile(),"cmd" + suffix + ".hcm");
			if (!newCommandFile.exists())
				break;
			else
				suffix = suffix + 1;
		}
		return newCommandFile;
	}

	private void createArgFile(File newCommandFile, String argument)
	{
		File tempFile = null;
		try
		{
			// The temporary name ends in "tmp", not ".hcm". The file gets its .hcm name through
			// renameTo only after it has been fully written and closed.
			tempFile = File.createTempFile("hcm","tmp",m_File.getParentFile());
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}
		
		FileOutputStream fos = null;
		try 
		{            
            fos = new FileOutputStream(tempFile);
            fos.write(argument.getBytes("UTF-8"));
          

        } catch(IOException e) 
        {
        }
        finally
        {
        	try
            {
        		if (fos != null)
        			fos.close();
            }
        	catch (IOException io)
        	{        		
        	}        	
        }
        
		tempFile.renameTo(newCommandFile);	
	}	
}

/*
 * Runs the commands that a later launch of the program hands over in a command file. The file is
 * read line by line into an argument array, and the array is passed to the command handler on a
 * new thread. If the handler answers false, that thread stops the monitor, terminates the
 * application and releases the single-instance lock. The calling thread then closes the reader,
 * pauses, and deletes the file.
 */
package com.garnelix.harmony.client.maincontrol;

import com.garnelix.harmony.client.filemonitor.IFileListener;
import com.garnelix.harmony.client.filemonitor.WaitMonitor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;

public class CommandFileHandler implements IFileListener
{
	private WaitMonitor m_WaitMonitor;
	private FileLock m_Lock;
	private ICommandHandler mHandler;
	
	public CommandFileHandler(FileLock lock, WaitMonitor waitMonitor, ICommandHandler handler)
	{
		m_Lock = lock;
		mHandler = handler;
		m_WaitMonitor = waitMonitor;
	}
	
	public void fileFound(String i_Filename)
	{			
		
		File file = new File(i_Filename);
		
		InputStreamReader inputStreamReader = null;
		
		try 
		{
			// The file is read as UTF-8, the charset CommandProcessor.createArgFile writes with.
			inputStreamReader = new InputStreamReader(new FileInputStream(file),"UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			
			List <String> argsList = new ArrayList <String>();
			String command = reader.readLine();
			// readLine treats "\r" as a line end, so the file "-a\rb\r" comes back as the two
			// arguments "-a" and "b". An empty file gives an empty array.
			while (command != null)
			{
				argsList.add(command);
				command = reader.readLine();
			}
			
			final String[] args = argsList.toArray(new String[0]);
			
			Runnable r = 
				new Runnable()
				{
					public void run()
					{
						try
						{
							// Main's CommandHandler.runCommand is synchronized, so commands from
							// several files run one after another. It returns false only for a
							// stop command.
							boolean keepConnection = mHandler.runCommand(args);
							if (!keepConnection)
							{
								m_WaitMonitor.stop();
								mHandler.terminateApp();
								m_Lock.release();
							}
						}
						catch (IOException e) 
						{
							e.printStackTrace();
						}						
					}
				};
			// The command runs apart from the reading thread, so fileFound returns and deletes the
			// file without waiting for the command to finish.
			new Thread(r).start();
				
		}
		catch (FileNotFoundException e1) 
		{
			e1.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (inputStreamReader != null)
					inputStreamReader.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}	
			
			// Pause briefly before deleting the command file
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ie)
			{}
			
			// This runs in finally, so the file is deleted even when reading it failed.
			file.delete();
		}		
	}
}

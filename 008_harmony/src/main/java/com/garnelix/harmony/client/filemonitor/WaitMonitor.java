/*
 * Polls a directory on its own thread once a second and reports files that are new, or whose
 * timestamp lies within ten seconds of now, to registered listeners on the Swing event thread.
 * start creates the thread, and run keeps a baseline set of known paths plus the last directory
 * timestamp. stop sets an end flag, interrupts the sleep and waits on the thread object until run
 * clears its state and notifies. A file is reported only once a shared lock can be taken on it.
 * Files that can't be locked are left out of the baseline, so they are retried on the next pass.
 */
package com.garnelix.harmony.client.filemonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Monitors file directory for new file activity
 *
 */
public class WaitMonitor extends AbstractFileMonitor implements Runnable
{
    private static final Logger g_logger = Logger.getLogger(WaitMonitor.class);
    
    private static final int    DELAY                = 1000;
    /**
     * Window in ms: known files modified this close to the current time are checked again, and the
     * starting timestamp is set this far back.
     */
    private static final int        MAX_TIMESTAMP_DIFF  = 10000; // 10 secs in ms
	
    private String    m_Directory                    = null;
    private File        m_pDirectory                   = null;
    /**
     * Absolute paths seen on the last scan; it is null whenever no thread is running, which stop
     * asserts.
     */
    private Set         m_pLastFiles                   = null;
    private long        m_LastModificationTime          = 0;
    private boolean     m_ShouldEndThread               = false;
    private Thread      m_Thread                        = null;
    /**
     * Set when a file could not be locked, forcing the next pass to rescan even if the directory
     * looks unchanged.
     */
    private boolean     m_IsWaitingForLockedFiles       = false;
    private boolean     m_IsMonitoring                  = false;
    
    /**
     * Creates a new monitor for the passed in directory.
     *
     * @param i_Directory  Directory to monitor
     *
     *
     */
    public WaitMonitor( String i_Directory )
    {
        // A leading ~ is replaced by the user's home directory.
        if(i_Directory.charAt(0) == '~' )
            i_Directory = System.getProperty( "user.home" ) + i_Directory.substring( 1 );
        m_Directory = i_Directory;
    }
    
    /**
     * The directory to watch for new files
     *
     * @param   i_Directory  New watch directory
     *
     */
    public void setWatchDirectory(String i_Directory)
    {
        // Restarting only on a real change avoids stopping a running thread for the same path;
        // stop waits for the old thread to end before start builds one on the new path.
        if ((m_Directory == null) || !m_Directory.equals(i_Directory))
        {
            m_Directory = i_Directory;
            stop(); // Forces use of new directory
            start();
        }
    }
    
    /**
     * Begins monitoring for new files
     */
    public synchronized void start()
    {
        // Reset so that a thread started after a stop does not exit at once.
        m_ShouldEndThread = false;
        if (m_Thread == null)
        {
            File pFile = new File(m_Directory);
            // An unreadable or non-directory path only prints an error; no thread starts and
            // isMonitoring stays false.
            if (isValidDirectory(pFile))
            {
                m_Thread = new Thread(this);
                m_Thread.start();
            }
            else
                {
                System.err.println("Invalid directory : " + m_Directory);
            }
        }
    }
	
    private boolean isValidDirectory(File i_File)
    {
        if (i_File.canRead() && i_File.isDirectory())
            return true;
        return false;
    }
	
    /**
     * Stops monitoring for new files
     */
    public synchronized void stop()
    {
        if (m_Thread != null)
        {
            g_logger.info("Asking monitor to stop");
            m_ShouldEndThread = true;
            
            g_logger.info("About to get monitor");
            // Waiting on the Thread object pairs with the notify at the end of run; the isAlive
            // check avoids waiting forever on a thread that has already finished and notified.
            synchronized (m_Thread)
            {
                if (m_Thread.isAlive())
                {
                	g_logger.info("About to interrupt");
                    // The interrupt breaks Thread.sleep, so the loop sees the flag without waiting
                    // out the rest of the second.
                    m_Thread.interrupt(); // Interrupt the sleep
	            	g_logger.info("About to wait");
                    try
                    {
                        m_Thread.wait(); // Wait till the thread is done
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            m_Thread = null;
        }
        // These check that run cleared its state before notifying; they only run when assertions
        // are enabled.
        assert m_pDirectory == null : "Directory not reset";
        assert m_pLastFiles == null : "Last file list should be null";
        assert m_LastModificationTime == 0 : "Last Modification time should be 0";
        g_logger.info("WaitMonitor::Stop");
    }
    
    /**
     * Thread function called to look for new files
     */
    public void run()
    {
        assert m_pDirectory == null : "Already running a monitored directory???";
        assert m_pLastFiles == null : "m_LastFiles should be null at start of run";
        
        m_pDirectory = new File( m_Directory );
        assert isValidDirectory(m_pDirectory) : "Directory is invalid";
        // Starting 10 s below the directory's timestamp makes the first hasDirectoryChanged call
        // report a change, so the first pass always scans. For example, a directory timestamp of
        // 50000 is stored as 40000.
        m_LastModificationTime = m_pDirectory.lastModified() - MAX_TIMESTAMP_DIFF;
        // Files present at start form the baseline, so only new files or recently modified ones
        // are reported.
        m_pLastFiles = getCurrentFiles();
        
        m_IsMonitoring = true;
        while(true)
        {
            // The end flag is checked once per pass; an interrupt during sleep lands in the catch
            // below, and the loop then comes back here.
            if (m_ShouldEndThread)
            {
                break;
            }
            
            try
            {
                Thread.sleep(DELAY);
                
                // A pass that met locked files rescans even when the directory is unchanged, so
                // those files are tried again.
                if ((m_IsWaitingForLockedFiles) || (hasDirectoryChanged()))
                {
                    m_IsWaitingForLockedFiles = false;
                    Set pCurrentFiles = getCurrentFiles();
                    
                    Set pLockedFiles = new HashSet();
                    
                    // One time value is taken per pass and compared with each file's timestamp.
                    long currentTime = System.currentTimeMillis();            
                    for (Iterator i = pCurrentFiles.iterator(); i.hasNext() ;)
                    {
                        String Filename = (String)i.next();
                        
                        File FileToCheck = new File(Filename); 
                        long fileTimeStamp = FileToCheck.lastModified();
                    
                        // A file is a candidate if it is missing from the baseline or modified
                        // within 10 s of now in either direction. For example, with now at 100000
                        // and a stamp of 95000, the difference 5000 < 10000 makes a known file a
                        // candidate again.
                        if ( ( !m_pLastFiles.contains( Filename ) ) || 
                                ( Math.abs(fileTimeStamp - currentTime) < MAX_TIMESTAMP_DIFF ) )
                        {
                            // A null lock means the file is held by another program or could not
                            // be opened; either way it is treated as busy.
                            final FileLock Lock = obtainLock(Filename);
                            if (Lock == null)
                            {
                                // Locked files are removed from the new baseline below, so they
                                // count as new on the next scan.
                                pLockedFiles.add(Filename);
                                m_IsWaitingForLockedFiles = true;
                            }
            
                            else
                            {
                                try
                                {
                                    // The lock is released at once; taking it only served to show
                                    // the file was free.
                                    Lock.release();
                                    Lock.channel().close();
                                    
                                    g_logger.info("Found " + Filename);
                                    
                                    class FileFoundNotifier implements Runnable
                                    {
                                        private String m_File = null;
                                        
                                        public FileFoundNotifier( String i_File )
                                        {
                                            m_File = i_File;
                                        }
                                        
                                        public void run()
                                        {
                                            notifyFileFound(m_File);
                                        }
                                    };
                                    
                                    // Listeners run later on the Swing event thread, so callbacks
                                    // may touch the UI and the scan loop doesn't wait for them.
                                    SwingUtilities.invokeLater( new FileFoundNotifier(Filename) );
                                }
                                catch (IOException ioe)
                                {
                                    // Releasing the lock is not expected to fail
                    				assert false;
                                }
                            }
                        }
                    }
                    for (Iterator i = pLockedFiles.iterator(); i.hasNext();)
                    {
                        pCurrentFiles.remove(i.next());
                    }
                    // The new baseline is the current listing minus the files that could not be
                    // locked.
                    m_pLastFiles = pCurrentFiles;
                }
            }
            
            catch (InterruptedException e)
            {
                // Appears to be asking us to shutdown, if done we should
                //  already have exited.
                g_logger.info("Interrupted");
            }
        }
        // State is reset before notifying, so stop's asserts hold and a later start can run again.
        m_IsMonitoring = false;
        m_pDirectory = null;
        m_pLastFiles = null;
        m_LastModificationTime = 0;
        g_logger.info("Exiting thread");
        synchronized (m_Thread)
        {
            g_logger.info("Got monitor");
            // Wakes stop, which waits on this same Thread object.
            m_Thread.notify();
            g_logger.info("Notified");
        }
    }
    
    /**
     * Returns a list of the current files in the monitored Directory
     *
     * @return   List of files in existing directory
     */
    private Set getCurrentFiles()
    {
        assert m_pDirectory != null : "Directory is null";
        assert m_pDirectory.isDirectory() : "File is not a directory";
        Set returnValue = new HashSet();
        File pFiles[] = m_pDirectory.listFiles();
        for (int Index = 0; Index < pFiles.length; Index++)
        {
            File pFile = pFiles[Index];
            // Absolute paths are stored so they match the names later handed to File and to
            // listeners.
            returnValue.add( pFile.getAbsolutePath() );
        }
        return returnValue;
    }
    
    /**
     * Checks if the contents of the monitored directory have changed
     *
     * @return   is the directory contents have changed, returns true.  Returns false if they
     * have not
     */
    private boolean hasDirectoryChanged()
    {
        boolean bReturnValue;
        long modificationTime = m_pDirectory.lastModified();
        // A newer directory timestamp counts as a change and becomes the new reference.
        if (modificationTime > m_LastModificationTime) // timestamp change
        {
            bReturnValue = true;
            m_LastModificationTime = modificationTime;
        }
        else
        {
            // Get the current files
            bReturnValue = false;
            // When the timestamp hasn't moved, the listing is compared name by name, and any name
            // absent from the baseline counts as a change.
            Set CurrentFiles = getCurrentFiles();
            Iterator FilesIter = CurrentFiles.iterator();
            while( FilesIter.hasNext() )
            {
            	String Filename = (String)FilesIter.next();
                if( !m_pLastFiles.contains( Filename ) )
                {
                    bReturnValue = true;
                    break;
                }
            }
            // A smaller listing means entries were removed; adopting it drops them, so a file
            // deleted and later recreated is seen as new.
            if (CurrentFiles.size()<m_pLastFiles.size())
            {
                m_pLastFiles = CurrentFiles; // Forget deleted files
            }
        }
        return bReturnValue;
    }

	/**
     * Obtains a lock the specified file
     * @param   i_Filename  The filename to get the lock on
     *
     * @return   the file lock or null if the lock is already obtained or an error occured.
     */
    private FileLock obtainLock(String i_Filename)
    {
    FileInputStream fis = null;
    try {
    fis = new FileInputStream(i_Filename);
    FileChannel fc = fis.getChannel();
    g_logger.info("Requesting lock on: " + i_Filename);
    // The lock covers the whole file, and tryLock returns null instead of blocking when another
    // program holds a conflicting lock. It must be shared because the channel is read-only; an
    // exclusive lock would throw NonWritableChannelException.
    FileLock lock = fc.tryLock(0, Long.MAX_VALUE, true);
    if (lock != null)
        return lock;
    }
    catch (NonWritableChannelException nwce)
    {
    }
    catch (FileNotFoundException fnfe)
    {
    }
    catch (IOException ioe)
    {
    ioe.printStackTrace();
    }
    // On any failure the stream is closed here; on success it stays open behind lock.channel(),
    // which the caller closes.
    if (fis != null)
    {
        try { fis.close(); } catch (IOException ioe) { }
    }
    return null;
    }
    
    /**
     * Returns true if the Monitor is running and false if it is not.
     *
     * @return true is this monitor is running, and false otherwise
     */
    public boolean isMonitoring()
    {
        // True from the end of run's setup until its loop exits.
        return m_IsMonitoring;
    }
}

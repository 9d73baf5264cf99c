package com.garnelix.harmony.client.filemonitor;

import com.garnelix.harmony.util.OSService;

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
 * Polls one directory on its own thread and reports files that are new or recently modified. A
 * file is reported only once a shared lock on it can be taken.
 */
public class WaitMonitor extends AbstractFileMonitor implements Runnable
{
    private final static Logger g_logger = Logger.getLogger(WaitMonitor.class);
    
    private final static int DELAY = 1000;
    /**
     * 1000 ms polling times 10 gives a 10000 ms window for treating a timestamp as recent.
     */
    private final static int MAX_TIMESTAMP_DIFF = DELAY * 10;
    private String m_Directory = null;
    private File m_pDirectory = null;
    private Set m_pLastFiles = null;
    private long m_LastModificationTime = 0;
    private boolean m_ShouldEndThread = false;
    private Thread m_Thread = null;
    private boolean m_IsWaitingForLockedFiles = false;
    private boolean m_IsMonitoring = false;
    private File m_OwnLockFile = null;
    
    /**
     * i_Directory must not be empty. A leading '~' is replaced by the application data folder:
     * "~/x" becomes that folder plus "/x". If that folder cannot be resolved, the user home is
     * used and the rest of the path is dropped.
     */
    public WaitMonitor(String i_Directory)
    {
        // If the Directory begins with a ~, we expand
        // it to the user's special folder.
        if(i_Directory.charAt(0) == '~')
        {    
            try
            {
                i_Directory = OSService.getSpecialFolder(OSService.APP_DATA) + i_Directory.substring(1); 
            }
            catch ( IOException e )
            {
                g_logger.error("Exception to resolve the monitor directory", e);
                i_Directory = System.getProperty("user.home");
            }
        }
        m_Directory = i_Directory;
    }
    
    public void setWatchDirectory(String i_Directory)
    {
        // An unchanged directory keeps the running thread. Any other value stops it and starts a
        // new one.
        if(m_Directory != null)
        {
            if(m_Directory.equals(i_Directory))
            {
                return;
            }
        }
        m_Directory = i_Directory;
        stop();
        start();
    }
    
    /**
     * Does nothing while a thread exists. An unreadable or missing directory starts no thread.
     */
    public synchronized void start()
    {
        m_ShouldEndThread = false;
        if(m_Thread == null)
        {
            File pFile = new File(m_Directory);
            if(isValidDirectory(pFile))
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
        if(i_File.canRead() && i_File.isDirectory())
        {
            return true;
        }
        return false;
    }
    
    public synchronized void stop()
    {
        if(m_Thread != null)
        {
            g_logger.info("Asking monitor to stop");
            // The flag ends the loop, and the interrupt cuts the sleep short. The wait returns
            // when run notifies on the same Thread object as it exits.
            m_ShouldEndThread = true;
            g_logger.info("About to get monitor");
            synchronized(m_Thread)
            {
                if(m_Thread.isAlive())
                {
                    g_logger.info("About to interrupt");
                    m_Thread.interrupt();
                    g_logger.info("About to wait");
                    try
                    {
                        m_Thread.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            m_Thread = null;
        }
        // run clears this state before it notifies, so these hold once the thread has finished.
        assert m_pDirectory == null;
        assert m_pLastFiles == null;
        assert m_LastModificationTime == 0;
        g_logger.info("WaitMonitor::Stop");
    }
    
    public void run()
    {
        assert m_pDirectory == null;
        assert m_pLastFiles == null;

        m_pDirectory = new File(m_Directory);
        assert isValidDirectory(m_pDirectory);

        // Set for dirty timestamp comparison
        m_LastModificationTime = m_pDirectory.lastModified() - MAX_TIMESTAMP_DIFF ;
        // The time is set 10000 ms before the directory's, so the first poll always scans. Known
        // files modified within 10 s of that scan are reported at startup.
        m_pLastFiles = getCurrentFiles();
        m_IsMonitoring = true;
        while(!m_ShouldEndThread)
        {
            try
            {
                Thread.sleep(DELAY);
                // Files still locked force a rescan every second, even when the directory looks
                // unchanged.
                if(m_IsWaitingForLockedFiles || hasDirectoryChanged())
                {
                    m_IsWaitingForLockedFiles = false;
                    Set currentFiles = getCurrentFiles();
                    Set pLockedFiles = new HashSet();
                    long lastModified = System.currentTimeMillis();
                        
                    Iterator it = currentFiles.iterator();
                    while(it.hasNext())
                    {
                        // If we don't get the lock, it means that the file
                        // is currently not available (content being downloaded?)
                        // so we wait until we can obtain the lock before calling the delegate.
                        String file = (String) it.next();
                        // The lock file of this program is never opened here: closing another
                        // channel of it would give up the lock that the program holds on it.
                        if(m_OwnLockFile != null && m_OwnLockFile.getAbsolutePath().equals(file))
                        {
                            continue;
                        }
                        long fileTimeStamp = new File(file).lastModified();
                        
                        // Handle files that are new, or known files whose timestamp
                        // lies within MAX_TIMESTAMP_DIFF of the current time.
                        if( !m_pLastFiles.contains( file ) || ( Math.abs(fileTimeStamp - lastModified) < MAX_TIMESTAMP_DIFF ) )
                        {
                            FileLock lock = obtainLock(file);
                            if(lock == null)
                            {
                                pLockedFiles.add(file);
                                m_IsWaitingForLockedFiles = true;
                            }
                            else
                            {
                                try
                                {
                                    // The lock and its channel are released before the notice is
                                    // sent, so the file is not held open while the listener
                                    // handles it.
                                    lock.release();
                                    lock.channel().close();
                                    g_logger.info("Found " + file);
                                    // Dispatch the event to a Runnable, then call
                                    // SwingUtilities.invokeLater with this Runnable to dispatch
                                    // to the EDT.
                                    class FileFoundNotifier implements Runnable
                                    {
                                        private String m_File = null;
                                        
                                        public FileFoundNotifier(String i_File)
                                        {
                                            m_File = i_File;
                                        }
                                        
                                        public void run()
                                        {
                                            notifyFileFound(m_File);
                                        }
                                    };   
                                    // notifyFileFound runs on the Swing event thread, not on the
                                    // monitor thread.
                                    SwingUtilities.invokeLater( new FileFoundNotifier( file ));
                                }
                                catch (IOException ioe)
                                {
                                    // We had the lock, we shouldn't get any exception
                                    assert false;
                                }
                            }
                        }
                    }
                    
                    // Locked files are dropped from the known set so that the next pass treats
                    // them as new again.
                    it = pLockedFiles.iterator();
                    while(it.hasNext())
                    {
                        currentFiles.remove(it.next());
                    }
                    
                    m_pLastFiles = currentFiles;
                    
                }
            }
            catch(InterruptedException e)
            {
                // Any interrupt only ends the current sleep. The loop exits only when
                // m_ShouldEndThread is set.
                g_logger.info("Interrupted");
            }
        }
        // Reset so stop's assertions hold and a later run starts from empty state.
        m_IsMonitoring = false;
        m_pDirectory = null;
        m_pLastFiles = null;
        m_LastModificationTime = 0;
        g_logger.info("Exiting thread");
        // The notify must happen while holding the same monitor stop waits on.
        synchronized(m_Thread)
        {
            g_logger.info("Got monitor");
            m_Thread.notify();
            g_logger.info("Notified");
        }
    }
    
    private Set getCurrentFiles()
    {
        assert m_pDirectory != null;
        assert m_pDirectory.isDirectory();
        
        Set returnValue = new HashSet();
        
        File[] files = m_pDirectory.listFiles();
        for(int Index = 0; Index < files.length; Index++)
        {
            File pFile = files[Index];
            // Absolute paths, so entries can be compared with m_OwnLockFile's absolute path.
            returnValue.add(pFile.getAbsolutePath());
        }
        return returnValue;
    }
    
    private boolean hasDirectoryChanged()
    {
        
        long modificationTime = m_pDirectory.lastModified();
        // A newer directory time is stored and counts as a change.
        if(modificationTime > m_LastModificationTime)
        {
            m_LastModificationTime = modificationTime;
            return true;
        }
        
        Set currentFiles = getCurrentFiles();
        Iterator it = currentFiles.iterator();
        while(it.hasNext())
        {
            String file = (String) it.next();
            if(!m_pLastFiles.contains(file))
            {
                return true;
            }
        }
        
        // Deletions are not reported as changes. They only shrink the known set.
        if(currentFiles.size() < m_pLastFiles.size())
        {
            m_pLastFiles = currentFiles;
        }
        
        return false;
    }

    /**
     * Attempt to acquire a shared lock on a file.  If the file is
     * available, then we will get the lock and return it immediately.
     * If the file is not available because someone else already has the
     * lock, or it cannot be opened, then the call will return null.
     *
     */
    private FileLock obtainLock(final String i_Filename) 
    {
        try
        {
            // Try to open a file channel
            final FileInputStream fis = new FileInputStream(i_Filename);
            final FileChannel fc = fis.getChannel();
                    
            g_logger.info("Requesting lock on: " + i_Filename);
            FileLock lock = null;
            try
            {
                // Shared lock over the whole file. When it is returned, the stream stays open
                // until the caller closes lock.channel().
                lock = fc.tryLock(0L, Long.MAX_VALUE, true);
            }
            finally
            {
                // Without a lock the stream is of no further use
                if(lock == null)
                {
                    fis.close();
                }
            }
            
            // If we got the lock, return it
            return lock;
        }
        catch (NonWritableChannelException e)
        {
            // The file exists, but we cannot obtain a shared lock
        }
        catch (FileNotFoundException notFound)
        { 
            // We simply return null.  This allows a client process
            // to access this method to determine the presence of
            // a file, without having to try and catch a potential
            // FileNotFoundException.
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the file in the watched directory that this program holds locked.
     */
    public void setOwnLockFile(File i_File)
    {
        m_OwnLockFile = i_File;
    }

    /**
     * True only while the polling loop is running.
     */
    public boolean isMonitoring()
    {
        return m_IsMonitoring;
    }
}

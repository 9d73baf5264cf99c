package com.garnelix.harmony.updater.extractor;

import com.garnelix.harmony.updater.util.LogUtil;
import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * class to extract files which are compressed with zip.
 */
public class ZipExtractor implements IExtractor
{
    /**
     * Constructor, with a zip file and the target folder to extract files.
     * 
     * @param file
     *            File to extract.
     * @param destDir
     *            Target folder to extract files.
     */
    public ZipExtractor(File file, String destDir)
    {
        // With this constructor both targets are the same folder. A null file, or one that cannot
        // be opened, leaves m_SourceFile null, and extract then fails on every system other than
        // Mac.
        m_TargetBaseDir = destDir;
        m_TargetSharedDir = destDir;

        if (null != file)
        {
            try
            {
                m_File = file;
                m_SourceFile = new ZipFile(file);
            }
            catch (IOException e)
            {
                logString("IOException occurs. " + e.getMessage()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Constructor, with a zip file, the target folder to extract regular files and shared
     * files.
     * 
     * @param file
     *            File to extract.
     * @param defaultDir
     *            Target folder to extract files.
     * @param sharedDir
     *            Target folder to extract shared files.
     */
    public ZipExtractor(File file, String defaultDir, String sharedDir)
    {
        m_TargetBaseDir = defaultDir;
        m_TargetSharedDir = sharedDir;

        if (null != file)
        {
            try
            {
                m_File = file;
                m_SourceFile = new ZipFile(file);
            }
            catch (IOException e)
            {
                logString("IOException occurs. " + e.getMessage()); //$NON-NLS-1$
            }
        }
    }

    /**
     * core function to check the target destination of the zip file exists and
     * can be modified.
     * 
     * @return true if the destination exists and folder's write permission is set.
     */
    public boolean canBeUpdated()
    {
        // Both the base and the shared folder must pass canWrite. A missing folder passes when its
        // nearest existing ancestor is writable.
        if (ZipExtractor.canWrite(new File(m_TargetBaseDir)))
        {
            return ZipExtractor.canWrite(new File(m_TargetSharedDir));
        }
        return false;
    }

    /**
     * core function to de-compress a file.
     * 
     * @return true if decompression succeeds.
     */
    public boolean extract()
    {
        boolean result = false;

        File directory = new File(m_TargetBaseDir);
        if (!directory.exists())
        {
            directory.mkdirs();
        }

        // If mkdirs failed, the folder does not exist, canWrite is false and extract stops here.
        if (!directory.canWrite())
        {
            logString("don't have \"write\" permission for folder " //$NON-NLS-1$
                    + m_TargetBaseDir);
            return result;
        }

        // For Mac, use AppleScript to decompress the file.
        if (OSUtil.isMacOsx())
        {
            String destDir = directory.getAbsolutePath();
            // quote is a backslash followed by a double quote, so inside the AppleScript string
            // both paths reach the shell wrapped in double quotes. For /tmp/a.zip and /opt/app the
            // command is: do shell script "unzip \"/tmp/a.zip\" -d \"/opt/app\"".
            String quote = "\\\""; //$NON-NLS-1$
            String command = "do shell script " + // $NON-NLS-1$
                    "\"unzip " + quote + m_File.getAbsolutePath() + quote // $NON-NLS-1$
                    + " -d " + quote + destDir + quote + "\""; //$NON-NLS-1$ //$NON-NLS-2$
            logString("execute AppleScript: " + command); //$NON-NLS-1$
            executeAppleScript(command);
            result = true;
        }
        else
        {
            if (null == m_SourceFile)
            {
                logString("source archive could not be opened."); //$NON-NLS-1$
                return result;
            }

            Enumeration enm = null;

            // firstly, create folders.
            enm = m_SourceFile.entries();
            while (enm.hasMoreElements())
            {
                ZipEntry zipEntry = (ZipEntry) enm.nextElement();
                if (zipEntry.isDirectory())
                {
                    String name = zipEntry.getName();
                    File dirFile = new File(directory, name);
                    if (!isInsideDirectory(directory, dirFile))
                    {
                        logString("entry \"" + name + "\" is outside of folder " //$NON-NLS-1$ //$NON-NLS-2$
                                + directory.getAbsolutePath());
                        continue;
                    }
                    dirFile.mkdirs();
                }
            }

            // secondly, decompress the files.
            enm = m_SourceFile.entries();
            // The first failing file stops the loop. result stays false when the archive holds no
            // file entries.
            while (enm.hasMoreElements())
            {
                ZipEntry zipEntry = (ZipEntry) enm.nextElement();
                if (!zipEntry.isDirectory())
                {
                    result = extractFile(directory, zipEntry);
                    if (!result)
                    {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Decompress a file with the given zip entry.
     * 
     * @param directory
     *            directory to put the decompression files.
     * @param zipEntry
     *            file to be decompressed.
     * @return true if succeeds, otherwise, false.
     */
    protected boolean extractFile(File directory, ZipEntry zipEntry)
    {
        boolean result = true;
        InputStream in = null;
        FileOutputStream out = null;
        if ((null != directory) && (null != zipEntry))
        {
            String name = zipEntry.getName();
            byte buffer[] = new byte[BUFFER_SIZE];

            // The entry name, with any subfolders, is placed under the given directory. An entry
            // such as "../x" that resolves outside it is refused and the method returns false.
            File file = new File(directory, name);
            String fullPath = file.getAbsolutePath();
            if (!isInsideDirectory(directory, file))
            {
                logString("entry \"" + name + "\" is outside of folder " //$NON-NLS-1$ //$NON-NLS-2$
                        + directory.getAbsolutePath());
                return false;
            }
            // An existing file is deleted first, and the thread then waits 500 ms. A failed delete
            // is only logged, and the output stream below then opens the same file.
            if (file.exists() && file.isFile())
            {
                logString("file \"" + fullPath + "\" exists, try to delete it");
                if (!file.delete())
                {
                    logString("unable to delete the file");
                }

                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                }
            }

            try
            {
                // Parent folders are created again here because an archive need not contain
                // entries for them.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);

                in = m_SourceFile.getInputStream(zipEntry);

                int n = 0;
                // Copies in BUFFER_SIZE chunks until read returns -1.
                while ((n = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, n);
                }

                logString("file \"" + fullPath + "\" created successfully.");
            }
            catch (IOException e)
            {
                logString("IOException occurs. " + e.getMessage()); //$NON-NLS-1$
                result = false;
            }
            finally
            {
                // The input is closed before the output. A failure to close the output is logged
                // but does not change the result.
                if (null != in)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                if (null != out)
                {
                    try
                    {
                        out.close();
                        logString("destination file \"" + fullPath + "\" closed.");
                    }
                    catch (IOException e)
                    {
                        logString("IOException occurs when trying to close dest file");
                    }
                }
            }
        }
        else
        {
            logString("null pointer of folder or zip entry."); //$NON-NLS-1$
            result = false;
        }

        return result;
    }

    /**
     * close the source file (original file). Nothing is done on OS X.
     */
    public void closeFile()
    {
        if (null != m_SourceFile)
        {
            // On Mac the archive is left open. Elsewhere the thread waits 500 ms after closing,
            // and an interruption of that wait is only logged.
            if (OSUtil.isMacOsx())
            {
                return;
            }

            try
            {
                m_SourceFile.close();
                Thread.sleep(500);
                logString("source file closed for decompression.");
            }
            catch (IOException e)
            {
                logString("IOException occurs. " + e.getMessage()); //$NON-NLS-1$
            }
            catch (InterruptedException e)
            {
                logString("InterruptedException occurs. " //$NON-NLS-1$
                        + e.getMessage());
            }
        }
    }

    /**
     * Check the file writable. If the file doesn't exist, check its parent, and the
     * parent's parent, (recursively) ... return true if a existed file (or folder)
     * is writable, otherwise false
     * 
     * @param dest
     *            the file to be checked.
     * @return true if the file is writable, otherwise, false.
     */
    protected static boolean canWrite(File dest)
    {
        // For /opt/app/new/lib where only /opt/app exists, the answer is whether /opt/app is
        // writable. A path with no existing ancestor gives false.
        if (dest.exists())
        {
            return dest.canWrite();
        }
        else
        {
            File parent = dest.getParentFile();
            if (null != parent)
            {
                return ZipExtractor.canWrite(parent);
            }
        }

        return false;
    }

    /**
     * Execute an AppleScript on OS X platform.
     * 
     * @param script
     *            the script to be executed.
     * @return the output of the execution.
     */
    private static String executeAppleScript(String script)
    {
        String result = ""; //$NON-NLS-1$
        if (OSUtil.isMacOsx())
        {
            try
            {
                // The AppleScript class is loaded by name, so it is needed only at run time and
                // only on Mac. It must have an accessible no-argument constructor and an
                // execute(String) method. Any failure is logged and an empty string is returned.
                Class clazz = Class.forName(APPLESCRIP_CLASS);
                Class[] paramTypes = new Class[] {String.class};
                Method m = clazz.getDeclaredMethod("execute", paramTypes); //$NON-NLS-1$

                Object[] object = new Object[] {script};
                result = (String) m.invoke(clazz.newInstance(), object);
            }
            catch (ClassNotFoundException e)
            {
                logString("ClassNotFoundException occurs. " //$NON-NLS-1$
                        + e.getMessage());
            }
            catch (SecurityException e)
            {
                logString("SecurityException occurs. " + e.getMessage()); //$NON-NLS-1$
            }
            catch (NoSuchMethodException e)
            {
                logString("NoSuchMethodException occurs. " //$NON-NLS-1$
                        + e.getMessage());
            }
            catch (IllegalArgumentException e)
            {
                logString("IllegalArgumentException occurs. " //$NON-NLS-1$
                        + e.getMessage());
            }
            catch (IllegalAccessException e)
            {
                logString("IllegalAccessException occurs. " //$NON-NLS-1$
                        + e.getMessage());
            }
            catch (InvocationTargetException e)
            {
                logString("InvocationTargetException occurs. " //$NON-NLS-1$
                        + e.getMessage());
            }
            catch (Exception e)
            {
                logString("Exception occurs. " + e.getMessage()); //$NON-NLS-1$
            }
        }

        return result;
    }

    /**
     * Check that a file resolves to a location within the given directory.
     * 
     * @param directory
     *            the base directory.
     * @param file
     *            the file to be checked.
     * @return true if the file is the directory itself or lies below it, otherwise, false.
     */
    private static boolean isInsideDirectory(File directory, File file)
    {
        try
        {
            String base = directory.getCanonicalPath();
            String target = file.getCanonicalPath();
            if (target.equals(base))
            {
                return true;
            }
            // The separator is appended so that a sibling with a longer name does not pass. With
            // base /opt/app, the path /opt/app2/x matches a plain prefix test but not /opt/app/.
            // Both paths are canonical, so ".." segments and links are resolved before the
            // comparison. Any IOException counts as outside.
            if (!base.endsWith(File.separator))
            {
                base += File.separator;
            }
            return target.startsWith(base);
        }
        catch (IOException e)
        {
            logString("IOException occurs. " + e.getMessage()); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Log a string, with ZipExtractor as its source.
     * 
     * @param s
     *            string to be logged.
     */
    private static void logString(String s)
    {
        LogUtil.logString(ZipExtractor.class, s);
    }

    /** buffer size */
    protected static final int BUFFER_SIZE = 32 * 1024;

    /** class name of AppleScript to extract zip file. */
    protected static final String APPLESCRIP_CLASS = "com.garnelix." //$NON-NLS-1$
            + "harmony.applescript.AppleScript"; //$NON-NLS-1$

    /** file to be extracted. */
    protected File m_File = null;

    /** source zip file */
    protected ZipFile m_SourceFile = null;

    /** target folder to extract files. */
    protected String m_TargetBaseDir = null;

    /** target folder to extract shared files. */
    protected String m_TargetSharedDir = null;

    /** a map contains files and their destinations. */
    protected Map m_FileMap = new HashMap();

    /** The flags to indicate the config file has been parsed or not */
    protected boolean m_bConfigParsed = false;

    /** The flags to indicate the config file is valid or not */
    protected boolean m_bConfigValid = false;
}

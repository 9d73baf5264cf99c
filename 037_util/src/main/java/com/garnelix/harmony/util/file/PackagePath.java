package com.garnelix.harmony.util.file;

import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class resolves application folders and creates files within them.
 */
public class PackagePath
{


    protected String m_PackageRootPropertyForMac = "application.package.root";
    protected String m_LibDirForWindows = "lib";

    /**
     * constructor
     */
    public PackagePath()
    {
    }

    /**
     * Sets the property name to get the package root for running on a Mac.
     * @param prop
     */
    public void setPackageRootPropertyForMac (String prop)
    {
        m_PackageRootPropertyForMac = prop;
    }
    /**
     * Get the property name to get the package root for running on a Mac.
     */
    public String getPackageRootPropertyForMac()
    {
        return (m_PackageRootPropertyForMac);
    }

    public void setLibDirNameForWindows(String dir)
    {
        m_LibDirForWindows = dir;
    }
    public String getLibDirNameForWindows()
    {
        return m_LibDirForWindows;
    }

    /**
     * This method takes a path relative to a root directory and builds a new
     * absolute path from it.
     *
     * If the current directory is null, empty or ".", the working directory (Windows)
     * or the package root (Mac) is used instead; on other systems null is returned.
     * If the relative path is null, empty or ".", the current directory is returned.
     * A relative path starting with "./" or ".\" may be followed by "../" or "..\"
     * segments, each of which moves up one directory.
     *
     * @param relativeDir The "difference" from the current directory.
     * @param currDir A string path name for a directory
     * @return full path name with relative information, null if the current directory
     *         does not exist or cannot be determined.
     */
    public String parsePath (String relativeDir, String currDir)
    {
        // With no current directory, Windows uses the working directory and a Mac uses the package
        // root. Every other system returns null.
        if (null == currDir || "".equals (currDir) || ".".equals(currDir))
        {
            // get the current directory
            try {
                File current = null;
                if (OSUtil.isWindowsOS())
                {
                    current = new File("." ).getCanonicalFile();
                    currDir = current.getCanonicalPath();
                }
                else if (OSUtil.isMacOsx()) {
                    currDir = getPackageRootForMac();
                } else {
                    return null;
                }
            }
            catch (IOException ie)
            {
                return null;
            }
        }

        // verify current exists
        File curr = new File (currDir);

        // This check runs before the relative path is looked at, so a missing currDir yields null
        // even for an empty relativeDir.
        if (!curr.exists() || !curr.isDirectory())
           {
                 // could not verify, so return null
                 return null;
           }

        if (null == relativeDir || "".equals (relativeDir) || ".".equals(relativeDir))
        { // a null, empty, or "." string means just return current
            return currDir;
        }

        // Leading "../" segments are only walked up after a "./" prefix. A path like "../x" skips
        // this branch and keeps ".." as a literal segment.
        if (relativeDir.startsWith("./") ||
            relativeDir.startsWith(".\\"))
        { // we will move up nodes for each leading "../"

            // trim off the './'
            relativeDir = relativeDir.substring(2);

            while (relativeDir.startsWith("../") ||
                   relativeDir.startsWith("..\\"))
            {
                // go up one directory...
                curr = curr.getParentFile();
                // and shorten the relative string
                relativeDir = relativeDir.substring(3);
            }
        }

        // split the relative string on \\ or /
        String[] dirs = relativeDir.split("\\\\");
        // A length of 1 or less means there was no backslash, so "/" is tried instead. Only one
        // separator kind is split per call: "a\b/c" gives { "a", "b/c" }.
        if (dirs.length <= 1)
        {
            dirs = relativeDir.split("/");
        }

        // traverse the directory structure
        for (int i = 0; i < dirs.length; ++i)
        {
            // go down one level.
            curr = new File (curr, dirs[i]);
        }

        // The path is absolute but not canonical, so ".." segments added below stay in the result.
        return curr. getAbsolutePath();
    }

    /**
     * Get the known root folder for application on a mac.  Looks for the configured package root property.
     * If that property is not found, then uses the canonical representation for '.'.
     *
     * @return The package root path for the application on a mac, null on other systems.
     */
    public String getPackageRootForMac()
    {
        // first, check the property
        if (OSUtil.isMacOsx())
        {
            // The property name can be changed with setPackageRootPropertyForMac. If
            // getCanonicalPath fails, null is returned.
            String packageRoot = System.getProperty(m_PackageRootPropertyForMac);
            if (null == packageRoot)
            {
                // if the property is not set, take the working directory
                try
                {
                    packageRoot = new File(".").getCanonicalPath();
                }
                catch (IOException ie)
                {
                }
            }
            return packageRoot;
        }

        return null;
    }

    /**
     * Return the location of the Resources/Java folder.
     * See documentation on getPackageRootForMac.
     *
     * @return The Java path for the application on a mac, null on other systems.
     */
    public String getJavaRoot()
    {
		// first, check the property
		if (OSUtil.isMacOsx())
		{
			String packageRoot = System.getProperty(m_PackageRootPropertyForMac);
			if (null != packageRoot)
			{
				// The bundle suffix is added only to the property value. The working-directory
				// fallback is returned as is.
				packageRoot = packageRoot + "/Contents/Resources/Java";
			}
			else
			{
	            // if the property is not set, take the working directory
				try
				{
				    packageRoot = new File(".").getCanonicalPath();
				}
				catch (IOException ie)
				{
				}
			}
			return packageRoot;
		}

		return null;
    }

    /**
     * This method retrieves the appropriate folder location depending on the OS
     *
     * @return The application root folder on windows or mac, null otherwise or on error.
     */
    public File getApplicationRoot()
    {
        File curr = null;
        try {
        if (OSUtil.isWindowsOS()) {
            curr = new File(".").getCanonicalFile();
        } else if (OSUtil.isMacOsx()) {
            String javaPath = getJavaRoot();
            if (null != javaPath)
            {
                curr = new File(javaPath);
            }
        }
        }
        catch (IOException ie)
        {
        }
        return curr;
    }

    /**
     * Get the library folder of the application.
     */
    public File getLibraryFolder() {
    	File curr = null;
        try {
	        if (OSUtil.isWindowsOS()) {
	        	File root = new File(".").getCanonicalFile();
	        	// Only Windows adds the lib subfolder. On a Mac the Java root itself is returned.
	        	curr = new File(root,m_LibDirForWindows);
	        } else if (OSUtil.isMacOsx()) {
	        	String javaPath = getJavaRoot();
	            if (null != javaPath) {
	            	curr = new File(javaPath);
	            }
	        }
        }
        catch (IOException ie) {}
        catch (NullPointerException npe)
        {
        }

        return curr;
    }

    /**
     * This method creates a file in the location and with the content specified.
     *
     * @param file The file to write.
     * @param content The content to write.
     * @return true if the file was created, false if could not (i.e., exists but can't write,
     * 		or IOException occurred.
     */
    public boolean createFile(File file, String content)
    {
    	boolean success = false;

    	if (null != file)
    	{
    		FileWriter writer = null;
    		// if the file exists, but is read-only, then return explicit error
    		if (file.exists() && !file.canWrite())
    		{
    			return false;
    		}

    		// if the file exists, then delete and recreate
    		if (file.exists())
    		{
    			file.delete();
    		}

    		try {
    			// FileWriter uses the platform default encoding.
    			writer = new FileWriter(file);
    			if (null != content)
    			{
    				writer.write(content);
    			}
    			else
    			{
    				// Null content still produces a file, holding one space rather than nothing.
    				writer.write(" ");
    			}

    			success = true;
    		}
    		catch (IOException ie)
    		{
    		}
    		finally
    		{
    			if (null != writer)
    			{
    				try
    				{
    					writer.close();
    				}
    				catch (IOException ie){}
    			}
    		}
    	}

    	return success;
    }

    /**
     * This method creates a file in the location named and with the content specified.
     *
     * @param name The name to use for the file.
     * @param content The content to write to the file.
     * @param folder The folder in which to create the file.
     * @return true if the file was created, false if could not (i.e., exists but can't write,
     * 		or IOException occurred.
     */
    public boolean createFile(String name, String content, File folder)
    {
    	boolean success = false;

    	// Null name, null folder and an unwritable folder all return false without trying.
    	if (null != folder && null != name && folder.canWrite())
    	{
    		File file = new File (folder, name);
    		success = createFile(file, content);
    	}

    	return success;
    }

    /**
     * This method creates a file in the lib folder with the name specified and content specified.
     *
     * @param name The name to use for the file.
     * @param content The content to write to the file.
     * @return true if the file was created, false if could not (i.e., exists but can't write,
     * 		or IOException occurred.
     */
    public boolean createFileInLibraryFolder(String name, String content)
    {
    	boolean success = false;

    	File folder = getLibraryFolder();
    	if (null != folder)
    	{
    		success = createFile(name, content, folder);
    	}

    	return success;
    }
 }

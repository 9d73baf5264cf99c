package com.garnelix.harmony.util.file;

import com.garnelix.harmony.util.OSUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

/**
 * The File Utility class
 */
public class FileUtil {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Copy a file through a temporary file, replacing the destination
     * 
     * @return true if the copy succeeded
     */
    public static boolean copyFile(File in, File out) {
        // Checked only when assertions are enabled; otherwise a null argument fails with
        // NullPointerException at getName.
        assert (null != in && null != out);

        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean result = true;
        File tmpDest = null;
        
        try {
            // Create a temp dest file if something goes wrong in copying 
            // even partial files will not affect the real one
            tmpDest = File.createTempFile(out.getName(), null, out.getAbsoluteFile().getParentFile());
            fis = new FileInputStream(in);
            fos = new FileOutputStream(tmpDest);

            byte[] buff = new byte[BUFFER_SIZE];
            int len = 0;
            while ((len = fis.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
        }
        catch (FileNotFoundException e) {
            result = false;
        }
        catch (IOException e) {
            result = false;
        }
        finally {
            // Both streams are closed before the rename so the temp file is complete and no longer
            // open. An IOException from close lands in the empty catch below and skips the rename.
            try{
                if(fis!=null){
                    fis.close();
                }
                if(fos!=null){
                    fos.close();
                }
                // Do the renaming in the final to prevent fail in IOException
                if(true==result){
                    if(out.exists() && out.isFile()){
                        // The existing destination is deleted first because renameTo does not
                        // replace an existing file on every platform.
                        deleteFile(out);
                    }
                    // Rename the temp file to suceed or fail
                    result = tmpDest.renameTo(out);
                }
                else if(tmpDest!=null){
                    // tmpDest is null only when createTempFile itself failed.
                    tmpDest.delete();
                }
            } 
            catch (IOException e) {}
        }
        
        return result;
    }

    /**
     * Delete a file or a directory recursively
     */
    public static boolean deleteFile(File file) {
        // A null file returns false.
        if (file != null) {
            if (file.isDirectory()) {
                String[] list = file.list();
                if (null != list) {
                    for (int i = 0; i < list.length; i++) {
                        // Stops at the first child that cannot be deleted, leaving the remaining
                        // entries in place.
                        if (!deleteFile(new File(file, list[i]))) {
                            return false;
                        }
                    }
                }
            }
            return file.delete();
        }
        return false;
    }

    /**
     * parse path
     * 
     * @param relativeDir
     * @param currDir
     * @return
     */
    public static String parsePath(String relativeDir, String currDir) {
        // An empty current dir is resolved per platform. Windows uses the canonical working
        // directory and Mac OS X the package root. Any other platform returns null.
        if (null == currDir || "".equals(currDir) || ".".equals(currDir)) {
            try {
                File current = null;
                if (OSUtil.isWindowsOS()) {
                    current = new File(".").getCanonicalFile();
                    currDir = current.getCanonicalPath();
                }
                else if (OSUtil.isMacOsx()) {
                    // use the package root as the current path
                    currDir = getPackageRoot();
                }
                else {
                    return null;
                }
            }
            catch (IOException e) {
                return null;
            }
        }

        File curr = new File(currDir);
        // A current dir that does not exist or is not a directory gives null, whatever relativeDir
        // is.
        if (!curr.exists() || !curr.isDirectory()) {
            return null;
        }

        if (null == relativeDir || "".equals(relativeDir) || ".".equals(relativeDir)) {
            return currDir;
        }

        String path = null;
        // The absolute or relative path with current dir
        path = FileUtil.getPath(new File(currDir, relativeDir));
        if (null != path) {
            return path;
        }

        // The path without current dir, absolute or with ".\", "?:\" or "./"
        // under current dir
        path = FileUtil.getPath(new File(relativeDir));
        if (null != path) {
            return path;
        }

        // The relative path under parent of current dir
        if (relativeDir.startsWith("./") || relativeDir.startsWith(".\\")) {
            // ./xxx/
            relativeDir = relativeDir.substring(2);
            // Each leading "../" removes three characters and moves one level up. Example:
            // "./../../lib" becomes "lib" two levels above currDir.
            while (relativeDir.startsWith("../") || relativeDir.startsWith("..\\")) {
                // go to parent dir if start with "../"
                curr = curr.getParentFile();
                relativeDir = relativeDir.substring(3);
            }
            path = FileUtil.getPath(new File(curr, relativeDir));
            if (null != path) {
                return path;
            }
        }

        return null;
    }

    /**
     * @param path
     * @return the canonical path, or null on failure
     */
    public static String getPath(File path) {
        // Checked only with assertions enabled; a null path then simply yields null.
        assert (null != path);
        if (path != null) {
            try {
                return path.getCanonicalPath();
            }
            catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Log string
     * 
     * @param line
     */
    public static void logString(String line) {
        FileWriter writer;
        try {
            // Appends to debug.log in the working directory with CRLF line ends. Failures are
            // ignored.
            writer = new FileWriter("debug.log", true);
            writer.write(line + "\r\n");
            writer.close();
        }
        catch (IOException e) {

        }

    }

    public static String getPackageRoot() {
        if (OSUtil.isMacOsx()) {
            // Try to find "application.package.root" passed in from starter
            String packageRoot = System.getProperty("application.package.root");
            if (null == packageRoot) {
                try {
                    packageRoot = new File(".").getCanonicalPath();
                }
                catch (IOException e) {
                    packageRoot = null;
                }
            }
            return packageRoot;
        }
        return null;
    }

    public static String getJavaRoot() {
        if (OSUtil.isMacOsx()) {
            // Try to find "application.package.root" passed in from starter
            String packageRoot = System.getProperty("application.package.root");
            if (null != packageRoot) {
                // Example: "/Applications/App.app" becomes
                // "/Applications/App.app/Contents/Resources/Java". The working-directory fallback
                // gets no suffix.
                packageRoot += "/Contents/Resources/Java";
            }
            else {
                try {
                    packageRoot = new File(".").getCanonicalPath();
                }
                catch (IOException e) {
                    packageRoot = null;
                }
            }
            return packageRoot;
        }
        return null;
    }

    public static File getApplicationRoot() {
        // Stays null on other platforms or when canonicalization fails.
        File curr = null;

        try {
            if (OSUtil.isWindowsOS()) {
                curr = new File(".").getCanonicalFile();
            }
            else if (OSUtil.isMacOsx()) {
                // Try to find "application.package.root" passed in from starter
                String javaPath = getJavaRoot();
                if (null != javaPath) {
                    curr = new File(javaPath);
                }
            }
        }
        catch (IOException e) {
            // Do nothing
        }

        return curr;
    }

    public static File getLibraryFolder() {
        File curr = null;

        try {
            if (OSUtil.isWindowsOS()) {
                // change the current path to "lib" folder
                File root = new File(".").getCanonicalFile();
                // On Windows the library folder is "lib" under the working directory. On Mac OS X
                // it is the same folder as the Java root.
                curr = new File(root, "lib");
            }
            else if (OSUtil.isMacOsx()) {
                // Try to find "application.package.root" passed in from starter
                String javaPath = getJavaRoot();
                if (null != javaPath) {
                    curr = new File(javaPath);
                }
            }
        }
        catch (IOException e) {
            // Do nothing
        }

        return curr;
    }
    
    /**
     * Get data from local file
     *
     * @param file the file to read
     *
     * @return the binary byte array of the file. Return empty byte array if
     * nothing is read from the file.
     */
    public static byte[] loadBinaryFromFile(File file) {
        InputStream input = null;

        try {
            input = new FileInputStream(file);
            long numBytes = file.length();
            // An empty file, a missing file or a read error all return a zero-length array, never
            // null.
            if (numBytes>0) {
                byte[] value = new byte[(int) numBytes];

                input.read(value);
                return value;
            }
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {
        }
        finally {
            if (null != input) {
                try {
                    input.close();
                }
                catch (IOException e) {
                }
            }
        }

        return new byte[0];
    }
    
}

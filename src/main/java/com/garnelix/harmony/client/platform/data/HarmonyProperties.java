/*
 * Properties bound to one file path: the path constructor loads the file at once, and store()
 * writes it back with the optional comment header. setProperty raises a modified flag that
 * storeIfModified checks. put() does not raise it, and store() does not clear it.
 */
package com.garnelix.harmony.client.platform.data;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Simple wrapper around properties map to provide direct load/store methods. 
 * 
 */
public class HarmonyProperties extends Properties {
    private static final long serialVersionUID = 1L;

    private String          filePath;
    private String         comments;
    /**
     * Set only by the setProperty override below.
     */
    private boolean      modified;

    public HarmonyProperties() {

    }

    /**
     * An absent file leaves the map empty; other I/O errors propagate.
     */
    public HarmonyProperties(String filePath) throws Exception {
        this.filePath = filePath;
        load();
    }

    /* (non-Javadoc)
     * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
     */
    @Override
    public synchronized Object setProperty(String key, String value) {
		modified = true;
		return super.setProperty(key, value);
	}

	public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * A missing file is ignored and the map keeps its current entries. Other read errors propagate
     * to the caller.
     */
    public void load() throws Exception {
        try {
            InputStream inStream = new FileInputStream(filePath);
            if (inStream != null) {
                load(inStream);
                inStream.close();
            }
        } catch (FileNotFoundException e) {
            // Non-required property file may not exist
        }
    }

    /**
     * Overwrites the whole file. A null comments value writes no comment line.
     */
    public void store() throws Exception {
        if (filePath == null)
            throw new Exception("File path not specified.");
        FileOutputStream outStream = new FileOutputStream(filePath);
        store(outStream, comments);
        outStream.close();
    }

	public void storeIfModified() throws Exception {
		if (modified) {
			store();
		}
	}
    
    
}

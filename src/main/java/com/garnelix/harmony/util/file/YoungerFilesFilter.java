package com.garnelix.harmony.util.file;

import java.io.File;
import java.io.FileFilter;

/**
 * File filter to get files last modified before a given File and with a 
 * specific suffix
 *
 */
public class YoungerFilesFilter implements FileFilter {

    private long lastModified = 0;
    private String suffix = "";
    
    public YoungerFilesFilter(File file, String suffix) {
        lastModified = file.lastModified();
        // The suffix is upper-cased to match the upper-cased names in accept.
        this.suffix = suffix.toUpperCase();
    }
    
    public YoungerFilesFilter(File file) {
        lastModified = file.lastModified();
    }

    @Override
    public boolean accept(File pathname) {
        // The comparison is strict, so a file with the same timestamp as the reference file is
        // rejected.
        return pathname.getName().toUpperCase().endsWith(suffix) && pathname.lastModified() < lastModified;
    }
    
}

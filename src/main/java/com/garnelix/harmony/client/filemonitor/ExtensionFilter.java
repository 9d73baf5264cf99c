/*
 * Passes a found file on to the delegate only when its extension is in the added set, ignoring
 * case.
 */
package com.garnelix.harmony.client.filemonitor;

import java.util.HashSet;
import java.util.Set;

public class ExtensionFilter implements IFileListener
{
    private IFileListener m_Delegate;
    private Set m_Extensions = new HashSet();
    
    public ExtensionFilter(IFileListener fileListener)
    {
        m_Delegate = fileListener;
    }
     
    public void fileFound(String i_Filename)
    {
        String extension = getExtensionFromFile(i_Filename).toLowerCase();
        if(m_Extensions.contains(extension))
        {
            if(m_Delegate != null)
            {
                m_Delegate.fileFound(i_Filename);
            }        
        }   
    }
    
    public void addExtension(String i_Extension)
    {
        // Stored in lower case so that "JPG" and "jpg" are treated as one entry.
        m_Extensions.add(i_Extension.toLowerCase());
    }
    
    /**
     * Returns the text after the last dot, or "" when there is no dot: "a.tar.GZ" gives "GZ",
     * lowered by the caller to "gz".
     */
    private String getExtensionFromFile(String i_Filename)
    {
        String extension = "";
        int DotPos = i_Filename.lastIndexOf(".");
        if (DotPos >= 0)
        {
            extension = i_Filename.substring(DotPos + 1, i_Filename.length());
        }
        return extension;
    }
}

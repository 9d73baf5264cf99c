/*
 * Passes a found filename on to a delegate listener only when its extension, compared without
 * case, is in a set built up through addExtension. Because it is itself a listener, it can sit
 * between a monitor and another listener.
 */
package com.garnelix.harmony.client.filemonitor;

import java.util.HashSet;
import java.util.Set;

public class ExtensionFilter implements IFileListener
{
    private IFileListener   m_Delegate;
    private Set                 m_Extensions = new HashSet();
    
    public ExtensionFilter( IFileListener i_Delegate )
    {
        m_Delegate = i_Delegate;
    }

    public void fileFound(String i_Filename)
    {
        // Lowercasing here and in addExtension makes "PDF" and "pdf" match.
        String Extension = getExtensionFromFile(i_Filename).toLowerCase();
        if (m_Extensions.contains(Extension))
        {
            if (m_Delegate!=null)
            {
                m_Delegate.fileFound(i_Filename);
            }
        }
    }
    
    public void addExtension( String i_ExtensionStr )
    {
        m_Extensions.add( i_ExtensionStr.toLowerCase() );
    }
    
    private String getExtensionFromFile( String i_Filename )
    {
        String Extension = "";
        // lastIndexOf picks the final dot, so "a.tar.gz" yields "gz".
        int DotPos = i_Filename.lastIndexOf(".");
        if (DotPos>=0)
        {
            Extension = i_Filename.substring( DotPos+1, i_Filename.length() );
        }
        return Extension;
    }
}

/*
 * Forwards a found filename to a delegate listener only when the skin detected in that file equals
 * the skin this filter holds. The detector and converter are created once in the constructor and
 * reused for every file.
 */
package com.garnelix.harmony.client.filemonitor;

import com.garnelix.harmony.oemdata.data.FileConverter;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinDetector;

import java.io.IOException;

public class SkinFilter implements IFileListener
{
    private IFileListener   m_Delegate;
    private Skin                 m_Skin;
    private SkinDetector     m_SkinDetector;
    private FileConverter   m_FileConverter;
    
    public SkinFilter( Skin i_Skin, IFileListener i_Delegate )
    {
        m_Delegate = i_Delegate;
        setSkin(i_Skin);
        m_SkinDetector = new SkinDetector();
        m_FileConverter = new FileConverter();
    }
    
    public Skin getSkin()
    {
        return m_Skin;
    }
    
    /**
     * Can be called after construction to change which skin passes; the new value is used from the
     * next fileFound call on.
     */
    public void setSkin( Skin i_Skin )
    {
        m_Skin = i_Skin;
    }
    
    public void fileFound(String i_Filename)
    {
        try
        {
            Skin FileSkin = getSkin(i_Filename);
            // A file whose skin comes back null is dropped, as is one that differs; matching
            // depends on Skin.equals.
            if ((FileSkin!=null)&&(FileSkin.equals(m_Skin)))
            {
                if (m_Delegate!=null)
                {
                    m_Delegate.fileFound(i_Filename);
                }
            }
        }
        catch (IOException e)
        {
            // An IOException from reading the file is printed and that file is skipped, so the
            // exception never reaches the monitor that called this listener.
            e.printStackTrace();
        }
    }
    
    public Skin getSkin( String i_Filename ) throws IOException
    {
        return m_SkinDetector.getSkin(m_FileConverter, i_Filename);
    }
}

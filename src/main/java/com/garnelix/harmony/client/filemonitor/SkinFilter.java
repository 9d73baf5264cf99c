package com.garnelix.harmony.client.filemonitor;

import com.garnelix.harmony.oemdata.data.FileConverter;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinDetector;

import java.io.IOException;

public class SkinFilter implements IFileListener
{
    private IFileListener m_Delegate;
    private SkinDetector m_SkinDetector;
    private Skin m_Skin;
    private FileConverter m_FileConverter;
    
    public SkinFilter(Skin i_Skin, IFileListener fileListener)
    {
        m_Delegate = fileListener;
        setSkin(i_Skin);
        m_SkinDetector = new SkinDetector();
        m_FileConverter = new FileConverter();
    }
    
    public Skin getSkin()
    {
        return m_Skin;
    }
    
    /**
     * This takes effect for every later fileFound call, so files are checked against the skin set
     * at the time they are found.
     */
    public void setSkin(Skin i_Skin)
    {
        m_Skin = i_Skin;
    }
     
    /**
     * Only files whose detected skin equals the current skin are forwarded. Files with no detected
     * skin are dropped.
     */
    public void fileFound(String i_Filename)
    {
        try
        {
            Skin fileSkin = getSkin(i_Filename);
            if(fileSkin != null && fileSkin.equals(m_Skin))
            {
                if(m_Delegate != null)
                {
                    m_Delegate.fileFound(i_Filename);
                }        
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }   
    }
    
    /**
     * This method tries to determine which skin i_Filename belongs to.
     * @param i_Filename Name of the file to examine.
     * @return The skin that i_Filename could belong to or null
     * @throws IOException 
     */
    public Skin getSkin(String i_Filename) throws IOException
    {
        return m_SkinDetector.getSkin( m_FileConverter, i_Filename );
    }
}

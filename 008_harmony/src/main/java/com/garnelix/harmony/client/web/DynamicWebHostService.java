/*
 * Holds the protocol and host that the base service reports at construction as fixed defaults. It
 * can replace the current pair with name-server values for a skin, and it rewrites URLs built on
 * the defaults so they use the current pair.
 */
package com.garnelix.harmony.client.web;

import com.garnelix.harmony.client.patcher.DummyDownloadTransferWatcher;
import com.garnelix.harmony.common.device.services.web.WebHostServiceImp;
import com.garnelix.harmony.oemdata.oemskin.Skin;

public class DynamicWebHostService extends WebHostServiceImp
{

    private String m_DefaultProtocol;
    private String m_DefaultHost;

    public DynamicWebHostService()
    {
        m_DefaultProtocol = getProtocol();
        m_DefaultHost = getHost();
    }

    public void updateInformation( Skin skin )
    {
        // Skips the lookup once either value differs from its default, so the name server is only
        // consulted while the base values are still in effect.
        if ( !getDefaultProtocol().equals( getProtocol() ) || !getDefaultHost().equals( getHost() ) )
        {
            return;
        }

        NameServerDownloader downloader = new NameServerDownloader( skin.getSkinName() );

        try
        {
            if ( !downloader.isPatchAvailable() )
            {
                return;
            }

            downloader.downloadPatch( new DummyDownloadTransferWatcher() );

            // Both values must be present, or neither is changed, so host and protocol stay a
            // matching pair.
            if ( downloader.getHost() != null && downloader.getProtocol() != null )
            {
                setHost( downloader.getHost() );
                setProtocol( downloader.getProtocol() );
            }
        }
        catch ( Exception e )
        {
            // keep the current host and protocol on failure
        }
    }

    public String updateHost( String urlString )
    {
        String prefix = new StringBuffer().append( getDefaultProtocol() ).append( getDefaultHost() ).toString();

        // Example: with defaults p1 and h1 and current values p2 and h2, p1h1/a becomes p2h2/a,
        // and any URL that does not start with p1h1 is returned as is.
        if ( urlString.startsWith( prefix ) )
        {
            return new StringBuffer().append( getProtocol() ).append( getHost() ).append(
                    urlString.substring( prefix.length() ) ).toString();
        }
        else
        {
            return urlString;
        }

    }

    public String getDefaultHost()
    {
        return m_DefaultHost;
    }

    public String getDefaultProtocol()
    {
        return m_DefaultProtocol;
    }
}

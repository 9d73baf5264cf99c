/*
 * Builds the form-field maps posted to the web host and performs the post. Status results become a
 * DATA XML document sent as a single "Data" option, and IR captures become IrSequence and KeyName
 * options. uploadDataToWebsite sends a map to a target on the host supplied by the IWebHostService
 * registered with the ServiceManager. It returns the reply only when it parses as XML; otherwise
 * it logs details and throws a ServiceException with skin-translated text. setXMLInformation must
 * be called before a status map with unit information is requested.
 */
package com.garnelix.harmony.common.device.services.web;

import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.transfer.HttpTransfer;
import com.garnelix.harmony.common.web.transfer.TransferHelper;
import com.garnelix.harmony.common.web.transfer.TransferResult;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.DomUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class UploadUpdateXMLService extends AbstractService implements IUploadUpdateXMLService
{
    private static Logger g_logger = Logger.getLogger( UploadUpdateXMLService.class );
    /**
     * Null until setXMLInformation; read only when a status map is built with i_HasUnitInformation
     * true, which otherwise throws NullPointerException.
     */
    private XMLInformation m_XMLInformation = null;
    
    /**
     * Returns the version
     * @return the version
     */
    public int getVersion()
    {
        return 0;
    }

    /**
     * @return Returns the m_XMLInformation.
     */
    public XMLInformation getXMLInformation()
    {
        return m_XMLInformation;
    }
    
    /**
     * @param information The m_XMLInformation to set.
     */
    public void setXMLInformation( XMLInformation information )
    {
        m_XMLInformation = information;
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService#getStatusTransferMap(java.lang.String)
     */
    public Map getStatusTransferMap( String i_sXML )
    {
        // The returned map holds the single "Data" option; the full XML is also logged at info
        // level.
        Map map = new HashMap();
        g_logger.info( new StringBuffer().append("XML ").append(i_sXML ).toString());
        TransferHelper.addTransferOption( map, "Data", i_sXML );
        return(map);
    }

    /**
     * @see com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService#getStatusTransferMap(boolean, java.lang.String, boolean)
     */
    public Map getStatusTransferMap( boolean i_Success, String i_ErrorMessage, boolean i_HasUnitInformation )
    {
        // Example: i_Success false with error "E" gives a DATA document with STATUS "Failure" and
        // ERROR "E"; on success i_ErrorMessage is ignored.
        Element pXmlStatus = DomUtil.newXmlDocument( "DATA" );
        if( i_Success == true )
        {
            DomUtil.setXmlValue( pXmlStatus, "STATUS", "Success" );
        }
        else
        {
            DomUtil.setXmlValue( pXmlStatus, "STATUS", "Failure" );
            DomUtil.setXmlValue( pXmlStatus, "ERROR", i_ErrorMessage );
        }
        if( i_HasUnitInformation )
        {
            List list = getXMLInformation().getInformationEvents();
            for( int i = 0; i < list.size(); i++ )
            {
                // Each event goes to appendXmlValue under INFORMATION in list order; entries are
                // cast to String, so the list must hold only strings.
                DomUtil.appendXmlValue( pXmlStatus, "INFORMATION", (String)list.get( i ) );
            }
        }
        String data = DomUtil.getXml( pXmlStatus );
        // Serialised and wrapped by the one-argument overload, so both overloads return the same
        // single-option map shape.
        return( getStatusTransferMap( data ) );
    }
    
    public Map getLearningTransferMap( String i_TutorCommand, String i_IrSequence)
    {
        Map map = new HashMap();
        if (i_IrSequence != null)
        {
            g_logger.info( new StringBuffer().append("Capture: ").append(i_IrSequence).toString());
            TransferHelper.addTransferOption( map, "IrSequence", i_IrSequence );
        }
        else
        {
            // A null capture is sent as this literal value rather than omitted, so the IrSequence
            // field is always present; KeyName is added unconditionally.
            TransferHelper.addTransferOption( map, "IrSequence", "EmptyIrSequence" );
        }
        TransferHelper.addTransferOption( map, "KeyName", i_TutorCommand );
        return map;
    }
    

    /**
     * @see com.garnelix.harmony.common.device.services.web.IUploadUpdateXMLService#uploadDataToWebsite(com.garnelix.harmony.oemdata.oemskin.Skin, java.lang.String, java.util.Map, java.lang.String, org.dom4j.Element, java.lang.String)
     */
    public Element uploadDataToWebsite( 
            Skin i_Skin,
            String i_UserAgent,
            Map i_TransferMap,
            String i_Target, 
            Element i_PostOptions,
            String i_PostOptionsAdditionalTag
    ) throws ServiceException
    {
        ServiceManager serviceManager = ServiceManager.getInstance();
        IWebHostService webHostService = (IWebHostService)serviceManager.getService( IWebHostService.class );
        // A new HttpTransfer is built per call from the user agent and skin.
        HttpTransfer mHttpTransfer = new HttpTransfer(i_UserAgent,i_Skin);
        TransferResult pTransferResult = TransferHelper.transferWithPostOptions( 
                mHttpTransfer,
                webHostService.getHost(), 
                i_Target, 
                i_TransferMap, 
                i_PostOptions, 
                i_PostOptionsAdditionalTag 
        );
        // Checked only when assertions are enabled; without them a null result fails at
        // wasSuccessful with NullPointerException.
        assert (pTransferResult != null);
        Element           pXMLData           = null;
        String            pData              = null;

        // Three outcomes: success with XML returns it; success with no data or non-XML data throws
        // the "Aborted" text; transport failure throws the "Failed" text. Callers never receive
        // null.
        if( pTransferResult.wasSuccessful() )
        {
            if( pTransferResult.wasDataReturned() == true )
            {
                pData = pTransferResult.getReturnedData();
                pXMLData = DomUtil.loadXmlDocumentFromString( pData );
                if( pXMLData != null )
                {
                    return(pXMLData);
                }
                else
                {
                    g_logger.error( "Non xml data returned.  Session expired?" );
                    
                    g_logger.error( new StringBuffer().append( "returned data: " ).append( pTransferResult.getReturnedData() ).toString() );
                    g_logger.error( new StringBuffer().append( "transfer info: " ).append( pTransferResult.getTransferMessage() ).toString() );                                
                }
            }
            g_logger.error( new StringBuffer().append( "target : " ).append( i_Target ).toString() );
            // Null post options are logged as an empty string.
            String  postOptionsStr = ((i_PostOptions == null) ? "" : i_PostOptions.asXML());
            g_logger.error( new StringBuffer().append( "postOptions : " ).append( postOptionsStr ).toString() );
            throw( new ServiceException( MessageTranslator.getText(i_Skin,"ServiceExceptionServiceAborted")) );
        }
        else
        {
            g_logger.error( "Transfer Failed" );
            g_logger.error( new StringBuffer().append( "target : " ).append( i_Target ).toString() );
            String  postOptionsStr = ((i_PostOptions == null) ? "" : i_PostOptions.asXML());
            g_logger.error( new StringBuffer().append( "postOptions : " ).append( postOptionsStr ).toString() );
            g_logger.error( new StringBuffer().append( "transfer info: " ).append( pTransferResult.getTransferMessage() ).toString() );
            // Any data the server sent back is logged even though the transfer failed.
            if( pTransferResult.wasDataReturned() == true )
            {
                g_logger.error( "Return data : " );
                g_logger.error( pTransferResult.getReturnedData() );
            }
            throw( new ServiceException( MessageTranslator.getText(i_Skin,"ServiceExceptionServiceFailed")) );
        }
    }
}

package com.garnelix.harmony.common.device.services.web;

import com.garnelix.harmony.common.services.AbstractService;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.transfer.HttpTransfer;
import com.garnelix.harmony.common.web.transfer.TransferHelper;
import com.garnelix.harmony.common.web.transfer.TransferResult;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.DomUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Holds one cached XMLInformation per instance and packs status data into a single transfer
 * option. Uploads go to the host that IWebHostService reports at call time.
 */
public class UploadUpdateXMLService extends AbstractService implements IUploadUpdateXMLService
{
	/*===========================================================================
	Class Data
	===========================================================================*/
	private static Logger g_logger = Logger.getLogger( UploadUpdateXMLService.class );

	/*===========================================================================
	Instance Data
	===========================================================================*/
	private XMLInformation m_XMLInformation;		// currently cached information.

	/*===========================================================================
	Public Methods
	===========================================================================*/

	public int getVersion()
	{
		return 0;
	}

	/**
	 * getXMLInformation
	 * This method allows the retrieval of the currently cached configuration information
	 * about the automation unit.
	 * 
	 * @return XMLInformation
	 */
	@Override
	public XMLInformation getXMLInformation()
	{
		return m_XMLInformation;
	}

	/**
	 * setXMLInformation
	 * This method sets the currently cached information about the automation unit.
	 * 
	 * @param _info
	 */
	@Override
	public void setXMLInformation( XMLInformation _info )
	{
		m_XMLInformation = _info;
	}

	/**
	 * getStatusTransferMap
	 * This method returns a map in which transfer options can be stored for transmitting data
	 * to the security site.
	 * 
	 * @param _xmlDataBuffer
	 * @return map of transfer options
	 */
	public Map getStatusTransferMap( String _xmlDataBuffer )
	{
		// The whole XML text travels as the single option "Data" and is also logged at info level.
		Map parameters = new HashMap();

		g_logger.info( "XML " + _xmlDataBuffer );
		TransferHelper.addTransferOption( parameters, "Data", _xmlDataBuffer );

		return parameters;
	}

	/**
	 * getStatusTransferMap
	 * This method returns a map in which transfer options can be stored for transmitting data
	 * to the security site.
	 * It is used for data received from the unit.
	 * 
	 * @param _validate
	 * @param _errorMessage
	 * @param _addCachedInformationEvents
	 * @return map of transfer options
	 */
	@Override
	public Map getStatusTransferMap( boolean _validate, String _errorMessage,
			boolean _addCachedInformationEvents )
	{
		// A DATA document gets STATUS Success, or STATUS Failure with ERROR set to the message.
		Element pXmlStatus = DomUtil.newXmlDocument( "DATA" );

		if( _validate )
		{
			DomUtil.setXmlValue( pXmlStatus, "STATUS", "Success" );
		}
		else
		{
			DomUtil.setXmlValue( pXmlStatus, "STATUS", "Failure" );
			DomUtil.setXmlValue( pXmlStatus, "ERROR", _errorMessage );
		}

		if( _addCachedInformationEvents )
		{
			// Requires setXMLInformation to have been called first; a null cache fails here. Each
			// event must be a String, and events are appended in list order.
			List list = getXMLInformation().getInformationEvents();

			for( int i = 0; i < list.size(); i++ )
			{
				DomUtil.appendXmlValue( pXmlStatus, "INFORMATION", (String)list.get( i ) );
			}
		}

		String data = DomUtil.getXml( pXmlStatus );
		// Delegates so both overloads produce the same single "Data" option.
		return getStatusTransferMap( data );
	}

	/**
	 * getLearningTransferMap
	 * This method returns a map in which transfer options can be stored for transmitting information
	 * about IR to the security site.
	 * 
	 * @param _from
	 * @param _sequence
	 * @return map of transfer options
	 */
	@Override
	public Map getLearningTransferMap( String _from, String _sequence )
	{
		Map parameters = new HashMap();

		// A null sequence is sent as the literal EmptyIrSequence, so the IrSequence option is
		// always present.
		if( _sequence != null )
		{
			g_logger.info( "Capture: " + _sequence );
			TransferHelper.addTransferOption( parameters, "IrSequence", _sequence );
		}
		else
			TransferHelper.addTransferOption( parameters, "IrSequence", "EmptyIrSequence" );

		TransferHelper.addTransferOption( parameters, "KeyName", _from );

		return parameters;
	}

	/**
	 * uploadDataToWebsite
	 * This method does the actual transfer of data to the security site.
	 * 
	 * @param _skin			- skin data
	 * @param _userAgent 	- user agent to include in the HTTP request
	 * @param _parameters	- map of options to transfer to security site
	 * @param _target		- target URI
	 * @param _postOptions	- contents of the POST
	 * @param _optionTag	- optional tag to add to the POST under which the contents are stored
	 * 
	 * @return	parsed XML response
	 * 
	 * @throws ServiceException
	 */
	@Override
	public Element uploadDataToWebsite( Skin _skin, String _userAgent, Map _parameters,
			String _target, Element _postOptions, String _optionTag ) throws ServiceException
	{
		// Get an instance of the security site url retriever (IWebHostService)
		//
		ServiceManager serviceManager = ServiceManager.getInstance();
		// Looked up on every call, so a host changed through setHost applies to the next upload.
		IWebHostService webHostService = (IWebHostService)serviceManager
				.getService( com.garnelix.harmony.common.device.services.web.IWebHostService.class );

		// use the general transfer mechanism for sending the data to the server
		//
		TransferResult pResult = TransferHelper.transferWithPostOptions( new HttpTransfer( _userAgent, _skin ),
				webHostService.getHost(), _target, _parameters, _postOptions, _optionTag );

		// Checked only when assertions are enabled.
		assert ( pResult != null );
		Element pElement = null;

		// Only a successful transfer whose body parses as XML returns. Success with no data or
		// with non-XML data still throws.
		if( pResult.wasSuccessful() == true )
		{
			// get the response from the security site
			//
			if( pResult.wasDataReturned() == true )
			{
				// Null here means the body did not parse as XML.
				pElement = DomUtil.loadXmlDocumentFromString( pResult.getReturnedData() );

				if( pElement != null )
				{
					return pElement;
				}
				else
				{
					g_logger.error( "Non xml data returned.  Session expired?" );
					g_logger.error( pResult.getReturnedData() );
				}
			}

			g_logger.error( "target : " + _target );
			g_logger.error( "postOptions : " + ( _postOptions == null ? "" : _postOptions.asXML() ) );

			// Aborted marks a completed transfer with an unusable response; Failed below marks a
			// failed transfer.
			throw new ServiceException( "ServiceExceptionServiceAborted" );
		}
		else
		{
			// On failure, any returned data is logged but never parsed.
			g_logger.error( "Transfer Failed" );
			g_logger.error( "target : " + _target );
			g_logger.error( "postOptions : " + ( _postOptions == null ? "" : _postOptions.asXML() ) );

			// get the response from the security site
			//
			if( pResult.wasDataReturned() == true )
			{
				g_logger.error( "Return data : " );
				g_logger.error( pResult.getReturnedData() );
			}

			throw new ServiceException( "ServiceExceptionServiceFailed" );
		}
	}

}

package com.garnelix.harmony.common.device.services.web;

import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.util.Map;

import org.dom4j.Element;

/**
 * Builds the option maps sent to the security site and performs the upload. An implementation may
 * read the cached XMLInformation while building a status map, so set it before asking for cached
 * events. Upload failures are reported as ServiceException, not through a null return.
 */
public abstract interface IUploadUpdateXMLService
{

	/**
	 * getXMLInformation
	 * This method allows the retrieval of the currently cached configuration information
	 * about the automation unit.
	 * 
	 * @return XMLInformation
	 */
	public abstract XMLInformation getXMLInformation();

	/**
	 * setXMLInformation
	 * This method sets the currently cached information about the automation unit.
	 * 
	 * @param _info
	 */
	public abstract void setXMLInformation( XMLInformation _info );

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
	public abstract Map getStatusTransferMap( boolean _validate, String _errorMessage,
			boolean _addCachedInformationEvents );

	/**
	 * getStatusTransferMap
	 * This method returns a map in which transfer options can be stored for transmitting data
	 * to the security site.
	 * 
	 * @param _xmlDataBuffer
	 * @return map of transfer options
	 */
	public abstract Map getStatusTransferMap( String _xmlDataBuffer );

	/**
	 * getLearningTransferMap
	 * This method returns a map in which transfer options can be stored for transmitting information
	 * about IR to the security site.
	 * 
	 * @param _from
	 * @param _sequence
	 * @return map of transfer options
	 */
	public abstract Map getLearningTransferMap( String _from, String _sequence );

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
	public abstract Element uploadDataToWebsite( Skin _skin, String _userAgent, Map _parameters,
			String _target, Element _postOptions, String _optionTag ) throws ServiceException;
}

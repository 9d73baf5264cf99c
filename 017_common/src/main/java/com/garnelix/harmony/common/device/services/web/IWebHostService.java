package com.garnelix.harmony.common.device.services.web;

import com.garnelix.harmony.oemdata.oemskin.Skin;

/**
 * Supplies the protocol and host for requests to the security site. UploadUpdateXMLService looks
 * this service up on each upload and passes getHost() as the server, so a host set here applies to
 * the next upload.
 */
public abstract interface IWebHostService
{
	/**
	 * updateInformation
	 * 	This method updates the current host with information from the skin
	 * 
	 * @param _skin
	 */
	public void updateInformation( Skin _skin );
	
	/**
	 * updateHost
	 * 	This method is responsible for updating the security site URL found in HTML forms
	 * 	embedded in HTML pages retrieved from the security site.
	 * 
	 * @param _baseURI	- security site URL to replace the existing one with
	 * @return	security site URL
	 */
	public String updateHost( String _baseURI );
	
	/**
	 * getProtocol
	 * 	This method returns the protocol to use to retrieve data from the security site
	 * 		ie: http://
	 * 
	 * @return	security site protocol string
	 */
	public String getProtocol();
	
	/**
	 * setProtocol
	 * 	This method sets the security site protocol string
	 * 
	 * @param	protocol
	 */
	public void setProtocol( String protocol );
	
	/**
	 * getHost
	 *	This method returns the security site URL to use when transferring data
	 * 
	 * @return	security site host
	 */
	public String getHost();
	
	/**
	 * setHost
	 * 	This method sets the security site URL to use when transferring data
	 * 
	 * @param host
	 */
	public void setHost( String host );

}

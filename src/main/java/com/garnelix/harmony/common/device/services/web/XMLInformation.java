package com.garnelix.harmony.common.device.services.web;

import java.util.ArrayList;
import java.util.List;

/**
 * XMLInformation
 * This class caches the information texts that an operation logs about the
 * automation unit, so that they can be sent to the security site.
 */
public class XMLInformation
{
	private List m_InformationEvents = new ArrayList();	// the cached information texts (String).

	/**
	 * addInformation
	 * Adds an information text to the cache.
	 * 
	 * @param _text
	 */
	public void addInformation( String _text )
	{
		m_InformationEvents.add( _text );
	}

	/**
	 * getInformationEvents
	 * 
	 * @return the list of cached information texts (String)
	 */
	public List getInformationEvents()
	{
		return m_InformationEvents;
	}
}

package com.garnelix.harmony.common.web.transfer;

import java.util.Map;

/**
 * The timeout accessors of this interface work in milliseconds.
 */
public interface ITransfer {

	/**
	 * Sends a request to the given URL.
	 * 
	 * @param i_Url
	 * @param i_Headers
	 * @param i_PostData
	 * @return the transfer result
	 */
	TransferResult transfer(String i_Url, String i_Headers, Map i_PostData);
	
	/**
	 * @return the timeout in milliseconds
	 */
	int getTimeoutInMilliseconds();
	
	/**
	 * @param i_Timeout the timeout in milliseconds
	 */
	void setTimeoutInMilliseconds(int i_Timeout);
	
}

package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.util.ArrayList;

/**
 * 
 * Browser UI Event.
 * 
 * The browser content is javascript. This event sends a function invocation
 * to the MyHarmony javascript.
 *
 */
class BrowserUIEvent
{
	private String m_functionName = null;
	
	private ArrayList args = new ArrayList();
	

	boolean isJavaCallBack = false;


	public BrowserUIEvent(String i_functionName, String i_arg)
	{
		// A null single argument is sent as an empty string, so the call still carries one
		// argument.
		this(i_functionName, i_arg == null ? new String[] { "" } : new String[] { i_arg });
	}


	public BrowserUIEvent(String i_functionName, String[] i_args)
	{
		m_functionName = i_functionName;

		// Only the exact, case-sensitive name "GetButton" marks a Java callback. A null function
		// name throws here.
		if ( m_functionName.equals("GetButton") )
		{
			isJavaCallBack = true;
		}

		for (int index = 0; index < i_args.length; index++)
		{
			args.add(i_args[index]);
		}
	}

	public boolean isJavaCallBack()
	{
		return isJavaCallBack;
	}


	/**
	 * 
	 * Returns the JS function to execute.
	 * @return the name of the function.
	 * 
	 */
	public String getFunctionName()
	{
		return m_functionName;
	}


	/**
	 * 
	 * Returns the args to pass to the function call.
	 * @return Object[] representing the args.
	 * 
	 */
	public Object[] getArguments()
	{
		// This returns a new array on each call, so changing it leaves the event's arguments
		// unchanged.
		return args.toArray();
	}


	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer("function [");
		
		buf.append(m_functionName);

		buf.append("] args: {");
		for (int i = 0; i < args.size(); i++)
		{
			buf.append(args.get(i));

			buf.append(";");
		}

		buf.append("}");

		return buf.toString();
	}
}

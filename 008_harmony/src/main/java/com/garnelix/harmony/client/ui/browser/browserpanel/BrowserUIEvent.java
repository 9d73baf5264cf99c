/*
 * Holds one request to call a named page function with its string arguments, and flags the name
 * GetButton as a Java callback instead of a plain page call.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.util.ArrayList;

/**
 * Browser UI Event
 *
 */
class BrowserUIEvent
{
   private String    m_functionName = null;
   private ArrayList args           = new ArrayList();
   boolean isJavaCallBack           = false;
   
   public BrowserUIEvent( String i_functionName, String i_arg )
   {
      // A null single argument becomes one empty string, so the page function still receives
      // exactly one argument.
      this( i_functionName, i_arg == null ? new String[] {""} : new String[] {i_arg} );
   }

   public BrowserUIEvent( String i_functionName, String i_args[] )
   {
      m_functionName = i_functionName;
      if ( m_functionName.equals( "GetButton" ) )
      {
         isJavaCallBack = true;
      }
      for ( int index = 0; index < i_args.length; index++ )
      {
         args.add( i_args[index] );
      }

   }
   
   public boolean isJavaCallBack(){
      return isJavaCallBack;
   }

   public String getFunctionName()
   {
      return m_functionName;
   }

   public Object[] getArguments()
   {
      return args.toArray();
   }
}

//BrowserUIEvent.java

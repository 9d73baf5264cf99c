/*
 * Provides the base for operations run against a connected unit: logging, user dialogs,
 * pause/resume/cancel, and recovery when the unit drops or reboots. execute stores the listener
 * and unit, then hands control to the subclass's executeInternal. Connection state
 * (m_Disconnected) is shared between the unitChanged observer callback, waitAndRecapture and
 * isConnected, all under m_RebootLock. Run state (m_status) is written through setOperationStatus
 * and waited on in internalPause, both under m_pauseLock. A reboot flow calls waitAndRecapture,
 * which may pause through handleDisconnect, then blocks until unitChanged reports the unit back or
 * the wait times out.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.device.services.update.IUpdateService;
import com.garnelix.harmony.common.device.services.web.XMLInformation;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.DomUtil;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.Iterator;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Base class for operations.
 * 
 */
public abstract class AbstractOperation implements IOperation {
    ////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////

    // Maximum time an operation stays paused before it is cancelled
    private static final int MAX_PAUSE  =   70000; // milliseconds
  
    /**
     * Values held in m_status; any value other than STATUS_PAUSED written through
     * setOperationStatus wakes a thread waiting in internalPause.
     */
    protected static final int STATUS_RUNNING = 0;
    protected static final int STATUS_PAUSED  = 1;
    protected static final int STATUS_CANCELED = 2;
    //////////////////////////////////////////////////////////////////////////// 
    // Members
    ////////////////////////////////////////////////////////////////////////////
    protected Logger g_logger = Logger.getLogger(AbstractOperation.class);
    private Skin m_Skin = null;
    private String m_ClientSoftwareVersion;
    private String m_ClientSoftwareType;
    private String m_UserAgent;
    protected IOperationListener m_listener = null;
    protected Unit m_unit = null;
    /**
     * Set to the thread that entered execute.
     */
    protected Thread m_CurrentThread;
    /**
     * Set through setInterrupted, including by waitAndRecapture when its wait is interrupted.
     */
    private boolean m_IsInterrupted;
    private boolean m_IsBackgoundOperation;
    /**
     * True only while waitAndRecapture runs, so unitChanged treats a disconnect during that time
     * as part of a reboot rather than an unexpected drop.
     */
    private boolean m_IsRebooting = false;
    /**
     * Monitor guarding m_Disconnected; unitChanged notifies it on each connect and disconnect so
     * waitAndRecapture can wake early.
     */
    private Object m_RebootLock = new Object();
    /**
     * Monitor guarding m_status; a thread waiting in internalPause is woken by setOperationStatus
     * or by a reconnect in unitChanged.
     */
    private Object m_pauseLock = new Object();
    private int m_status = STATUS_RUNNING;
    /**
     * Becomes true when execute begins; before that a disconnect is not reported to the listener
     * as unexpected.
     */
    private boolean m_IsStarted = false;
    /**
     * Set by unitChanged on an unexpected drop and reset by handleDisconnect once it has acted on
     * it.
     */
    private boolean m_UnexceptlyDisconnected = false;
    /**
     * True after unitChanged reports a disconnect, false after it reports a connect.
     */
    private boolean m_Disconnected = false;
    /**
     * Accumulates every text passed to addError and addInformation.
     */
    private XMLInformation m_XMLInformation = new XMLInformation();
    ////////////////////////////////////////////////////////////////////////////
    // Contructors/Destructor
    ////////////////////////////////////////////////////////////////////////////

    public AbstractOperation( final String i_ClientSoftwareVersion , 
            						final String i_ClientSoftwareType ,
            						final String i_UserAgent , 
            						final Skin i_Skin )
    {
		
        // The skin supplies dialog titles, translated messages and the preference name used in
        // execute.
        m_Skin = i_Skin;
        m_ClientSoftwareVersion = i_ClientSoftwareVersion;
        m_ClientSoftwareType = i_ClientSoftwareType;
        m_UserAgent = i_UserAgent;       
    }
    
    ////////////////////////////////////////////////////////////////////////////
    // Protected_and_package_at public level: (AbstractOperation)
    ////////////////////////////////////////////////////////////////////////////
    
    /**
     * @return the current skin;
     */
    public Skin getCurrentSkin()
    {
        return m_Skin;
    }
    
    /**
     * @return the client software version
     */
    protected String getClientSoftwareVersion()
    {
        return m_ClientSoftwareVersion;
    }
    
    /**
     * @return the client software type
     */
    protected String getClientSoftwareType()
    {
        return m_ClientSoftwareType;
    }
     
    /**
     * @return User Agent to pass on web request
     */
    protected String getUserAgent()
    {
    	return m_UserAgent;
    }
    
    protected XMLInformation getXMLInformation()
    {
    	return m_XMLInformation;
    }
    /**
     * @see com.garnelix.harmony.common.operation.IOperation#execute(com.garnelix.harmony.common.unit.Unit, com.garnelix.harmony.common.operation.IOperationListener)
     */
    public void execute( final Unit unit , 
                         final IOperationListener listener )
    {
        // Listener and unit are stored before executeInternal so subclass code and the addError,
        // addInformation and unitChanged callbacks can reach them during the run.
        m_CurrentThread = Thread.currentThread();
        
        m_listener = listener;
        m_unit = unit;
        m_IsStarted = true;
		try
		{
			executeInternal();
		}
		finally
		{
			// Runs after executeInternal returns or throws; an exception from executeInternal
			// still propagates once this block finishes.
			PreferenceHolder prefs = new PreferenceHolder( m_Skin.getSkinName() );
			prefs.load();
			if ( prefs.shouldCleanupFiles() )
			{
			}
		}
        
    }
    
    protected abstract void deleteFile();
    
    ////////////////////////////////////////////////////////////////////////////
    // Protected method(s)
    ////////////////////////////////////////////////////////////////////////////

    /** 
     * method to be override by sub-classes
     */
    protected abstract void executeInternal();

    /**
     * 
     * @return true if the connection had an unexpected drop
     */
    protected boolean isUnexceptlyDisconnected()
    {
    	System.out.println("Unexpected Disconnect returned as:" + m_UnexceptlyDisconnected);
    	return m_UnexceptlyDisconnected;
    }

    /**
     * 
     * @param isUnexceptlyDisconnected - sets if the connection is currently unexpected disconnected
     */
    protected void setUnexceptlyDisconnected(
                                    final boolean isUnexceptlyDisconnected)
    {
        m_UnexceptlyDisconnected = isUnexceptlyDisconnected;
        System.out.println("Unexpected Disconnect set to :" + isUnexceptlyDisconnected);
    }
    
    /**
     * 
     * @return if the operation was interrupted
     */
    public boolean isInterrupted()
    {
        return m_IsInterrupted;
    }
    
    /**
     * 
     * @param isInterrupted - sets if the operation was interrupted 
     */
    public void setInterrupted( final boolean isInterrupted )
    {
        m_IsInterrupted = isInterrupted;
    }
    
    /**
     * 
     * @return if the operation is considered a background operation so the com.garnelix.harmony.common.gui should not be disabled.
     */
    public boolean isBackgoundOperation()
    {
        return m_IsBackgoundOperation;
    }

    /**
     * 
     *  Allows sub-classes to mark the operation as a background operation. The base class assumes the operation is a foreground operation.
     */
    public void setAsBackground()
    {
        m_IsBackgoundOperation = true;
    }
    
    /**
     * 
     * @param text - text to add to the error log
     */
    public void addError( final String text )
    {
    	// The text is stored and logged before the listener check, so it is kept even when no
    	// listener is set yet, as before execute.
    	m_XMLInformation.addInformation( text );
    	
    	g_logger.error( "OPERATION ERROR: " +  text );
        
    	if ( m_listener != null )
        {
        	m_listener.operationError( new OperationEvent( this , m_unit , this , text ) );
        }
    }        

    /**
     * 
     * @param text - text to add to the information log
     */
    public void addInformation( final String text )
    {
    	// Like addError but not logged, and the listener receives it as log information instead of
    	// an error.
    	m_XMLInformation.addInformation( text );
    	if ( m_listener != null )
        {
        	m_listener.operationOnLogInformation( new OperationEvent( this , m_unit , this , text ) );
        }
    }      
    
    /**
	 * 
	 * @param i_Unit - The passed units 
	 * @param i_Messages - user message with this <USERMESSAGE> containing one or many <TEXT> elements.
	 * @return false if processing should be aborted
	 */
	protected boolean processUserMessages( final Unit i_Unit ,
            							   		final Element i_Messages)
	{
        // Handles each USERMESSAGE child in document order and returns true unless a message
        // aborts. Example: an Abort message followed by a Warning whose ABORTPROCESSING is "True"
        // shows the warning, then returns false; with a null element or no children the result is
        // true.
        boolean returnValue = true;
        
		if ( i_Messages != null )
		{
		    for ( Iterator it = i_Messages.elementIterator( "USERMESSAGE") ; it.hasNext() ; )
		    {
		        final Element pMessage = (Element) it.next();
		        final String operationType = DomUtil.getXmlValue( pMessage ,
		                                                              "TYPE" );
		        // A TYPE other than Warning, Query or Abort shows nothing, but its ABORTPROCESSING
		        // flag is still honoured.
		        if ( operationType.equals( "Warning" ) )
		        {
		            showOkDialog( DomUtil.getXmlValue( pMessage ,
			       										   "TEXT" ) );
		        }
		        else if ( operationType.equals( "Query" ) )
		        {
		            final boolean result = showYesNoDialog(  DomUtil.getXmlValue( pMessage ,
    				   																  "TEXT" ) );
    		        if ( !result )
    		        {
    		            // Answering No ends at once with false, skipping remaining messages
    		            // whatever their ABORTPROCESSING value.
    		            return false;
    		        }
		        }
		        else if ( operationType.equals( "Abort" ) )
		        {
		            // Abort only records the result; later messages are still shown unless one
		            // stops processing.
		            returnValue = false;
		        }

		        // Checked after the type is handled, so this message's dialog appears before
		        // processing stops; the flag defaults to "False" and matches "True" in any case.
		        if ( DomUtil.getXmlValue( pMessage ,
                                              "ABORTPROCESSING" , "False" ).equalsIgnoreCase( "True" ) )
		        {
		            return returnValue;
		        }
		    }
		}
		
		return returnValue;
	}

    public void showOkDialog( final String i_Message )
    {
                // The dialog is parented to the window holding keyboard focus, and its title is
                // the skin's translated LabelAppName text.
                Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
                JOptionPane.showMessageDialog( window , 
                        i_Message , 
                        MessageTranslator.getText( getCurrentSkin() , "LabelAppName" ) , 
                        JOptionPane.INFORMATION_MESSAGE );
    }   
    
    public boolean showOkCancelDialog( final String i_Message )
    {
                Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
                final int Result = JOptionPane.showConfirmDialog( window , i_Message , MessageTranslator.getText( getCurrentSkin() , "LabelAppName" ) , JOptionPane.OK_CANCEL_OPTION );
                // Any other result, including closing the dialog without choosing, counts as
                // cancel.
                if (Result == JOptionPane.OK_OPTION)
                	return true;
                
                return false;
    }     
    
    public boolean showYesNoDialog( final String i_Message )
    {
                Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
                final int Result = JOptionPane.showConfirmDialog( window , i_Message , MessageTranslator.getText( getCurrentSkin() , "LabelAppName" ) , JOptionPane.YES_NO_OPTION );
                // Any other result, including closing the dialog without choosing, counts as No.
                if (Result == JOptionPane.YES_OPTION )
                	return true;
                
                return false;
    }   
    
    /**
     * Waits for the unit to come back after a reboot.
     * 
     * @param delay - time in milliseconds to wait for the unit
     * 
     * @return - true the unit was recaptured, false it was not
     */
   protected boolean waitAndRecapture( int delay )
   {
      g_logger.debug( "waitAndRecapture for " + String.valueOf( delay ) + " ms" );
      // Set before anything else so unitChanged calls during the wait skip the
      // unexpected-disconnect handling; the finally block clears it on every return path.
      m_IsRebooting = true;
      
       try
       {
               // If the unit is already gone, handleDisconnect(0, 0) first waits a second and
               // waits out any pause, which can turn a paused status into cancelled; its result is
               // not used.
               if ( !isConnected() )
               {
            	   g_logger.debug( "ready to call handleDisconnect" );  
            	   
            	   handleDisconnect( 0 ,
            			   					0 );
            	   g_logger.debug( "handleDisconnect finished" );
               }

           synchronized ( m_RebootLock )
           {
               g_logger.debug( "enter synchronized block" );
               
               // A paused or cancelled operation gives up without waiting.
               if ( getStatus() != STATUS_RUNNING )
               {
            	   g_logger.debug( "getStatus() != STATUS_RUNNING, return false" );
            	   return false;
               }
               
               try
               {
            	   g_logger.debug( "ready to wait (1) for " + String.valueOf( delay / 2 ) + " ms" );
            	   
                   // The first wait lasts half the delay and ends early on a notify from
                   // unitChanged. Example with delay 10000: up to 5000 ms here, then, if a
                   // disconnect was seen, up to 11000 ms more.
                   m_RebootLock.wait( delay / 2 );
                   
            	   g_logger.debug( "finish waiting" );                   

            	   // If no disconnect was recorded by now, whether the wait timed out or a
            	   // reconnect arrived, the unit counts as recaptured.
            	   if ( m_Disconnected )
            	   {
            		   g_logger.debug( "ready to wait (2) for " + String.valueOf( delay + 1000 ) + " ms" );
            	   
            		   // if there are multiple unitChanged callbacks from a single disconnect we do not want to bail yet so give enough time to get
            		   // multiple callbacks before deciding to give up
            		   m_RebootLock.wait( delay + 1000 );
            		   
            		   g_logger.debug( "finish waiting" );
                
            		   if ( m_Disconnected )
            		   {
            			   g_logger.debug( "still disconnected, return false" );
            			   return false;
            		   }
            		   else
            		   {
            			   g_logger.debug( "connected, sleep for 1000 ms, then return true" );
            			   // Gives the reconnected unit a second before returning; m_RebootLock
            			   // stays held during the sleep, so unitChanged calls block until it
            			   // ends.
            			   Thread.sleep( 1000 );
            			   return true;
            		   }
            	   }
            	   else
            	   {
            		   g_logger.debug( "connected, return true" );
            		   return true;
            	   }
               }
               catch ( InterruptedException e )
               {
            	   g_logger.error( "interrupted, return false" );
            	   // The thread's interrupt status is cleared when wait throws, so it is recorded
            	   // here through setInterrupted instead.
            	   setInterrupted( true );
            	   return false;
               }
            }
       }
       finally
       {
    	   g_logger.debug( "set rebooting flag to false, exit waitAndRecapture function" );
    	   m_IsRebooting = false;
       }
   }
   
   /* IUnitObserver Interface */
   public void unitChanged( final Unit unit , final boolean isConnected )
   { 
	   g_logger.debug( "unitChanged: isConnected? " +  String.valueOf( isConnected ) );

	   if ( isConnected )
	   {
           // The new unit is stored and the subclass rebuilds its services before any waiter is
           // woken, so waitAndRecapture returns with services in place.
           m_unit = unit;
           g_logger.debug( "ready to call updateService" );
           updateService( unit ,
           					m_listener );
           
           synchronized ( m_RebootLock )
           {
        	   g_logger.debug( "enter synchronized (m_RebootLock) block to notify m_RebootLock object" );
        	   
        	   m_Disconnected = false;
               m_RebootLock.notify();
           }
           
           synchronized (m_pauseLock)
           {
        	   g_logger.debug( "enter synchronized (m_pauseLock) block to notify m_pauseLock object" );
        	   
               // m_status is not changed here, so an internalPause woken while still paused then
               // sets the status to cancelled.
               m_pauseLock.notify();
           }
	   }
	   else
	   {
		   if (m_unit != null )
		   {
			   // The old unit's update service is told of the disconnect before m_unit is cleared.
			   final IUpdateService updateService =
								        (IUpdateService)m_unit.getService( IUpdateService.class );	
			   updateService.notifyUpgradeOnUnitDisconnected();
		   }
		   
		   m_unit = null;
		   
		   // Outside a reboot the drop is shown to the user, and, once execute has started,
		   // flagged for handleDisconnect and reported to the listener as unexpected.
		   if ( !m_IsRebooting )
           {
               g_logger.debug( "not rebooting, set listener" );
               
               if ( m_listener != null )
               {
                   m_listener.operationOnSetInstruction( new OperationEvent( this , 
                                                                                  unit , 
                                                                                  this , 
                                                                                  MessageTranslator.getText( getCurrentSkin() , "InstructionNoHarmony" ) ) );
               }
               if ( m_IsStarted )
               {
            	   setUnexceptlyDisconnected( true );
            	   m_listener.operationOnUnexpectedDisconnect( new OperationEvent( this, 
                		   		   													unit, 
                		   		   													this ) );
               }
           }
		   else
		   {
			   g_logger.debug( "is rebooting" );
		   }

           synchronized ( m_RebootLock )
           {
        	   g_logger.debug( "enter synchronized (m_RebootLock), set m_Disconnected = true, and notify m_RebootLock object" );
        	   
        	   // Recorded whether or not a reboot is under way, so waitAndRecapture and
        	   // isConnected both see the unit as gone.
        	   m_Disconnected = true;
               m_RebootLock.notify();
           }
		}
   }

/**
 * Implemented by sub-classes to initialize services for the given unit.
 */
   protected abstract boolean updateService( final Unit unit , 
                                                      final IOperationListener listener );
   
   /**
    * Checks if unit is plugged is, and throws exception if the unit is not plugged in.
    */
   protected void checkIfDeviceUnplugged() throws ServiceException
   {
       if ( !isConnected() )
       {
           // The message key is "ErrorUnpluggedDevice" followed by the operation type's name, so
           // each operation type has its own translated text.
           throw new ServiceException( 
               MessageTranslator.getText( getCurrentSkin() , 
                       "ErrorUnpluggedDevice" + 
                       getOperationType().getName() ) );
       }
    
       return;
   }

    protected void setOperationStatus(int stat)
    {
    	// Pausing does not notify, so only a resume or cancel ends a wait in internalPause before
    	// its timeout.
    	synchronized ( m_pauseLock )
    	{
    		m_status = stat;
    		
    		g_logger.debug( "Operation Status Changed to: " + ( (stat == STATUS_PAUSED) ? "Paused" : ((stat == STATUS_RUNNING) ? "Running" : "Cancelled") ) );
    		
    		if(m_status != STATUS_PAUSED)// not pause, notify m_pauseLock object
    			m_pauseLock.notify();
    	}
    }
	   
    /**
     * Returns whether the caller should retry. After an unexpected drop it retries unless
     * cancelled, regardless of counts; otherwise it retries while retryTotal < maxRetry, e.g. 2 of
     * 3 gives true, 3 of 3 gives false.
     */
    protected boolean handleDisconnect(	final int retryTotal , 
    										final int maxRetry )
   {
	   g_logger.debug( "handleDisconnect" );

	   boolean retry = false;
	   // The pause is settled first, so a cancel made during it is seen by the status check below.
	   internalPause();
   
	   if ( isUnexceptlyDisconnected() )
	   {
	       if (getStatus() == STATUS_CANCELED )
	       	retry = false;
	       else
	       	retry = true;
	       
		   // Cleared so the next call falls back to the retry count unless unitChanged reports
		   // another drop.
		   setUnexceptlyDisconnected( false );
		   
           //there was a drop from the unit, but it replugged right away go ahead and recapture 
		   try
		   {
			   Thread.sleep( 500 );
		   }
		   catch (InterruptedException e)
		   {
			   e.printStackTrace();
		   }
	   }
      else if ( retryTotal < maxRetry )
      {
     	 retry = true;
      }	
	   else
	   {
		   retry = false;
	   }
	   return retry;
   }
    protected void internalPause( )
    {
    	try
    	{
    		// Always waits a second, even when the operation is not paused.
    		Thread.sleep( 1000 );/* Wait a Second before pausing */
    	}
    	catch (InterruptedException e)
    	{
    		g_logger.error( "InterruptedException: ", e );
    	}  
    	
    	synchronized ( m_pauseLock )
    	{  
    		try
    		{
    			if ( m_status != STATUS_PAUSED ) /* If It's not PAUSED let's continue as usual. DO NOTHING. */
    				return;
    			
    			g_logger.debug( "Operation beginning to wait" );
    			
	    		/* YES It's paused! So let's wait, other threads broadcasts. */
	    		m_pauseLock.wait( MAX_PAUSE );
	    		
	    		g_logger.debug( "Operation finished waiting" );
	    		
	    		/* If this thread is not RUNNING, then CANCEL */
	    		if ( m_status != STATUS_RUNNING )
	    			setOperationStatus( STATUS_CANCELED );
	    		
	    		g_logger.debug( "Operation Status is now: " + ( (m_status == STATUS_PAUSED) ? "Paused" : ((m_status == STATUS_RUNNING) ? "Running" : "Cancelled") ) );
    		}
    		catch ( Exception e )
    		{
    			g_logger.error( "Exception: ", e );
    		}
    	}
    }
    
    public void resumeOperation()
    {
    	// Called from outside the operation thread; wakes a thread waiting in internalPause.
    	setOperationStatus( STATUS_RUNNING );
    }
    
    public void pauseOperation()
    {
    	setOperationStatus( STATUS_PAUSED );
    }
    
    public void cancelOperation()
    {
    	setOperationStatus( STATUS_CANCELED );
    }
    
    protected int getStatus()
    {
    	// Read without m_pauseLock.
    	return m_status;
    }
    
    protected boolean isConnected()
    {
        // Read under the same lock unitChanged uses to write m_Disconnected.
        synchronized ( m_RebootLock )
        {
         	return !m_Disconnected;
        }
    }
}

/*
 * Receives callbacks from operations, each carrying an OperationEvent. DevicesStatusRunnable uses
 * operationUnitChanged to report units connecting or disconnecting.
 */
package com.garnelix.harmony.common.operation;

import java.util.EventListener;

public interface IOperationListener extends EventListener

{

	public void operationStarted( OperationEvent event );

	public void operationError( OperationEvent event );

	public void operationOnProgress( OperationEvent event );

	public void operationOnLogInformation( OperationEvent event );

	public void operationEvent( OperationEvent event );

	public void operationIdle( OperationEvent event );
	
	/**
	 * DevicesStatusRunnable passes true when a unit appears and false when it disappears.
	 */
	public void operationUnitChanged(OperationEvent event);
	
	public void operationOnUnexpectedDisconnect(OperationEvent event);
	
	public void operationOnSetInstruction(OperationEvent event);
	
	public void operationOnFinish(OperationEvent event);	

}

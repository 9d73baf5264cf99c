/*
 * Relays each IOperationListener callback to the matching fire method of an
 * AbstractOperationManager, taking from the OperationEvent only the fields that method accepts,
 * such as unit, operation, message, progress or connection state.
 */
package com.garnelix.harmony.common.operation;

class OperationListenerDelegate implements IOperationListener {
    
    /**
     * Receives every forwarded call; set once by the constructor.
     */
    private AbstractOperationManager mOperationManager;
    
    public OperationListenerDelegate(AbstractOperationManager manager) {
        
        mOperationManager = manager;
    }
    
    public void operationStarted(OperationEvent event) {
        
        // Only unit and operation are passed, so any message on a started event is dropped here.
        mOperationManager.fireOperationStarted(event.getUnit(), event.getOperation());
    }

    public void operationError(OperationEvent event) {
        
        mOperationManager.fireOperationError(event.getUnit(), event.getOperation(), event.getMessage());
    }

    public void operationOnProgress(OperationEvent event) {
        mOperationManager.fireOperationOnProgress(event.getUnit(), event.getOperation(), event.getProgress());
    }

    public void operationEvent(OperationEvent event) {
        mOperationManager.fireOperationEvent(event.getUnit(), event.getOperation(), event.getMessage());
    }

    public void operationIdle(OperationEvent event) {
        mOperationManager.fireOperationIdle(event.getUnit(), event.getOperation());
    }

    public void operationUnitChanged(OperationEvent event) {
        // Unit changes pass the connection state instead of the operation.
        mOperationManager.fireUnitChanged(event.getUnit(), event.isConnected());
    }

    public void operationOnLogInformation(OperationEvent event) {
        mOperationManager.fireLogInformation(event.getUnit(), event.getOperation(), event.getMessage());
    }

    public void operationOnSetInstruction(OperationEvent event) {
        mOperationManager.fireOnSetInstruction(event.getUnit(), event.getOperation(), event.getMessage());
    }

    public void operationOnFinish(OperationEvent event) {
        // The finish message carries the learned command's friendly name when sent by the learning
        // operation.
        mOperationManager.fireOperationOnFinish(event.getUnit(), event.getOperation(), event.getMessage());
    }
    
    public void operationOnUnexpectedDisconnect(OperationEvent event) {
        mOperationManager.fireOperationOnUnexpectedDisconnect(event.getUnit(), event.getOperation());
    }
    
}

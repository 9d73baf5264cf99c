/*
 * Contract for an operation run on a unit: started by execute with a listener, it can be paused,
 * resumed, cancelled or moved to the background, and hears of units arriving or leaving through
 * unitChanged.
 */
package com.garnelix.harmony.common.operation;

import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.oemskin.Skin;

public interface IOperation
{
    public OperationType getOperationType();
    
    public Skin getCurrentSkin();
    
    public void execute(Unit unit, IOperationListener callingClient);
    
    public boolean isBackgoundOperation();
    
    public boolean shouldRecapture();
    
    public void setAsBackground();
    
    public void unitChanged(Unit unit, boolean added);
    
    public void resumeOperation();
    
    public void pauseOperation();
    
    public void cancelOperation();
}

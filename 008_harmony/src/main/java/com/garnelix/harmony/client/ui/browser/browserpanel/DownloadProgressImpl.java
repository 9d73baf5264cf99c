/*
 * Turns per-file byte counts from a patch download into overall progress events for an operation
 * listener. Each file gets a window of the overall range that starts where the previous file's
 * window ended, and byte progress within the file is mapped into that window. A boolean interlock
 * is set at the start of the phase and cleared by cancelDownloads, so the downloading side can
 * check for cancellation.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.patcher.IDownloadTransferWatcher;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.unit.Unit;

/**
 * Reports download progress to an operation listener.
 *
 */

class DownloadProgressImpl implements IDownloadTransferWatcher
{
   private long transferCount;
   private long transferLength;
   private int downloadIndex;
   private int downloadCount;
   private double transferBeginPercent; 
   private double transferEndPercent;
   private boolean downloadInterlock;
   
   private final IOperationListener mOperationListener;
   private Unit m_Unit;

   DownloadProgressImpl(IOperationListener i_OperationListener)
   {
      mOperationListener = i_OperationListener;
   }

   public Unit getUnit()
   {
      return m_Unit;
   }

   public void reportStartDownloadPhase(int numberOfDownloads)
   {
      downloadInterlock = true ;
      downloadCount = numberOfDownloads;
      transferBeginPercent = 0.00;
      transferEndPercent = 0.00;
      
      mOperationListener.operationStarted( new OperationEvent( this, getUnit(), null ) );
   }

   /**
    * Windows accumulate: with percentTransferred 0.25 for each of two files, the first spans 0 to
    * 0.25 and the second 0.25 to 0.5. reportStartDownloadPhase resets the end to 0, so a new phase
    * starts from zero.
    */
   public void initializeTransfer(int transferNumber, double percentTransferred, long transferLength)
   {
      this.transferCount = 0;
      this.transferLength = transferLength;
      this.transferBeginPercent = this.transferEndPercent;
      this.transferEndPercent = this.transferBeginPercent + percentTransferred;
      this.downloadIndex = transferNumber;
      
      mOperationListener.operationOnLogInformation( new OperationEvent( this, getUnit(), null,
              "Downloading file " + downloadIndex + " of " + downloadCount + "..." ) );
   }

   public void incrementTransferCount(int count)
   {
      transferCount += count;
      
      updateDownloadStatus(getTransferPercentage());
   }

   public double getTransferPercentage()
   {
      // A zero transferLength makes this floating-point division yield NaN or infinity rather than
      // throw.
      double percentTransferred = (double)transferCount / (double)transferLength;
      return percentTransferred;
   }

   private void updateDownloadStatus(double transferPercent)
   {
      double stPercent = calculateScaledTranslatedPercent(
            transferPercent, transferBeginPercent, transferEndPercent);

      mOperationListener.operationOnProgress( new OperationEvent( this, getUnit(), null, stPercent ) );
   }
   
   private double calculateScaledTranslatedPercent(double transferPercent,
         double transferBeginPercent, double transferEndPercent)
   {
      // Example: halfway through a file whose window is 0.25 to 0.5 gives 0.25 + 0.5 × 0.25 =
      // 0.375.
      double scaledPercent = transferPercent * (transferEndPercent - transferBeginPercent);
      double translatedPercent = transferBeginPercent + scaledPercent;
      return translatedPercent;
   }

   public void reportStartInstallPhase()
   {
      mOperationListener.operationOnFinish( new OperationEvent( this, getUnit(), null ) );
   }

   public void reportEndPatchProcess()
   {
      mOperationListener.operationIdle( new OperationEvent( this, getUnit(), null ) );
   }

   public void skipDownload() 
   {
	   // Marks the current file complete and reports the full fraction, which maps to the end of
	   // the window.
	   transferCount = transferLength;
	   updateDownloadStatus( 1 );
   }
   
	public void cancelDownloads()
	{
		downloadInterlock = false;
	}
	
	public boolean checkDownloadInterlock()
	{
		return downloadInterlock;
	}
}
//DownloadProgressImpl.java

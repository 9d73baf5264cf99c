package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.patcher.IDownloadTransferWatcher;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.unit.Unit;

/**
 * Reports download progress to an {@link IOperationListener} and provides
 * unit.
 */
class DownloadProgressImpl implements IDownloadTransferWatcher {

	private long transferCount;

	private long transferLength;

	private int downloadIndex;

	private int downloadCount;

	private double transferBeginPercent;

	private double transferEndPercent;

	private boolean downloadInterlock;

	private final IOperationListener mOperationListener;

	private Unit m_Unit;

	DownloadProgressImpl(final IOperationListener i_OperationListener) {
		this.mOperationListener = i_OperationListener;
	}

	public Unit getUnit() {
		return m_Unit;
	}

	@Override
	public void reportStartDownloadPhase(final int numberOfDownloads) {
		// The interlock is raised at the start of each phase. Only cancelDownloads lowers it, and
		// checkDownloadInterlock reports it.
		this.downloadInterlock = true;
		this.downloadCount = numberOfDownloads;
		this.transferBeginPercent = 0.0;
		this.transferEndPercent = 0.0;

		mOperationListener.operationStarted(new OperationEvent(this, getUnit(),
				null));
	}

	@Override
	public void initializeTransfer(final int transferNumber,
			final double transferWeight, final long transferLength) {
		transferCount = 0;
		this.transferLength = transferLength;
		// Each transfer takes the slice that follows the previous one, so weights add up. For
		// example, weights 0.3 then 0.5 give slices 0.0–0.3 and 0.3–0.8.
		transferBeginPercent = transferEndPercent;
		transferEndPercent = transferBeginPercent + transferWeight;
		downloadIndex = transferNumber;

		mOperationListener.operationOnLogInformation(new OperationEvent(this,
				getUnit(), null, "Downloading file " + downloadIndex + " of "
						+ downloadCount + "..."));
	}

	@Override
	public void incrementTransferCount(final int count) {
		this.transferCount += count;
		updateDownloadStatus(getTransferPercentage());
	}

	@Override
	public double getTransferPercentage() {
		double percentTransferred = 0;
		// A zero length reports 0 instead of dividing by zero.
		if (transferLength != 0L) {
			percentTransferred = ((double) this.transferCount)
					/ this.transferLength;
		}
		return percentTransferred;
	}

	private void updateDownloadStatus(final double transferPercent) {
		double stPercent = calculateScaledTranslatedPercent(transferPercent,
				transferBeginPercent, transferEndPercent);

		mOperationListener.operationOnProgress(new OperationEvent(this,
				getUnit(), null, stPercent));
	}

	private double calculateScaledTranslatedPercent(
			final double transferPercent, final double transferBeginPercent,
			final double transferEndPercent) {
		// Maps transfer progress into the current slice. For example, half done in slice 0.3–0.8
		// gives 0.3 + 0.5 * 0.5 = 0.55.
		double scaledPercent = transferPercent
				* (transferEndPercent - transferBeginPercent);
		double translatedPercent = transferBeginPercent + scaledPercent;

		return translatedPercent;
	}

	@Override
	public void reportStartInstallPhase() {
		// The start of the install phase is reported to the listener as the end of the operation.
		mOperationListener.operationOnFinish(new OperationEvent(this, getUnit(),
				null));
	}

	@Override
	public void reportEndPatchProcess() {
		mOperationListener.operationIdle(new OperationEvent(this, getUnit(),
				null));
	}

	@Override
	public void skipDownload() {
		// A skipped file reports its whole slice as done.
		transferCount = transferLength;
		updateDownloadStatus(1.0);
	}

	@Override
	public void cancelDownloads() {
		downloadInterlock = false;
	}

	@Override
	public boolean checkDownloadInterlock() {
		return this.downloadInterlock;
	}

}

/*
 * Progress watcher that does nothing: each callback ignores its arguments, checkDownloadInterlock
 * always answers false and getTransferPercentage always answers 0.0.
 */
package com.garnelix.harmony.client.patcher;

public class DummyDownloadTransferWatcher implements IDownloadTransferWatcher {

	public void initializeTransfer(int downloadIndex, double transferWeight,
			long contentLength) {
	}

	public void incrementTransferCount(int count) {
	}

	public void reportStartDownloadPhase(int numberOfDownloads) {
	}

	public void reportStartInstallPhase() {
	}

	public void skipDownload() {
	}

	public boolean checkDownloadInterlock() {
		return false;
	}

	public void cancelDownloads() {
	}

	public void reportEndPatchProcess() {
	}

	public double getTransferPercentage() {
		return 0.0;
	}

}

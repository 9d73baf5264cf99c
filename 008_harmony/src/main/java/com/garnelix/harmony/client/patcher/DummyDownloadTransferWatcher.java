/*
 * A no-op IDownloadTransferWatcher: every callback ignores its arguments, checkDownloadInterlock
 * returns false and getTransferPercentage returns 0, so downloads can run without progress
 * reporting.
 */
package com.garnelix.harmony.client.patcher;

public class DummyDownloadTransferWatcher implements IDownloadTransferWatcher {
    public void initializeTransfer(int i_DownloadIndex,
                                   double i_TransferWeight,
                                   long i_ContentLength) {
    }
    public void incrementTransferCount(int i_By) {
    }
    public void reportStartDownloadPhase(int i_FileCount) {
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
        return 0;
    }
}

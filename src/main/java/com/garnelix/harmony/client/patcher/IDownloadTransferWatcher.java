/*
 * Callbacks through which downloads report progress. AbstractHTTPDownloader calls
 * initializeTransfer per file with its weight and length, then incrementTransferCount with byte
 * counts.
 */
package com.garnelix.harmony.client.patcher;

public interface IDownloadTransferWatcher
{
    void initializeTransfer(int i_DownloadIndex, double i_TransferWeight, long i_ContentLength);
    void incrementTransferCount(int i_By);
    void reportStartDownloadPhase(int i_FileCount);
    void reportStartInstallPhase();
    void skipDownload();
    boolean checkDownloadInterlock();
    void cancelDownloads();
    void reportEndPatchProcess();
    double getTransferPercentage();
}

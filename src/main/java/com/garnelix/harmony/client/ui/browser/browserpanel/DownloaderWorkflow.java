/*
 * Runs one patch download on its own thread. run builds a user-agent string from the message
 * translator of the panel's skin, then hands the patch data element and the transfer watcher to a
 * new Patcher. Finally it clears the panel's downloader reference. cancelDownload works through
 * the same watcher that the patcher was given.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.common.ClientSoftware;
import com.garnelix.harmony.client.patcher.IDownloadTransferWatcher;
import com.garnelix.harmony.client.patcher.PatchException;
import com.garnelix.harmony.client.patcher.Patcher;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.oemdata.oemskin.IMessageTranslatorService;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import org.dom4j.Element;

/**
 * Runs the patch process for the given patch data on its own thread.
 */
class DownloaderWorkflow extends Thread {

	private Element patchData = null;
	private IDownloadTransferWatcher transferWatcher = null;
	private BrowserPanel browserPanel = null;

	DownloaderWorkflow(final Element patchData,
			final IDownloadTransferWatcher transferWatcher,
			final BrowserPanel browser) {
		this.browserPanel = browser;
		this.patchData = patchData;
		this.transferWatcher = transferWatcher;

	}

	@Override
	public void run() {
		try {
			Skin skin = browserPanel.getSkin();

			ISkinService skinService = (ISkinService) ServiceManager
					.getInstance().getService(ISkinService.class);
			IMessageTranslatorService messageService = skinService
					.getMessageTranslatorService(skin);

			String userAgent = ClientSoftware
					.generateUserAgentString(messageService);

			Patcher patcher = new Patcher();
			patcher.patchProcess(skin.getFolderName(), userAgent, patchData,
					transferWatcher, browserPanel.getSkin().getFolderName());
		} catch (PatchException e) {
			// A PatchException is only printed; other exceptions leave run, but the finally block
			// still executes.
			e.printStackTrace();
		} finally {
			// Because this runs whether or not patching succeeded, the panel's downloader is set
			// to null once run ends.
			browserPanel.setDownloader(null);
		}
	}

	public void cancelDownload() {
		transferWatcher.cancelDownloads();
	}
}

package com.garnelix.harmony.client.patcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.log4j.Logger;

public class Patcher {
    private static final Logger g_logger = Logger.getLogger(Patcher.class);

    /**
     * Launch the downloaded installer
     * 
     * @param launcherPath
     * @param downloadTarget
     * @param params
     *            application specific additional params
     */
    private void launchApplication(String launcherPath, File downloadTarget, String params) throws IOException {
        String cmd_string = "\"" + launcherPath + "\" \"" + downloadTarget.getCanonicalPath() + "\"";
        if (!params.equals("")) {
            cmd_string += " " + params;
        }
        Runtime rt = Runtime.getRuntime();
        Process application = rt.exec(cmd_string);

        try {
            application.waitFor();
        } catch (InterruptedException e) {
            g_logger.error("forker interrupted");
        }

        g_logger.debug("Installer launched, committing suicide.");
        System.exit(0);
    }

    /**
     * 
     * @param in
     * @param out
     * @param watcher
     *            watch interlock flag
     * @throws IOException
     */
    private void transferStream(InputStream in, OutputStream out, IDownloadTransferWatcher watcher) throws IOException,
            PatchException {
        long startTime = 0;
        long endTime = 0;
        int len;
        byte[] buf = new byte[8192];
        do {
            // remember time
            if (g_logger.isDebugEnabled())
                startTime = System.currentTimeMillis();

            len = in.read(buf);

            if (g_logger.isDebugEnabled()) {
                // slow internet access detection
                endTime = System.currentTimeMillis();

                long time_span = endTime - startTime;
                // time threshold
                if (time_span > 100) {
                    int percent = (int) (watcher.getTransferPercentage() * 100);
                    g_logger.debug("Alert: slow Internet connection at " + percent + "%. "
                            + "Data segment received in " + (time_span) + " ms.");
                }
            }

            if (len < 0)
                return;

            out.write(buf, 0, len);

            watcher.incrementTransferCount(len);

        } while (watcher.checkDownloadInterlock());

        // if we broke of the download loop then throw exception
        throw new PatchException("Download interlock released");
    }

    private void dumpStream(InputStream in, OutputStream out) throws IOException {
        int c;
        while ((c = in.read()) != -1)
            out.write(c);
    }
}

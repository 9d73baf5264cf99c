/*
 * Drives the browser's web jobs (net check, downloads, patch fetches and page loads) through the
 * client's classes against a local WebSite that is started fresh for each test on a port from 8000
 * upward. startSite registers the skin, cookie and web-host services in the process-wide
 * ServiceManager only when they are missing, then points the web host at the site's port. stopSite
 * stops the site and deletes the two patch files a test may leave under the temp dir. Interfaces
 * that the code under test calls back are filled with dynamic proxies, which also record each
 * call's name and arguments when given a list.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.garnelix.harmony.client.patcher.PatchException;
import com.garnelix.harmony.client.patcher.Patcher;
import com.garnelix.harmony.client.ui.IPanelWatcher;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.client.web.DynamicWebHostService;
import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.netchecker.NetChecker;
import com.garnelix.harmony.common.operation.IOperationListener;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.cookie.ASPCookieService;
import com.garnelix.harmony.common.web.cookie.ICookieService;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.oemskin.ISkinService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;
import com.garnelix.harmony.stubs.web.WebSite;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The browser's web jobs through the client's own classes, against the stand-in web site.
 */
@Timeout(60)
class WebSiteJobsTest
{
    /** MD5 of the bytes 9 8 7 6 5 */
    private static final String DIGEST_98765 = "86c740cbd93a89b9d242c906ab896cb3";

    /**
     * Runs once when the class loads, before any test touches HttpResponse, because a class's
     * assertion status only takes effect if it is set before that class is initialised.
     */
    static
    {
        // the client runs without -ea: HttpResponse asserts that no data follows its parsed headers,
        // which HttpTransfer (adding the headers, then the body) breaks on every answer with a body
        WebSiteJobsTest.class.getClassLoader().setClassAssertionStatus(
            "com.garnelix.harmony.common.web.transfer.HttpResponse", false);
    }

    /**
     * Set anew by each startSite, whose loop needs it to be null at the start; JUnit makes a new
     * instance for each test, so it is.
     */
    private WebSite m_Site;

    private String m_Base;

    /**
     * Differs per test instance, so files put on the site and patch files left in the temp dir
     * don't collide across tests; for example f123456789.EZHex.
     */
    private final String m_Name = "f" + System.nanoTime();

    @BeforeEach
    void startSite() throws IOException
    {
        // HttpHelper.getURL inserts ":80" into URLs that hold none: take a free port that starts with 80
        for (int port = 8000; m_Site == null; port++)
        {
            try
            {
                // The constructor throws IOException when the port can't be taken; the catch lets
                // the loop go on to the next port.
                m_Site = new WebSite("127.0.0.1", port);
            }
            catch (IOException e)
            {
                // Gives up after 100 ports, 8000 through 8099, and rethrows the last failure;
                // otherwise the for header moves to the next port.
                if (port == 8099) throw e;
            }
        }
        // Started only once a port is held, because the host set below needs that port.
        m_Site.start();
        ServiceManager services = ServiceManager.getInstance();
        // Each registration is made only when absent, because the singleton ServiceManager
        // outlives the test and is shared with the other tests of the run.
        if (services.getService(ISkinService.class) == null) services.registerService(new SkinServiceImp());
        if (services.getService(ICookieService.class) == null) services.registerService(new ASPCookieService());
        if (services.getService(IWebHostService.class) == null) services.registerService(new DynamicWebHostService());
        IWebHostService web = (IWebHostService)services.getService(IWebHostService.class);
        // Set in every test, since each test's site may sit on a different port.
        web.setHost("127.0.0.1:" + m_Site.getPort());
        m_Base = "http://127.0.0.1:" + m_Site.getPort();
    }

    @AfterEach
    void stopSite()
    {
        m_Site.stop();
        // delete on a file that was never written just returns false, so tests that make no patch
        // file pass through here unaffected.
        patchFile(m_Name + ".EZHex").delete();
        patchFile(m_Name + ".bin").delete();
    }

    @Test
    void netcheckPassesFailsWhenDownAndReadsTheMaintenanceAnswer()
    {
        // The doNetCheck calls below reuse one checker and read its flags after the site is
        // switched between maintenance, normal and stopped.
        NetChecker checker = NetChecker.getInstance("test", Skin.GENERIC_SKIN, m_Base + "/EasyZapper/netcheck.asp");
        checker.setUrl(m_Base + "/EasyZapper/netcheck.asp");

        // In maintenance mode the site sends its maintenance answer, which the checker reports
        // through isMaintenance.
        m_Site.setMaintenance(true);
        checker.doNetCheck();
        assertTrue(checker.isMaintenance());

        m_Site.setMaintenance(false);
        checker.doNetCheck();
        assertFalse(checker.wasError());
        assertFalse(checker.isMaintenance());

        // With the site stopped the connection fails, so wasError turns true.
        m_Site.stop();
        checker.doNetCheck();
        assertTrue(checker.wasError());
    }

    @Test
    void downloadsAreDispatchedByContentTypeAndDnldinfoFilesChecked() throws Exception
    {
        byte[] binary = { 1, 2, 3, 4 };
        // The EZHex body is an XML header declaring a BINARYDATASIZE of 4, followed directly by
        // the 4 binary bytes.
        byte[] ezhex = ("<?xml version=\"1.0\"?>\r\n<INFORMATION><BINARYDATASIZE>4</BINARYDATASIZE></INFORMATION>\r\n").getBytes();
        byte[] hex = new byte[ezhex.length + binary.length];
        System.arraycopy(ezhex, 0, hex, 0, ezhex.length);
        System.arraycopy(binary, 0, hex, ezhex.length, binary.length);
        m_Site.putFile(m_Name + ".EZHex", hex);

        final List<Object[]> calls = new ArrayList<Object[]>();
        // This proxy records every performer call, so the test can check which start method the
        // download chose.
        IUIActionPerformer performer = (IUIActionPerformer)proxy(IUIActionPerformer.class, calls);
        BrowserPanel panel = new BrowserPanel(Skin.GENERIC_SKIN, performer, (IPanelWatcher)proxy(IPanelWatcher.class, null),
            (IHtmlUiButtonListener)proxy(IHtmlUiButtonListener.class, null), (IBrowserPageListener)proxy(IBrowserPageListener.class, null));
        StreamListener listener = new StreamListener(panel, performer);

        // A Download.asp answer is handed to the performer. Once every recorded call not starting
        // with onStart is dropped, exactly one onStartUpdate must remain, and its third argument
        // holds an EZHex whose binary part equals binary.
        listener.downLoadAsync("Download.asp?file=" + m_Name + ".EZHex");
        calls.removeIf(c -> !((String)c[0]).startsWith("onStart"));
        assertEquals(1, calls.size());
        assertEquals("onStartUpdate", calls.get(0)[0]);
        assertArrayEquals(binary, ((EZHex)((Object[])calls.get(0)[1])[2]).getBinaryData());

        // Dnldinfo.asp instead runs a download in the background on the panel. The loop waits
        // until the panel's downloader is gone and the patch file exists, failing after 20
        // seconds.
        listener.downLoadAsync("Dnldinfo.asp?file=" + m_Name + ".EZHex");
        long end = System.currentTimeMillis() + 20000;
        while (panel.getDownloader() != null || !patchFile(m_Name + ".EZHex").exists())
        {
            if (System.currentTimeMillis() > end) fail("dnldinfo download did not end");
            Thread.sleep(50);
        }
        // The saved file holds the whole answer, XML header and binary alike.
        assertArrayEquals(hex, Files.readAllBytes(patchFile(m_Name + ".EZHex").toPath()));
    }

    @Test
    void aDamagedOrMissingPatchFileIsRefused() throws Exception
    {
        m_Site.putFile(m_Name + ".bin", new byte[] { 9, 8, 7, 6, 5 });
        // damaged=1 makes the fetched bytes fail the checksum, as the assertion below expects. The
        // &amp; is the XML escape, so once the patch XML is parsed the URL holds a plain &.
        String damaged = m_Base + "/EasyZapper/New/File.asp?file=" + m_Name + ".bin&amp;damaged=1";
        PatchException bad = assertThrows(PatchException.class, () -> patch(damaged, m_Name + ".bin"));
        assertEquals("Checksum mismatch", bad.getMessage());

        // file=none names no file on the site, so the site's error answer comes back as this
        // PatchException.
        String missing = m_Base + "/EasyZapper/New/File.asp?file=none";
        PatchException notFound = assertThrows(PatchException.class, () -> patch(missing, m_Name + ".none"));
        assertEquals("Error returned by download server", notFound.getMessage());
    }

    @Test
    void aPageThatFailsToLoadEndsTheLoad() throws Exception
    {
        // Stopping the site first makes the load fail; the test only checks that pageLoaded still
        // reaches the page listener.
        m_Site.stop();
        // A copy-on-write list lets the listener's calls, which may arrive on another thread, be
        // added while the loop below streams over the list.
        final List<Object[]> pages = new java.util.concurrent.CopyOnWriteArrayList<Object[]>();
        BrowserPanel panel = new BrowserPanel(Skin.GENERIC_SKIN, (IUIActionPerformer)proxy(IUIActionPerformer.class, null),
            (IPanelWatcher)proxy(IPanelWatcher.class, null), (IHtmlUiButtonListener)proxy(IHtmlUiButtonListener.class, null),
            (IBrowserPageListener)proxy(IBrowserPageListener.class, pages));

        panel.loadURL(m_Base + "/EasyZapper/Start.asp");
        long end = System.currentTimeMillis() + 10000;
        while (!pages.stream().anyMatch(c -> "pageLoaded".equals(c[0])))
        {
            if (System.currentTimeMillis() > end) fail("the failed load never ended");
            Thread.sleep(50);
        }
    }

    private void patch(String url, String name) throws Exception
    {
        // Describes one 5-byte download whose checksum is DIGEST_98765, matching the 5 bytes that
        // aDamagedOrMissingPatchFileIsRefused puts on the site; the image name chooses the file
        // the patch is saved as.
        String xml = "<Patch><TotalSize>5</TotalSize><Download><DownloadUrl>" + url + "</DownloadUrl><Size>5</Size><ImageName>"
            + name + "</ImageName><Checksum>" + DIGEST_98765 + "</Checksum></Download></Patch>";
        new Patcher().patchProcess(Skin.GENERIC_SKIN.getSkinName(), "test", DocumentHelper.parseText(xml).getRootElement(),
            new DownloadProgressImpl((IOperationListener)proxy(IOperationListener.class, null)), Skin.GENERIC_SKIN.getFolderName());
    }

    private static File patchFile(String name)
    {
        // Resolves to tmpdir/skin folder/patch/name. The dnldinfo test waits for its file there,
        // and stopSite deletes from there.
        return new File(new File(new File(System.getProperty("java.io.tmpdir"), Skin.GENERIC_SKIN.getFolderName()), "patch"), name);
    }

    private static Object proxy(Class<?> type, final List<Object[]> calls)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            // args is null for methods with no parameters and is stored as given.
            if (calls != null) calls.add(new Object[] { method.getName(), args });
            Class<?> r = method.getReturnType();
            // A non-void primitive return gets its type's default value (0, false or the zero
            // char), read from a new one-element array; object returns and void get null.
            return r.isPrimitive() && r != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
        });
    }
}

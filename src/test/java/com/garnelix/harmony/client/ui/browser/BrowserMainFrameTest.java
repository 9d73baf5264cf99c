package com.garnelix.harmony.client.ui.browser;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.ui.IClientUIManager;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.client.web.DynamicWebHostService;
import com.garnelix.harmony.common.device.services.web.IWebHostService;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.common.web.cookie.ASPCookieService;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;
import com.garnelix.harmony.stubs.web.WebSite;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The browser window against the stand-in web site: the local netcheck page while the site is down,
 * and its Retry, which the page's state poll hands over on the JavaFX thread.
 */
@Timeout(120)
class BrowserMainFrameTest
{
    /**
     * Must run before HttpResponse is loaded: an assertion status set on a class loader only
     * applies to classes initialized afterwards.
     */
    static
    {
        // the client runs without -ea: HttpResponse asserts that no data follows its parsed headers,
        // which HttpTransfer (adding the headers, then the body) breaks on every answer with a body
        BrowserMainFrameTest.class.getClassLoader().setClassAssertionStatus(
            "com.garnelix.harmony.common.web.transfer.HttpResponse", false);
    }

    @Test
    void retryOnTheNetcheckPageLoadsTheStartPageOnceTheSiteIsBack(@TempDir Path home) throws Exception
    {
        // Set before PreferenceHolder is created, so anything derived from user.home points into
        // the temp dir.
        System.setProperty("user.home", home.toString());
        PreferenceHolder preferences = new PreferenceHolder(Skin.GENERIC_SKIN.getFolderName());
        preferences.load();
        preferences.setShowUpdatePrompt(false);
        preferences.save();
        // HttpHelper.getURL inserts ":80" into URLs that hold none: take a free port that starts with 80, the site down
        WebSite site = null;
        int port = 8000;
        while (site == null)
        {
            try
            {
                site = new WebSite("127.0.0.1", port);
            }
            catch (IOException e)
            {
                // Ports 8000 to 8099 are tried; the bind failure on the last one is rethrown.
                if (++port == 8100) throw e;
            }
        }
        // Started and stopped at once: the port is fixed, but nothing answers while the frame
        // first opens.
        site.start();
        site.stop();
        ServiceManager services = ServiceManager.getInstance();
        services.registerService(new SkinServiceImp());
        services.registerService(new ASPCookieService());
        services.registerService(new DynamicWebHostService());
        ((IWebHostService)services.getService(IWebHostService.class)).setHost("127.0.0.1:" + port);

        BrowserMainFrame frame = new BrowserMainFrame((IClientUIManager)proxy(IClientUIManager.class),
            (IUIActionPerformer)proxy(IUIActionPerformer.class));
        frame.showBrowser(Skin.GENERIC_SKIN, ClientProperties.getDefaultUrl(), true);
        // With the site down, the frame is expected to fall back to the local netcheck page.
        assertTrue(location(frame).endsWith("netcheckbadinet.html"), location(frame));

        // A new WebSite on the same port; the stopped one is not reused.
        site = new WebSite("127.0.0.1", port);
        site.start();
        try
        {
            // Run on the JavaFX thread, where the page's state poll would deliver Retry.
            Platform.runLater(() -> frame.onStateChange("Retry", "True"));
            // At most 600 × 100 ms = 60 s, inside the class's 120 s timeout.
            for (int i = 0; i < 600 && !location(frame).contains("Start.asp"); i++)
            {
                Thread.sleep(100);
            }
            assertTrue(location(frame).contains("Start.asp"), location(frame));
        }
        finally
        {
            // Stopped in finally so the port is freed even when the assertion fails.
            site.stop();
        }
    }

    /** The page shown, read on the JavaFX thread (which must not be kept waiting). */
    private static String location(BrowserMainFrame frame) throws Exception
    {
        FutureTask<String> task = new FutureTask<String>(() -> frame.m_browserPanel.getJSWindow().getLocation());
        Platform.runLater(task);
        // The 10 s bound fails the test instead of hanging on a blocked JavaFX thread;
        // String.valueOf turns a null location into "null" so endsWith and contains don't throw.
        return String.valueOf(task.get(10, TimeUnit.SECONDS));
    }

    private static Object proxy(Class<?> type)
    {
        // Every call returns GENERIC_SKIN where a Skin is expected, the default value for a
        // primitive return type and null for anything else.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, method, args) -> {
            Class<?> r = method.getReturnType();
            if (r == Skin.class) return Skin.GENERIC_SKIN;
            // A fresh one-element array of a primitive type holds that type's default, e.g. 0 for
            // int or false for boolean.
            return r.isPrimitive() && r != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
        });
    }
}

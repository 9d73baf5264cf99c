package com.garnelix.harmony.common.web.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.garnelix.harmony.client.web.DynamicWebHostService;
import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.services.ServiceManager;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.oemdata.oemskin.SkinServiceImp;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class AuthenticationDialogTest
{
    /** Preferences that keep what the dialog saves in place of writing it. */
    static class KeptPreferences extends PreferenceHolder
    {
        /**
         * Static so the test can read the saved preferences after the dialog has finished with
         * them; it is set by each call to save.
         */
        static PreferenceHolder saved;

        public void save()
        {
            saved = this;
        }
    }

    /**
     * Searches depth-first for the first JTextField that is not a JPasswordField, which is itself
     * a JTextField and must be excluded. Returns null if no such field exists.
     */
    private static JTextField userIdField(Container container)
    {
        for (Component component : container.getComponents())
        {
            if (component instanceof JTextField && !(component instanceof JPasswordField))
            {
                return (JTextField)component;
            }
            if (component instanceof Container)
            {
                JTextField field = userIdField((Container)component);
                if (field != null)
                {
                    return field;
                }
            }
        }
        return null;
    }

    @Test
    void savesTheDomainOfAUserIdEnteredForAnNtlmProxy() throws Exception
    {
        assumeTrue(System.getenv("DISPLAY") != null, "the dialog needs a display: run under xvfb-run");
        // The services are registered with the singleton ServiceManager before the dialog is
        // built.
        ServiceManager.getInstance().registerService(new SkinServiceImp());
        ServiceManager.getInstance().registerService(new DynamicWebHostService());
        // Port 0 picks a free port, and the socket listens on loopback only with a backlog of one.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            Thread answer = new Thread(() -> {
                try (Socket client = proxy.accept())
                {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                    // Reads header lines up to the blank line that ends the request before
                    // replying. Any exception just ends the thread.
                    while (!request.readLine().isEmpty())
                    {
                    }
                    OutputStream out = client.getOutputStream();
                    // Content-Length 0 and Connection: close tell the client that the reply has no
                    // body and the socket is closing.
                    out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM\r\n"
                        + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                catch (Exception e)
                {
                }
            });
            answer.start();
            KeptPreferences preferences = new KeptPreferences();
            // Points the preferences at the fake proxy's loopback port.
            preferences.setProxyHost("127.0.0.1");
            preferences.setProxyPort(String.valueOf(proxy.getLocalPort()));

            AuthenticationDialog dialog = new AuthenticationDialog(null, Skin.GENERIC_SKIN, preferences);
            userIdField(dialog.getContentPane()).setText("OFFICE\\anna");
            // Clicking the default button submits the dialog as pressing Enter would.
            dialog.getRootPane().getDefaultButton().doClick();

            // "OFFICE\anna" is split at the backslash into domain OFFICE and user anna.
            assertEquals("anna", KeptPreferences.saved.getUserId());
            assertEquals("OFFICE", KeptPreferences.saved.getDomainName());
        }
    }
}

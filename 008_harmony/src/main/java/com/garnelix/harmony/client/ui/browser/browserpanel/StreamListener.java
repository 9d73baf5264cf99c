/*
 * Collects the bytes of one browser download in memory between the start, data and stop callbacks,
 * then acts on them by the MIME type set beforehand. Depending on that type, the bytes go to the
 * action performer as an update, learning or upgrade, to the panel as download info or a cancel,
 * to the system browser as a link, or close the application. The listener also follows a learning
 * operation: while one runs, it registers a button listener on the panel that forwards Skip and
 * Exit to the operation and polls those states every second. onStartRequest must come before any
 * data, because bytes that arrive without a buffer are dropped, and setMimeType must be called
 * before onStopRequest for anything to be dispatched.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import com.garnelix.harmony.client.common.ClientProperties;
import com.garnelix.harmony.client.ui.IUIActionPerformer;
import com.garnelix.harmony.common.operation.ILearningOperation;
import com.garnelix.harmony.common.operation.ILearningOperationListener;
import com.garnelix.harmony.common.operation.OperationEvent;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.oemdata.data.EZHex;
import com.garnelix.harmony.oemdata.data.EZTut;
import com.garnelix.harmony.oemdata.data.EZUpgrade;
import com.garnelix.harmony.oemdata.data.HarmonyConfigFile;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Timer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.mozilla.jrex.io.JRexInputStream;
import org.mozilla.jrex.io.JRexStreamListener;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class StreamListener extends Object implements JRexStreamListener, ILearningOperationListener
{
    /**
     * Supplies the skin and unit for each dispatch, receives error reports, and holds the button
     * listener while learning runs.
     */
    private final BrowserPanel panel;
    /**
     * Chooses the handling in onStopRequest; while null, the downloaded bytes are not dispatched.
     */
    private String m_mimeType = null;
    private String m_FileName = null;
    /**
     * Running total used only for logging; onStartRequest does not reset it, so it adds up across
     * every request this listener sees.
     */
    private int m_BytesRead = 0;
    private int m_ContentLength = 0; // content length according to headers
    /**
     * Holds the downloaded bytes; m_Output writes into it through a buffer.
     */
    private ByteArrayOutputStream m_ByteOutput = null;
    /**
     * Null before the first request and after a failed read, and both the data and stop callbacks
     * then skip their work.
     */
    private BufferedOutputStream m_Output = null;
    private IUIActionPerformer m_actionPerformer;
    /**
     * Non-null only between learningStarted and learningEnded, and it marks a learning operation
     * as active.
     */
    private IHtmlUiButtonListener m_learningCallback;

    StreamListener(final BrowserPanel panel, IUIActionPerformer i_actionPerformer)
    {
        super();
        this.panel = panel;
        m_actionPerformer = i_actionPerformer;
    }

    public void setMimeType(String mimeType)
    {
        m_mimeType = mimeType;
    }

    /**
     * Replaces both buffers, so bytes left from an earlier request are discarded when a new one
     * starts.
     */
    public boolean onStartRequest(String requestURI, int requestStatus, boolean isRequestPending, Object ctxt, Hashtable table)
    {
        System.err.println("onStartRequest uri=" + requestURI + " requestStatus=" + requestStatus + " isRequestPending=" + isRequestPending + " ctxt="
                        + ctxt + "table<" + table + ">");
        m_ByteOutput = new ByteArrayOutputStream();
        m_Output = new BufferedOutputStream(m_ByteOutput);
        return true;
    }

    public boolean onDataAvailable(String requestURI, int requestStatus, boolean isRequestPending, Object ctxt, JRexInputStream in, int off, int count)
    {
        // Data that arrives before onStartRequest, or after a read has failed, is ignored.
        if (m_Output == null)
        {
            return true;
        }
        int results = 0;
        byte[] buffer = new byte[count];

        try
        {
            // read may return fewer than count bytes, so only the returned count is added to the
            // total and written; -1 means the stream is exhausted.
            results = in.read(buffer, 0, count);

            if (results != -1)
            {
                m_BytesRead += results;
                System.err.println("onDataAvailable just read " + results + " bytes. Total bytes read=" + m_BytesRead);
                m_Output.write(buffer, 0, results);
            }
            else
            {
                System.err.println("onDataAvailable no bytes left to read");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Discard the incomplete download so it is not applied in onStopRequest
            m_Output = null;
            panel.operationError(new OperationEvent(this, panel.getUnit(), null, e.getMessage()));
        }

        return true;
    }

    /**
     * Closes the buffer and hands the collected bytes to the handler for the current MIME type; an
     * unmatched type does nothing.
     */
    public void onStopRequest(String requestURI, int requestStatus, boolean isRequestPending, Object ctxt, int statusCode)
    {
        System.err.println("onStopRequest uri=" + requestURI + " requestStatus=" + requestStatus + " isRequestPending=" + isRequestPending + " ctxt="
                        + ctxt + " statusCode=" + statusCode);
        if (m_Output != null)
        {
            try
            {
                // Closing flushes the BufferedOutputStream into m_ByteOutput, and without it the
                // last buffered bytes would be missing from toByteArray.
                m_Output.close();
                Skin skin = panel.getSkin();
                byte[] bytes = m_ByteOutput.toByteArray();
                if (null != m_mimeType)
                {
                    // An empty type is handled the same way as the hex type below.
                    if (m_mimeType.equals(""))
                    {
                        EZHex ezHex = new EZHex(bytes);
                        m_actionPerformer.onStartUpdate(skin, panel.getUnit(), ezHex);
                    }
                    else if (m_mimeType.equals("application/x-easyzapper-hex"))
                    {
                        EZHex ezHex = new EZHex(bytes);
                        m_actionPerformer.onStartUpdate(skin, panel.getUnit(), ezHex);
                    }
                    else if (m_mimeType.equals("application/x-easyzapper-tutor"))
                    {
                        EZTut ezTut = new EZTut(bytes);
                        m_actionPerformer.onStartLearn(skin, panel.getUnit(), ezTut, this);
                    }
                    else if (m_mimeType.equals("application/x-easyzapper-upgrade"))
                    {
                        EZUpgrade ezUp = new EZUpgrade(bytes);
                        m_actionPerformer.onStartUpgrade(skin, panel.getUnit(), ezUp);
                    }
                    else if (m_mimeType.equals("application/harmony-firmware"))
                    {
                        // HarmonyConfigFile is built from a File, so the bytes are written to a
                        // temporary file first; firmware starts an upgrade and config starts an
                        // update.
                        File file = createTempFile("hfw", bytes);
                        HarmonyConfigFile configFile = new HarmonyConfigFile(file);
                        m_actionPerformer.onStartUpgrade(skin, panel.getUnit(), configFile);
                    }
                    else if (m_mimeType.equals("application/harmony-config"))
                    {
                        File file = createTempFile("hcu", bytes);
                        HarmonyConfigFile configFile = new HarmonyConfigFile(file);
                        m_actionPerformer.onStartUpdate(skin, panel.getUnit(), configFile);
                    }
                    else if (m_mimeType.equals("application/harmony-openlink"))
                    {
                        String url = new String(bytes, "UTF-8").trim();
                        if (isWebLink(url))
                        {
                            BrowserLauncher.launchBrowserNew(url);
                        }
                        else
                        {
                            panel.operationError(new OperationEvent(this, panel.getUnit(), null, "Invalid link"));
                        }
                    }
                    else if (m_mimeType.equals("application/octet-stream"))
                    {
                        // The type is taken from a substring of the request URI, checked in the
                        // order EZUp, EZHex, EZTut; a URI containing both "EZUp" and "EZHex"
                        // starts an upgrade, and one containing none of them dispatches nothing.
                        if (requestURI.indexOf("EZUp") > -1)
                        {
                            EZUpgrade ezUp = new EZUpgrade(bytes);
                            m_actionPerformer.onStartUpgrade(skin, panel.getUnit(), ezUp);
                        }
                        else if (requestURI.indexOf("EZHex") > -1)
                        {
                            EZHex ezHex = new EZHex(bytes);
                            m_actionPerformer.onStartUpdate(skin, panel.getUnit(), ezHex);
                        }
                        else if (requestURI.indexOf("EZTut") > -1)
                        {
                            EZTut ezTut = new EZTut(bytes);
                            m_actionPerformer.onStartLearn(skin, panel.getUnit(), ezTut, this);
                        }

                        m_FileName = "C:/result.output";
                    }
                    else if (m_mimeType.equals("application/x-easyzapper-dnldinfo"))
                    {
                        // The body is parsed as XML and its root element is passed to the panel; a
                        // parse failure is reported as "Error in patch data".
                        try
                        {
                            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                            SAXReader xmlReader = new SAXReader();
                            // Resolve no external entities or DTDs from the received data
                            xmlReader.setEntityResolver(new EntityResolver()
                            {
                                public InputSource resolveEntity(String publicId, String systemId)
                                {
                                    return new InputSource(new StringReader(""));
                                }
                            });

                            Document patchDataDocument = xmlReader.read(byteStream);
                            Element patchData = patchDataDocument.getRootElement();

                            panel.onReceiveDnld(patchData);
                        }
                        catch (DocumentException e)
                        {
                            panel.operationError(new OperationEvent(this, panel.getUnit(), null, "Error in patch data"));
                        }
                    }
                    else if (m_mimeType.equals("application/x-easyzapper-dnldstop"))
                    {
                        panel.onCancelDownload();
                    }
                    else if (m_mimeType.equals("application/x-easyzapper-closeme"))
                    {
                        closeApplication();
                    }
                }
                else
                {
                    m_FileName = "C:/result.output";
                }

            }
            catch (IOException e)
            {
                // Reached if closing the buffer, writing a temporary file or decoding the link
                // text throws; the message goes to the panel as an operation error.
                panel.operationError(new OperationEvent(this, panel.getUnit(), null, e.getMessage()));
            }
        }

        System.err.println("onStopRequest: total bytes read=" + m_BytesRead + " contentLength=" + m_ContentLength);
    }

    // Returns true if the given text is an http or https URL
    private static boolean isWebLink(String url)
    {
        try
        {
            String protocol = new URL(url).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        }
        catch (MalformedURLException e)
        {
            return false;
        }
    }

    // Create a temporary file whose name starts with the given prefix ending with the suffix 'tmp' and
    // write the byte array to the file
    // return file
    private File createTempFile(String prefix, byte[] bytes) throws IOException, FileNotFoundException
    {
        // The suffix has no dot, so names look like "hfw12345tmp"; the file is not deleted here.
        File file = File.createTempFile(prefix, "tmp");
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes);
        stream.close();
        return file;
    }

    /**
     * The window is hidden at once on the calling thread, while the panel exit and any application
     * exit run on a new thread.
     */
    private void closeApplication()
    {
        Window window = SwingUtil.getWindow(panel);
        if (window != null)
        {
            window.setVisible(false);
        }
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                if (panel != null)
                {
                    panel.onPanelExit();
                }

                // Outside patcher mode, only the panel exits and the application keeps running.
                if (ClientProperties.isRunInPatcherMode())
                {
                    m_actionPerformer.onExitApplication(null);
                }
            }
        };
        new Thread(r).start();
    }


    /**
     * Sometime during the life of this learning operation, the framework will call the learningStarted method once. This means that the learning
     * operation has started successfully and its state has already been verified. If this method has just finished its work, then it means that you have
     * just finished verifying the action's state.
     * @param learningOperation the learning operation started during the lifetime of the action.
     */
    public void learningStarted(ILearningOperation learningOperation)
    {
        // Only the first call registers a callback; later calls while one exists do nothing, so no
        // second timer or listener is added.
        if (m_learningCallback == null)
        {
            // Creating the listener callback only the first time around.
            m_learningCallback = new LearningOperationUserCallback(learningOperation);
            panel.addButtonListener(m_learningCallback);
            m_learningCallback.startPolling();
        }
    }

    /**
     * Sometime after {@link #learningStarted} is invoked, the framework will call the learningEnded method once. This means that the learning operation
     * has ended successfully, and you are now unable to communicate with the learning operation through the
     * {@link ILearningOperation#attemptToExit()} or {@link ILearningOperation#attemptToSkip()} methods.
     * @param learningOperation the learning operation that just ended successfully.
     */
    public void learningEnded(ILearningOperation learningOperation)
    {

        if (m_learningCallback != null)
        {
            // Unregisters, stops the timer and clears the field, so the next learningStarted
            // creates a new callback.
            panel.removeButtonListener(m_learningCallback);
            m_learningCallback.stopPolling();
            m_learningCallback = null;
        }

    }

    /**
     * This callback object is used to forward commands from the HTML page to the learning operation. These commands usually will originate from buttons
     * that the user pressed in the action's HTML page.
     */
    private class LearningOperationUserCallback implements IHtmlUiButtonListener
    {
        private Timer m_timer = null;
        private ILearningOperation m_learningOperation;

        LearningOperationUserCallback(ILearningOperation learningOperation)
        {
            m_learningOperation = learningOperation;
        }

        /**
         * Acts only when the value is exactly "True"; names and values are case-sensitive, and
         * other states are ignored.
         */
        public void onStateChange(String i_state, String i_value)
        {
            if ("Skip".equals(i_state))
            {
                if ("True".equals(i_value))
                    m_learningOperation.attemptToSkip();
            }
            else if ("Exit".equals(i_state))
            {
                if ("True".equals(i_value))
                    m_learningOperation.attemptToExit();
            }
        }

        /**
         * A click forwards at once, with no value to check.
         */
        public void onClick(String buttonName)
        {
            if ("Skip".equals(buttonName))
            {
                m_learningOperation.attemptToSkip();

            }
            else if ("Exit".equals(buttonName))
            {
                m_learningOperation.attemptToExit();

            }
        }

        public void startPolling()

        {
            // Stopping first means that calling this twice leaves one timer, not an older one
            // still firing.
            stopPolling();
            Action statePollAction = new AbstractAction()
            {
                // The Swing timer runs this on the event thread each second and asks the panel for
                // both states.
                public void actionPerformed(ActionEvent e)
                {
                    panel.getState("Skip");
                    panel.getState("Exit");
                }
            };
            m_timer = new Timer(1000, statePollAction);
            m_timer.start();
        }

        public void stopPolling()
        {
            // Safe to call when no timer is running, which startPolling relies on.
            if (m_timer != null)
            {
                m_timer.stop();
                m_timer = null;
            }
        }
    };


}

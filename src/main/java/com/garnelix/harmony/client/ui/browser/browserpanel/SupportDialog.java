/*
 * Opens popups from the panel's browser in separate non-modal Swing dialogs, each holding its own
 * WebView. The popup handler registered at construction creates the WebView, schedules the dialog
 * on the Swing thread and returns the new WebEngine at once so the popup page loads into it. A
 * single JSHandler, shared by all popups, is given the current location and exposed as window.app
 * after each successful load in any popup.
 */
package com.garnelix.harmony.client.ui.browser.browserpanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.util.Callback;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

/**
 * Handle the popups.
 *
 */
public class SupportDialog {

    private BrowserPanel m_panel;
    private JSHandler m_jsHandler = null;

    SupportDialog(BrowserPanel panel) {
        m_panel = panel;
        m_jsHandler = new JSHandler(panel);

        initPopupHandler();
    }

    private void initPopupHandler() {
        m_panel.getJSWindow().setCreatePopupHandler(
                new Callback<PopupFeatures, WebEngine>() {
                    @Override
                    public WebEngine call(PopupFeatures param) {
                        // Each popup request gets a fresh engine, and the requested popup features
                        // are not consulted.
                        return showBrowser();
                    }
                });
    }

    private WebEngine showBrowser() {
        final JFXPanel center = new JFXPanel();
        final WebView smallView = new WebView();
        smallView.setContextMenuEnabled(false);
        center.setScene(new Scene(smallView));

        // The JFXPanel is put into a dialog on the Swing event thread, while the WebView itself is
        // built on the thread that called the popup handler.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Window parentWindow = SwingUtilities.windowForComponent(m_panel);
                Frame parentFrame = null;
                // When the panel is not inside a Frame, the dialog is created without an owner.
                if (parentWindow instanceof Frame) {
                    parentFrame = (Frame)parentWindow;
                }
                JDialog dlg = new JDialog(parentFrame, false);
                Container contentPane = dlg.getContentPane();
                contentPane.setLayout(new BorderLayout());
                contentPane.add(center, BorderLayout.CENTER);
                dlg.pack();
                dlg.setLocationRelativeTo(m_panel);
                dlg.setVisible(true);
            }
        });

        smallView.autosize();
        smallView.getEngine().setUserAgent(m_panel.getUserAgent());
        //expose the JS handler to each page once it has finished loading
        smallView.getEngine().getLoadWorker().stateProperty().addListener(
                new ChangeListener<Worker.State>() {

                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {

                        // Only SUCCEEDED is acted on. Every successful load, including later
                        // navigation inside the popup, exposes the handler again with the new
                        // location.
                        if (newValue != Worker.State.SUCCEEDED) {
                            return;
                        }
                        JSObject window = (JSObject) smallView.getEngine().executeScript("window");
                        String location = smallView.getEngine().getLocation();
                        m_jsHandler.setLocation(location);
                        window.setMember("app", m_jsHandler);
                    }
                });
        return smallView.getEngine();
    }
}

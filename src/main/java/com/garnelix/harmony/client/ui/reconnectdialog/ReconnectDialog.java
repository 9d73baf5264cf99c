/*
 * Shows a reconnect progress dialog and records its outcome for the code that opened it. The
 * constructor stores the skin, operation and last unit, then builds the layout and starts a
 * one-shot timer whose task cancels the dialog. setStatus is the single path for every outcome,
 * whether it comes from the owner, the Cancel button or the timer. It stops the pending timeout,
 * updates the status label, and on success or failure sets isOk and disposes the window. Title and
 * body texts gain an "Extender" key suffix when the last unit is a wireless extender.
 */
package com.garnelix.harmony.client.ui.reconnectdialog;

import com.garnelix.harmony.common.operation.IOperation;
import com.garnelix.harmony.common.swing.FixedWidthTextPane;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.common.unit.Unit;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog shown while the client is trying to reconnect to the hub. The
 * reconnect itself is not done by this dialog; its owner reports progress
 * through setStatus. The dialog cancels itself after RECONNECT_TIMEOUT.
 * 
 */
public class ReconnectDialog extends JDialog
{
   /**
    * Title and both body keys go through getMessageText and may get the Extender suffix; the
    * status and cancel keys are looked up directly and never do.
    */
   private static String   DIALOG_TITLE              = "LabelReconnectDialogTitle";
   private static String   DIALOG_TEXT1              = "LabelReconnectDialogText1";
   private static String   DIALOG_TEXT2              = "LabelReconnectDialogText2";
   private static String   DIALOG_STATUS             = "LabelReconnectDialogStatus";
   private static String   DIALOG_STATUS_TRYING      = "LabelReconnectDialogStatusTrying";
   private static String   DIALOG_STATUS_ESTABLISHED = "LabelReconnectDialogStatusEstablished";
   private static String   DIALOG_STATUS_FAIL        = "LabelReconnectDialogStatusFail";
   private static String   DIALOG_CANCEL             = "LabelCancel";

   private static int      DEFAULT_WIDTH             = 400;

   /**
    * Codes understood by setStatus; any other value is stored, but the label and window are left
    * as they are.
    */
   public static int       STATUS_TRYING             = 0;
   public static int       STATUS_ESTABLISHED        = 1;
   public static int       STATUS_FAIL               = 2;

   private Skin            m_skin;
   private int             m_status                  = STATUS_TRYING;
   private JLabel          m_statusLabel;

   /**
    * Becomes true only on STATUS_ESTABLISHED and is set back to false on failure, Cancel or
    * timeout.
    */
   private boolean         m_isOk                    = false;

   /**
    * Kept as a field so setStatus can stop the timeout once an outcome arrives.
    */
   private TimerTask       m_task;

   private IOperation      m_operation;
   private Unit            m_lastUnit;
   
   /**
    * Timeout in milliseconds; 60000 is shown to the user as "60" in the second text.
    */
   private static int RECONNECT_TIMEOUT = 60000;

   public ReconnectDialog(Frame owner, Skin skin, IOperation operation, Unit lastUnit)
   {
      super(owner);
      m_skin = skin;
      m_operation = operation;
      m_lastUnit = lastUnit;
      // Runs after the fields are set because adjustMessageKey reads m_lastUnit.
      setTitle(getMessageText(DIALOG_TITLE));
      init();
   }

   private void init()
   {
      setResizable(false);

      final FixedWidthTextPane text1 = new FixedWidthTextPane(DEFAULT_WIDTH);
      final FixedWidthTextPane text2 = new FixedWidthTextPane(DEFAULT_WIDTH);

      text1.setText(getMessageText(DIALOG_TEXT1));
      // The timeout goes in as the single message parameter: 60000 / 1000 = 60.
      text2.setText(getMessageText(DIALOG_TEXT2, new String[] { Integer.toString(RECONNECT_TIMEOUT/1000) }));

      final JLabel statusLbl = new JLabel();
      statusLbl.setFont(statusLbl.getFont().deriveFont(Font.BOLD));
      statusLbl.setText(MessageTranslator.getText(m_skin, DIALOG_STATUS));

      m_statusLabel = new JLabel();
      m_statusLabel.setText(MessageTranslator.getText(m_skin, DIALOG_STATUS_TRYING));

      final JButton cancelBtn = new JButton(MessageTranslator.getText(m_skin, DIALOG_CANCEL));
      cancelBtn.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            onCancel();
         }
      });

      final JPanel contentPane = new JPanel();
      contentPane.setBackground(Color.WHITE);
      contentPane.setBorder(new EmptyBorder(12, 12, 12, 12));
      contentPane.setLayout(new GridBagLayout());

      // Rows 0 to 3 are text1, text2, the status line and the Cancel button; only the text panes
      // stretch sideways, and the button sits at the right.
      contentPane
            .add(text1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
      contentPane
            .add(text2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      final JPanel statusPanel = new JPanel();
      statusPanel.setBackground(Color.WHITE);
      statusPanel.add(statusLbl);
      statusPanel.add(m_statusLabel);

      contentPane
            .add(statusPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
      contentPane
            .add(cancelBtn, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      this.getContentPane().add(contentPane);
      pack();
      pack();
      SwingUtil.setToScreenCenter(this);
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      // java.util.Timer runs this task on its own thread after RECONNECT_TIMEOUT ms, taking the
      // same path as the Cancel button.
      m_task = new TimerTask()
      {
         public void run()
         {
            onCancel();
         }
      };

      Timer timer = new Timer(); 
      timer.schedule(m_task, RECONNECT_TIMEOUT);
   }

   public void setStatus(int status)
   {
      // Any call stops the timeout, even STATUS_TRYING, so no automatic cancel follows; cancelling
      // a task that already ran has no effect.
      if (m_task != null) m_task.cancel();
      
      m_status = status;
      if (m_status == STATUS_TRYING)
      {
         m_statusLabel.setText(MessageTranslator.getText(m_skin, DIALOG_STATUS_TRYING));
      }
      else if (m_status == STATUS_ESTABLISHED)
      {
         // On success the label changes and the calling thread pauses 3000 ms before dispose,
         // which gives the message time to be seen.
         m_statusLabel.setText(MessageTranslator.getText(m_skin, DIALOG_STATUS_ESTABLISHED));
         m_isOk = true;
         try
         {
            Thread.sleep(3000);
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
         dispose();
      }
      else if (m_status == STATUS_FAIL)
      {
         // On failure the window closes at once, so the fail text is set mainly for the record
         // kept in m_status.
         m_isOk = false;
         m_statusLabel.setText(MessageTranslator.getText(m_skin, DIALOG_STATUS_FAIL));
         dispose();
      }
   }

   public int getStatus()
   {
      return m_status;
   }

   public boolean isOk()
   {
      return m_isOk;
   }

   public IOperation getOperation()
   {
      return m_operation;
   }

   /**
    * Shared by the Cancel button and the timeout task, so both end as STATUS_FAIL with isOk false.
    */
   private void onCancel()
   {
      setStatus(STATUS_FAIL);
   }

   private String getMessageText(String key)
   {
      return getMessageText(key, null);
   }

   /**
    * The adjusted key is worked out again on every call from m_lastUnit, and the base key is
    * passed along with it.
    */
   private String getMessageText(String key, Object[] parameters)
   {
      String adjustedKey = adjustMessageKey(key);
      return MessageTranslator.getText(m_skin, key, adjustedKey, parameters);
   }

   /**
    * For example, "LabelReconnectDialogTitle" becomes "LabelReconnectDialogTitleExtender" for a
    * wireless extender; a null unit leaves the key unchanged.
    */
   private String adjustMessageKey(String name)
   {
      if (m_lastUnit != null && m_lastUnit.isWirelessExtender())
      {
         return new StringBuffer().append(name).append("Extender").toString();
      }
      return name;
   }

}

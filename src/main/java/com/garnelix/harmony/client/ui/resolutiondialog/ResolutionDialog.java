/*
 * Shows a fixed-size dialog with screen-resolution instructions picked for macOS or for other
 * systems, plus a checkbox that stops the dialog from appearing again. The dialog is built
 * non-modal but behaves modally: the window listener disables the owner frame when the dialog
 * opens and re-enables and focuses it when the dialog closes. Only the OK button writes the
 * checkbox state into the skin's preferences before disposing; closing the window by other means
 * saves nothing. constructText assembles the HTML shown in the single label.
 */
package com.garnelix.harmony.client.ui.resolutiondialog;

import com.garnelix.harmony.common.preferences.PreferenceHolder;
import com.garnelix.harmony.common.swing.util.SwingUtil;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;
import com.garnelix.harmony.util.OSUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Semi-modal dialog displays "Resolution" information and provides ability to
 * not to display this next time It modal in the way that it's focusable and
 * doesn't allow to switch focus to parent window. On OK - displays main window
 * 
 */
public class ResolutionDialog extends JDialog
{
   /**
    * Pixel size applied with setSize instead of pack, so the label must fit in 400 by 250.
    */
   private static final int DEFAULT_WIDTH         = 400;
   private static final int DEFAULT_HEIGHT        = 250;

   /**
    * constructText picks either the Win or the Mac set of steps.
    */
   private static String    DIALOG_TITLE          = "LabelResolutionTitle";
   private static String    DIALOG_TEXT           = "LabelResolutionText";
   private static String    DIALOG_WIN_STEP1      = "LabelResolutionWinStep1";
   private static String    DIALOG_WIN_STEP2      = "LabelResolutionWinStep2";
   private static String    DIALOG_WIN_STEP3      = "LabelResolutionWinStep3";
   private static String    DIALOG_WIN_STEP4      = "LabelResolutionWinStep4";
   private static String    DIALOG_MAC_STEP1      = "LabelResolutionMacStep1";
   private static String    DIALOG_MAC_STEP2      = "LabelResolutionMacStep2";
   private static String    DIALOG_MAC_STEP3      = "LabelResolutionMacStep3";
   private static String    DIALOG_MAC_STEP4      = "LabelResolutionMacStep4";
   private static String    DIALOG_CHECKBOX       = "LabelAutoLoginDoNotShow";

   /**
    * Kept as JFrame so the window listener can disable, raise and focus it.
    */
   Skin                     m_skin;
   JFrame                   m_owner;

   public ResolutionDialog(JFrame owner, Skin skin)
   {
      // The final false makes the dialog non-modal; the modal feel comes from disabling the owner
      // in windowOpened.
      super(owner, MessageTranslator.getText(skin, DIALOG_TITLE), false);

      m_owner = owner;
      m_skin = skin;

      initialize();
   }

   private void initialize()
   {
      // A checked box means "do not show", so it is stored inverted as showResolution.
      final JCheckBox doNotDisplayCB = new JCheckBox(MessageTranslator.getText(m_skin, DIALOG_CHECKBOX));
      doNotDisplayCB.setBackground(Color.WHITE);

      final JLabel infoLabel = new JLabel();
      infoLabel.setFont(infoLabel.getFont().deriveFont(Font.BOLD));
      String text = constructText();
      infoLabel.setText(text);

      final JButton okBtn = new JButton(MessageTranslator.getText(m_skin, "LabelOk"));
      okBtn.setPreferredSize(new Dimension(120, 40));
      okBtn.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // Stored preferences for the skin name are loaded first, so the save writes them back
            // with only the show-resolution flag changed.
            PreferenceHolder prefHolder = new PreferenceHolder(m_skin.getSkinName());
            prefHolder.load();
            prefHolder.setShowResolution(!doNotDisplayCB.isSelected());
            prefHolder.save();

            // Disposing fires windowClosed, which gives control back to the owner frame.
            ResolutionDialog.this.dispose();
         }
      });

      // Pressing Enter triggers OK, so the preference is saved that way as well.
      this.getRootPane().setDefaultButton(okBtn);

      final JPanel displayPane = new JPanel();
      displayPane.setBackground(Color.WHITE);
      displayPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
      displayPane.setLayout(new GridBagLayout());
      // The info label takes all spare space (weights 1.0, fill BOTH), the checkbox sits below it,
      // and OK is aligned to the right.
      displayPane
            .add(infoLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
      displayPane.add(doNotDisplayCB, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
      displayPane.add(okBtn, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      this.getContentPane().add(displayPane);

      this.setResizable(false);
      this.setSize(new Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT));
      // Must follow setSize because centering uses the dialog's current size.
      SwingUtil.setToParentCenter(this, getOwner());

      // Closing from the title bar also disposes and fires windowClosed, but the preference code
      // on OK does not run.
      this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

      this.addWindowListener(new WindowAdapter()
      {
         public void windowClosed(WindowEvent e)
         {
            // Undoes the disable from windowOpened; without it the owner would stay unusable after
            // the dialog closes.
            m_owner.setEnabled(true);
            m_owner.toFront();
            m_owner.requestFocusInWindow();
         }

         public void windowOpened(WindowEvent e)
         {
            // Blocks input to the owner while the dialog is open, which is how the dialog acts
            // modal.
            m_owner.setEnabled(false);
         }
      });
   }

   /**
    * Wrapping the text in HTML lets JLabel show a paragraph and a numbered list; on macOS the
    * result is "<html><p>intro</p><ol><li>Mac step 1</li>…<li>Mac step 4</li></ol></html>".
    */
   private String constructText()
   {
      StringBuffer sb = new StringBuffer();
      boolean isMac = OSUtil.isMacOsx();
      sb.append("<html><p>");
      sb.append(MessageTranslator.getText(m_skin, DIALOG_TEXT));
      sb.append("</p>");
      sb.append("<ol><li>");
      sb.append(MessageTranslator.getText(m_skin, isMac ? DIALOG_MAC_STEP1 : DIALOG_WIN_STEP1));
      sb.append("</li><li>");
      sb.append(MessageTranslator.getText(m_skin, isMac ? DIALOG_MAC_STEP2 : DIALOG_WIN_STEP2));
      sb.append("</li><li>");
      sb.append(MessageTranslator.getText(m_skin, isMac ? DIALOG_MAC_STEP3 : DIALOG_WIN_STEP3));
      sb.append("</li><li>");
      sb.append(MessageTranslator.getText(m_skin, isMac ? DIALOG_MAC_STEP4 : DIALOG_WIN_STEP4));
      sb.append("</li></ol></html>");
      return sb.toString();
   }
}

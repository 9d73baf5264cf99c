package com.garnelix.harmony.client.ui.learningpanel;

import com.garnelix.harmony.oemdata.data.TutorCommand;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Class that will render a list of commands.
 * Displays whether each command has been learned (tick) or not (cross).
 * This extends DefaultListCellRenderer which uses a label as the default item to render into the class.
 */
public class CommandCellRenderer extends DefaultListCellRenderer
{
    // Member data for the class.
    private ImageIcon BLANK_ICON;
    private ImageIcon CROSS_ICON;
    private ImageIcon TICK_ICON;

    @SuppressWarnings("SameParameterValue")
    public CommandCellRenderer(Skin i_Skin)
    {
        // Icons are loaded once here and shared by every cell rendered.
        BLANK_ICON = MessageTranslator.createImageIcon(i_Skin, "ImgBlank");
        CROSS_ICON = MessageTranslator.createImageIcon(i_Skin, "ImgCross");
        TICK_ICON = MessageTranslator.createImageIcon(i_Skin, "ImgTick");
    }

    /**
     * Every list value must be a TutorCommand; any other type throws ClassCastException at the
     * cast below. The label from super is this renderer, so setIcon changes the returned
     * component.
     */
    @Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		//---------------------------------------------------------------------
		// Call the default label version of this method.
		//---------------------------------------------------------------------
        Component retValue = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		//---------------------------------------------------------------------
		// Decide on icon based on if learned entry.
		//---------------------------------------------------------------------
        TutorCommand item = (TutorCommand) value;
        // The status is a nullable Boolean, so null must be tested first; unboxing it in the next
        // test would throw. Null gets the blank icon.
        if (item.getDigitizeStatus() == null)
        {
            setIcon(BLANK_ICON);
        }
        else if (item.getDigitizeStatus())
        {
            setIcon(TICK_ICON);
        }
        else
        {
            setIcon(CROSS_ICON);
        }

		//---------------------------------------------------------------------
		// Return the label.
		//---------------------------------------------------------------------
		return retValue;
	}
}

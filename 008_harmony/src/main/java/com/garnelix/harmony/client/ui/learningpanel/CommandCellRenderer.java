/*
 * Renders each tutor command in a list with the default text and colours, plus an icon that shows
 * its digitize status. A null status gives the blank icon, true gives the tick and false gives the
 * cross. The three icons are loaded from the skin once, when the renderer is built, and reused for
 * every cell.
 */
package com.garnelix.harmony.client.ui.learningpanel;

import com.garnelix.harmony.oemdata.data.TutorCommand;
import com.garnelix.harmony.oemdata.oemskin.MessageTranslator;
import com.garnelix.harmony.oemdata.oemskin.Skin;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

/**
 * Cell render class for the commands in easy tutor mode.<br><br>
 *
 */
public class CommandCellRenderer extends DefaultListCellRenderer
{
	/**
	 * Tick icon.
	 */
	private ImageIcon TICK_ICON;
	
	/**
	 * Cross icon
	 */
	private ImageIcon CROSS_ICON;
	
	/**
	 * Blank icon
	 */
	private ImageIcon BLANK_ICON;
	
	/**
	 * Constructor.
	 * @param i_Skin Skin.
	 */
	public CommandCellRenderer(Skin i_Skin)
	{
		// Loading here instead of in the render method avoids creating icons for each painted
		// cell.
		BLANK_ICON = MessageTranslator.createImageIcon(i_Skin, "ImgBlank");
		CROSS_ICON = MessageTranslator.createImageIcon(i_Skin, "ImgCross");
		TICK_ICON = MessageTranslator.createImageIcon(i_Skin,"ImgTick");
	}
	
	public Component getListCellRendererComponent(JList list, Object value, int index,
	                                              boolean isSelected, boolean cellHasFocus)
	{
		// Get the renderer's version of the component
		Component retValue =
		    super.getListCellRendererComponent(list, value,
		                                       index, isSelected,
		                                       cellHasFocus);

		// Every list value must be a TutorCommand, or this cast throws ClassCastException.
		TutorCommand item = (TutorCommand) value;
		// The status is a Boolean with three states; testing for null first keeps the unboxing
		// below from throwing.
		if ( item.getDigitizeStatus() == null)
		{
			setIcon(BLANK_ICON);
		}
		else if ( item.getDigitizeStatus() )
		{
			setIcon(TICK_ICON);
		}
		else
		{
			setIcon(CROSS_ICON);
		}
		// DefaultListCellRenderer returns itself, so the icon set above is on the returned
		// component.
		return retValue;
	}

}

/*
 * A read-only, transparent text pane whose preferred, minimum and maximum widths are all forced to
 * one configured width, while heights still come from JTextPane. This keeps a box layout from
 * stretching or shrinking it sideways.
 */
package com.garnelix.harmony.common.swing;

import java.awt.Dimension;

import javax.swing.JTextPane;

/**
 *
 *	An extension of JTextPane that keeps a constant width to be used in a box layout
 *
 */
public class FixedWidthTextPane extends JTextPane{
    
	private int m_fixedWidth = 0;
	
	public FixedWidthTextPane(int width){
		super();
		setOpaque(false);
		setEditable(false);
		m_fixedWidth = width;
		
	}
	
	public Dimension getPreferredSize(){
		Dimension size = super.getPreferredSize();
		size.width = m_fixedWidth;
		return size;
	}
	
	public Dimension getMaximumSize(){
		return getMaxiumSize();
	}
	
	public Dimension getMaxiumSize(){
		Dimension size = super.getMaximumSize();
		size.width = m_fixedWidth;
		return size;
	}
	
	public Dimension getMinimumSize(){
		Dimension size = super.getMinimumSize();
		size.width = m_fixedWidth;
		return size;
	}
	
	/**
	 * Nothing is revalidated here; the new width applies the next time the layout asks for sizes.
	 */
	public void setFixedWidth(int width){
	    m_fixedWidth = width;
	}
}

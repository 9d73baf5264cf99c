/*
 * Static helpers that place windows relative to a parent or the screen, and that find the window
 * enclosing a component.
 */
package com.garnelix.harmony.common.swing.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

public final class SwingUtil {
	private SwingUtil() {
	}

    /**
     * Example: with the parent at (100,50) sized 800x600 and the frame 400x300, the frame goes to
     * (300,200). On an axis where the frame is as large as or larger than the parent, it aligns to
     * the parent's edge instead.
     */
    public static void setToParentCenter(Window frame, Window parent) {
    	int x = 0;
    	int y = 0;
    	Point topLeft = parent.getLocationOnScreen();
    	Dimension parentSize = parent.getSize();
    	Dimension frameSize = frame.getSize();
    	if (parentSize.width > frameSize.width)
    	{
    		x = (((parentSize.width - frameSize.width) / 2) + topLeft.x);
    	} else 
    	{
    		x = topLeft.x;
    	}
    	if (parentSize.height > frameSize.height) {
    		y = (((parentSize.height - frameSize.height) / 2) + topLeft.y);
    	} else
    	{
    		y = topLeft.y;
    	}
    	
    	frame.setLocation(x, y);
    }
	
	
    /**
     * Centres the frame on the graphics environment's centre point, clamping negative coordinates
     * to 0 so a frame larger than the screen keeps its top-left corner visible.
     */
    public static void setToScreenCenter(Window frame) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point centerPoint = ge.getCenterPoint();
		Rectangle abounds = frame.getBounds();
		int x = centerPoint.x - abounds.width / 2;
		int y = centerPoint.y - abounds.height / 2;
		frame.setLocation(x >= 0 ? x : 0, y >= 0 ? y : 0);
    }

    /**
     * Puts the top edge at 0 and centres the frame horizontally; there is no clamping, so a frame
     * wider than the screen gets a negative x.
     */
    public static void setToScreenTopCenter(Window frame) {
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle abounds = frame.getBounds();
		frame.setLocation((dim.width - abounds.width) / 2, 0);
    }
    
	/**
	 * Returns c itself if it is a window; otherwise it walks up the parent chain, and returns null
	 * for a null component or one not inside any window.
	 */
	public static Window getWindow(Component c){
		if (c instanceof Window){
			return (Window)c;
		}
		else if (c == null){
			return null;
		}
		
		Component parent = c;	
		while ((parent = parent.getParent()) != null){
			if (parent instanceof Window){
				return (Window)parent;
			}
		}
		return null;		
	}
}

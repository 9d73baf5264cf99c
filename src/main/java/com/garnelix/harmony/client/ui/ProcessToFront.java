package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.util.OSUtil;

import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

public class ProcessToFront {
	
	static {
		// The library is loaded only off Windows, because only that path calls processToFront. A
		// failed load is printed and the class still loads, but any later processToFront call then
		// throws UnsatisfiedLinkError.
		if (!OSUtil.isWindowsOS())
		{	
			try
			{
				System.loadLibrary("ProcessToFront");
			}
			catch(UnsatisfiedLinkError x)
			{
				x.printStackTrace();
			}
		}
	}
	
	/**
	 * Brings a JFrame to the foreground, restoring it first if it is
	 * iconified.
	 * 
	 * @param frame
	 *            the JFrame.
	 */
	public static void forceToFront(final JFrame frame) {
	    // An iconified frame is restored first so that it actually appears instead of staying
	    // minimized.
	    if ((frame.getExtendedState() & JFrame.ICONIFIED) == JFrame.ICONIFIED )
		{
	       frame.setExtendedState(JFrame.NORMAL);
		}
	    
		if (OSUtil.isWindowsOS()) 
		{
			// For Windows work fine
			frame.toFront();
		} 
		else 		// isMacOsx or Linux
		{
			 processToFront(frame);
		}
	}

	public static native void processToFront(JFrame frame);
	
	/**
	 * Quick example to demonstrate how the code works.
	 */
	public static void main(String[] args) {
		final JFrame frame = new JFrame();
		frame.setVisible(true);

		// new Timer() uses a non-daemon thread, so this demo keeps running until the process is
		// killed.
		Timer _timer = new Timer();
		TimerTask _timerTask = new TimerTask() {

			public void run() {
				processToFront(frame);
			}
		};
		// Brings the frame to the front immediately and then every five seconds
		_timer.schedule(_timerTask, 0, 5000);

	}
}

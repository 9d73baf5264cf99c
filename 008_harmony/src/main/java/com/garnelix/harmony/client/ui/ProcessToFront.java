/*
 * Brings a Swing frame to the foreground. An iconified frame is restored first; on Windows toFront
 * is used, elsewhere the native processToFront. The static block loads the native library only on
 * non-Windows systems and only prints a load failure.
 */
package com.garnelix.harmony.client.ui;

import com.garnelix.harmony.util.OSUtil;

import java.awt.Frame;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;

public class ProcessToFront
{

	static
	{
		if (!OSUtil.isWindowsOS())
		{
			try
			{
				System.loadLibrary("ProcessToFront");
			}
			catch (UnsatisfiedLinkError x)
			{
				x.printStackTrace();
			}
		}
	}

	public static void forceToFront(final JFrame i_jFrame)
	{
		// if the window is in iconified state, clear the iconified state
		if ((i_jFrame.getExtendedState() & Frame.ICONIFIED) == Frame.ICONIFIED)
		{
			// NORMAL is zero, so this also clears any maximized bits and the frame comes back
			// unmaximized.
			i_jFrame.setExtendedState(Frame.NORMAL);
		}

		if (OSUtil.isWindowsOS())
		{
			i_jFrame.toFront();
		}
		else
		{
			processToFront(i_jFrame);
		}
	}

	public static native void processToFront(JFrame i_jframe);

	public static void main(String[] args)
	{
		final JFrame frame = new JFrame();
		frame.setVisible(true);
		Timer t = new Timer();
		TimerTask task = new TimerTask() {
			public void run()
			{
				processToFront(frame);
			}
		};

		// Calls processToFront at once and then every 5000 ms from the Timer's thread.
		t.schedule(task, 0, 5000);
	}

}

/*
 * Creates a COM object on its own single-threaded apartment thread and gives the calling thread a
 * Dispatch for it. init starts a WMPSTA and waits on this object's monitor until OnInit publishes
 * a proxy or flags failure. It then enters an STA on the caller and unwraps the proxy; done stops
 * the thread and releases the caller's COM state.
 */
package com.garnelix.harmony.client.pccontrol;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.DispatchProxy;
import com.jacob.com.STA;

/**
 * All this does is thread handling to make playing nice with Windows
 */
public class COMObjectAccessor
{
	private String m_progId;
	private WMPSTA m_WMP;
	private Dispatch m_WMPController;

	public COMObjectAccessor(String progId)
    {
        m_progId = progId;
        init();
    }

    public Dispatch getController()
	{
		return m_WMPController;
	}

	public void init()
	{
		if (m_WMP == null)
		{
			m_WMP = new WMPSTA(m_progId);

			synchronized (this)
			{
				// The condition is rechecked under the same lock OnInit takes before notifying, so
				// a notify that lands before the wait is not lost; interrupts are ignored and
				// waiting resumes.
				while (m_WMP.getDispatchProxy() == null && !m_WMP.m_failed)
					try
					{
						wait();
					}
					catch (InterruptedException ignored)
					{
					}
			}

			if (m_WMP.getDispatchProxy() == null)
			{
				// Reset so a later init tries again instead of treating the failed thread as
				// connected.
				m_WMP = null;
				throw new IllegalStateException("Could not create COM object " + m_progId);
			}

			ComThread.InitSTA();
			m_WMPController = m_WMP.getDispatchProxy().toDispatch();
		}
	}

	public class WMPSTA extends STA
	{
		private DispatchProxy m_dp;
		private boolean m_failed;
        private String m_progId;

		public WMPSTA(String progId)
        {
            m_progId = progId;
        }

        public DispatchProxy getDispatchProxy()
		{
			return m_dp;
		}

		public boolean OnInit()
		{
			Dispatch WMP;
			try
			{
				ActiveXComponent WMPCOMObj = new ActiveXComponent(m_progId);
				WMP = WMPCOMObj.getObject();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
				synchronized (COMObjectAccessor.this)
				{
					m_failed = true;
					COMObjectAccessor.this.notify();
				}
				return false;
			}

			synchronized (COMObjectAccessor.this)
			{
				m_dp = new DispatchProxy(WMP);
				COMObjectAccessor.this.notify();
			}
			return true;
		}

		public void OnQuit()
		{
			System.out.println("OnQuit");
		}
	}

	/**
	 * Needs a prior successful init; afterwards both fields are null, so init builds a new thread.
	 */
	public void done()
	{
		m_WMP.quit();
		try
		{
			m_WMP.join();
			ComThread.Release();
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
		}
		m_WMP = null;
		m_WMPController = null;
	}


}

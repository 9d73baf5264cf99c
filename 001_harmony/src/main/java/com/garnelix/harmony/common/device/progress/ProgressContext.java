package com.garnelix.harmony.common.device.progress;

import com.garnelix.harmony.common.operation.AbstractProgressContext;

/**
 * Maps a child's 0..1 progress into the range [m_minimum, m_maximum] of its parent; only the root
 * context fires listeners.
 */
public class ProgressContext extends AbstractProgressContext
{
	private double m_minimum = 0.0;
	private double m_maximum = 0.0;
	private IProgressContext m_Parent;
	private double m_PreviousProgress = 0.0;

	/** Used to construct a "root" context */
	public ProgressContext()
	{
		m_minimum = 0.0;
		m_maximum = 1.0;    // span across a complete range (0 to 1)
		m_Parent = null;    // only root progress context will not have a parent progress reporter
	}

	/** Used to construct a child context reporting into the given parent */
	public ProgressContext(IProgressContext i_ParentProgressContext)
	{
		m_Parent = i_ParentProgressContext;
	}

	public IProgressContext pushContext()
	{
		IProgressContext l_NewContext = new ProgressContext(this);
		return l_NewContext;
	}

	public void setLimitAsFraction(double i_TopLimit)
	{
		assert i_TopLimit >= 0.0;
		assert i_TopLimit <= 1.0;

		// The previous top limit becomes the new bottom, so calls with 0.3 and then 0.7 map this
		// step onto 0.3..0.7.
		m_minimum = m_maximum;
		m_maximum = i_TopLimit;
		setProgressAsFraction(0.0);
	}

	public void setProgressAsFraction(double i_Progress)
	{
		// Example: with limits 0.3..0.7 and progress 0.5, the value is 0.5.
		double l_Progress = m_minimum + ((m_maximum - m_minimum) * i_Progress);
		if (m_Parent != null)
			m_Parent.setProgressAsFraction(l_Progress);
		else
			if (Math.floor(l_Progress * 100.0) != Math.floor(m_PreviousProgress * 100.0)) // To throttle output to multiples of 0.01 (1%)
			{
				m_PreviousProgress = l_Progress;
				fireProgressChanged(l_Progress * 100.0);
			}
	}


}

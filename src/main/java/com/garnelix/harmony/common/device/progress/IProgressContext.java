/*
 * Progress-reporting contract: nested child contexts, upper limits and progress as fractions or
 * percentages, and listener registration for changes.
 */
package com.garnelix.harmony.common.device.progress;

public interface IProgressContext
{
	IProgressContext pushContext();
	void setLimitAsFraction(double i_TopLimit);
	void setLimitAsPercentage(double i_TopLimit);
	void setProgressAsFraction(double i_Progress);
	void setProgressAsPercentage(double i_Progress);
	void setProgressAsFractionRange(double i_StartProg, double i_StopProg, int i_StartRange, int i_StopRange);
	void addProgressListener(IProgressListener i_Listener);
	void removeProgressListener(IProgressListener i_Listener);
}

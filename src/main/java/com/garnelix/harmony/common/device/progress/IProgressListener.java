/*
 * Callback notified when a progress context reports a changed value.
 */
package com.garnelix.harmony.common.device.progress;

import java.util.EventListener;

public interface IProgressListener extends EventListener
{
	void progressChanged(double i_Progress);
}

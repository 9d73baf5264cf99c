/*
 * Storage that can be invalidated or given new data from a stream.
 */
package com.garnelix.harmony.cappuccino.services.update;

import java.io.InputStream;

public interface IConfigurationStorage {
	public abstract void invalidate();

	public abstract void setData(InputStream i_InputStream);
}

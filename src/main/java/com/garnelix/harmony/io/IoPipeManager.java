package com.garnelix.harmony.io;

import java.util.Set;

/**
 * Provides access to the available IoPipe instances.
 */
public interface IoPipeManager
{
    /**
   * @return Set<IoPipe>
   */
    public Set GetIoPipes();

}  // END IoPipeManager

package com.garnelix.harmony.common.preferences;

/**
 * Listener told when the preferences have been saved.
 */
public interface IPreferenceChangeListener
{
  /**
   * Called after the preferences have been changed and saved.
   */
  public void preferenceChanged();
}

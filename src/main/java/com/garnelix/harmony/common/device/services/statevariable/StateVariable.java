/*
 * Holds one state variable's index, name and value. It compares variables either on all three
 * fields or on a chosen subset through the flag-driven equals overload.
 */
package com.garnelix.harmony.common.device.services.statevariable;

public class StateVariable
{

  /**
   * The constructor always overwrites these defaults.
   */
  private int    m_Index = -1;
  private int    m_Value = -1;
  private String m_Name  = "";

  public StateVariable(int i_Index, String i_Name, int i_Value)
  {
    m_Index = i_Index;
    m_Name = i_Name;
    m_Value = i_Value;
  }

  public int getIndex()
  {
    return m_Index;
  }

  public String getName()
  {
    return m_Name;
  }

  public void setName(String i_Name) {

    m_Name = i_Name;

  }
  
  public int getValue()
  {
    return m_Value;
  }

  public void setValue(int i_Value)
  {
    m_Value = i_Value;
  }

  /**
   * Names starting with Clock:: or (FNU) count as system variables; the check looks at the name
   * alone.
   */
  public boolean isSystem()
  {
    // watch for Clock::day Clock::hour etc...

    if (getName().startsWith("Clock::"))
      return true;

    if (getName().startsWith("(FNU)"))
      return true;

    return false;
  }

  /**
   * Each flag adds one field to the comparison, so with all three false any two variables match.
   */
  public boolean equals(StateVariable pStateVariable, boolean matchIndex, boolean matchName, boolean matchValue)
  {
    if (matchIndex && pStateVariable.getIndex() != getIndex())
      return false;

    if (matchName && !pStateVariable.getName().equals(getName()))
      return false;

    if (matchValue && pStateVariable.getValue() != getValue())
      return false;

    return true;

  }

  /**
   * Unlike the overload, requires the exact same class and all three fields equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if(obj == null || !obj.getClass().equals(this.getClass()))
      return false;
    
    StateVariable pStateVariable = (StateVariable)obj ;
    
    if(pStateVariable.getIndex() != getIndex())
      return false;

    if (!pStateVariable.getName().equals(getName()))
      return false;

    if (pStateVariable.getValue() != getValue())
      return false;

    return true;
  }

  /**
   * A constant hash keeps equals consistent, though every instance shares one bucket.
   */
  @Override
  public int hashCode()
  {
    return 0;
  }

  @Override
  public String toString()
  {
    StringBuffer result = new StringBuffer();
    
    result.append("Index : ").append(getIndex());
    result.append(" Name : ").append(getName());
    result.append(" Value : ").append(getValue());
    
    return result.toString();
  }
  
}

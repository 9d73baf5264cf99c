/*
 * Holds an ordered list of StateVariable entries, each with an index, a name and a value, together
 * with a flag saying whether an upload is required. Entries can be reached by list position (get),
 * by their stored index (getByIndex) or by name (getIndexForName). Two sets are compared by
 * checking that each contains the other, where the compare flags choose which of index, name and
 * value must match.
 */
package com.garnelix.harmony.common.device.services.statevariable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StateVariables
{
	private boolean m_RequiredUpload;
	private List m_StateVariables;

	public StateVariables(boolean i_RequiredUpload)
	{
		m_StateVariables = new ArrayList();
		m_RequiredUpload = i_RequiredUpload;
	}

	public boolean isRequiredUpload()
	{
		return m_RequiredUpload;
	}

	public Iterator iterator()
	{
		return m_StateVariables.iterator();
	}

	public StateVariable get(int i_Index)
	{
		return (StateVariable)m_StateVariables.get(i_Index);
	}

	public int size()
	{
		return m_StateVariables.size();
	}

	public void addStateVariable(int i_Index, String i_Name, int i_Value)
	{
		m_StateVariables.add(new StateVariable(i_Index, i_Name, i_Value));
	}

	/**
	 * Returns the stored index of the first entry with this name, not its list position, or -1
	 * when none matches.
	 */
	public int getIndexForName(String i_Name)
	{
		int NO_MATCH = -1;
		for (int Index=0; Index<m_StateVariables.size(); Index++)
		{
			StateVariable pStateVariable = (StateVariable)m_StateVariables.get(Index);
			if ( (pStateVariable.getName().equals(i_Name)) )
			{
				return pStateVariable.getIndex();
			}
		}
		return NO_MATCH;
	}

	/**
	 * Searches by each entry's stored index and returns the first match, or null if none matches.
	 */
	public StateVariable getByIndex(int index)
	{
		StateVariable var = null;
		for (int i = 0; i < m_StateVariables.size(); i++)
		{
			var = (StateVariable)m_StateVariables.get(i);
			if (index == var.getIndex())
			{
				return var;
			}
		}
		return null;
	}

	/**
	 * Values are ignored here; mutual containment means every entry on either side has a
	 * counterpart with the same index and name on the other.
	 */
	public boolean matchesIndicesAndNames(StateVariables i_StateVariables)
	{
		if ( (containsSubset(i_StateVariables, true, true, false)) && (i_StateVariables.containsSubset(this, true, true, false)) )
		{
			return true;
		}
		return false;
	}

	public boolean matchesNamesOnly(StateVariables i_StateVariables)
	{
		if ( (containsSubset(i_StateVariables, false, true, false)) && (i_StateVariables.containsSubset(this, false, true, false)) )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns true when each entry of the argument has a match here; an empty argument therefore
	 * always returns true.
	 */
	public boolean containsSubset(StateVariables i_StateVariables, boolean i_MatchIndex, boolean i_MatchName, boolean i_MatchValue)
	{
		for (int Index=0; Index<i_StateVariables.size(); Index++)
		{
			StateVariable pStateVariable = i_StateVariables.get(Index);
			if ( !(containsStateVariable(pStateVariable, i_MatchIndex,i_MatchName,i_MatchValue)) )
			{
				return false;
			}
		}
		return true;
	}

	public boolean containsStateVariable(StateVariable i_StateVariable, boolean i_MatchIndex, boolean i_MatchName, boolean i_MatchValue)
	{
		for (int Index=0; Index<m_StateVariables.size(); Index++)
		{
			StateVariable pStateVariable = (StateVariable)m_StateVariables.get(Index);
			if ( (pStateVariable.equals(i_StateVariable, i_MatchIndex,i_MatchName,i_MatchValue)) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes each entry's own string form followed by CRLF.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		StateVariable var = null;
		for (int i = 0; i < m_StateVariables.size(); i++)
		{
			var = (StateVariable)m_StateVariables.get(i);
			buf.append(var);
			buf.append("\r\n");
		}
		return buf.toString();
	}
}

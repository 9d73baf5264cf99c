package com.garnelix.harmony.hid.services.statevariable;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.architecture.UnitData;
import com.garnelix.harmony.common.device.services.statevariable.IStateVariableService;
import com.garnelix.harmony.common.device.services.statevariable.StateVariable;
import com.garnelix.harmony.common.device.services.statevariable.StateVariables;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.DoneResponse;
import com.garnelix.harmony.hid.commands.ReadStateCommand;
import com.garnelix.harmony.hid.commands.ReadStateData;
import com.garnelix.harmony.hid.commands.ReadWordStateCommand;
import com.garnelix.harmony.hid.commands.ReadWordStateData;
import com.garnelix.harmony.hid.commands.WriteStateCommand;
import com.garnelix.harmony.hid.commands.WriteWordStateCommand;
import com.garnelix.harmony.hid.services.AbstractHidService;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * An implementation of {@link IStateVariableService} allowing reading and
 * writing of device state variables over HID
 */
public class StateVariableHidService extends AbstractHidService implements IStateVariableService
{
	private static final Logger	LOGGER	= Logger.getLogger(StateVariableHidService.class);
	private int					m_ArchitectureId;

	public StateVariableHidService(IHIDSender i_HIDSender, int i_ArchitectureId)
	{
		super(i_HIDSender);
		m_ArchitectureId = i_ArchitectureId;
	}

	public int getVersion()
	{
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.common.device.services.statevariable.IStateVariableService#getStateVariables()
	 */
	public StateVariables getStateVariables()
	{
		// Only architecture 9 creates the collection with this flag set.
		StateVariables returnValue = new StateVariables(m_ArchitectureId == 9);

		IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
		if (archService != null)
		{
			for (Iterator<?> iterator = archService.getDataIterator(); iterator.hasNext();)
			{
				UnitData unitData = (UnitData) iterator.next();
				// only state variable entries are read
				if (unitData.getType() == 1)
				{
					try
					{
						// Each read also pings the unit, so this costs one round trip per state
						// variable plus a ping.
						int stateValue = readStateVariable(unitData.getIndex());
						LOGGER.info("Reading State Variable... " + unitData.getIndex() + " " + unitData.getText() + " with " + stateValue);
						returnValue.addStateVariable(unitData.getIndex(), unitData.getText(), stateValue);
					} catch (ServiceException e)
					{
						// skip this variable and continue with the next one
					}
				}
			}
		}

		return returnValue;
	}

	/* (non-Javadoc)
	 * @see com.garnelix.harmony.common.device.services.statevariable.IStateVariableService#updateStateVariables(com.garnelix.harmony.common.device.services.statevariable.StateVariables)
	 */
	public void updateStateVariables(StateVariables i_StateVariables) throws ServiceException
	{
		// The device is read again first so that each write uses the index the device currently
		// has for that name, not the caller's index.
		StateVariables newValues = getStateVariables();
		if (newValues.matchesNamesOnly(i_StateVariables))
		{
			Iterator<?> it = i_StateVariables.iterator();
			while (it.hasNext())
			{
				StateVariable var = (StateVariable) it.next();
				// System variables are never written back.
				if (!var.isSystem())
				{
					int newIndex = newValues.getIndexForName(var.getName());
					assert (newIndex >= 0);
					LOGGER.info("Updating State Variable... " + newIndex + " " + var.getName() + " to " + var.getValue());
					writeStateVariable(newIndex, var.getValue());
				}
			}
		} else
		{
			// A name mismatch writes nothing and throws nothing; only this log line records it.
			LOGGER.info("State variable mismatch");
		}
	}

	/**
	 * Reads a state variable from the device.
	 * @see com.garnelix.harmony.common.device.services.statevariable.IStateVariableService#readStateVariable(int)
	 */
	@Override
	public int readStateVariable(int i_Index) throws ServiceException
	{
		int result = 0;
		if (shouldUseWordStateCommands())
		{
			result = readWordStateVariable(i_Index);
		} else
		{
			result = readByteStateVariable(i_Index);
		}
		// The ping runs only after a successful read, because a failed read throws before reaching
		// it.
		selectivePingUnit();
		return result;
	}

	/**
	 * Writes a state variable to the device.
	 * 
	 * @see com.garnelix.harmony.common.device.services.statevariable.IStateVariableService#writeStateVariable(int,
	 * int)
	 */
	@Override
	public void writeStateVariable(int i_Index, int i_Value) throws ServiceException
	{
		if (shouldUseWordStateCommands())
		{
			writeWordStateVariable(i_Index, i_Value);
		} else
		{
			writeByteStateVariable(i_Index, i_Value);
		}
		selectivePingUnit();
	}

	/**
	 * Checks if device uses word sized (16 bit) state variables.
	 * 
	 * @return true if device uses word state variables, false if device uses byte
	 * state variables (8 bit).
	 */
	private boolean shouldUseWordStateCommands()
	{
		// Architectures 8, 9 and 12 use 16-bit state variables; every other ID uses the 8-bit
		// commands.
		if ((m_ArchitectureId == 8) || (m_ArchitectureId == 9) || (m_ArchitectureId == 12))
		{
			return true;
		}
		return false;
	}

	/**
	 * Creates a read byte state command, sends it to the unit over HID and parses
	 * the response.
	 * 
	 * @param i_Index
	 * the index of the variable
	 * @return the value of the variable
	 * @throws ServiceException
	 * if an error occurs.
	 */
	private int readByteStateVariable(int i_Index) throws ServiceException
	{
		// The index has to fit one byte, so 0..255 is accepted and anything else throws before
		// sending.
		assert (m_ArchitectureId < 8);

		if (i_Index < 0)
		{
			throw new ServiceException("HIDServiceExceptionIndexLessThanZero");
		}

		if (i_Index > 255)
		{
			throw new ServiceException("HIDServiceExceptionIndexTooBig");
		}

		ReadStateCommand command = new ReadStateCommand(i_Index);
		sendHIDData(command.getRawBytes());

		byte[] response = getHIDData();
		ReadStateData returnValue = command.getResponse(response);
		if (returnValue.isValid())
		{
			return returnValue.getValue();
		} else
		{
			// This uses the same error code as a failed word read, so callers see no difference
			// between the two.
			throw new ServiceException(1, 45057, 4, 3, true);
		}
	}

	/**
	 * Creates a write byte state command, sends it to the unit over HID and
	 * parses the response.
	 * 
	 * @param i_Index
	 * the index of the variable
	 * @param i_Value
	 * the value to update the variable to
	 * @throws ServiceException
	 * if an error occurs.
	 */
	private void writeByteStateVariable(int i_Index, int i_Value) throws ServiceException
	{
		// The caller must keep the index in 0..39 and the value in 0..255. These limits are
		// checked only when assertions are enabled.
		assert (m_ArchitectureId < 8);
		assert (i_Index >= 0);
		assert (i_Index < 40);

		assert (i_Value >= 0);
		assert (i_Value <= 255);

		WriteStateCommand command = new WriteStateCommand(i_Index, i_Value);
		sendHIDData(command.getRawBytes());

		DoneResponse response = command.getResponse(getHIDData());

		if (response.isDone())
		{
			return;
		} else
		{
			throw new ServiceException(1, 40961, 4, 3, true);
		}
	}

	/**
	 * Reads a word-sized state variable from the unit over HID.
	 * 
	 * @param i_Index
	 * the index of the variable
	 * @return the value of the variable
	 * @throws ServiceException
	 * if an error occurs.
	 */
	private int readWordStateVariable(int i_Index) throws ServiceException
	{
		assert ((m_ArchitectureId == 8) || (m_ArchitectureId == 9) || (m_ArchitectureId == 12));

		if (i_Index < 0)
		{
			throw new ServiceException("HIDServiceExceptionIndexLessThanZero");
		}

		if (i_Index > 255)
		{
			throw new ServiceException("HIDServiceExceptionIndexTooBig");
		}

		ReadWordStateCommand command = new ReadWordStateCommand(i_Index);
		sendHIDData(command.getRawBytes());

		ReadWordStateData returnValue = command.getResponse(getHIDData());

		if (returnValue.isValid())
		{
			return returnValue.getValue();
		} else
		{
			throw new ServiceException(1, 45057, 4, 3, true);
		}
	}

	/**
	 * Writes a word-sized state variable to the device.
	 * 
	 * @param i_Index
	 * the index of the variable
	 * @param i_Value
	 * the value to update the variable to
	 * @throws ServiceException
	 * if an error occurs.
	 */
	private void writeWordStateVariable(int i_Index, int i_Value) throws ServiceException
	{
		// Only a non-negative value is asserted here. Unlike the reads, the index has no range
		// check before the command is built.
		assert ((m_ArchitectureId == 8) || (m_ArchitectureId == 9) || (m_ArchitectureId == 12));
		assert (i_Value >= 0);

		WriteWordStateCommand command = new WriteWordStateCommand(i_Index, i_Value);
		sendHIDData(command.getRawBytes());

		DoneResponse response = command.getResponse(getHIDData());

		if (response.isDone())
		{
			return;
		} else
		{
			throw new ServiceException(1, 40961, 4, 3, true);
		}
	}
}

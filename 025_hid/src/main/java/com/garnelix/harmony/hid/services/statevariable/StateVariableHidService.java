/*
 * Reads and writes numbered state variables on a device over HID, using word-sized commands for
 * some architectures and byte-sized ones for the rest, chosen from the architecture id given at
 * construction. getStateVariables walks the architecture service's unit data, reads each unit of
 * type 1 through readStateVariable and collects name, index and value. updateStateVariables
 * rereads that set and, when its names match a saved set, writes each saved non-system value back
 * at the index that name has now. Each read or write sends one command with sendHIDData, takes the
 * reply with getHIDData and then calls selectivePingUnit. A reply that is not valid or not done
 * becomes a ServiceException.
 */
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

public class StateVariableHidService extends AbstractHidService implements IStateVariableService {

	private static final Logger LOGGER = Logger.getLogger(StateVariableHidService.class);

	/**
	 * Fixed at construction: ids 8, 9 and 12 select word commands, and id 9 also sets the flag
	 * passed to StateVariables.
	 */
	private int m_ArchitectureId;

	public StateVariableHidService(IHIDSender i_HIDSender, int i_ArchitectureId) {
		super(i_HIDSender);
		m_ArchitectureId = i_ArchitectureId;
	}

	public int getVersion() {
		return 0;
	}

	public StateVariables getStateVariables() {
		// The flag is true only for architecture 9.
		StateVariables returnValue = new StateVariables(m_ArchitectureId == 9);

		IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);

		// With no architecture service available, an empty set is returned rather than an error.
		if (archService != null) {
			Iterator dataIterator = archService.getDataIterator();
			while (dataIterator.hasNext()) {
				UnitData unitData = (UnitData) dataIterator.next();
				// Only units of type 1 are read; all other units are skipped.
				if (unitData.getType() == 1) {
					// A unit whose read throws is left out, so the result can hold fewer variables
					// than the architecture lists.
					try {
						int stateValue = readStateVariable(unitData.getIndex());
						LOGGER.info("Reading State Variable... " + unitData.getIndex() + " " + unitData.getText()
								+ " with " + stateValue);
						returnValue.addStateVariable(unitData.getIndex(), unitData.getText(), stateValue);
					} catch (ServiceException e) {
						// catch exception but do nothing, just do not add
					}
				}
			}
		}
		return returnValue;
	}

	public void updateStateVariables(StateVariables i_OldStateVariables) throws ServiceException {

		// Reading the current set first gives the device's present index for each name, which may
		// differ from the index stored in the saved set.
		StateVariables newValues = getStateVariables();

		// When the names differ, nothing is written and no exception is thrown; only a log line
		// records it.
		if (newValues.matchesNamesOnly(i_OldStateVariables)) {
			for (Iterator it = i_OldStateVariables.iterator(); it.hasNext();) {
				StateVariable variable = (StateVariable) it.next();
				// System variables keep whatever value the device already has.
				if (!variable.isSystem()) {
					int newIndex = newValues.getIndexForName(variable.getName());
					// The matching name check above is what makes this hold; the assert only runs
					// when assertions are enabled.
					assert (newIndex >= 0);
					LOGGER.info("Updating State Variable... " + newIndex + " " + variable.getName() + " to "
							+ variable.getValue());
					writeStateVariable(newIndex, variable.getValue());
				}
			}
		} else {
			LOGGER.info("State variable mismatch");
		}
	}

	public int readStateVariable(int i_Index) throws ServiceException {
		int result = 0;
		if (shouldUseWordStateCommands()) {
			result = readWordStateVariable(i_Index);
		} else {
			result = readByteStateVariable(i_Index);
		}

		// The ping comes after the reply has been read, so it never falls between a command and
		// its response.
		selectivePingUnit();
		return result;
	}

	public void writeStateVariable(int i_Index, int i_Value) throws ServiceException {
		if (shouldUseWordStateCommands()) {
			writeWordStateVariable(i_Index, i_Value);
		} else {
			writeByteStateVariable(i_Index, i_Value);
		}

		selectivePingUnit();
	}

	private boolean shouldUseWordStateCommands() {
		if (m_ArchitectureId == 8 || m_ArchitectureId == 9
				|| m_ArchitectureId == 12) {
			return true;
		}
		return false;
	}

	private int readByteStateVariable(int i_Index) throws ServiceException {

		assert (m_ArchitectureId < 8);

		// The index must lie in 0 to 255; for example 256 throws before any command is sent.
		if (i_Index < 0) {
			throw new ServiceException("HIDServiceExceptionIndexLessThanZero");
		}
		if (i_Index > 255) {
			throw new ServiceException("HIDServiceExceptionIndexTooBig");
		}

		// The command is sent and its reply read straight after, so the sender must not carry
		// another request in between.
		ReadStateCommand command = new ReadStateCommand(i_Index);

		// send it out to the hardware
		sendHIDData(command.getRawBytes());

		// get the response
		byte[] response = getHIDData();

		// extract the value
		ReadStateData returnValue = command.getResponse(response);
		// Any reply that is not valid turns into an exception with fixed codes instead of
		// returning a value.
		if (returnValue.isValid()) {
			return returnValue.getValue();
		}

		// on error throw an exception
		throw new ServiceException(1, 45057, 4, 3, true);

	}

	private void writeByteStateVariable(int i_Index, int i_Value) throws ServiceException {

		assert (m_ArchitectureId < 8);
		assert (i_Index >= 0);
		assert (i_Index < 40);
		assert (i_Value >= 0);
		assert (i_Value <= 255);

		WriteStateCommand command = new WriteStateCommand(i_Index, i_Value);

		// send it out to the hardware
		sendHIDData(command.getRawBytes());

		// get the response
		DoneResponse response = command.getResponse(getHIDData());
		// Only a done reply counts as success; any other reply throws.
		if (response.isDone()) {
			// all is good
			return;
		}

		// on error throw an exception
		throw new ServiceException(1, 40961, 4, 3, true);

	}

	private int readWordStateVariable(int i_Index) throws ServiceException {

		assert (m_ArchitectureId == 8 || m_ArchitectureId == 9
				|| m_ArchitectureId == 12);

		// The same 0 to 255 index range as the byte read applies here.
		if (i_Index < 0) {
			throw new ServiceException("HIDServiceExceptionIndexLessThanZero");
		}
		if (i_Index > 255) {
			throw new ServiceException("HIDServiceExceptionIndexTooBig");
		}

		ReadWordStateCommand command = new ReadWordStateCommand(i_Index);

		// send it out to the hardware
		sendHIDData(command.getRawBytes());

		// get the response
		ReadWordStateData response = command.getResponse(getHIDData());

		// extract the value
		if (response.isValid()) {
			return response.getValue();
		}

		// on error throw an exception
		throw new ServiceException(1, 45057, 4, 3, true);
	}

	private void writeWordStateVariable(int i_Index, int i_Value) throws ServiceException {

		assert (m_ArchitectureId == 8 || m_ArchitectureId == 9
				|| m_ArchitectureId == 12);

		assert (i_Value >= 0);

		WriteWordStateCommand command = new WriteWordStateCommand(i_Index, i_Value);

		// send it out to the hardware
		sendHIDData(command.getRawBytes());

		// get the response
		DoneResponse response = command.getResponse(getHIDData());
		// Success is judged the same way as for byte writes, and failure throws the same codes.
		if (response.isDone()) {
			// all is good
			return;
		}

		// on error throw an exception
		throw new ServiceException(1, 40961, 4, 3, true);

	}

}

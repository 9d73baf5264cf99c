/*
 * Reads and writes device state variables over HID. It uses the word-sized command set for
 * architectures 8 and 9 and the byte-sized set for any other id. getStateVariables walks the
 * architecture service's unit entries and reads each state-variable entry through
 * readStateVariable. updateStateVariables re-reads that snapshot, then writes each non-system
 * value back at the index its name maps to. Each low-level helper sends one command, then takes
 * the next HID response and lets that command parse it.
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
	 * Set once at construction; it picks the command width and, when it is 9, the flag passed to
	 * StateVariables.
	 */
	private int m_ArchitectureId;

	public StateVariableHidService(IHIDSender i_HIDSender, int i_architectureId) {
		super(i_HIDSender);
		m_ArchitectureId = i_architectureId;
	}

	public int getVersion() {
		return 0;
	}

	public StateVariables getStateVariables() {
		// The constructor flag is true only for architecture 9; with no architecture service the
		// result stays empty.
		StateVariables sv = new StateVariables(m_ArchitectureId == 9);

		IArchitectureService as = (IArchitectureService) getService(IArchitectureService.class);
		if (as != null) {
			Iterator itor = as.getDataIterator();
			while (itor.hasNext()) {
				UnitData nd = (UnitData) itor.next();
				// type 1 marks a state variable entry
				if (nd.getType() == 1) {
					// An entry whose read throws is left out of the result without a log line, so
					// the call still returns the entries that were read.
					try {
						int value = readStateVariable(nd.getIndex());
						LOGGER.info("Reading State Variable... " + nd.getIndex() + " " + nd.getText() + " with " + value);
						sv.addStateVariable(nd.getIndex(), nd.getText(), value);
					}
					catch(ServiceException e) {
						
					}
				}
			}
		}
		return sv;
	}

	public void updateStateVariables(StateVariables i_StateVariables) throws ServiceException {
		// Re-reads the device so the caller's names can be mapped to device indexes; if the names
		// differ, nothing is written and no exception is thrown, only a log line.
		StateVariables sv = getStateVariables();
		if (sv.matchesNamesOnly(i_StateVariables)) {

			Iterator itor = i_StateVariables.iterator();
			while (itor.hasNext()) {
				StateVariable state = (StateVariable) itor.next();
				// System variables are skipped; each other value goes to the index the device
				// snapshot holds for its name, in the iteration order of the given set.
				if (!state.isSystem()) {
					int index = sv.getIndexForName(state.getName());
					assert (index >= 0);
					LOGGER.info("Updating State Variable... " + index + " " + state.getName() + " to " + state.getValue());
					writeStateVariable(index, state.getValue());
				}
			}
		} else {

			LOGGER.info("State variable mismatch");
		}
	}

	public int readStateVariable(int i_Index) throws ServiceException {
		int value = 0;
		if (shouldUseWordStateCommands()) {
			value = readWordStateVariable(i_Index);
		} else {
			value = readByteStateVariable(i_Index);
		}

		// Runs only after a successful read, because a throw from either path skips it;
		// writeStateVariable pings the same way after a write.
		selectivePingUnit();

		return value;
	}

	public void writeStateVariable(int i_Index, int i_Value) throws ServiceException {
		if (shouldUseWordStateCommands()) {
			writeWordStateVariable(i_Index, i_Value);
		} else {
			writeByteStateVariable(i_Index, i_Value);
		}

		selectivePingUnit();
	}

	// architectures 8 and 9 use word-sized state variables
	private boolean shouldUseWordStateCommands() {
		boolean b = (m_ArchitectureId == 8) | (m_ArchitectureId == 9);
		if (b) {
			return true;
		}
		return false;
	}

	private int readByteStateVariable(int i_Index) throws ServiceException {
		assert (m_ArchitectureId < 8);
		// Indexes outside 0..255 are rejected before anything is sent; for example, 256 throws and
		// produces no HID traffic.
		if (i_Index < 0) {
			throw new ServiceException("Index is lesser than zero");
		}
		if (i_Index > 255) {
			throw new ServiceException("Index is larger than maximum value");
		}

		ReadStateCommand cmd = new ReadStateCommand(i_Index);
		sendHIDData(cmd.getRawBytes());

		// The reply is fetched right after the send; a reply the command marks invalid becomes a
		// ServiceException.
		byte[] response = getHIDData();
		ReadStateData data = cmd.getResponse(response);
		if (data.isValid() == true) {
			return data.getValue();
		} else {
			throw new ServiceException("Read Byte State Variable failed");
		}
	}

	private void writeByteStateVariable(int i_Index, int i_Value) throws ServiceException {
		// Only assertions guard this path: with assertions on, the index must be 0..39 and the
		// value 0..255; otherwise both go straight to the command.
		assert (m_ArchitectureId < 8);
		assert (i_Index >= 0);
		assert (i_Index < 40);
		assert (i_Value >= 0);
		assert (i_Value <= 255);

		WriteStateCommand cmd = new WriteStateCommand(i_Index, i_Value);
		sendHIDData(cmd.getRawBytes());

		byte[] response = getHIDData();
		DoneResponse data = cmd.getResponse(response);
		if (data.isDone() == true) {
			return;
		} else {
			throw new ServiceException("Write Byte State Variable failed");
		}
	}

	private int readWordStateVariable(int i_Index) throws ServiceException {
		assert (m_ArchitectureId == 8) || (m_ArchitectureId == 9);
		if (i_Index < 0) {
			throw new ServiceException("Index is lesser than zero");
		}
		if (i_Index > 255) {
			throw new ServiceException("Index is larger than maximum value");
		}

		ReadWordStateCommand cmd = new ReadWordStateCommand(i_Index);
		sendHIDData(cmd.getRawBytes());

		byte[] response = getHIDData();
		ReadWordStateData data = cmd.getResponse(response);
		if (data.isValid() == true) {
			return data.getValue();
		} else {
			throw new ServiceException("Read Word State Variable failed");
		}
	}

	private void writeWordStateVariable(int i_Index, int i_Value) throws ServiceException {
		assert (m_ArchitectureId == 8) || (m_ArchitectureId == 9);
		// No index range is checked here, unlike the word read; only a non-negative value is
		// asserted before the command is built.
		assert (i_Value >= 0);

		WriteWordStateCommand cmd = new WriteWordStateCommand(i_Index, i_Value);
		sendHIDData(cmd.getRawBytes());
		byte[] response = getHIDData();

		DoneResponse data = cmd.getResponse(response);
		if (data.isDone() == true) {
			return;
		} else {
			throw new ServiceException("Write Word State Variable failed");
		}
	}

}

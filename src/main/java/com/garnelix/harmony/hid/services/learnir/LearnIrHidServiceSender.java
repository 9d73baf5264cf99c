package com.garnelix.harmony.hid.services.learnir;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceCarrierReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceSender;
import com.garnelix.harmony.common.device.services.learnir.StateHolder;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.CommonPacket;
import com.garnelix.harmony.hid.commands.InfraredCommand;
import com.garnelix.harmony.hid.commands.InfraredData;
import com.garnelix.harmony.hid.services.AbstractHidService;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class LearnIrHidServiceSender extends AbstractHidService implements ILearnIrServiceSender {
	private static final Logger LOGGER = Logger.getLogger(LearnIrHidServiceSender.class);

	/* LearnIR state machine */
	private static final int STATE_IDLE = 0x00;
	private static final int STATE_WAITING_FOR_LEARNIR_DATA = 0x01;
	private static final int STATE_WAITING_FOR_LEARNIR_DONE = 0x02;

	private ILearnIrServiceReceiver m_Receiver;

	private int m_ArchitectureId;
	private CarrierProcessor m_CarrierProcessor;

	/**
	 * IDLE goes to DATA on start, DATA goes to DONE when capture is stopped, and DONE goes back to
	 * IDLE on the done packet.
	 */
	private StateHolder m_state = new StateHolder(STATE_IDLE);

	private int m_CurrentSequence = 0;
	private int m_CurrentDropped = 0;
	private int m_ShuffledSequence = 255;
	private InfraredData m_ShuffledData = null;


	// Set this flag when a problem occurs
	private boolean m_WasError;

	public LearnIrHidServiceSender(IHIDSender i_HIDSender, int architectureId) {
		super(i_HIDSender);

		m_ArchitectureId = architectureId;
	}

	public int getVersion() {
		return 0;
	}

	public void setReceiver(ILearnIrServiceReceiver i_receiver) {
		m_Receiver = i_receiver;
	}

	@Override
	@SneakyThrows
	public void onHIDPacket(byte[] i_data) {
		super.onHIDPacket(i_data);

		// If we were asked to terminate, the waiting for data state and the waiting for done state are used.
		// Let those states fall through to the default handler
		if (!m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA) && !m_state.isValue(STATE_WAITING_FOR_LEARNIR_DONE))
			return;	// Ignore any unexpected input

		// Need to read this in case there is an error for one of the command sequences
		getHIDDataContinue();

		InfraredData infraredData = new InfraredData(i_data);
		int fullSequence = infraredData.getSequence();

		// upper 4 bits is a sequence number
		int sequence = (fullSequence & 0xF0) >> 4;

		// Lower 4 bits is a continuous running dropped packet count
		// 0 - 0x0F 
		int dropped = fullSequence & 0x0F;

		// Detect dropped packets
		if (dropped != m_CurrentDropped) {
			int numDropped = dropped - m_CurrentDropped;
			if (dropped < m_CurrentDropped)
				numDropped += 16;

			// Each count is 2 dropped values
			numDropped *= 2;

			LOGGER.info("Dropped " + Integer.toString(numDropped) + " values");

			// A dropped packet is an error to the state machine
			m_WasError = true;
			terminateLearningIrEarly();


			m_CurrentDropped = dropped;
		}

		// Send this to the calling app
		if (sequence == m_CurrentSequence) {
			processIrCommands(infraredData);
		} else if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DONE)) {
			processIrCommands(infraredData);
		} else {
			LOGGER.info("Invalid Sequence " + Integer.toString(sequence) + " versus " + Integer.toString(m_CurrentSequence) + " saved " + Integer.toString(m_ShuffledSequence));

			// 255 means no packet is held. The first out-of-order packet is held under the
			// expected sequence. When that sequence arrives, it is processed first and the held
			// packet second, restoring order.
			if (255 == m_ShuffledSequence) {
				m_ShuffledSequence = m_CurrentSequence;
				m_ShuffledData = (InfraredData) infraredData.clone();
			} else if (m_ShuffledSequence == sequence) {
				LOGGER.info("Switching out of order packets");
				processIrCommands(infraredData);

				// Only do the stored one when we are at state data
				// We only expect to get one more in this case after this
				// and having the shuffled one at done would be wrong
				if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA)) {
					processIrCommands(m_ShuffledData);
				}
				m_ShuffledData = null;
				m_ShuffledSequence = 255;
			} else {
				// This is an error
				LOGGER.info("Invalid Sequence " + Integer.toString(sequence) + " when expecting " + Integer.toString(m_CurrentSequence));
				// A second mismatch while a packet is held is an error, and the held packet is
				// discarded.
				m_WasError = true;
				terminateLearningIrEarly();

				// Clear any shuffle data
				m_ShuffledData = null;
				m_ShuffledSequence = 255;
			}
		}

		// Sequence is from 0x00 to 0x0F
		m_CurrentSequence++;
		if (m_CurrentSequence == 16) {
			m_CurrentSequence = 0;
		}
	}

	private void processIrCommands(InfraredData infraredData) {
		// Now parse the command
		switch (infraredData.getCommandCode()) {
		case CommonPacket.COMMAND_IRCAP_DATA: // learned IR data
			// Without a carrier receiver no processor is created, and the words are read but
			// discarded.
			if (m_Receiver instanceof ILearnIrServiceCarrierReceiver) {
				if (m_CarrierProcessor == null) {
					// Create the carrier processor.
					// For now, assume that if the architecture is greater than 2 then it is new, otherwise it is old
					boolean isLegacy = (m_ArchitectureId > 2) ? false : true;
					m_CarrierProcessor = new CarrierProcessor((ILearnIrServiceCarrierReceiver) m_Receiver, isLegacy);
				}
			}

			int numInfraredWord = infraredData.getNumInfraredWords();
			LOGGER.info("# of Infrared Words:" + Integer.toString(numInfraredWord));
			for (int index = 0; index < numInfraredWord; index++) {
				int infraredWord = infraredData.getInfraredWord(index);
				if (m_CarrierProcessor != null) {
					// The first three words are calibration. After that, words alternate between
					// on and off times.
					if (m_CarrierProcessor.isCalibrationDataNeeded()) {
						if (m_CarrierProcessor.processCalibrationData(infraredWord) == false) {
							m_WasError = true;
							terminateLearningIrEarly();
						}
					} else {
						m_CarrierProcessor.processData(infraredWord);
					}
				}
			}

			break;

		case CommonPacket.COMMAND_DONE: // learned IR done
			// The receiver is notified before the state returns to idle.
			finishLearnIR(m_WasError);
			m_state.attemptTransition(STATE_WAITING_FOR_LEARNIR_DONE, STATE_IDLE);
			break;

		default:
			// Ignore any unexpected data
			break;
		}
	}

	public boolean startLearningIr(int i_options) {
		assert (m_state.isValue(STATE_IDLE));
		LOGGER.info("Start Learning IR");

		IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
		if (archService != null) {
			try {
				archService.startConfiguration(CommonPacket.CONFIG_STARTUP_USBHOST_START_LEARN, CommonPacket.CONFIG_CURRENT);
			} catch (ServiceException e) {
				// If the startup configuration fails, start returns false without sending the
				// start command.
				return false;
			}
		}

		// The error flag and counters are reset before starting, so the first packet is expected
		// with sequence 0.
		m_WasError = false;
		resetSequenceNumber();

		InfraredCommand startCommand = new InfraredCommand(CommonPacket.COMMAND_START_IRCAP);
		sendHIDData(startCommand.getRawBytes());
		m_state.attemptTransition(STATE_IDLE, STATE_WAITING_FOR_LEARNIR_DATA);

		return true;
	}

	public void terminateLearningIrEarly() {
		// The stop command is sent only when this call moves the state from DATA to DONE, so
		// repeated errors send it once.
		if (m_state.attemptTransition(STATE_WAITING_FOR_LEARNIR_DATA, STATE_WAITING_FOR_LEARNIR_DONE)) {
			InfraredCommand endCommand = new InfraredCommand(CommonPacket.COMMAND_STOP_IRCAP);
			sendHIDData(endCommand.getRawBytes());
		}
	}

	public void waitForLearningIrStop() {
		terminateLearningIrEarly();

		IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
		int rebootDelay = (1000 * archService.getRebootDelaySeconds());
		// This waits up to the reboot delay for the done packet, then continues either way.
		m_state.waitForStateChangeFromValue(STATE_WAITING_FOR_LEARNIR_DONE, new Timeout(rebootDelay));

		try {
			archService.startConfiguration(CommonPacket.CONFIG_STARTUP_USBHOST_STOP_LEARN, CommonPacket.CONFIG_CURRENT);
		} catch (ServiceException e) {
		}

		// The finish here always reports an error.
		finishLearnIR(true);

		// Reset the state and refresh the HID communications
		resetSequenceNumber();
		// The state is forced to idle even if no done packet arrived.
		m_state.setValue(STATE_IDLE);
		resetHIDReceiver();
		LOGGER.info("Ending...");
	}


	private void finishLearnIR(boolean error) {
		if (m_CarrierProcessor != null) {
			m_CarrierProcessor.finish();
			m_CarrierProcessor = null;
		}

		if (m_Receiver != null) {
			m_Receiver.onLearnFinished(error);
		}
	}

	private void resetSequenceNumber() {
		m_CurrentSequence = 0;
		m_CurrentDropped = 0;
		m_ShuffledSequence = 255;
	}

	private static class CarrierProcessor {

		private static final int MICROSECONDS_PER_SECOND = 1000000;
		private ILearnIrServiceCarrierReceiver m_receiver = null;

		private boolean m_IsLegacyArchitecture;

		private int m_NumCalibrationData = 0;
		private int m_LastPulseOnTime = 0;
		private int m_FirstPulseTime = 0;
		private double m_Frequency;
		private double m_lastEnvelopeTimeInMicroseconds = 0.0f;

		private boolean m_isNextDataEnvelope = true;
		private boolean m_wasError = false;

		public CarrierProcessor(ILearnIrServiceCarrierReceiver i_receiver, boolean i_IsLegacyArchitecture) {
			m_receiver = i_receiver;
			m_IsLegacyArchitecture = i_IsLegacyArchitecture;
		}

		public boolean isCalibrationDataNeeded() {
			// The calibration words are last pulse on time, first pulse time, and carrier clock
			// count.
			return (3 > m_NumCalibrationData);
		}

		public boolean processCalibrationData(int infarredWord) {
			switch (m_NumCalibrationData) {
			case 0: // Last pulse on time
				assert(0 == m_LastPulseOnTime);
				m_LastPulseOnTime = infarredWord;
				++m_NumCalibrationData;
				break;

			case 1: // First pulse off time
				assert(0 == m_FirstPulseTime);
				m_FirstPulseTime = infarredWord;
				++m_NumCalibrationData;
				break;

			case 2: // Carrier clocks
				++m_NumCalibrationData;

				assert(0 == m_Frequency);

				// Calculate frequency
				// Carrier clocks is the number of complete wavelengths
				// A wavelength has both an on and off period

				double numClocks = infarredWord;
				// With one clock or fewer no frequency is derived. The error is recorded and
				// m_Frequency stays 0.
				if (1 < numClocks) {
					// First period of time is carrier clocks with an on clock at the beginning 
					double envelopeTime = m_FirstPulseTime - m_LastPulseOnTime;
					int numClocksInInitialEnvelope = (int) (numClocks - 1);

					double wavelengthTime = (envelopeTime / numClocksInInitialEnvelope); 
					// Times are in microseconds. For example, last on 100, first pulse 1100 and 39
					// clocks give 1000 / 38 = 26.3 µs per wavelength, or about 38000 Hz.
					m_Frequency = (MICROSECONDS_PER_SECOND / wavelengthTime);
					m_receiver.onCarrierIrDetected(m_LastPulseOnTime, (int) envelopeTime, numClocksInInitialEnvelope);

					// First piece of data is an on period in that initial carrier data clock
					double length = numClocks / m_Frequency;
					// This is stored in seconds: 39 / 38000 is about 0.001026, reported as 1026
					// µs.
					m_lastEnvelopeTimeInMicroseconds = length;
					m_receiver.onCarrierIrDuration(true, (int) (length * MICROSECONDS_PER_SECOND));
					m_isNextDataEnvelope = false;
				} else {
					LOGGER.info("Invalid clocks - setting error");
					// error
					m_wasError = true;
				}
				break;

			default:
				return false;
			}

			return true;
		}

		public boolean processData(int infarredWord) {
			// Length is number of clocks
			// Frequency is the clocks per second
			// Length / ClocksPerSecond = Seconds

			if (m_isNextDataEnvelope) {
				// On time is in clocks
				if (0 < infarredWord) {
					assert(0 < m_Frequency);
					double length;
					if (m_IsLegacyArchitecture) {
						// Legacy on-times are in carrier clocks and are converted through the
						// calibrated frequency.
						length = infarredWord / m_Frequency;
					} else {
						length = infarredWord / (double) MICROSECONDS_PER_SECOND;
					}
					m_lastEnvelopeTimeInMicroseconds = length;
					m_receiver.onCarrierIrDuration(m_isNextDataEnvelope, (int) (length * MICROSECONDS_PER_SECOND));
				}
			} else {
				// Off time is in microseconds
				if (0 < infarredWord) {
					double length = (infarredWord / (double) MICROSECONDS_PER_SECOND);

					// Only use the off value if it is at least the envelope on time,
					// and report it without the envelope time
					if (length >= m_lastEnvelopeTimeInMicroseconds) {
						length -= m_lastEnvelopeTimeInMicroseconds;
						m_receiver.onCarrierIrDuration(m_isNextDataEnvelope, (int) (length * MICROSECONDS_PER_SECOND));
					}
				}
			}

			// The on/off alternation flips even for zero or unreported words.
			m_isNextDataEnvelope = !m_isNextDataEnvelope;

			return true;
		}

		public void finish() {
			assert(m_receiver != null);
			m_receiver.onCarrierIrFinished(m_wasError);
			// The receiver is cleared after finishing, so finish runs once per processor.
			m_receiver = null;
		}

	}
}

/*
 * Runs an IR learning session over HID. startLearningIr configures the architecture service,
 * clears the packet counters, sends a start command and moves the state from idle to waiting for
 * data. Device packets come in through onHIDPacket, which checks their 4-bit sequence and dropped
 * counters, can swap one out-of-order pair, and passes each packet to processIrCommands. Data
 * words go to a CarrierProcessor, which turns them into carrier callbacks. Early termination sends
 * an end command. The 0xf0 packet or waitForLearningIrStop then finishes the session, and a
 * StateHolder shared by the packet handler and the waiting caller tracks its progress.
 */
package com.garnelix.harmony.hid.services.learnir;

import com.garnelix.harmony.common.device.protocol.hid.IHIDSender;
import com.garnelix.harmony.common.device.protocol.tcp.Timeout;
import com.garnelix.harmony.common.device.services.architecture.IArchitectureService;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceCarrierReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceReceiver;
import com.garnelix.harmony.common.device.services.learnir.ILearnIrServiceSender;
import com.garnelix.harmony.common.device.services.learnir.StateHolder;
import com.garnelix.harmony.common.services.ServiceException;
import com.garnelix.harmony.hid.commands.InfraredCommand;
import com.garnelix.harmony.hid.commands.InfraredData;
import com.garnelix.harmony.hid.services.AbstractHidService;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class LearnIrHidServiceSender extends AbstractHidService implements ILearnIrServiceSender {
   private static final Logger LOGGER = Logger.getLogger(LearnIrHidServiceSender.class);

   /**
    * Session states: IDLE before start and after finish, WAITING_FOR_LEARNIR_DATA while data words
    * are accepted, and WAITING_FOR_LEARNIR_DONE after the end command until the closing packet
    * arrives.
    */
   private static final int      STATE_IDLE                            = 0;
   private static final int      STATE_WAITING_FOR_LEARNIR_DATA        = 1;
   private static final int      STATE_WAITING_FOR_LEARNIR_DONE        = 2;
   /**
    * onHIDPacket and waitForLearningIrStop both read this holder. terminateLearningIrEarly uses
    * the boolean result of attemptTransition to decide whether to send the end command.
    */
   private StateHolder           m_state                               = new StateHolder(STATE_IDLE);
   /**
    * Created on the first 0x90 packet, and only when the receiver is a carrier receiver.
    * finishLearnIR clears it.
    */
   private CarrierProcessor      m_CarrierProcessor;
   private ILearnIrServiceReceiver m_Receiver;
   /**
    * Ids above 2 select non-legacy duration decoding in CarrierProcessor.
    */
   private int                   m_ArchitectureId;
   /**
    * The 4-bit sequence number expected for the next packet, from 0 to 15, wrapping at 16.
    */
   private int                   m_CurrentSequence                     = 0;
   /**
    * The last 4-bit dropped counter the device reported.
    */
   private int                   m_CurrentDropped                      = 0;
   /**
    * 255 means no packet is held. Real sequence values only run from 0 to 15, so the two can never
    * clash.
    */
   private int                   m_ShuffledSequence                    = 255;
   /**
    * A copy of the one out-of-order packet held back for reordering.
    */
   private InfraredData          m_ShuffledData                        = null;

   /**
    * Set when packets are dropped, when a sequence is wrong, or when calibration fails. It is
    * reported to the receiver when the 0xf0 packet finishes the session.
    */
   private boolean               m_WasError                            = false;

   public LearnIrHidServiceSender(IHIDSender i_HIDSender, int i_ArchitectureId) {
      super(i_HIDSender);
      m_ArchitectureId = i_ArchitectureId;
   }

   public int getVersion() {
      // todo: this shouldn't return a hardcoded version
      return 0;
   }

   public void setReceiver(ILearnIrServiceReceiver i_receiver) {
      m_Receiver = i_receiver;
   }

   @SneakyThrows
   public void onHIDPacket(byte[] i_data) {

      // The base class handles every packet first. Learning processing only runs in the two
      // waiting states.
      super.onHIDPacket(i_data);

      if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA) || m_state.isValue(STATE_WAITING_FOR_LEARNIR_DONE)) {
         getHIDDataContinue();
         InfraredData infraredData = new InfraredData(i_data);

         int fullSequence = infraredData.getSequence();
         // The high nibble is the sequence and the low nibble is the dropped counter. For example,
         // 0x37 gives sequence 3 and dropped 7.
         int sequence = (fullSequence & 0x000000f0) >> 4;
         int dropped = fullSequence & 0x0000000f;

         if (dropped != m_CurrentDropped) {
            // The difference is taken modulo 16, so a counter that goes from 14 to 1 gives 1 - 14
            // + 16 = 3, which is logged doubled as 6. Any change marks an error and ends learning
            // early, but this packet is still processed below.
            int numDropped = dropped - m_CurrentDropped;
            if (dropped < m_CurrentDropped) {
               numDropped += 16;
            }
            numDropped *= 2;
            LOGGER.info("Dropped " + Integer.toString(numDropped) + " values");
            m_WasError = true;
            terminateLearningIrEarly();
            m_CurrentDropped = dropped;
         }
         // After an early termination, packets are processed whatever their sequence, so the 0xf0
         // closing packet can still be seen.
         if (sequence == m_CurrentSequence) {
            processIrCommands(infraredData);
         } else if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DONE)) {
            // If we've already terminated the learning process then keep
            // processing packets till we don't receive the correct sequence
            // number.
            // @todo: this isn't optimal.. we should put a timeout in place to
            // end this process.
            processIrCommands(infraredData);
         } else {
            LOGGER.info("Invalid Sequence " + Integer.toString(sequence) + " versus " + Integer.toString(m_CurrentSequence) + " saved "
                  + Integer.toString(m_ShuffledSequence));

            // The first mismatch stores the packet under the sequence that was expected. For
            // example, if 4 is expected and 5 arrives, 5 is kept under 4. When 4 arrives next, it
            // is processed first and then the stored 5.
            if (255 == m_ShuffledSequence) {
               m_ShuffledSequence = m_CurrentSequence;
               m_ShuffledData = (InfraredData) infraredData.clone();
            } else if (m_ShuffledSequence == sequence) {
               LOGGER.info("Switching out of order packets");
               processIrCommands(infraredData);
               // The held packet is used only if learning is still collecting. If the packet just
               // processed ended or terminated learning, the held packet is dropped.
               if (m_state.isValue(STATE_WAITING_FOR_LEARNIR_DATA)) {
                  processIrCommands(m_ShuffledData);
               }
               m_ShuffledData = null;
               m_ShuffledSequence = 255;
            } else {
               LOGGER.info("Invalid Sequence " + Integer.toString(sequence) + " when expecting " + Integer.toString(m_CurrentSequence));
               m_WasError = true;
               terminateLearningIrEarly();
               m_ShuffledData = null;
               m_ShuffledSequence = 255;
            }
         }

         // The expected sequence advances for every learning packet, including ones held or
         // rejected.
         m_CurrentSequence++;
         if (m_CurrentSequence == 16) {
            m_CurrentSequence = 0;
         }
      }
   }

   private void processIrCommands(InfraredData i_infraredData) {
      // Only codes 0x90, which carries IR words, and 0xf0, which ends learning, are handled. Any
      // other code is ignored.
      switch (i_infraredData.getCommandCode()) {
      case 0x90:
         // For a receiver that is not a carrier receiver, the words are only counted and logged,
         // never forwarded.
         if (m_Receiver instanceof ILearnIrServiceCarrierReceiver)
         {
            if (m_CarrierProcessor == null)
            {
               boolean isLegacy = true;
               if (m_ArchitectureId > 2)
               {
                  isLegacy = false;
               }
               m_CarrierProcessor = new CarrierProcessor((ILearnIrServiceCarrierReceiver)m_Receiver, isLegacy);
            }
         }

         int numInfraredWord = i_infraredData.getNumInfraredWords();
         LOGGER.info("# of Infrared Words:" + Integer.toString(numInfraredWord));

         for (int index = 0; index < numInfraredWord; index++)
         {
            int infraredWord = i_infraredData.getInfraredWord(index);

            if (null != m_CarrierProcessor)
            {
               if (m_CarrierProcessor.isCalibrationDataNeeded())
               {
                  // processCalibrationData returns false only after all three calibration words
                  // have been taken. Bad clock counts are reported instead through the processor's
                  // own flag in finish.
                  if (!m_CarrierProcessor.processCalibrationData(infraredWord))
                  {
                     m_WasError = true;
                     terminateLearningIrEarly();
                  }
               }
               else
               {
                  m_CarrierProcessor.processData(infraredWord);
               }
            }
         }
         break;

      case 0xf0:
         // The receiver is notified with the accumulated error flag first. The state then returns
         // to IDLE only if it was WAITING_FOR_LEARNIR_DONE.
         finishLearnIR(m_WasError);
         m_state.attemptTransition(STATE_WAITING_FOR_LEARNIR_DONE, STATE_IDLE);
         break;
      }
   }

   public boolean startLearningIr(int i_options) {

      // This precondition is checked only when assertions are enabled.
      assert m_state.isValue(STATE_IDLE);

      LOGGER.info("Start Learning IR");

      // Without an architecture service, configuration is skipped. If configuration fails, the
      // method returns false with the state unchanged and no start command sent.
      IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
      if (archService != null)
      {
         try
         {
            archService.startConfiguration(7, 0);
         }
         catch (ServiceException e)
         {
            return false;
         }
      }

      // The error flag and counters are cleared before the start command, so this session's first
      // packet is expected to have sequence 0.
      m_WasError = false;

      resetSequenceNumber();

      // @todo: fill out options field in the command
      InfraredCommand startCommand = new InfraredCommand(112);
      sendHIDData(startCommand.getRawBytes());

      m_state.attemptTransition(STATE_IDLE, STATE_WAITING_FOR_LEARNIR_DATA);
      return true;
   }

   public void terminateLearningIrEarly() {

      // The end command is sent only when the state moves from WAITING_FOR_LEARNIR_DATA. Calls
      // made while idle or already terminating send nothing.
      if (m_state.attemptTransition(STATE_WAITING_FOR_LEARNIR_DATA, STATE_WAITING_FOR_LEARNIR_DONE)) {
         InfraredCommand endCommand = new InfraredCommand(128);
         sendHIDData(endCommand.getRawBytes());
      }
   }

   public void waitForLearningIrStop() {
      terminateLearningIrEarly();

      IArchitectureService archService = (IArchitectureService) getService(IArchitectureService.class);
      // The wait is bounded by the reboot delay in milliseconds. For example, a 5 second delay
      // gives a 5000 ms timeout.
      int rebootDelay = archService.getRebootDelaySeconds() * 1000; // (convert
      // to
      // milliseconds)

      m_state.waitForStateChangeFromValue(STATE_WAITING_FOR_LEARNIR_DONE, new Timeout(rebootDelay));

      try
      {
         // This runs after the wait, whether or not the closing packet arrived. Any failure here
         // is swallowed.
         archService.startConfiguration(8, 0);
      }
      catch (ServiceException e)
      {
         // ignore for now. @todo: might need to see if there's a problem...
      }

      // The error flag passed here is always true. If the 0xf0 packet already finished the
      // session, the carrier processor is null, so only the receiver's onLearnFinished runs again.
      finishLearnIR(true);

      resetSequenceNumber();

      // The state is forced to IDLE whatever it was, so the next startLearningIr passes its
      // precondition.
      m_state.setValue(STATE_IDLE);

      resetHIDReceiver();
      LOGGER.info("Ending...");
   }

   private void finishLearnIR(boolean error) {
      if (m_CarrierProcessor != null)
      {
         m_CarrierProcessor.finish();
         m_CarrierProcessor = null;
      }

      if (m_Receiver != null)
      {
         m_Receiver.onLearnFinished(error);
      }
   }

   /**
    * m_ShuffledData is not cleared here, but the 255 sentinel means the stale copy is never used.
    */
   private void resetSequenceNumber() {

      m_CurrentSequence = 0;
      m_CurrentDropped = 0;
      m_ShuffledSequence = 255;
   }

   /**
    * Converts raw IR words into carrier callbacks. The first three words are calibration data:
    * last pulse-on time, first pulse time and clock count, which together give the carrier
    * frequency. Words after that alternate between envelope lengths and gap lengths.
    */
   private static class CarrierProcessor {
      private ILearnIrServiceCarrierReceiver m_receiver = null;
      private boolean m_IsLegacyArchitecture;

      /**
       * Counts the calibration words received, from 0 to 3.
       */
      private int m_NumCalibrationData = 0;
      private int m_LastPulseOnTime = 0;
      private int m_FirstPulseTime = 0;
      private double m_Frequency;
      private static final int MICROSECONDS_PER_SECOND = 1000000;
      /**
       * Holds the last envelope length in seconds as computed. Values are multiplied by
       * MICROSECONDS_PER_SECOND when they are reported.
       */
      private double m_lastEnvelopeTimeInMicroseconds = 0;
      private boolean m_isNextDataEnvelope = true; // Data starts with an envelope
      private boolean m_wasError = false;

      public CarrierProcessor(ILearnIrServiceCarrierReceiver i_receiver, boolean i_IsLegacyArchitecture)
      {
         m_receiver = i_receiver;
         m_IsLegacyArchitecture = i_IsLegacyArchitecture;
      }

      public boolean isCalibrationDataNeeded()
      {
         return m_NumCalibrationData < 3;
      }

      public boolean processCalibrationData(int i_infarredWord)
      {
         switch (m_NumCalibrationData)
         {
            case 0:
               assert m_LastPulseOnTime == 0;
               m_LastPulseOnTime = i_infarredWord;
               m_NumCalibrationData++;
               break;

            case 1:
               assert m_FirstPulseTime == 0;
               m_FirstPulseTime = i_infarredWord;
               m_NumCalibrationData++;
               break;

            case 2:
               m_NumCalibrationData++;
               assert m_Frequency == 0;

               double numClocks = i_infarredWord;

               if (numClocks > 1)  // avoid divide by zero error if we only saw 1 clock
               {
                  // Example: a last pulse-on time of 100, a first pulse time of 300 and 11 clocks
                  // give an envelope of 200, 10 whole clocks, a period of 20 and a frequency of
                  // 50000.
                  double envelopeTime = m_FirstPulseTime- m_LastPulseOnTime;
                  int numClocksInInitialEnvelope = (int)(numClocks - 1);  // we subtract one since the last clock wasn't
                                                                          // completely on
                  double period = envelopeTime / numClocksInInitialEnvelope;
                  m_Frequency = MICROSECONDS_PER_SECOND / period;

                  // Now let's send the initial on chirp
                  m_receiver.onCarrierIrDetected(m_LastPulseOnTime, (int)envelopeTime, numClocksInInitialEnvelope);

                  // Now let's send the initial off chirp
                  double length = numClocks / m_Frequency;
                  // Continuing the example, 11 / 50000 = 0.00022 s, reported as an envelope of
                  // 220. Unlike the period, this length counts all the clocks. The next data word
                  // is then treated as a gap.
                  m_lastEnvelopeTimeInMicroseconds = length;
                  m_receiver.onCarrierIrDuration(true, (int)(length * MICROSECONDS_PER_SECOND));
                  m_isNextDataEnvelope = false;
               }
               else
               {
                  // With one clock or fewer, the frequency stays 0 and no callbacks are made. The
                  // error is reported in finish, and the next data word is still treated as an
                  // envelope.
                  LOGGER.info("Invalid clocks - setting error");
                  m_wasError = true;
               }
               break;

            default:
               return false;
         }
         return true;
      }

      public boolean processData(int i_infarredWord)
      {
         if (m_isNextDataEnvelope)
         {
            // A zero word produces no callback, but it still flips the alternation below.
            if (i_infarredWord > 0)  // ignore 0!!
            {
               assert m_Frequency > 0;
               double length;

               // In legacy mode, the word is a clock count divided by the frequency, so 100 clocks
               // at 50000 gives 0.002 s, reported as 2000. Otherwise the word is already in
               // microseconds.
               if (m_IsLegacyArchitecture)
               {
                  length = i_infarredWord / m_Frequency;
               }
               else
               {
                  length = i_infarredWord / (double) MICROSECONDS_PER_SECOND;
               }
               m_lastEnvelopeTimeInMicroseconds = length;
               m_receiver.onCarrierIrDuration(m_isNextDataEnvelope, (int)(length * MICROSECONDS_PER_SECOND));
            }
         }
         else
         {
            if (i_infarredWord > 0)
            {
               double durationInMicroseconds = i_infarredWord / (double) MICROSECONDS_PER_SECOND;

               // The gap word covers the envelope as well, so the envelope is subtracted. A word
               // of 3000 after a 0.002 s envelope is reported as 1000. If the word is shorter than
               // the envelope, nothing is reported.
               if (durationInMicroseconds >= m_lastEnvelopeTimeInMicroseconds)
               {
                  durationInMicroseconds -= m_lastEnvelopeTimeInMicroseconds;

                  m_receiver.onCarrierIrDuration(m_isNextDataEnvelope, (int)(durationInMicroseconds * MICROSECONDS_PER_SECOND));
               }
            }
         }

         // The alternation flips after every word, including words that produced no callback.
         m_isNextDataEnvelope = !m_isNextDataEnvelope;

         return true;
      }

      public void finish()
      {
         assert m_receiver != null;
         // Reports only this processor's calibration error. Clearing the receiver afterwards stops
         // any further callbacks.
         m_receiver.onCarrierIrFinished(m_wasError);
         m_receiver = null;
      }
   }
}

/*
 * Feeds a recorder a carrier detection, a 500 pulse, a 700 space and a finish. It then checks that
 * the XML holds them as PULSE and SPACE inside a PULSESEQUENCE within an IRSEQUENCE.
 */
package com.garnelix.harmony.common.device.services.learnir;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.dom4j.Element;

class CarrierRecorderTest
{
    @Test
    void writesThePulseSequenceInsideItsIrSequence()
    {
        CarrierRecorder recorder = new CarrierRecorder();
        recorder.onCarrierIrDetected(10, 250, 10);
        recorder.onCarrierIrDuration(true, 500);
        recorder.onCarrierIrDuration(false, 700);
        recorder.onCarrierIrFinished(false);

        Element sequences = recorder.getAsElement();
        Element pulses = sequences.element("IRSEQUENCE").element("PULSESEQUENCE");
        assertEquals("500", pulses.elementText("PULSE"));
        assertEquals("700", pulses.elementText("SPACE"));
    }
}

/*
 * Records one infrared command as a carrier frequency plus a list of carrier-on and carrier-off
 * durations, and writes it out as compact text or as XML. A live recording follows this order of
 * callbacks: onCarrierIrDetected once, then onCarrierIrDuration any number of times, then
 * onCarrierIrFinished; the getters assert that the recording is finished. Durations are built up
 * in m_currentInterval and appended to m_intervals only when the kind flips or the recording ends.
 * The text form is 'F' followed by hex frequency, then 'P' (carrier) or 'S' (space) tokens, each
 * followed by hex microseconds; the String constructor parses it and getAsString writes it.
 */
package com.garnelix.harmony.common.device.services.learnir;

import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class CarrierRecorder implements ILearnIrServiceCarrierReceiver
{
	
	/**
	 * Parser states for the String constructor; digits read before any letter belong to nostate
	 * and are dropped by updateStatus.
	 */
	final int nostate = 0;
	final int frequency = 1;
	final int space = 2;
	final int pulse = 3;

	private double                  m_carrierFrequency;
	private List                    m_intervals;
	private boolean                 m_isFinished;
	private boolean                 m_wasError;
	private Interval                m_currentInterval;
	//After 200000 microseconds(200ms), assume that the command is done fully sent.
	private int                     m_PostDataTimeoutInMicroseconds;

	public static class Interval
	{

		private final boolean       m_isCarrier;
		private int                 m_timeInMicroseconds;

		/**
		 * The assert requires a positive duration.
		 */
		public Interval(boolean i_isCarrier, int i_timeInMicroseconds)
		{
			m_timeInMicroseconds = 0;
			assert i_timeInMicroseconds > 0;
			m_isCarrier              = i_isCarrier;
			m_timeInMicroseconds     = i_timeInMicroseconds;
		}

		public boolean isCarrier()
		{
			return m_isCarrier;
		}

		public int getTimeInMicroseconds()
		{
			return m_timeInMicroseconds;
		}

		public void addTimeInMicroseconds(int i_timeInMicroseconds)
		{
			m_timeInMicroseconds += i_timeInMicroseconds;
		}

		/**
		 * Two intervals are equal only when both are of this exact class with the same duration
		 * and the same carrier flag.
		 */
		public boolean equals(Object obj)
		{
			boolean returnValue = true;

			if ((obj != null) && (obj.getClass().equals(this.getClass())))
			{
				Interval testInterval = (Interval)obj;

				if (getTimeInMicroseconds() == testInterval.getTimeInMicroseconds())
				{
					if (isCarrier() != testInterval.isCarrier())
					{
						returnValue = false;
					}
				}
				else
				{
					returnValue = false;
				}
			}
			else
			{
				returnValue = false;
			}

			return returnValue;
		}

		/**
		 * A constant hash keeps hashCode consistent with equals for any pair of intervals.
		 */
		public int hashCode()
		{
			int returnValue = 0;
			return returnValue;
		}

	}

	public CarrierRecorder()
	{
		m_carrierFrequency = 0;
		m_intervals = null;
		m_isFinished = false;
		m_wasError = false;
		m_currentInterval = null;
		m_PostDataTimeoutInMicroseconds = 200000;
	}

	/**
	 * For example "F9C40P0158S0200" gives frequency 0x9C40 = 40000, then a pulse of 0x158 = 344
	 * and a space of 0x200 = 512 microseconds; a null or empty string leaves m_intervals null.
	 */
	public CarrierRecorder(String CarrierRecorderText)
	{
		m_carrierFrequency = 0;
		m_intervals = null;
		m_isFinished = false;
		m_wasError = false;
		m_currentInterval = null;
		m_PostDataTimeoutInMicroseconds = 200000;

		// Only convert if content is present.

		if (CarrierRecorderText != null && !"".equals(CarrierRecorderText))
		{
			m_intervals = new ArrayList();
			int currentstate = nostate;
			StringBuffer buffer = new StringBuffer();
			for (int pos=0;pos<CarrierRecorderText.length();pos++)
			{
				char readchar = CarrierRecorderText.charAt(pos);
				if (readchar == 'F')
				{
					//found a new state - reset buffer and store data from previous state
					if (buffer.length() > 0)
					{
						// Each letter first flushes the hex digits gathered for the previous
						// letter, so a value is stored only once its token is known to be
						// complete.
						updateStatus(currentstate,  ByteUtil.getIntFromHexString("0x" + buffer.toString()));
						buffer = new StringBuffer();	
					}
					currentstate = frequency;
				}
				else if (readchar == 'P')
				{
					//found a new state - reset buffer and store data from previous state
					if (buffer.length() > 0)
					{
						updateStatus(currentstate, ByteUtil.getIntFromHexString("0x" + buffer.toString()));
						buffer = new StringBuffer();	
					}
					currentstate = pulse;
				}
				else if (readchar == 'S')
				{
					//found a new state - reset buffer and store data from previous state
					if (buffer.length() > 0)
					{
						updateStatus(currentstate,  ByteUtil.getIntFromHexString("0x" + buffer.toString()));
						buffer = new StringBuffer();	
					}
					currentstate = space;
				}
				else
				{
					//carry on collecting data in the buffer
					buffer.append(readchar);
				}
			}
			//Parse the last burst of buffercontent now
			if (buffer.length() > 0)
			{
				// The final token has no letter after it to trigger the flush.
				updateStatus(currentstate,  ByteUtil.getIntFromHexString("0x" + buffer.toString()));
			}
		}
	}

	/**
	 * Frequency replaces the stored value, while P and S values are appended in order; values in
	 * nostate are ignored.
	 */
	private void updateStatus(int i_state, int i_Value)
	{
		if (i_state == frequency)
		{
			m_carrierFrequency = i_Value;
		}
		else if (i_state == space)
		{
			m_intervals.add(new Interval(false, i_Value));
		}
		else if (i_state == pulse)
		{
			m_intervals.add(new Interval(true, i_Value));
		}
	}

	
	public double getCarrierFrequency()
	{
		assert m_isFinished;
		return m_carrierFrequency;
	}

	/**
	 * Returns the interval still being accumulated, which is not yet in the list; it is null after
	 * onCarrierIrFinished.
	 */
	public Interval getLastInterval()
	{
		return m_currentInterval;
	}

	public List getIntervals()
	{
		assert m_isFinished;
		return m_intervals;
	}

	/**
	 * Adds up only intervals shorter than the post-data timeout; for example pulse 500, space 300
	 * and space 250000 give 800, because the trailing silence is left out.
	 */
	public int getLengthInMicroseconds()
	{
		assert m_isFinished;
		
		int ReturnValue = 0;
		
		if (m_intervals == null)
		{
			return 0;
		}
		
		Iterator It = m_intervals.iterator();

		while (It.hasNext())
		{
			Interval interval = (Interval)It.next();
			if (interval.getTimeInMicroseconds() < m_PostDataTimeoutInMicroseconds)
			{
				ReturnValue = ReturnValue + interval.getTimeInMicroseconds();
			}
		}	
		return ReturnValue;
	}
	
	public boolean isFinished()
	{
		return m_isFinished;
	}

	public boolean wasError()
	{
		return m_wasError;
	}

	public void onCarrierIrDetected( int i_initialOnTimeInMicroseconds,
	                                 int i_initialEnvelopeTimeInMicroseconds,
	                                 int i_numClocksInInitialEnvelope
	                               )
	{
		assert m_intervals == null;
		assert m_carrierFrequency == 0;
		assert !m_isFinished;
		assert i_initialOnTimeInMicroseconds >= 0;
		assert i_initialEnvelopeTimeInMicroseconds >= 0;
		assert i_numClocksInInitialEnvelope >= 0;

		// If either count is zero, neither the frequency nor the list is set up.
		if ( (i_numClocksInInitialEnvelope > 0) && (i_initialEnvelopeTimeInMicroseconds > 0) )
		{
			// For example a 260 microsecond envelope of 10 clocks gives a 26 microsecond period
			// and about 38461.5 Hz.
			double periodInMicroseconds = i_initialEnvelopeTimeInMicroseconds / (double) i_numClocksInInitialEnvelope;
			assert periodInMicroseconds > 0;
			double dutycycle = i_initialOnTimeInMicroseconds / periodInMicroseconds;
			if (dutycycle > 1) 
			{
				dutycycle = 1; 
			}
			
			// 1M microseconds in a second. 1M / periodInMicroseconds = frequency
			m_carrierFrequency = 1.0E6 / periodInMicroseconds;
			m_intervals = new ArrayList();
		}
	}

	public void onCarrierIrDuration(boolean i_isCarrier, int i_timeInMicroseconds)
	{
		assert m_intervals != null;
		assert m_carrierFrequency > 0;
		assert !m_isFinished;

		// Runs of the same kind merge: carrier 100, carrier 50, then space 30 store one carrier
		// interval of 150 when the space arrives, and the space becomes the new pending interval.
		if (m_currentInterval != null)
		{
			if (m_currentInterval.isCarrier() == i_isCarrier)
			{
				m_currentInterval.addTimeInMicroseconds(i_timeInMicroseconds);
				return;
			}
			m_intervals.add(m_currentInterval);
			m_currentInterval = null;
		}
		m_currentInterval = new Interval(i_isCarrier, i_timeInMicroseconds);
	}

	public void onCarrierIrFinished(boolean i_wasError)
	{
		assert m_intervals != null;
		assert m_carrierFrequency > 0 ;
		assert !m_isFinished;
		assert !m_wasError;

		// The last pending interval has no change of kind to commit it, so it is committed here.
		if (m_currentInterval != null)
		{
			m_intervals.add(m_currentInterval);
			m_currentInterval = null;
		}

		m_isFinished = true;
		m_wasError = i_wasError;
	}

	public String getAsString()
	{
		assert m_isFinished;

		List i = this.getIntervals();
		if (i != null)
		{
			// Sizes the buffer for up to nine characters per token, meaning one letter plus at
			// most eight hex digits, with one extra token for the frequency.
			StringBuffer CarrierRecorderText = new StringBuffer(i.size() * 9 + 9);
			// The frequency is cut down to a whole number before it is written.
			CarrierRecorderText.append("F" + getPaddedHexNumber((int)m_carrierFrequency));

			Iterator It = i.iterator();
			while (It.hasNext())
			{
				CarrierRecorder.Interval interval = (CarrierRecorder.Interval)It.next();
				if (interval.isCarrier())
				{
					CarrierRecorderText.append("P" + getPaddedHexNumber(interval.getTimeInMicroseconds()));
				}
				else
				{
					CarrierRecorderText.append("S" + getPaddedHexNumber(interval.getTimeInMicroseconds()));
				}
			}
			return CarrierRecorderText.toString();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Asks for eight hex digits and keeps only the last four when the first four are zero, so 344
	 * becomes "0158" while 0x12345 stays "00012345"; the parser reads either width.
	 */
	private String getPaddedHexNumber(int i_Number)
	{
		String returnValue = ByteUtil.getHexStringFromInt(i_Number, 8);
		if ( "0000".equals(returnValue.substring(0,4) ) )
		{
			returnValue = returnValue.substring(4,8);
		}
		return returnValue;
	}


	/**
	 * Builds PULSESEQUENCES, holding one IRSEQUENCE with a FREQUENCY value and a PULSESEQUENCE
	 * list.
	 */
	public Element getAsElement()
	{
		Element xmlData = DomUtil.newXmlDocument("PULSESEQUENCES");
		saveIrSequence(xmlData);
		return xmlData;
	}

	private void saveIrSequence(Element xmlData)
	{
		Element irSequence = DomUtil.appendXmlChild(xmlData, "IRSEQUENCE");

		// The frequency is written as a double string, such as "40000.0".
		DomUtil.appendXmlValue(irSequence, "FREQUENCY", String.valueOf(getCarrierFrequency()));
		savePulseSequence(irSequence);
	}

	private void savePulseSequence(Element xmlData)
	{
		Element pulseSequence = DomUtil.appendXmlChild(xmlData, "PULSESEQUENCE");
		List i = this.getIntervals();
		Iterator It = i.iterator();
		while (It.hasNext())
		{
			CarrierRecorder.Interval interval = (CarrierRecorder.Interval)It.next();
			if (interval.isCarrier())
			{
				// Durations here are decimal microseconds, unlike the hex in the text form, and
				// PULSE and SPACE elements keep the list order.
				DomUtil.appendXmlValue(pulseSequence, "PULSE", String.valueOf(interval.getTimeInMicroseconds()));
			}
			else
			{
				DomUtil.appendXmlValue(pulseSequence, "SPACE", String.valueOf(interval.getTimeInMicroseconds()));
			}
		}
	}
}

package com.garnelix.harmony.common.device.services.architecture;

import com.garnelix.harmony.util.DateUtil;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.DomUtil;

import java.util.Calendar;
import java.util.Date;

import org.dom4j.Element;

/**
 * This class represents an event. <br>
 * The event read from the unit is an unstructured block of raw data.
 * <br>
 * <br>
 * The UnitEvent class offers a way to manipulate those raw events.
 */
public class UnitEvent {

    /**
     * This <code>int</code> represents the <code>Type</code> of event.
     */
    private int m_Type;

    /**
     * This <code>int</code> represents the <code>Index</code> of the event.
     */
    private int m_Index;

    /**
     * This <code>Calendar</code> represents the date of event.
     */
    private Calendar m_Calendar;
    
    /**
     * Selects what toString and toXml print: hex raw data, or type, index and date.
     */
    private boolean rawType;
    
    /**
     * Only setRawData and setEmpty change this. clearData leaves it as it is.
     */
    private boolean empty;
    
    private byte[] rawData;
	
    private int eventRecordSize;
    
    private int eventAddressOffset = 0;

    
    /**
     * Creates an empty raw event with the given record size.
     */
    public UnitEvent(int recordSize) {
    	// A new event is raw and empty at offset 0 and holds no raw data.
    	eventAddressOffset = 0;
    	eventRecordSize = recordSize;
    	rawType = true;
    	empty = true;
    }

    /**
     * @return Returns the type of event.
     * @uml.property name="type"
     */
    public int getType() {
        return m_Type;
    }
    
    public boolean isRawEvent() {
    	return rawType;
    }
    
    public void setRawEvent(boolean rawEvent) {
    	rawType = rawEvent;
    }
    
    public byte[] getRawData() {
    	return rawData;
    }
    
    /**
     * Keeps the caller's array itself, not a copy. Marks the event non-empty even when the array
     * is null.
     */
    public void setRawData(byte[] rawData) {
    	this.rawData = rawData;
		empty = false;
    }
    
    public int getEventRecordSize() {
		return eventRecordSize;
	}

	public void setEventRecordSize(int eventRecordSize) {
		this.eventRecordSize = eventRecordSize;
	}

	public int getEventAddressOffset() {
		return eventAddressOffset;
	}

	public void setEventAddressOffset(int eventAddressOffset) {
		this.eventAddressOffset = eventAddressOffset;
	}

    /**
     * Steps to the next record. For example, with record size 16 the offset goes 0, 16, 32. There
     * is no overflow check.
     */
    public void shift() {
    	eventAddressOffset += eventRecordSize;
    }
    
    /**
     * @return Returns the index of this event.
     * @uml.property name="index"
     */
    public int getIndex() {
        return m_Index;
    }

    /**
     * @return Returns the Calendar for this event.
     * @uml.property name="date"
     */
    public Calendar getDate() {
        return m_Calendar;
    }

    /**
     * @param calendar
     *            The Calendar to set.
     * @uml.property name="calendar"
     */
    public void setCalendar(Calendar calendar) {
        this.m_Calendar = calendar;
    }

    /**
     * @param index
     *            The index to set.
     * @uml.property name="index"
     */
    public void setIndex(int index) {
        this.m_Index = index;
    }

    /**
     * @param type
     *            The type to set.
     * @uml.property name="type"
     */
    public void setType(int type) {
        this.m_Type = type;
    }
    
    public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}
	
	public String toString() {
		StringBuffer result = new StringBuffer("Event: ");
		
		// With null raw data only the header is printed, even when type, index and date are set.
		// The structured form needs setCalendar first.
		if( getRawData() != null ) {
			if( isRawEvent() ) {
				result.append("Raw data: ");
				result.append(ByteUtil.getHexStringFromBytes(getRawData()));
			} else {
				result.append(" Type : ").append(getType());
				result.append(" Index : ").append(getIndex());
				result.append(" Date : ").append(getDate().getTime());
			}
		}
		result.append("\r\n");
		
		return result.toString();
	}
	
	public void toXml(Element pItem)
	{
		// Nothing is written when raw data is null. The structured form needs setCalendar first.
		if( getRawData() != null ) {
			if( !isRawEvent() ) {
				DomUtil.setXmlValue(pItem, "TYPE", Integer.toString(getType()));
				DomUtil.setXmlValue(pItem, "VALUE", Integer.toString(getIndex()));
				DomUtil.setXmlValue(pItem, "DATE", DateUtil.format(new Date(getDate().getTimeInMillis())));
			} else {
				pItem.addText( ByteUtil.getHexStringFromBytes(getRawData()) );
			}
		}
	}
	
	/**
	 * After this, toString and toXml print no event content.
	 */
	public void clearData()
	{
		rawData = null;
	}
}

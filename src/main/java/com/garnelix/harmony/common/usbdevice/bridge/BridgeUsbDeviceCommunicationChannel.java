/*
 * Exposes the bridge as a HID channel whose reports travel as hex strings. Writes hex-encode a
 * report-sized byte array and send it, and reads poll for a hex string and decode it. Input and
 * output report sizes are both the packet size given by the device. open and close only toggle a
 * flag. finishCommunication marks the channel invalid and hands it back to its device, which may
 * then invalidate itself.
 */
package com.garnelix.harmony.common.usbdevice.bridge;

import com.garnelix.harmony.common.usbdevice.IUsbDevice;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceCommunicationChannel;
import com.garnelix.harmony.common.usbdevice.IUsbDeviceToken;
import com.garnelix.harmony.util.ByteUtil;
import com.garnelix.harmony.util.bridge.IBridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BridgeUsbDeviceCommunicationChannel implements IUsbDeviceCommunicationChannel {
	private final IBridge m_bridge;
	private final IUsbDevice m_UsbDevice;
	private IUsbDeviceToken m_Token;
	private int m_ReportSize;
	private InputStream m_InputStream;
	private OutputStream m_OutputStream;
	private boolean m_IsOpen;
	private boolean m_Valid = true;

	BridgeUsbDeviceCommunicationChannel(IUsbDevice usbDevice, IBridge i_Bridge, IUsbDeviceToken i_Token, int i_ReportSize) {
		m_UsbDevice = usbDevice;
		m_bridge = i_Bridge;
		m_ReportSize = i_ReportSize;
		m_Token = i_Token;
		m_OutputStream = new BridgeOutputStream();
		m_InputStream = new BridgeInputStream();
		m_Valid = true;
	}

	public IUsbDeviceToken getToken() {
		return m_Token;
	}

	public void open() throws IOException {
		m_IsOpen = true;
	}

	public void close() throws IOException {
		m_IsOpen = false;
	}

	public boolean isOpen() {
		return m_IsOpen;
	}

	public boolean isValid() {
		// Needs both this channel to be unfinished and the owning device to be valid.
		return (m_Valid && m_UsbDevice.isValid());
	}

	public boolean isHidInterface() {

		return true;
	}

	public int getHidInputReportSize() {
		return m_ReportSize;
	}

	public int getHidOutputReportSize() {
		return m_ReportSize;
	}

	public InputStream getInputStream() {
		return m_InputStream;
	}

	public OutputStream getOutputStream() {
		return m_OutputStream;
	}

	public void finishCommunication() {
		// Only isValid reads this flag.
		m_Valid = false;

		m_UsbDevice.removeCommunicationChannel(this);
	}

	public class BridgeOutputStream extends OutputStream {
		public BridgeOutputStream() {
		}

		/**
		 * Single bytes are refused, so callers must write whole reports as arrays.
		 */
		public void write(int b) throws IOException {
			throw new UnsupportedOperationException("Write is not supported");
		}

		// packets shorter than the report size are padded with zeros
		public void write(byte[] b) throws IOException {
			byte[] newPacket = b;
			// Short reports are padded before hex encoding: a 10-byte array with report size 64
			// becomes 64 bytes, and the last 54 are zero.
			if (b.length < m_ReportSize) {
				newPacket = new byte[m_ReportSize];
				System.arraycopy(b, 0, newPacket, 0, b.length);
			} else {
				assert b.length <= m_ReportSize;
			}
			m_bridge.sendDataString(ByteUtil.getHexStringFromBytes(newPacket));
		}

		public void write(byte[] b, int off, int len) throws IOException {
			// len bytes starting at off are copied to the start of a fresh, zero-filled array of
			// report size.
			byte[] newPacket = new byte[m_ReportSize];
			if (len <= m_ReportSize) {
				newPacket = new byte[m_ReportSize];
				System.arraycopy(b, off, newPacket, 0, len);
			} else {
				assert len <= m_ReportSize;
			}
			m_bridge.sendDataString(ByteUtil.getHexStringFromBytes(newPacket));
		}
	}

	public class BridgeInputStream extends InputStream {
		public BridgeInputStream() {
		}

		public int read() throws IOException {
			// Only the array reads below are supported.
			throw new UnsupportedOperationException("Read is not supported");
		}

		// blocks, polling the bridge, until data arrives
		public int read(byte[] b) throws IOException {
			String data;
			data = m_bridge.receiveDataString();
			// Polls about every 100 ms until receiveDataString returns non-null. An interrupt is
			// swallowed, so the loop keeps waiting.
			while (data == null) {
				data = m_bridge.receiveDataString();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			byte[] bytes = ByteUtil.getBytesFromHexString(data);
			System.arraycopy(bytes, 0, b, 0, bytes.length);
			return bytes.length;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			String data;
			data = m_bridge.receiveDataString();
			while (data == null) {
				data = m_bridge.receiveDataString();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			byte[] bytes = ByteUtil.getBytesFromHexString(data);
			// Copies at most len bytes. With 20 bytes received and len 8, the other 12 are
			// dropped, because each call fetches a new string.
			int count = Math.min(bytes.length, len);
			System.arraycopy(bytes, 0, b, off, count);
			return count;
		}
	}

}

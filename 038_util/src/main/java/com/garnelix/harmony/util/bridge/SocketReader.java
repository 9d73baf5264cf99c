package com.garnelix.harmony.util.bridge;

import java.io.DataInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SocketReader extends Thread {

	private final static Logger g_logger = Logger.getLogger(SocketReader.class);

	private boolean m_read_raw = false;

	public interface IReadSource {
		public boolean shouldContinue();
		public DataInputStream getInputStream();
		public void onDataStringRead(String i_data);
		public void onReadFinished();
	}

	private final IReadSource m_readSource;
            
	// In raw mode the bytes available on the stream are passed on as one
	// string instead of being split into lines
	public SocketReader(IReadSource i_readSource, boolean RawStream) {
		super("SocketReader");

		m_read_raw = RawStream;
		m_readSource = i_readSource;
		start();
	}

	// Line mode: each line read from the stream is passed on as one string
	public SocketReader(IReadSource i_readSource) {
		super("SocketReader");
		m_readSource = i_readSource;
		start();
	}

	public void run() {
		try {
			// Fetched once, so the source must have its stream set before this thread starts.
			DataInputStream is = m_readSource.getInputStream();

			g_logger.info("Started");

			byte buffer[] = new byte[1024];
			int bytesread = 0;

			while (m_readSource.shouldContinue()) {

				if (m_read_raw) {
					// This call is blocking! must have a cutoff on the caller
					// the bytes read are joined into one string
					bytesread = is.read(buffer);
					if (bytesread > 0) {
						String s_read = "";
						for (int i = 0; i < bytesread; i++)
							s_read += (char) (buffer[i] & 0xFF);
						if (s_read != null) {
							g_logger.info("Read: " + s_read);
							m_readSource.onDataStringRead(s_read);
						}
					} else {
						break; // all done this socket read
					}
				} else {
					// This call is blocking! must have a cutoff on the caller
					// messages are terminated by End-Of-Line, so
					// be sure to send "\n" in the sender or this will hang!!!
					String s_read = is.readLine();
					if (s_read == null) {
						break;
					} else {
						g_logger.info("Read: " + s_read);
						m_readSource.onDataStringRead(s_read);
					}
				}
			}

		} catch (IOException e) {
		}

		g_logger.info("Finished");

		// Runs after end of stream, a false shouldContinue() or an IOException, so the source can
		// clean up.
		m_readSource.onReadFinished();
	}
}

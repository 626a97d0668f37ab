/*
 * Wraps one serial device behind the stream, status and line-control calls of this package, doing
 * the port work through jSerialComm. The constructor fixes the framing, sets non-blocking timeouts
 * and opens the port, so every other method expects a port that opened. Reads come from
 * getInputStream; checkDataAvailable lets a polling caller wait briefly instead of spinning. Open
 * and close failures become IOExceptions, while the line-control setters report failure as false.
 */
package android_serialport_api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One open serial device. The port work is handed on to jSerialComm.
 */
public class SerialPort {
	private final com.fazecast.jSerialComm.SerialPort mPort;

	/**
	 * flags are the open(2) flags SerialPortLib passes; jSerialComm opens the device without a
	 * controlling terminal itself, and reads here never block.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		mPort = com.fazecast.jSerialComm.SerialPort.getCommPort(device.getPath());
		// Fixed 8 data bits, one stop bit, no parity; only the baud rate comes from the caller.
		mPort.setComPortParameters(baudrate, 8, com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
				com.fazecast.jSerialComm.SerialPort.NO_PARITY);
		// Non-blocking with zero timeouts, so a read returns at once with whatever bytes are
		// there, possibly none.
		mPort.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_NONBLOCKING, 0, 0);
		// openPort reports failure by returning false, turned here into an exception so a
		// half-made object is never returned.
		if (!mPort.openPort()) {
			throw new IOException("Cannot open " + device.getPath());
		}
	}

	public InputStream getInputStream() {
		return mPort.getInputStream();
	}

	public OutputStream getOutputStream() {
		return mPort.getOutputStream();
	}

	public void close() throws IOException {
		if (!mPort.closePort()) {
			throw new IOException("Cannot close " + mPort.getSystemPortPath());
		}
	}

	public boolean isOpened() {
		return mPort.isOpen();
	}

	/**
	 * Bytes waiting to be read, or a negative number once the port is gone. With nothing waiting it
	 * waits a moment for data, as a select() with a timeout would.
	 */
	public int checkDataAvailable() {
		int available = mPort.bytesAvailable();
		// Only an empty buffer gets the single 10 ms wait; a negative count is returned as it is,
		// without waiting.
		if (available == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that the exception cleared, so the caller can still
				// see it; the second count is taken anyway.
				Thread.currentThread().interrupt();
			}
			available = mPort.bytesAvailable();
		}
		return available;
	}

	public boolean setRTS(int set) {
		// Any nonzero value raises the line and zero lowers it, e.g. 2 sets RTS.
		return set != 0 ? mPort.setRTS() : mPort.clearRTS();
	}

	public boolean setDTR(int set) {
		return set != 0 ? mPort.setDTR() : mPort.clearDTR();
	}

	public boolean setBaudrate(int baudrate) {
		return mPort.setBaudRate(baudrate);
	}

	/**
	 * flowCtrl is one of SerialPortLib's FLOW_* values.
	 */
	public boolean setFlowCtrl(int flowCtrl) {
		int mode;
		switch (flowCtrl) {
		case SerialPortLib.FLOW_CTRL_NONE:
			mode = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
			break;
		case SerialPortLib.FLOW_RTSCTS:
			mode = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED
					| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
			break;
		case SerialPortLib.FLOW_XONXOFF:
			mode = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED
					| com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
			break;
		// An unknown value returns false without touching the port's current flow control.
		default:
			return false;
		}
		return mPort.setFlowControl(mode);
	}
}

/*
 * Wraps a SerialPort device for subclasses. open() creates the port from the stored path and
 * baudrate, takes its streams and starts a ReadThread. That thread polls for input and hands each
 * chunk to the abstract onDataReceived. write() sends bytes on the caller's thread, and close()
 * interrupts the reader, closes the port and joins the reader. In half-duplex mode, write() and
 * the reader each enter mHalfPlexSemaphore before every operation, so code holding that lock
 * elsewhere pauses both directions.
 */
package android_serialport_api;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

public abstract class SerialPortLib {
	private static final String TAG = "SerialPortLib";
	
    /**
     * Linux open(2) flag values, OR-ed together when the port is opened so reads do not block and
     * the device does not become the process's controlling terminal.
     */
    private static final int O_NONBLOCK = 0x00000800;
    private static final int O_NOCTTY = 0x00000100;
    
    /**
     * Passed unchanged to SerialPort.setFlowCtrl by setFlowCtrl.
     */
    public static final int FLOW_CTRL_NONE = 1;
    public static final int FLOW_RTSCTS = 2;
    public static final int FLOW_XONXOFF = 3;
    
    protected static int MODE_DUALPLEX = 0x0;
    protected static int MODE_HALFPLEX = 0x1;
    
    protected final static String ERR_UNKNOWN = "error_unknown";
	protected final static String ERR_SECU = "error_security";
	protected final static String ERR_CONFIG = "error_configuration";
	protected final static String ERR_IO = "error_IO_exception";
	
	protected SerialPort mSerialPort;
	protected String mDevicePath;
	protected int mBaudrate;
	protected boolean mHalfplex;
    private ReadThread mReadThread = null;
    private final Object mHalfPlexSemaphore = new Object();
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	
	public SerialPortLib() {
		// -1 marks an unset baudrate, which getSerialPort rejects with InvalidParameterException.
		// With this constructor, a subclass must set the path and baudrate before open().
		mBaudrate = -1; // invalid
		mHalfplex = false;
	}
	
	public SerialPortLib(String port_name, int baudrate) {
		mDevicePath = port_name;
		mBaudrate = baudrate;
		mHalfplex = false;
	}
	
	/**
	 * Runs on the reader thread with its single 512-byte buffer. Only the first size bytes are
	 * new, and the next read overwrites the array, so copy anything that must be kept.
	 */
	protected abstract void onDataReceived(byte[] buf, int size);

	private void DisplayError(String strErr)
	{
		Log.e(TAG, strErr);
	}
	
	public void setHalfplexMode(boolean enable) { mHalfplex = enable; }
	
	@Override
    protected void finalize() throws Throwable
    {
		// Closes the port if it is still open when the object is finalized; with nothing open,
		// close() just returns false.
		close();
        super.finalize();
    }

	private SerialPort getSerialPort() throws SecurityException, IOException, InvalidParameterException {
		String path = mDevicePath;
		int baudrate = mBaudrate;
		// The port is created once and reused until closeSerialPort clears it, so a changed path
		// or baudrate takes effect only after a close.
		if (mSerialPort == null) {
			/* Check parameters */
			if ( (path.length() == 0) 
					|| (baudrate == -1) ) {
				throw new InvalidParameterException();
			}
			
			/* Open the serial port */
			mSerialPort = new SerialPort(new File(path), baudrate, O_NONBLOCK | O_NOCTTY);
		}
		return mSerialPort;
	}

	private boolean closeSerialPort() throws IOException {
		boolean result = false;
		
		try {
			if (mSerialPort != null) {
				mSerialPort.close();
				mSerialPort = null;
				// True only when an open port was closed; with no port the call returns false
				// without error.
				result = true;
			}
		} 
		catch (IOException e) {
			Log.d(TAG, "closeSerialPort: " + e.getMessage());
			// The log line is the only record of the cause; the rethrown IOException carries no
			// message.
			throw new IOException();
		}
		
		return result;
	}

	/*
	 * write 
	 * - write buffer to outputStream
	 * parameters	
	 * 		buffer 	: data to send
	 * 		size	: send data length
	 * return
	 * 		true - write success
	 * 		false - write fail
	 */	
	protected boolean write(byte buffer[], int size) throws IOException {
		boolean result = false;
        try
		{
             // Writes nothing and returns false before open() has succeeded or after close().
             if(mSerialPort!=null && mOutputStream != null) {
            	// In half-duplex mode this blocks until no other thread holds mHalfPlexSemaphore,
            	// then writes.
            	if( mHalfplex == true ) {
            		synchronized (mHalfPlexSemaphore) {
            		}
            	}
				// Write the buffer to the output stream
				mOutputStream.write(buffer, 0, size);
				result = true;
			} 
        }catch (IOException e) {
        	throw new IOException();
		}
		return result;
	}	 

	protected boolean open() {
		boolean result = false;
		
		try {
			// getSerialPort throws before any stream is taken if the parameters are invalid, so
			// the catches below leave result false.
			mSerialPort = getSerialPort();
			mOutputStream = mSerialPort.getOutputStream();
			mInputStream = mSerialPort.getInputStream();
			
			/* Create a receiving thread */
			if (mSerialPort != null) {
				// A second open() while the reader is still alive keeps that thread, so only one
				// reader polls the port.
				if (mReadThread == null || !mReadThread.isAlive() ) {
			        mReadThread = new ReadThread();
			        mReadThread.start();
				}
			}
	        // Each failure is logged under one of the error keys and returns false instead of
	        // throwing.
	        result = isOpened();
		} catch (SecurityException e) {
			DisplayError(ERR_SECU);
		} catch (IOException e) {
			DisplayError(ERR_UNKNOWN);
		} catch (InvalidParameterException e) {
			DisplayError(ERR_CONFIG);
		}
		
		return result;
	}	 
	
	protected boolean close() throws IOException {
		boolean result = false;
		
		try {
			// The interrupt must come first: the reader loops until interrupted, so a join without
			// it would never return.
			if(mReadThread != null) {
				/* Stop read daemon */
				mReadThread.interrupt();
			}
			
			/* Closing serial port */
			result = closeSerialPort();
			
			/* Waitting readthread exited */
			if(mReadThread != null && mReadThread.isAlive()) {
				try {
					// Waits for the reader to exit so no onDataReceived call arrives after close()
					// returns; an interrupt of the closing thread ends the wait early.
					mReadThread.join();  
				} catch (InterruptedException e) {
				}
			}
		}catch ( NullPointerException  e) {
			Log.d(TAG, e.getMessage());
		}
		catch ( SecurityException  e) {
			DisplayError(ERR_SECU);
		}
	    catch ( InvalidParameterException  e) {
	        DisplayError(ERR_CONFIG);
	    }
		
		return result;
	} 
	
	public boolean isOpened() {
		boolean isOpen = false;

		if( mSerialPort != null ) {
			isOpen = mSerialPort.isOpened();
		}else {
			isOpen = false;
		}
		return isOpen;	
	}

	public String getDeviceName() {
		return mDevicePath;
	}

	/**
	 * The line-control setters forward only while a port object exists and return false otherwise;
	 * true maps to 1 and false to 0.
	 */
	public boolean setRTS(boolean set) {
		boolean success = false;
		if(mSerialPort != null) {
			success = mSerialPort.setRTS(set?1:0);
		}
		
		return success;
	}
    
	public boolean setDTR(boolean set) {
		boolean success = false;
        if(mSerialPort != null) {
            success = mSerialPort.setDTR(set?1:0);
        }
        
        return success;
    }
    
    public boolean setBaudrate(int baudrate) {
        boolean success = false;
        if(mSerialPort != null) {
            success = mSerialPort.setBaudrate(baudrate);
        }
        
        return success;
    }
    
    public boolean setFlowCtrl(int flowCtrlMode) {
        boolean success = false;
        if( mSerialPort != null ) {
        	success = mSerialPort.setFlowCtrl(flowCtrlMode);
        }
        return success;
    }
    
	private class ReadThread extends Thread {
		@Override
		public void run()
		{
			Log.d(TAG, "Entering ReadThread (" + getId() + ")");
			
			byte[] buffer = new byte[512];
			
			super.run();
			
			while(!isInterrupted()) {
				try {
					if( mHalfplex == true ) {
						synchronized (mHalfPlexSemaphore) {    
						}
					}
					
					int size;
					
					// close() may null the port at any time, and leaving here ends the thread.
					if( mSerialPort == null ) {
						break;
					}
					
					// A negative count ends the thread; zero loops again at once without sleeping.
					int available = mSerialPort.checkDataAvailable();
					if(available < 0 ) {
						break;
					}else if( available == 0 ) {
						continue;
					}
					
					// read returns at most 512 bytes, and a zero or negative count delivers
					// nothing.
					size = mInputStream.read(buffer);
					if (size > 0) {						
                        onDataReceived(buffer, size);
					}
				} catch (IOException e) {
				   	DisplayError(ERR_IO);
					break;
				}catch (Exception e) {
					Log.d(TAG, "ReadThread exception");
                    break;
				}
			}
			Log.d(TAG, "Leaving ReadThread (" + getId() + ")");
		}
	}
}

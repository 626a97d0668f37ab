/*
 * Stores device information, mostly MAC addresses, in Android system properties and then checks
 * each stored value on a background thread. writeMac turns 6 bytes into colon-separated text
 * through getMacAddress, while writeDeviceInfo stores its text unchanged. Both store through
 * saveMacAddr, which also sets the force-update property, and then start a TimerThread if none is
 * running. That thread reads the property back, using readMac to turn the colon form back into
 * bytes, and reports the result to the listener given to setListener. cancel interrupts and joins
 * the running check.
 */
package com.cyvator.MAC;

import android.os.SystemProperties;
import android.util.Log;

import com.cyvator.devinfo.DeviceInfo;
import com.cyvator.devinfo.Utility;

/********************************************
 * @brief MAC Address Access
 ********************************************/
public class MacLib {
	private static  final  String TAG = "MacLib";
	private final String PROP_FORCE_UPDATE = "devinfo.force.update";

	/**
	 * Scratch buffer used only by getMacAddress, so it is touched only while the object lock is
	 * held.
	 */
	private final StringBuilder mStrMac = new StringBuilder();
	private OnMACWriteCompletion mListener;
	/**
	 * The check thread started last; a new one replaces it only after the old one has finished.
	 */
	private TimerThread mTimerThread;

	public MacLib() {
	}

	public interface OnMACWriteCompletion {
		/**
		 * Callback invoked after the written value has been read back and checked.
		 */
		public void onMACWrittenCompletion(int result, DeviceInfo deviceInfoType, String reason);
	}

	public void setListener(OnMACWriteCompletion listener) {
		mListener = listener;
	}

	/**
	 * The enum's toString supplies the property key. The method returns true in every case, so a
	 * caller's failure result comes only from its own checks.
	 */
	private boolean saveMacAddr(DeviceInfo deviceInfo, String value) {
		String devInfoType = deviceInfo.toString();
		Log.d(TAG, "Writting " + devInfoType + " MAC Addr: " + value);
		SystemProperties.set(devInfoType, value);
		forceUpdate();
		return true;
	}

	/**
	 * Method to read MAC address
	 */
	public byte[] readMac(DeviceInfo deviceInfo)  {
		byte[] mac = null;
		String sMac = Utility.loadDeviceInfo(deviceInfo.toString());
		// Only a 17-character value is parsed, which is the length of six two-digit groups joined
		// by five separators; any other value, including "unknown", gives null.
		if(sMac != null && sMac.length() > 0 && !sMac.equals("unknown") && sMac.length() == 17) {
			Log.d(TAG,"Read MAC: " + sMac);
			StringBuilder macBuf = new StringBuilder(sMac.length());
			macBuf.append(sMac);
			// Each deletion shifts later characters left, so the separators at 2, 5, 8, 11 and 14
			// are at 2, 4, 6, 8 and 10 when reached: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff",
			// which parses to 6 bytes.
			for(int i=2; i<12; i+=2) {
				macBuf.deleteCharAt(i);
			}
			Log.d(TAG,"*** MAC:" + macBuf.toString());
			mac = Utility.stringToHex(macBuf.toString());
		}
		return mac;
	}

	/**
	 * Formats bytes as lowercase, zero-padded, colon-separated hex, e.g. {0x0a, 0x1b} gives
	 * "0a:1b"; null gives null. Reuses mStrMac, which is cleared first; synchronized, as writeMac
	 * and the checker thread both use it.
	 */
	public synchronized String getMacAddress(byte[] mac) {
		if(mac == null) {
			return null;
		}
		mStrMac.setLength(0);
		int i=0;
		int temp = 0;
		while(i<mac.length) {
			temp = mac[i];
			if(i!=0){
				mStrMac.append(':');
			}
			if((temp & 0xff) < 0x10){
				mStrMac.append("0");
			}
			mStrMac.append(Integer.toString(temp&0xff,16).toLowerCase());
			i++;
		}
		return mStrMac.toString().toLowerCase();
	}

	/**
	 * Method to write MAC address
	 */
	public synchronized boolean writeMac(DeviceInfo deviceInfo, byte[] mac)  {
		boolean res = false;
		// Any length other than 6 returns false without writing and without starting a check.
		if (mac.length == 6) {
			res = saveMacAddr(deviceInfo, getMacAddress(mac));
			if(res) {
				// If a check from an earlier write is still alive, no new check starts, so this
				// write gets no callback of its own.
				if (mTimerThread == null || mTimerThread.isAlive() == false) {
					mTimerThread = new TimerThread(deviceInfo, mac);
					mTimerThread.start();
				}
			}
		}
		return res;
	}

	public synchronized boolean writeDeviceInfo(DeviceInfo deviceInfo, String info)  {
		Log.d(TAG, "writeDeviceInfo " + deviceInfo + " value : " + info);
		boolean res = false;
		res = saveMacAddr(deviceInfo, info);
		if(res) {
			// As in writeMac, a live check thread keeps a new one from starting; the text is
			// stored with no format check.
			if (mTimerThread == null || mTimerThread.isAlive() == false) {
				mTimerThread = new TimerThread(deviceInfo, info);
				mTimerThread.start();
			}
		}
		return res;
	}


	/**
	 * Blocks until the check thread ends. An interrupt during its 2-second sleep exits run through
	 * the catch block without calling the listener.
	 */
	public void cancel() {
		if(mTimerThread != null && mTimerThread.isAlive() == true) {
			mTimerThread.interrupt();
			try {
				mTimerThread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public void forceUpdate() {
		SystemProperties.set(PROP_FORCE_UPDATE, "allow");
	}

	/**
	 * Example: a null read-back compared with the expected MAC gives false, and so do arrays of
	 * different lengths.
	 */
	public boolean compare(byte[] buf1, byte[] buf2) {
		boolean res = false;
		if (buf1 != null && buf2 != null && buf1.length == buf2.length) {
			int i = 0;
			res = true;
			while(i< buf2.length) {
				if (buf1[i] != buf2[i]) {
					res = false;
					break;
				}
				i++;
			}
		}
		return res;
	}

	/**
	 * Waits 2 seconds, reads the property back and reports 1 on a match, 0 otherwise, on this
	 * thread rather than the writer's. A writeDeviceInfo value is compared as text, a writeMac
	 * MAC as 6 bytes.
	 */
	private class TimerThread extends Thread {
		private DeviceInfo mDeviceInfoType;
		/**
		 * Stays all zero unless the byte constructor fills it; a null mValue is what makes run use
		 * the byte comparison.
		 */
		private byte[] mExpectedMac = new byte[6];
		private String mValue;

		public TimerThread(DeviceInfo deviceInfo, String value) {
			this.mDeviceInfoType = deviceInfo;
			this.mValue = value;
		}

		public TimerThread(DeviceInfo deviceInfo, byte[] mac) {
			this.mDeviceInfoType = deviceInfo;
			// Copies exactly 6 bytes, so later changes to the caller's array do not affect the
			// check.
			System.arraycopy(mac,0, mExpectedMac, 0, mExpectedMac.length);
		}

		@Override
		public void run() {
			Log.d(TAG, "Entering checking MAC thread. " + this.getId());

			try {
				Thread.sleep(2000);
				boolean res = false;
				String reason = null;
				if(mValue != null){
					String readValue = Utility.loadDeviceInfo(mDeviceInfoType.toString());
					res = readValue.equals(mValue);
					if(res == false) {
						reason = "Reason: Write \"" + mValue + "\" but get \"" + readValue + "\".";
					}
				}else{
					byte[] readMac = readMac(mDeviceInfoType);
					res = compare(mExpectedMac, readMac);
					if(res == false) {
						// When the read-back is null, getMacAddress returns null and the message
						// shows "null".
						reason = "Reason: Write \"" + getMacAddress(mExpectedMac) + "\" but get \"" + getMacAddress(readMac) + "\".";
					}
				}

				if(mListener != null) {
					Log.d(TAG, "Calling listener");
					mListener.onMACWrittenCompletion(res ? 1:0, this.mDeviceInfoType, reason);
				}
			} catch(Exception e) {
				Log.e(TAG, e.getMessage());
			}
			Log.d(TAG, "Leaving checking MAC thread. " + this.getId());
		}
	}
}

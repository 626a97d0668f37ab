/*
 * Drives an LED over I2C bus 5 by packing a channel (brightness, red, green or blue) and a 0 to 31
 * level into one command byte. Each command goes out through a one-byte get on the device address.
 * A command counts as sent only when exactly one byte comes back. The I2C handle is opened once in
 * the constructor and shared by every later call.
 */
package com.evmenia.test;

import android.util.Log;

import com.cyvator.i2c.I2C;

import java.io.IOException;

public class SmartLed {
	private static final String TAG = "LedLib1";
	private static final String VERSION = "V0.1";

	private static final int I2C_BUSNO = 5;
	private static final byte I2C_DEVICE_ADDR = 0x38;
	private final I2C mI2CMgr;
	private static final boolean DATASIZE_BYTE = true;
	static public final int MIN_CTRL_LEVEL = 0;
	static public final int MAX_CTRL_LEVEL = 0x1F;

	static public final int MODE_FLAG_BRIGHTNESS = 1;
	static public final int MODE_FLAG_RED = 2;
	static public final int MODE_FLAG_GREEN = 3;
	static public final int MODE_FLAG_BLUE = 4;

	/**
	 * Clamps the level to 0..31 and puts the mode in the bits above it, so the low five bits hold
	 * the level. For example, red (2) with 40 clamps to 31 and gives 2*0x20+31 = 0x5F. Blue (4)
	 * with 31 gives 0x9F, which casts to -97 as a byte but keeps the same bit pattern.
	 */
	private byte getValue(int mode, int val) {
		if (val < MIN_CTRL_LEVEL)
			val = MIN_CTRL_LEVEL;
		if (val > MAX_CTRL_LEVEL)
			val = MAX_CTRL_LEVEL;
		return (byte) (mode * 0x20 + val);
	}

	/**
	 * When switching on, the three colours are set before brightness; when switching off,
	 * brightness goes to zero first. The success result of each call is ignored.
	 */
	public void setAllLedColors(boolean flag) {
		int control_val = flag ? MAX_CTRL_LEVEL : MIN_CTRL_LEVEL;
		if (flag) {
			setLedColor(MODE_FLAG_RED, control_val);
			setLedColor(MODE_FLAG_BLUE, control_val);
			setLedColor(MODE_FLAG_GREEN, control_val);
			setLedColor(MODE_FLAG_BRIGHTNESS, control_val);
		} else {
			setLedColor(MODE_FLAG_BRIGHTNESS, control_val);
			setLedColor(MODE_FLAG_RED, control_val);
			setLedColor(MODE_FLAG_BLUE, control_val);
			setLedColor(MODE_FLAG_GREEN, control_val);
		}
	}

	static public String getVersion() {
		return VERSION;
	}

	public SmartLed() {
		Log.d(TAG, "Version= " + getVersion());
		mI2CMgr = new I2C(I2C_BUSNO);
	}

	/**
	 * Returns true only when the device list is non-null and a zero-brightness command succeeds,
	 * so a passing check also leaves brightness at zero. Any exception is logged and gives false.
	 */
	public boolean isCompatible() {
		boolean flag = false;
		String[] list = null;
		try {
			list = I2C.getDeviceList();
			if (list != null) {
				flag = setLedColor(MODE_FLAG_BRIGHTNESS, MIN_CTRL_LEVEL);
			}

		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
		return flag;
	}

	/**
	 * Modes outside 1..4 are rejected without touching the bus.
	 */
	public boolean setLedColor(int mode, int control_value) {
		boolean success = false;
		if ((mode < 1) || (mode > 4))
			return false;
		try {
			// The labelled block lets the length check leave early with success cleared, which
			// skips the register log line.
			failbreak: {
				success = true;
				byte[] pBytes = null;
				byte valReg = 0;
				valReg = getValue(mode, control_value);
				pBytes = mI2CMgr
						.get(I2C_DEVICE_ADDR, valReg, DATASIZE_BYTE ? 1 : 2);
				if ((pBytes == null) || (pBytes.length != 1)) {
					success = false;
					break failbreak;
				}
				Log.d(TAG, String.format("REG[0x%02x] =0x%02x", valReg,
						pBytes[0]));
			}
		} catch (IOException e) {
			String msg = e.getMessage();
			if (msg != null)
				Log.d(TAG, "IOException: " + e.getMessage());
			else
				Log.d(TAG, "Unknown Exception");
			success = false;
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null)
				Log.d(TAG, "Exception: " + e.getMessage());
			else
				Log.d(TAG, "Unknown Exception");
			success = false;
		}
		return success;
	}
}

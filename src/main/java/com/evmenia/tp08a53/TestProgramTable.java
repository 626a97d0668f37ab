/*
 * Lists the tests that can run, as two enums, board and system, each holding a display label, a
 * fixed test name and the test class to start. The labels come from string resources through the
 * static mContext while each enum class initialises. So getInstance must have run before either
 * enum is first used, and the labels stay in the language of that moment. Declaration order is the
 * order TestClassUtility uses for its test list. The board enum has one extra entry, RS485Test.
 */
package com.evmenia.tp08a53;

import android.content.Context;

import com.evmenia.test.BacklightTest;
import com.evmenia.test.BluetoothTest;
import com.evmenia.test.DIOTest;
import com.evmenia.test.DisplayTest;
import com.evmenia.test.Factory;
import com.evmenia.test.LANTest;
import com.evmenia.test.RS485Test;
import com.evmenia.test.SensorTest;
import com.evmenia.test.SpeakerMicTest;
import com.evmenia.test.SystemInfo;
import com.evmenia.test.TouchTest;
import com.evmenia.test.USBDisk2Test;
import com.evmenia.test.WifiCountryTest;
import com.evmenia.test.WifiTest;

/**
 * Test Program Table
 * including System Test and Board Test programs
 */
public class TestProgramTable {
  private static final String TAG = TestProgramTable.class.getSimpleName();
  private static TestProgramTable instance;
  /**
   * Static because enum constants are static and cannot reach an instance field; it is read only
   * when an enum class initialises.
   */
  private static Context mContext;

  private TestProgramTable(Context c) {
    mContext = c;
  }

  /**
   * Keeps the first context; later calls change nothing, and labels already set stay the same.
   */
  public static TestProgramTable getInstance(Context context) {
    if (instance == null) {
      instance = new TestProgramTable(context);
    }
    return instance;
  }

  /**
   * Board Test programs
   */
  public enum BoardTestProgram {
		/**
		 * The order of these constants is the order of the board test list.
		 */
		Factory(mContext.getString(R.string.activity_factory), "Factory",
				Factory.class),
		TouchTest(mContext.getString(R.string.activity_touch), "Touch Panel",
				TouchTest.class), 
		DisplayTest(mContext.getString(R.string.activity_display), "RGB",
				DisplayTest.class),
		BacklightTest(mContext.getString(R.string.activity_backlight),
				"Backlight", BacklightTest.class), 
		DIO(mContext.getString(R.string.activity_dioTest), "DIO Test",
				DIOTest.class),
		SystemInfo(mContext.getString(R.string.activity_systeminfo),
				"System Info Test", SystemInfo.class),
		SpeakerMicTest(mContext.getString(R.string.activity_speakerMic),
				"Speaker and MIC Test", SpeakerMicTest.class),
		LANTest(mContext.getString(R.string.activity_lanTest), "LAN Test",
				LANTest.class), 
		USBDiskTest(mContext.getString(R.string.activity_usbdisk),
				"USB Disk Test", USBDisk2Test.class),
		/**
		 * TestClassUtility compares WifiTest, BluetoothTest and WifiCountryTest by identity to
		 * drop them for the NW-B model.
		 */
		WifiTest(mContext.getString(R.string.activity_wifi), "Wifi Test",
				WifiTest.class), 
		BluetoothTest(mContext.getString(R.string.activity_bluetooth),
				"Bluetooth Test", BluetoothTest.class),
		SensorTest(mContext.getString(R.string.activity_sensor), "Sensor Test",
				SensorTest.class), 
		/**
		 * Present only in the board enum, so system tests never include RS485.
		 */
		RS485Test(mContext.getString(R.string.activity_rs485Test),
				"RS485 Test", RS485Test.class),
		WifiCountryTest(mContext.getString(R.string.activity_wificountryTest),
				"Wifi Country Test", WifiCountryTest.class);

		private String mLabel;
		private String mName;
		private Class<?> mClz;

		BoardTestProgram(String label, String name, Class<?> clz) {
			this.mLabel = label;
			this.mName = name;
			this.mClz = clz;
		}

		public String getLabel() {
			return mLabel;
		}

		/**
		 * A fixed literal, unlike the label, which comes from resources.
		 */
		public String getTestName() {
			return mName;
		}

		public Class<?> getTestClass() {
			return mClz;
		}
	}

  /**
   * System Test programs
   */
  public enum SystemTestProgram {
	  		/**
	  		 * Same entries and order as the board enum, without RS485Test.
	  		 */
	  		Factory(mContext.getString(R.string.activity_factory), "Factory",
					Factory.class),
			TouchTest(mContext.getString(R.string.activity_touch), "Touch Panel",
					TouchTest.class), 
			DisplayTest(mContext.getString(R.string.activity_display), "RGB",
					DisplayTest.class),
			BacklightTest(mContext.getString(R.string.activity_backlight),
					"Backlight", BacklightTest.class), 
			DIO(mContext.getString(R.string.activity_dioTest), "DIO Test",
					DIOTest.class),
			SystemInfo(mContext.getString(R.string.activity_systeminfo),
					"System Info Test", SystemInfo.class),
			SpeakerMicTest(mContext.getString(R.string.activity_speakerMic),
					"Speaker and MIC Test", SpeakerMicTest.class),
			LANTest(mContext.getString(R.string.activity_lanTest), "LAN Test",
					LANTest.class), 
			USBDiskTest(mContext.getString(R.string.activity_usbdisk),
					"USB Disk Test", USBDisk2Test.class),
			WifiTest(mContext.getString(R.string.activity_wifi), "Wifi Test",
					WifiTest.class), 
			BluetoothTest(mContext.getString(R.string.activity_bluetooth),
					"Bluetooth Test", BluetoothTest.class),
			SensorTest(mContext.getString(R.string.activity_sensor), "Sensor Test",
					SensorTest.class), 
			WifiCountryTest(mContext.getString(R.string.activity_wificountryTest), 
					"Wifi Country Test", WifiCountryTest.class);

			private String mLabel;
			private String mName;
			private Class<?> mClz;

			SystemTestProgram(String label, String name, Class<?> clz) {
				this.mLabel = label;
				this.mName = name;
				this.mClz = clz;
			}

			public String getLabel() {
				return mLabel;
			}

			public String getTestName() {
				return mName;
			}

			public Class<?> getTestClass() {
				return mClz;
			}
		}

  private void logd(String msg) {
    Logs.d(TAG, msg);
  }
}

/*
 * Builds the list of tests to run for a test type and model, which MainTestActivity later reads
 * from this singleton. Each setTestProgram call empties one shared list and refills it in enum
 * order from TestProgramTable's system or board enum. It reads the model from PreferenceFinder, so
 * PreferenceFinder must be initialised first. For the TP08A53-2GB-NW-B model it leaves out the
 * Wifi, Bluetooth and Wifi country tests.
 */
package com.evmenia.tp08a53;

import android.content.Context;

import java.util.ArrayList;

/**
 * Test Class Utility used to build the list of test programs
 * for the selected program type and model.
 */
public class TestClassUtility {
  private static final String TAG = TestClassUtility.class.getSimpleName();

  private static TestClassUtility mInstance;

  private Context mContext;
  private ArrayList<TestProgramObject> objectLists = new ArrayList<TestProgramObject>();

  private TestClassUtility(Context context) {
    mContext = context;

    // The enum constants in TestProgramTable call mContext.getString while their class
    // initialises, so the table's static context must be set before values() is first used below.
    TestProgramTable.getInstance(mContext);

  }

  /**
   * Not synchronized; the first caller's context is kept.
   */
  public static TestClassUtility getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new TestClassUtility(context);
    }
    return mInstance;
  }

  /**
   * Define test class for each test program by program type
   * 
   * @param type
   *          : 0 = System Test, 1 = Board Test
   */
  public void setTestProgram(int type) {
    logd("setTestProgram type : " + type);
    // The list object is reused, so a reference taken earlier from getObjectLists sees these
    // changes.
    objectLists.clear();

    // Read fresh on each call; -1 (no model chosen) equals neither model constant, so nothing is
    // filtered.
    int model_name=PreferenceFinder.getPrefsModelNameValue();	
    int size = 0;
    TestProgramObject obj = null;
    switch (type) {
    case Constants.SYSTEM_TEST_MODULE: // System Test
      size = TestProgramTable.SystemTestProgram.values().length;
      for (int i = 0; i < size; i++) {
        TestProgramTable.SystemTestProgram system = TestProgramTable.SystemTestProgram.values()[i];
        obj = new TestProgramObject(system.getLabel(), system.getTestName(), system.getTestClass());
        
        /* 1 : TP08A53-2GB-NW-B */
        if (model_name == Constants.TP08A53_2GB_NW_B && 
        	(system == TestProgramTable.SystemTestProgram.BluetoothTest || 
        	 system == TestProgramTable.SystemTestProgram.WifiTest ||
        	 system == TestProgramTable.SystemTestProgram.WifiCountryTest) ) {
    		// Example: for the NW-B model the 13 system entries become 10 after the three wireless
    		// tests are dropped.
    		continue;        	
        }
        
        this.objectLists.add(obj);
      }
      break;
    case Constants.BOARD_TEST_MODULE: // Board Test
      size = TestProgramTable.BoardTestProgram.values().length;
      for (int i = 0; i < size; i++) {
        TestProgramTable.BoardTestProgram board = TestProgramTable.BoardTestProgram.values()[i];
        obj = new TestProgramObject(board.getLabel(), board.getTestName(), board.getTestClass());

        /* 1 : TP08A53-2GB-NW-B */
        if (model_name == Constants.TP08A53_2GB_NW_B && 
           (board == TestProgramTable.BoardTestProgram.BluetoothTest || 
            board == TestProgramTable.BoardTestProgram.WifiTest ||
            board == TestProgramTable.BoardTestProgram.WifiCountryTest) ) {
    		// Example: for the NW-B model the 14 board entries, which include RS485Test, become
    		// 11.
    		continue;        	
        }
        
        this.objectLists.add(obj);
      }
      break;
    // An unknown type, such as the -1 from onBoardSelector, leaves the list empty.
    default:
      break;
    }

  }

  public ArrayList<TestProgramObject> getObjectLists() {
    // Returns the live list, not a copy.
    return objectLists;
  }
  
  public static void logd(String msg) {
    Logs.d(TAG, msg);
  }
}

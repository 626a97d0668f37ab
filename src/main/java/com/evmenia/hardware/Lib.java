/*
 * Wraps board GPIO and two sysfs ADC files behind index-based calls. Logical digital input,
 * digital output and LED numbers go through fixed pin tables to GPIO numbers, which are passed to
 * a GpioController created from the given Context. ADC values are read as text from the first line
 * of a sysfs file, and a separate GPIO pin selects between the two ADC ports. Serial transceiver
 * modes are set by driving two fixed pins to one of three level patterns. Every GPIO method is
 * synchronized on the instance, so calls from several threads reach the controller one at a time.
 */
package com.evmenia.hardware;

import android.content.Context;

import com.evmenia.tp08a53.Logs;
import com.gpio.lib.GpioController;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class Lib {
    private static final String TAG = "IEILib";
    
    private static final int GPIO_INPUT = 1;
    private static final int GPIO_OUTPUT = 0;

    public static final String FILEPATH_ADC0 = "/sys/devices/platform/twl4030_madc_hwmon/in0_input";
    public static final String FILEPATH_ADC1 = "/sys/devices/platform/twl4030_madc_hwmon/in2_input";
    
    /**
     * A level of 1 read back from this pin means ADC2 is selected; see getADC1_2Settings.
     */
    private static final int ADC1_2_SWITCH_PIN = 61;
    public static final int ENABLE_ADC1 = 0;
    public static final int ENABLE_ADC2 = 1;
            
    // we use Digital input as the index when we map to real pin numbers
    // map Digital Input index 0-3 to GPIO pin number
    private static final int[] mDiPins = {6, 7, 4, 5};
    /**
     * NUM_DIO bounds both the input and the output tables, which each hold four pins. The same
     * pins appear in a different order, so DI 0 reads pin 6 while DO 0 drives pin 4.
     */
    public static final int NUM_DIO = mDiPins.length;
    // map Digital Output index 0-3 to GPIO pin number
    private static final int[] mDoPins = {4, 5, 6, 7};
    // map LED index 0-2 to pin number in linux
    private static final int[] mLEDPins = {60, 61, 191};
    /**
     * Valid LED indexes run from 0 to NUM_LED - 1, that is 0 to 2.
     */
    public static final int NUM_LED = mLEDPins.length;
    
    private static String GPIO_SERVICE = "gpio";
    private GpioController mGpioController;
    //Serial mode mapping
    private static final int[] mRS232_485ModePins = {39, 46};
    /**
     * Mode numbers accepted by setSerialMode; the pin levels for each are set in the three switch
     * methods below.
     */
    public static final int MODE_RS232 = 0;
    public static final int MODE_RS422 = 1;
    public static final int MODE_RS485 = 2;
    
    public Lib (Context context) {
        mGpioController = new GpioController(context);
    }
    
    // reads FILEPATH_ADC0 when adc0 is true, otherwise FILEPATH_ADC1
    public int getADC (boolean adc0){
        String fstr = null;

        try {
            fstr = getAdcFile(adc0);
        } catch (Exception e) {
            Logs.e(TAG, "Failed to read ADC");
        }
        
        // An empty or missing reading gives 0, so a failed read cannot be told apart from a true
        // zero. A line such as "1234" parses to 1234; the line must hold a plain decimal integer.
        if (fstr != null && !fstr.isEmpty()) {
            return Integer.valueOf(fstr).intValue();
        } else {
            return 0;
        }
    }

    /**
     * Returns only the first line of the file, or null when opening or reading fails. Errors are
     * logged here.
     */
    private String getAdcFile(boolean adc0) {
        FileReader fileReader = null;
        BufferedReader in = null;
        String line = null;
        try {
            if (adc0) {
                fileReader = new FileReader(FILEPATH_ADC0);
            } else {
                fileReader = new FileReader(FILEPATH_ADC1);
            }
            in = new BufferedReader(fileReader);
            line = in.readLine();
        } catch (Exception e) {
            Logs.e(TAG, "Failed to read ADC", e);
        }

        // Runs after the read whether or not it failed, so the reader is closed on both paths; a
        // close failure leaves the line already read intact.
        try {
            if(null != in) {
                in.close();
            }

            if(null != fileReader) {
                fileReader.close();
            }
        } catch (IOException e) {
            //just catch it, nothing to do
        }

        return line;
    }
    
    public synchronized int getADC1_2Settings() {
        // Any level other than 1 counts as ADC1, so a level of 0 gives ENABLE_ADC1.
        return mGpioController.getGpioValue(ADC1_2_SWITCH_PIN) != 1 ? ENABLE_ADC1 : ENABLE_ADC2;
    }
    
    public synchronized void switchADC1_2(int enableAdcPort){
        // Only ENABLE_ADC2 drives the pin high; any other value, not just ENABLE_ADC1, drives it
        // low.
        if (enableAdcPort == ENABLE_ADC2) {
            mGpioController.setGpioValue(ADC1_2_SWITCH_PIN, 1);
        } else {
            mGpioController.setGpioValue(ADC1_2_SWITCH_PIN, 0);
        }
    }
    
    public synchronized void setLED(int ledNo, int on) {
        // Out-of-range indexes are ignored with no error. Any nonzero on value, such as 5, drives
        // the pin to 1.
        if (ledNo < 0 || ledNo > (NUM_LED - 1)) return;
        
        if (on ==0 ) {
            mGpioController.setGpioValue(mLEDPins[ledNo], 0);
        } else {
            mGpioController.setGpioValue(mLEDPins[ledNo], 1);
        }
    }
    
    public synchronized void setDO (int doNo, int value) {
        // Uses the same range rule as setLED, bounded by NUM_DIO. The index goes through mDoPins,
        // so doNo 2 drives pin 6.
        if (doNo < 0 || doNo > (NUM_DIO - 1)) return;
        
        if (value == 0) {
            mGpioController.setGpioValue(mDoPins[doNo], 0);
        } else {
            mGpioController.setGpioValue(mDoPins[doNo], 1);
        }
    }
    
    public synchronized int getDI (int diNo) {
        // Out-of-range indexes return 0, the same as a low input. diNo 2 reads pin 4.
        if (diNo < 0 || diNo > (NUM_DIO - 1)) return 0;
        return mGpioController.getGpioValue(mDiPins[diNo]);
    }
    
    public synchronized void setModed(int pin, int mode) {
        // Unlike the indexed calls, setModed, setDIO and getDIO take raw GPIO numbers with no
        // mapping or range check.
        mGpioController.setGpioMode(pin, mode);
    }
    
    public synchronized void setDIO(int pin, int value) {
        mGpioController.setGpioValue(pin, value);
    }
    
    public synchronized int getDIO (int pin) {
        return mGpioController.getGpioValue(pin);
    }
    
    public synchronized void switchToRS232Mode(){
        for (int i = 0; i < mRS232_485ModePins.length; i++) {
            // RS232 drives both mode pins, 39 and 46, high.
            mGpioController.setGpioValue(mRS232_485ModePins[i], 1);
        }
    }
    
    public synchronized void switchToRS485Mode(){
        for (int i = 0; i < mRS232_485ModePins.length; i++) {
            // RS485 drives both mode pins low.
            mGpioController.setGpioValue(mRS232_485ModePins[i], 0);
        }
    }
    
    public synchronized void switchToRS422Mode(){
        // RS422 uses the mixed pattern: pin 39 low and pin 46 high.
        mGpioController.setGpioValue(mRS232_485ModePins[0], 0);
        mGpioController.setGpioValue(mRS232_485ModePins[1], 1);
    }
    
    public void setSerialMode(int serialModeNo) {
        // Unknown mode numbers change nothing. This method is not synchronized itself, but each
        // switch method it calls is.
        if (serialModeNo == MODE_RS485) {
            switchToRS485Mode();
        } else if (serialModeNo == MODE_RS232) {
            switchToRS232Mode();
        } else if (serialModeNo == MODE_RS422) {
            switchToRS422Mode();
        }
                
    }
}

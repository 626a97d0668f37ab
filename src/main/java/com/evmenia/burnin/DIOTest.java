/*
 * Checks digital I/O wiring by driving each output pin low and then high and reading its paired
 * input pin, which must follow. Each pin's output and input sit at the same index of mDoPins and
 * mDiPins. Each step first waits up to 1.5 seconds on the semaphore. The round passes only if no
 * input failed in either pass.
 */
package com.evmenia.burnin;

import com.gpio.lib.GpioController;

public class DIOTest extends TestItem {

    private static final int TIME_TEST_EACH_PIN = 1500;
    // Please note that we define the input and output are a pair
    private static final int[] mDiPins = {24, 24};
    private static final int[] mDoPins = {119, 119};
    /**
     * Number of output/input pairs tested, two here.
     */
    private static final int TEST_DIO_PINS = mDiPins.length;

    private GpioController mGPIOMgr = null;

    /**
     * Reset in onStart, together with the high flag, so an earlier round's mismatch does not fail
     * this one.
     */
    private boolean isPullLowError = false;

    private boolean isPullHighError = false;

    private static final String TAG = "DIOTest";

    public DIOTest(String title, int timeout) {
        super(title, timeout);
    }

    @Override
    protected boolean onStart() {
        logd("onStart()");
        isPullLowError = false;
        isPullHighError = false;

        mGPIOMgr = new GpioController(mActivity);

        if (mGPIOMgr == null) {
            writeLogMessage("Couldn't instance TP08A53 GPIO.");
            return false;
        }
        return true;
    }

    @Override
    protected TestItem.TestResult onRunTest() {
        logd("onRunTest()");
        synchronized(mTestingSemaphore) {
            try {
                // Low pass: stops at the first input that does not read 0. The high pass still
                // runs afterwards.
                for (int i = 0; i < TEST_DIO_PINS; i++) {
                    mTestingSemaphore.wait(TIME_TEST_EACH_PIN);

                    logd("Set DO on and check DI, pull Low");
                    setDigitalOutput(i, 0);

                    if (getDigitalInput(i) != 0) {
                        mTestResult = TestResult.TEST_FAIL;
                        isPullLowError = true;
                        logd("Set DO on and check DI, pull Low error");
                        break;
                    }
                }

                for (int i = 0; i < TEST_DIO_PINS; i++) {
                    mTestingSemaphore.wait(TIME_TEST_EACH_PIN);
                    logd("Set DO on and check DI, pull High");
                    setDigitalOutput(i, 1);
                    // High pass: an input reading 0 after its output was driven to 1 fails the
                    // round.
                    if (getDigitalInput(i) == 0) {
                        mTestResult = TestResult.TEST_FAIL;
                        isPullHighError = true;
                        logd("Set DO on and check DI, pull High error*******");
                        break;
                    }
                }

                // If either pass failed, mTestResult keeps the TEST_FAIL set above.
                if(!isPullHighError && !isPullLowError)
                    mTestResult = TestItem.TestResult.TEST_PASS;

            } catch (InterruptedException e) {
                mTestResult = TestResult.TEST_FAIL;
            }
            logd("Leaving onRunTest");
            return mTestResult;
        }
    }

    /**
     * Ignores values other than 0 and 1, and indexes outside the pair tables.
     */
    private void setDigitalOutput(int pin, int set) {
        if ( ((set == 1) || (set == 0)) && (pin >= 0 && pin < TEST_DIO_PINS) ) {
            //set pin to output mode
            logd("setDigitalOutput = " + pin);
            mGPIOMgr.setGpioMode(mDoPins[pin], 0);
            //set value
            mGPIOMgr.setGpioValue(mDoPins[pin], set);
            logd("Set DO[" + mDoPins[pin] + "]= " + set);
        }
    }

    /**
     * Returns -1 without touching the hardware for an index outside the pair tables.
     */
    private int getDigitalInput(int pin) {
        int ret = -1;
        if (pin >= 0 && pin < TEST_DIO_PINS) {
            //set pin to input mode
            mGPIOMgr.setGpioMode(mDiPins[pin], 1);
            //get value
            ret = mGPIOMgr.getGpioValue(mDiPins[pin]);
            logd("***Get DI[" + mDiPins[pin] + "]= " + ret);
        }
        return ret;
    }
}

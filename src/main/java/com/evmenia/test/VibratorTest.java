/*
 * Runs a short vibration pattern on each resume, on a background AsyncTask, and reports the
 * outcome. The task's result string is shown as a toast and decides the verdict. Only a completed
 * vibration leads to queryTestResult. A missing vibrator or a runtime failure ends the test
 * through onCancel.
 */
package com.evmenia.test;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.evmenia.tp08a53.R;

public class VibratorTest extends TestActivity {
    private static final String TAG = "VibratorTest";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    /**
     * Builds a new TestTask for each call, because an AsyncTask instance can be executed only
     * once.
     */
    protected boolean startTest() {
        String status = getString(R.string.check_Vibrate);
        (new TestTask()).execute(status);

        return true;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
        // Runs on every resume, so coming back to this activity vibrates the device again.
        startTest();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class TestTask extends AsyncTask<String, Integer, String> {
        private static final String TAG = "VibratorTestTask";
        Vibrator vib;

        @Override
        protected String doInBackground(String... v) {
            String result = null;

            try {
                vib = (Vibrator) VibratorTest.this.getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null && vib.hasVibrator()) {
                    // With repeat index -1 the pattern plays once: wait 500 ms, vibrate 300 ms,
                    // wait 500 ms, vibrate 300 ms, 1.6 s in all.
                    long[] pattern = { 500, 300, 500, 300 }; // OFF/ON/OFF/ON...
                    vib.vibrate(pattern, -1);
                    result = "Vibration Done";
                } else {
                    result = "No Vibrator";
                }
            } catch (RuntimeException e) {
                // Stops any vibration already started before the result is replaced with the
                // failure string.
                if (vib != null) {
                    vib.cancel();
                }
                Log.e(TAG, "Failed to run test", e);
                result = VibratorTest.this.getResources()
                        .getString(R.string.str_testfail);
            }
            return result;

        }

        @Override
        protected void onPostExecute(String result) {
            Toast.makeText(VibratorTest.this, result, Toast.LENGTH_SHORT)
                    .show();
            // The match is on exact text, so the success literal in doInBackground and this check
            // must change together.
            if (result.equals("Vibration Done")) {
                VibratorTest.this.queryTestResult();
            } else { // No vibrator or the test failed
                VibratorTest.this.onCancel();
            }
        }
    }
}

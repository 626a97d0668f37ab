package com.evmenia.tp08a53;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsVersionAndItsTwoButtons() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("V1.0", activity.getTitle().toString());
        assertEquals("MES", ((Button) activity.findViewById(R.id.mes_button)).getText().toString());
        assertEquals("Test", ((Button) activity.findViewById(R.id.test_button)).getText().toString());
    }
}

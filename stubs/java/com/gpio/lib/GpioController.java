/*
 * Stand-in for the vendor GPIO library of the tablet, which can't be had. It works on Linux GPIO
 * sysfs files gpio<N>/direction and gpio<N>/value under /sys/class/gpio, or under the folder that
 * the system property "gpio.sysfs" names (a run may wire two pins with a symlink between their
 * value files).
 */
package com.gpio.lib;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

public class GpioController {
    private final File mBase;

    public GpioController(Context context) {
        mBase = new File(System.getProperty("gpio.sysfs", "/sys/class/gpio"));
    }

    /**
     * 0 or 1, or -1 when the pin can't be read.
     */
    public int getGpioValue(int pin) {
        try {
            String value = new String(Files.readAllBytes(new File(pinFolder(pin), "value").toPath()));
            return Integer.parseInt(value.trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    public void setGpioValue(int pin, int value) {
        write(new File(pinFolder(pin), "value"), value != 0 ? "1" : "0");
    }

    /**
     * mode 0 is output, 1 input.
     */
    public void setGpioMode(int pin, int mode) {
        write(new File(pinFolder(pin), "direction"), mode == 0 ? "out" : "in");
    }

    private File pinFolder(int pin) {
        File folder = new File(mBase, "gpio" + pin);
        if (!folder.exists()) {
            // sysfs makes the folder on export; a plain folder gets it made here
            write(new File(mBase, "export"), String.valueOf(pin));
            folder.mkdirs();
        }
        return folder;
    }

    private static void write(File file, String text) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        } catch (IOException e) {
            // the pin is not there: nothing to drive
        }
    }
}

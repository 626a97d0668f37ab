/*
 * Lists the burn-in items in display order, each with a name and a timeout in milliseconds. For
 * example, 2*60000 gives 120000 ms for Wi-Fi and Bluetooth.
 */
package com.evmenia.burnin.manager;

import com.evmenia.burnin.BluetoothTest;
import com.evmenia.burnin.DIOTest;
import com.evmenia.burnin.MediaTest;
import com.evmenia.burnin.MemoryTest;
import com.evmenia.burnin.R485PortTest;
import com.evmenia.burnin.TestItem;
import com.evmenia.burnin.WifiTest;

public class BurnInTable {

	/**
	 * An instance field, so each BurnInTable builds its own item objects.
	 */
	public TestItem[] TEST_ITEM = 
	{
			new MediaTest("Media", 30000),
			new MemoryTest("Internal Storage", 20000, 4),
			new MemoryTest("USB Disk", 15000, 2),
			new WifiTest("WiFi Access Point Discovery", 2*60000),
			new BluetoothTest("Bluetooth Devices Discovery", 2*60000),
			new R485PortTest("R485 Port Test", 30000),
			new DIOTest("DIO", 20000),
	};
}

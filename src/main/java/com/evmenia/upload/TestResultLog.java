/*
 * Turns test results into a plain-text log and an overall PASS or FAIL. It takes one of two
 * sources: the row maps from the test list (a title and an icon resource id), or a MyTestManager
 * for burn-in runs. The constructor decides which methods work. The list methods need the list
 * constructor and the burn-in methods need the manager, or they throw NullPointerException. Both
 * logs share one layout: app version, Wi-Fi and Bluetooth addresses, a tab-aligned table of items,
 * and a line with the upload time.
 */
package com.evmenia.upload;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.SparseArray;

import com.evmenia.burnin.MyTestManager;
import com.evmenia.burnin.TestItem;
import com.evmenia.burnin.manager.TestObject;
import com.evmenia.tp08a53.Constants;
import com.evmenia.tp08a53.Logs;
import com.evmenia.tp08a53.R;

import java.util.List;
import java.util.Map;

public class TestResultLog {
    private static final String TAG = TestResultLog.class.getSimpleName();

    private Activity mActivity = null;
    private List<Map<String, Object>> mTestLists = null;
    private MyTestManager mMyTestManager = null;

    public TestResultLog(Activity ac) {
        mActivity = ac;
    }
    
    public TestResultLog(Activity ac, List<Map<String, Object>> tl) {
        this(ac);
        mTestLists = tl;
    }
    
    public TestResultLog(Activity ac, MyTestManager manager) {
        this(ac);
        mMyTestManager = manager;
    }
    
    /**
     * Returns FAIL as soon as any row carries circle_fail. Unknown rows (circle_normal) do not
     * count, and an empty list gives PASS.
     */
    public String getTestResult() {
        String mTestResult = "PASS";
        int size = mTestLists.size();
        for (int i = 0; i < size; i++) {
            // The icon is stored as an Integer, so toString then valueOf gives back the drawable
            // id that addItem stored.
            int resid = Integer.valueOf(mTestLists.get(i).get(Constants.KEY_ICON).toString());
            if (resid == R.drawable.circle_fail) {
                mTestResult = "FAIL";
                break;
            }
        }
        return mTestResult;
    }
    
    public String getTestResultLog(String upload_time) {
        StringBuilder mTestLog = new StringBuilder();
        int versionCode = getVersionCode();
        String versionName = getVersionName();
        WifiManager wm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // With no connection info, the log line prints "null" through string concatenation.
        String wifiAddress = wifiInfo == null ? null : wifiInfo.getMacAddress();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The address is read only while Bluetooth is on. Otherwise the line reads "null".
        String bleAddress = mBluetoothAdapter.isEnabled() ? mBluetoothAdapter.getAddress() : null;
        
        mTestLog.append("Program Version\n");
        mTestLog.append("\tVersion Code : " + versionCode + "\n");
        mTestLog.append("\tVersion Name : " + versionName + "\n");
        mTestLog.append("\n\n");
        
        mTestLog.append("WIFI MAC address : " + wifiAddress + "\n");
        mTestLog.append("Bluetooth address : " + bleAddress + "\n");
        mTestLog.append("\n\n");
        
        mTestLog.append("Test Item\t\t\tTest Result\n");
        
        String title;
        String result;
        int resid;
        String tab;
        int size = mTestLists.size();
        for (int i = 0; i < size; i++) {
            title = (String) mTestLists.get(i).get(Constants.KEY_TITLE);
            resid = Integer.valueOf(mTestLists.get(i).get(Constants.KEY_ICON).toString());
            // Maps the icon back to text. circle_normal gives N/A, circle_pass gives PASS, and any
            // other id gives FAIL, the same rule getTestResult uses.
            if (resid == R.drawable.circle_normal) {
                result = "N/A";
            } else if (resid == R.drawable.circle_pass) {
                result = "PASS";
            } else {
                result = "FAIL";
            }
            // Pads titles so results line up in columns. Up to 5 chars get 5 tabs, 6 to 9 get 4,
            // 10 to 13 get 3, and longer titles get 2. For example, "Camera" (6 chars) gets 4
            // tabs.
            if (title.length() <= 5) {
                tab = "\t\t\t\t\t";
            } else if (title.length() > 5 && title.length() <= 9) {
                tab = "\t\t\t\t";
            } else if (title.length() > 9 && title.length() <= 13) {
                tab = "\t\t\t";
            } else {
                tab = "\t\t";
            }
            mTestLog.append("  " + title + tab + result + "\n");
        }
        mTestLog.append("\n\n");
        // upload_time is the caller's timestamp string, shown as is.
        mTestLog.append("Remark : Time Format <" + upload_time + ">\n\n");
        return mTestLog.toString();
    }
    
    
    /**
     * A burn-in item fails when its fail count exceeds 1% of the runs plus 3, or exceeds 0 when
     * that allowance covers every run (the rule of MyTestManager.showTestResult). Both burn-in
     * methods take it from here, so the per-item lines and the PASS/FAIL in the file name agree.
     */
    private int getBurnInFailTolerant() {
        int mTestCounter = mMyTestManager.getRunCounter();
        // The tolerance is round(runs * 1%) + 3. For example, 1000 runs gives 10 + 3 = 13, and
        // 3 runs or fewer give 0.
        int failTolerant = Math.round(mTestCounter * 0.01f) + 3;
        if (failTolerant >= mTestCounter) {
            failTolerant = 0;
        }
        return failTolerant;
    }

    /**
     * Returns FAIL at the first selected item whose fail count is over the tolerance. No items
     * gives PASS. For example, 1000 runs give a tolerance of 13, so 14 failures on one item fail
     * the run.
     */
    public String getBurnInResult() {
        String mTestResult = "PASS";
        int failTolerant = getBurnInFailTolerant();
        SparseArray<TestObject> lists = mMyTestManager.getSelectedList();
        int size = lists.size();
        for (int i = 0; i < size; i++) {
            // SparseArray keeps its keys in ascending order, so valueAt walks the items in key
            // order, the same order the log uses.
            TestObject object = lists.valueAt(i);
            int failCount = object.getTestItem().getFailCounter();
            Logs.d(TAG, object.getTestItem().getTestName() + ", failed : " + failCount
                    + ", tolerant : " + failTolerant);
            if (failCount > failTolerant) {
                mTestResult = "FAIL";
                break;
            }
        }
        return mTestResult;
    }
    
    /**
     * Same layout as the test program log. Each item gets PASS or FAIL by the same tolerance as
     * getBurnInResult, with no N/A state.
     */
    public String getBurnInResultLog(String upload_time) {
        int versionCode = getVersionCode();
        String versionName = getVersionName();
        WifiManager wm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        String wifiAddress = wifiInfo == null ? null : wifiInfo.getMacAddress();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String bleAddress = mBluetoothAdapter.isEnabled() ? mBluetoothAdapter.getAddress() : null;
        
        StringBuilder mTestLog = new StringBuilder();
        mTestLog.append("Program Version\n");
        mTestLog.append("\tVersion Code : " + versionCode + "\n");
        mTestLog.append("\tVersion Name : " + versionName + "\n");
        mTestLog.append("\n\n");
        
        mTestLog.append("WIFI MAC address : " + wifiAddress + "\n");
        mTestLog.append("Bluetooth address : " + bleAddress + "\n");
        mTestLog.append("\n\n");
        
        mTestLog.append("Test Item\t\t\tTest Result\n");
        
        String title;
        String result;
        String tab;
        // The tolerance is computed once, so every row is judged against the same run count.
        int failTolerant = getBurnInFailTolerant();
        SparseArray<TestObject> lists = mMyTestManager.getSelectedList();
        int size = lists.size();
        for (int i = 0; i < size; i++) {
            TestObject object = lists.valueAt(i);
            TestItem ti = object.getTestItem();
            title = ti.getTestName();
            int failCount = object.getTestItem().getFailCounter();
            result = failCount > failTolerant ? "FAIL" : "PASS";
            if (title.length() <= 5) {
                tab = "\t\t\t\t\t";
            } else if (title.length() > 5 && title.length() <= 9) {
                tab = "\t\t\t\t";
            } else if (title.length() > 9 && title.length() <= 13) {
                tab = "\t\t\t";
            } else {
                tab = "\t\t";
            }
            mTestLog.append("  " + title + tab + result + "\n");
        }
        mTestLog.append("\n\n");
        mTestLog.append("Remark : Time Format <" + upload_time + ">" + "\n\n");
        return mTestLog.toString();
    }
    
    
    public String getVersionName() {
        // Stays null if the package lookup fails, and the header then prints "null".
        String name = null;
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Version name not available");
        }
        return name;
    }
    
    public int getVersionCode() {
        // -1 marks a version code that could not be read, and it shows in the header as is.
        int code = -1;
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Version code not available");
        }
        return code;
    }
}

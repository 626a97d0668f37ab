/*
 * Routes NFC tag intents to the given BurnInActivity while dispatch is on. enableNfcDispatch
 * builds a PendingIntent that relaunches the same activity class with SINGLE_TOP, so a tag arrives
 * as a new intent to the existing instance. It matches NDEF of any MIME type, plain tag discovery
 * and one tech list. disableNfcDispatch turns dispatch off. Both ignore a null adapter, and both
 * log an IllegalStateException, which NfcAdapter raises when the activity is not in the
 * foreground, instead of passing it on.
 */
package com.evmenia.burnin.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import com.evmenia.tp08a53.Logs;

public class NFCDispatch {
	
	 private static final String TAG = NFCDispatch.class.getSimpleName();
	
	 private BurnInActivity mActivity;

	 public NFCDispatch(BurnInActivity activity) {
		 mActivity = activity;
	 }
	
	public void enableNfcDispatch(NfcAdapter mAdapter) 
	{
		 Logs.d(TAG, "enableNfcDispatch NfcAdapter : " + mAdapter);
		 if (mAdapter != null)
		 {
			 PendingIntent mPendingIntent = 
					 PendingIntent.getActivity(mActivity, 0, new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			
			 IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			 try {
				ndef.addDataType("*/*");    /* Handles all MIME based dispatches.
			                                   You should specify only the ones that you need. */
			 } catch (IntentFilter.MalformedMimeTypeException e) {
			        throw new RuntimeException("fail", e);
			 }
			 IntentFilter ntag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
			 IntentFilter[] mFilters = new IntentFilter[] {ndef, ntag};
			
			 // Each inner array is an AND list. With only one inner array, a tag matches only if
			 // it supports all four techs.
			 String[][] mTechLists = new String[][] {new String[] { NfcV.class.getName(), 
					                                                       NfcF.class.getName(),
					                                                       NfcA.class.getName(),
					                                                       NfcB.class.getName()} };
			 try 
			 {
				 mAdapter.enableForegroundDispatch(mActivity, mPendingIntent, mFilters, mTechLists);
			 } catch (IllegalStateException e) {
				 Logs.w(TAG, "IllegalStateException nfc enable dispatch : " + e.getMessage());
			 }
		 }
	 }

	 public void disableNfcDispatch(NfcAdapter mAdapter) {
		 Logs.d(TAG, "disableNfcDispatch NfcAdapter : " + mAdapter);
		 if (mAdapter != null) {
			 try {
				 mAdapter.disableForegroundDispatch(mActivity);
			 } catch (IllegalStateException e) {
				 Logs.w(TAG, "IllegalStateException nfc disable dispatch : " + e.getMessage());
			 }
		 }
	 }
	 
}

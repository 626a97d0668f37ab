/*
 * Holds one row's name, its TestItem and whether it is selected. The fields are package-private,
 * so classes in this package set them directly.
 */
package com.evmenia.burnin.manager;

import com.evmenia.burnin.TestItem;

public class TestObject {
	String    mTestName   = null;
	TestItem  mTestItem   = null;   
	boolean   isItemSelected = false;
	
	public void setItemSelected(boolean isItemSelected)
	{
		this.isItemSelected = isItemSelected;	
	}
	
	public boolean getItemSeleted()
	{
		return isItemSelected;
	}
	
	public TestItem getTestItem()
	{
		return mTestItem;
	}
	
	public String getTestName()
	{
		return mTestName;
	}
}

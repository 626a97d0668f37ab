/*
 * Shows a SparseArray of TestObject as non-clickable rows with a name, status and result. Status
 * text is blue for final pass, red for final fail and gray otherwise, and the row background shows
 * selection. Rows are read by index with valueAt, so they follow the array's ascending key order.
 * The row count is taken once at construction, so the array should not change size while this
 * adapter is in use.
 */
package com.evmenia.burnin.manager;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evmenia.burnin.TestItem;
import com.evmenia.tp08a53.R;

public class TestListAdapter extends BaseAdapter {
	private BurnInActivity mActivity;
	private SparseArray<TestObject> mTestLists;
	private int mLength;

	private LayoutInflater mInflater;

	class ViewHolder { 
		TextView mTestName;
		TextView mTestState;
		TextView mTestResult;
	} 

	public TestListAdapter(BurnInActivity activity, SparseArray<TestObject> testLists) {
		mActivity  = activity;
		mTestLists = testLists;
		// Fixed here and never updated afterwards.
		mLength = testLists.size();

		mInflater = mActivity.getLayoutInflater();
	}

	@Override
	public boolean isEnabled(int position) {
		// false for every row, so the list treats no row as clickable or selectable.
		return false;
	}

	@Override
	public int getCount() {
		return mLength;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, autoboxed to Integer, not the TestObject.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A new row inflates once and caches its views in a ViewHolder tag. A recycled row reuses
		// them.
		if (convertView == null ) {
			convertView = mInflater.inflate(R.layout.test_state_view, parent, false);
			holder = new ViewHolder();				

			holder.mTestName    = (TextView) convertView.findViewById(R.id.test_name);
			holder.mTestState   = (TextView) convertView.findViewById(R.id.test_state);
			holder.mTestResult  = (TextView) convertView.findViewById(R.id.test_result);

			convertView.setTag(holder);	
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		TestObject object  = mTestLists.valueAt(position);
		TestItem ti        = object.mTestItem;
		String   name      = object.mTestName;
		String   status    = ti.getTestStatus().getStatus();
		String   result    = ti.getTestResult().getResult();
		String   progress  = ti.getTestProgress(ti.getPassCounter(), ti.getFailCounter());
		boolean  isSelected = object.isItemSelected;

		holder.mTestName.setText(name);	
		holder.mTestState.setText(status);
		if (ti.getTestStatus() == TestItem.TestStatus.STATUS_FINAL_PASS) {
			setTextView(holder.mTestState, R.color.solid_blue);				
		} else if (ti.getTestStatus() == TestItem.TestStatus.STATUS_FINAL_FAIL) {
			setTextView(holder.mTestState, R.color.solid_red);				
		} else {
			setTextView(holder.mTestState, R.color.solid_gray);
		}

		// An empty result hides the view. INVISIBLE keeps its space, so row height stays the same.
		if (result.equals("")) {
			holder.mTestResult.setVisibility(View.INVISIBLE);
		} else {
			holder.mTestResult.setVisibility(View.VISIBLE);
			holder.mTestResult.setText(result + "-" + progress);
		}

		if (isSelected) {			
			convertView.setBackgroundColor(mActivity.getMyColor(R.color.light_blue));
		} else {			
			convertView.setBackgroundColor(mActivity.getMyColor(R.color.light_grey));		
		}

		return convertView;
	}

	private void setTextView(TextView tv, int color) {
		// Context.getColor(int) needs API level 23.
		tv.setTextColor(mActivity.getColor(color));
	}
}

/*
 * Lets the user type a truck license and opens TruckListActivity to list its visits. onCreate
 * takes the operator and complex ids from the starting intent, forces the license field to
 * capitals and keeps the search button disabled until the field holds non-blank text.
 * startTruckDetailsActivity then passes the license and both ids on under this class's EXTRA keys,
 * which TruckListActivity reads back.
 */
package org.ralratix.tpt.spotlightdev;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TruckQueryActivity extends ActionBarActivity {

	public static final String EXTRA_LICENSE_NUMBER = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_LICENSE_NUMBER";
	public static final String EXTRA_OPERATOR_ID = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_OPERATOR_ID";
	public static final String EXTRA_COMPLEX_ID = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_COMPLEX_ID";

	/**
	 * All three start null; the "= null" applies only to complexId, and the other two get the
	 * default.
	 */
	private String licenseNumber, operatorId, complexId = null;

	private EditText licenseField = null;

	private Button truckDetailsBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_truck_query);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);
		View actionBar_Layout = mInflater.inflate(R.layout.custom_actionbar,
				null);
		TextView titleText = (TextView) actionBar_Layout
				.findViewById(R.id.title_text);
		titleText.setText("Truck Visits");
		actionBar.setCustomView(actionBar_Layout);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);
		Toolbar parent = (Toolbar) actionBar_Layout.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		
		Intent intent = getIntent();
		// Read under MainActivity's key strings, not this class's constants. Missing extras give
		// null and are passed on as null.
		operatorId = intent.getStringExtra("org.ralratix.tpt_rest.MainActivity.EXTRA_OPERATOR_ID");
		complexId = intent.getStringExtra("org.ralratix.tpt_rest.MainActivity.EXTRA_COMPLEX_ID");
		
		licenseField = (EditText) findViewById(R.id.truckLicenseField);
		InputFilter[] filterArray = new InputFilter[1];
		// AllCaps uppercases text as it is entered, so "ab12" becomes "AB12".
		filterArray[0] = new InputFilter.AllCaps();
		licenseField.setFilters(filterArray);
		licenseField.setGravity(Gravity.CENTER_HORIZONTAL);
		truckDetailsBtn = (Button) findViewById(R.id.truckdetailsbutton);
		// Disabled at first, because the field starts empty.
		truckDetailsBtn.setEnabled(false);
		truckDetailsBtn.setTextColor(Color.WHITE);

		licenseField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the field, not s. Whitespace-only input such as "  " trims to "" and keeps
				// the button disabled.
				String licenseText = licenseField.getText().toString().trim();
				if (licenseText.equals("")) {
					truckDetailsBtn.setEnabled(false);
				} else {
					truckDetailsBtn.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void startTruckDetailsActivity(View view) {

		// The text is sent untrimmed, so leading or trailing spaces reach the query.
		licenseNumber = licenseField.getText().toString();
		Intent intent = new Intent(this, TruckListActivity.class);
		intent.putExtra(EXTRA_LICENSE_NUMBER, licenseNumber);
		intent.putExtra(EXTRA_OPERATOR_ID, operatorId);
		intent.putExtra(EXTRA_COMPLEX_ID, complexId);
		startActivity(intent);
	}
}

/*
 * Runs a container lookup screen. The user types a container number, picks a query option, and
 * chooses either all facilities or one, then the screen starts ContainerListActivity with those
 * choices as intent extras. Query options and facility lists come from an HTTPS gateway:
 * HttpAsyncTask calls GET on a worker thread, and GET trusts one embedded certificate, sends Basic
 * auth and hands the body to convertInputStreamToString. That method unescapes the page, cuts the
 * JSON out of a table cell and fills either the facilities or the options list, caching each in
 * Provider statics. Which list it fills depends on the facilitiesQuery flag, which only
 * populateSpinner sets.
 */
package org.ralratix.tpt.spotlightdev;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContainerQueryActivity extends ActionBarActivity  {
	/**
	 * Keys for the extras put on the ContainerListActivity intent. Only their string values act as
	 * keys; the class names inside them are never resolved.
	 */
	public final static String EXTRA_QUERY_TYPE = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_QUERY_TYPE";
	public final static String EXTRA_CONTAINER_NUMBER = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_CONTAINER_NUMBER";
	public static final String EXTRA_FACILITY_ID = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_FACILITY_ID";
	public static final String EXTRA_COMPLEX_ID = "org.ralratix.tpt_rest.ContainerQueryActivity.EXTRA_COMPLEX_ID";
	public final static String EXTRA_SELECTED_OPTION = "org.ralratix.tpt_rest.ContainerQueryActivity.EXTRA_SELECTED_OPTION";
	public static final String EXTRA_OPERATOR_ID = "org.ralratix.tpt_rest.VesselQueryActivity.OPERATOR_ID";
	Spinner facilitiesSpinner;
	RadioButton allFacilitiesButton;
	RadioButton singleFacilityButton;
	RadioGroup btnGroup;
	EditText containerNumTextField;
	/**
	 * Parsed facility rows. They are filled from a facilities response or taken from
	 * Provider.FACILITY_LIST, and startContainerListActivity searches them by description.
	 */
	ArrayList<Facility> facilities = new ArrayList<Facility>();
	String containerNumber;
	/**
	 * Backs the facilities adapter. It starts with one empty entry so the disabled spinner shows a
	 * blank row.
	 */
	ArrayList<String> facilityNames = new ArrayList<String>();
	ArrayList<String> dummyList;
	ArrayAdapter<String> dummyAdapter;
	String selectedFacility;
	ArrayAdapter<String> adapter;
	String macAddress;
	/**
	 * Both positions start at 0, so a first selection at position 0 hits the early return in the
	 * matching listener.
	 */
	private int mLastSpinnerPosition;
	private int mLastOptionPosition;
	private Button truckDetailsBtn;
	private String operatorId;
	private String complexId;
	/**
	 * Parameter values kept parallel to optionsList by index. Each is the first field of the row
	 * whose description sits at the same index.
	 */
	ArrayList<String> optionParamList = new ArrayList<String>();
	String selectedOption;
	ArrayList<String> optionsList = new ArrayList<String>();
	ArrayAdapter<String> optionsAdapter = null;
	Spinner optionsSpinner;
	/**
	 * Stays empty until populateSpinner sets it to "facilitiesQuery". convertInputStreamToString
	 * checks it to decide whether a response holds facilities or query options.
	 */
	String facilitiesQuery = "";
	/**
	 * Column index of "Option Description" in the latest options response. Each row's description
	 * is read from its field array at this index.
	 */
	private int optionDescriptionLocationInArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_query);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.custom_actionbar, null);
		TextView titletv = (TextView) v.findViewById(R.id.title_text);
		titletv.setText("Track and Trace");
		actionBar.setCustomView(v);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(false);

		// The custom view's parent is the support Toolbar. Zeroing its content insets lets the
		// custom title use the full width.
		Toolbar parent = (Toolbar) v.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		// get mobile phone mac address
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		macAddress = info.getMacAddress();

		// get user and complex id
		Intent intent = getIntent();
		// These extras are read under MainActivity-prefixed keys, not this class's constants, so
		// the sender must use exactly these strings.
		operatorId = intent.getStringExtra("org.ralratix.tpt_rest.MainActivity.EXTRA_OPERATOR_ID");
		complexId = intent.getStringExtra("org.ralratix.tpt_rest.MainActivity.EXTRA_COMPLEX_ID");

		// assign ui variables to controls
		btnGroup = (RadioGroup) findViewById(R.id.radiogroup);
		allFacilitiesButton = (RadioButton) findViewById(R.id.all_facilities_radio_btn);
		singleFacilityButton = (RadioButton) findViewById(R.id.single_facility_radio_btn);
		containerNumTextField = (EditText) findViewById(R.id.editText);
		// The AllCaps filter upper-cases letters as they are typed, so the container number is
		// always sent in capitals.
		containerNumTextField
				.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		containerNumTextField.setGravity(Gravity.CENTER_HORIZONTAL);

		// facilities spinner setup
		facilityNames.add("");
		// Drop-down rows are centred by overriding getDropDownView. The cast assumes each row view
		// is a TextView.
		adapter = new ArrayAdapter<String>(this, R.layout.spinner, facilityNames) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v).setGravity(Gravity.CENTER);

				return v;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		facilitiesSpinner = (Spinner) findViewById(R.id.spinner2);
		facilitiesSpinner.setAdapter(adapter);

		// All facilities is the default choice, so the facility spinner starts disabled until
		// populateSpinner enables it.
		btnGroup.check(R.id.all_facilities_radio_btn);
		facilitiesSpinner.setEnabled(false);

		// truck details button setup
		truckDetailsBtn = (Button) findViewById(R.id.truckdetailsbutton);
		// The button stays disabled until the text watcher or the option listener sees a non-blank
		// number.
		truckDetailsBtn.setEnabled(false);
		truckDetailsBtn.setTextColor(Color.WHITE);
		
		// Reuses options cached in Provider by an earlier fetch. The fields then refer to the same
		// list objects, so later additions appear in both.
		if (Provider.QUERY_OPTIONS_LIST != null) {
			optionsList = Provider.QUERY_OPTIONS_LIST;
			optionParamList = Provider.PARAM_LIST;
		}
		
		optionsAdapter = new ArrayAdapter<String>(this, R.layout.spinner, optionsList) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				((TextView) v).setGravity(Gravity.CENTER);

				return v;
			}
		};
		optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		optionsSpinner = (Spinner) findViewById(R.id.queryOptionSpinner);
		optionsSpinner.setAdapter(optionsAdapter);
		
		facilitiesSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// getChildAt(0) is the view showing the current selection and is restyled
						// white on every selection. The null check covers the case where no child
						// is laid out yet.
						TextView textView = (TextView) parent
								.getChildAt(0);
						if (textView != null) {
							textView.setTextColor(Color.WHITE);
							textView.setTextSize(19);
						}
						if (mLastSpinnerPosition == pos)
							return;

						mLastSpinnerPosition = pos;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		
		containerNumTextField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables the button whenever the trimmed text is non-blank, whatever position the
				// option spinner is at.
				if (containerNumTextField.getText().toString().trim().equals("")) {
					truckDetailsBtn.setEnabled(false);
				} else {
					truckDetailsBtn.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		optionsSpinner
			.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View view, int pos, long id) {
					// Reselecting the option last chosen returns early.
					if (mLastOptionPosition == pos)
						return;
					mLastOptionPosition = pos;

					// Position 0 disables the button. Any other position enables it only when the
					// number field has non-blank text, and only then is selectedOption updated.
					if (pos == 0) {
						truckDetailsBtn.setEnabled(false); 
					} else if (!containerNumTextField.getText().toString().trim().equals("")) {
						truckDetailsBtn.setEnabled(true);
						selectedOption = optionsList.get(pos);
						// Drops the first seven characters of the option text. For example,
						// "ABCDEFGHIJ" becomes "HIJ", and an entry shorter than seven characters
						// throws.
						selectedOption = selectedOption.substring(7, selectedOption.length());
					} else {
						truckDetailsBtn.setEnabled(false);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		
		// fetch query options if not cached
		if (Provider.QUERY_OPTIONS_LIST == null) {
			// This fetch runs only when no options are cached. Because facilitiesQuery is still
			// empty here, the response is parsed as query options. The request id is the Wi-Fi MAC
			// address supplied by Provider.
			String queryOptionsURL = "https://mobile-gateway.example:"
					+ getString(R.string.port_number) + "/invoke/TPT_MobileApps.services/QRequest?" + "inSenderId="
					+ getString(R.string.senderid) + "&inReceiverId=TPT&" + "inMessageType=MOBI_WM_QUERY&" + "inRequestId="
					+ Provider.getWifiMacAddress() + "&inRequestName=GET_TNT_QUERYOPTIONS";
			new HttpAsyncTask().execute(queryOptionsURL);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed and does nothing.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on the AsyncTask's worker thread and returns the JSON text produced by
	 * convertInputStreamToString. On any exception, including a parse failure rethrown as
	 * IOException, it returns an empty string and posts a "Connection Error" dialog whose OK
	 * button closes the activity.
	 */
	public String GET(String urlString) {
		InputStream inputStream = null;
		String result = "";

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			// PEM text of the only certificate the connection will trust. It is parsed into an
			// X.509 certificate below.
			String cert = "-----BEGIN CERTIFICATE-----\n" +
					"MIIFVjCCBD6gAwIBAgIQHpjh0PixzagAAAAAUNlr0TANBgkqhkiG9w0BAQsFADCB\n" +
					"ujELMAkGA1UEBhMCVVMxFjAUBgNVBAoTDUVudHJ1c3QsIEluYy4xKDAmBgNVBAsT\n" +
					"H1NlZSB3d3cuZW50cnVzdC5uZXQvbGVnYWwtdGVybXMxOTA3BgNVBAsTMChjKSAy\n" +
					"MDEyIEVudHJ1c3QsIEluYy4gLSBmb3IgYXV0aG9yaXplZCB1c2Ugb25seTEuMCwG\n" +
					"A1UEAxMlRW50cnVzdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEwxSzAeFw0x\n" +
					"NjA4MzEwNzM5MjdaFw0xNzA4MDgwODA5MjZaMHQxCzAJBgNVBAYTAlpBMRAwDgYD\n" +
					"VQQIEwdHYXV0ZW5nMRUwEwYDVQQHEwxKb2hhbm5lc2J1cmcxHTAbBgNVBAoTFFRy\n" +
					"YW5zbmV0IFNPQyBMaW1pdGVkMR0wGwYDVQQDExRtb2JpYXBwLnRyYW5zbmV0Lm5l\n" +
					"dDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKthWRPRinKFecUFnHF/\n" +
					"/WGGHqWthxKQ4JYhE/jhCmAud6E3BC6u2b6qoBiQYXFk8eX0OdmusrngTAlTI+o0\n" +
					"VZO9j3we/pmdcDwOgdWfh7OdbgstXlIA3mgZKTXgh2AgmTSW8JijppaPPgTybsgf\n" +
					"U2HOlxmAVDsjcXbhxgfhOAzI2xQEZqBixqFfaD9PYQHJKP9exrVyY5WYxOgw9IYG\n" +
					"TE3KNlntJbtR1fX2j3ife2YZPnkeXdKsW+UQmq+e2e5srar0XHD47XQl20vmRJDo\n" +
					"ZqVxKhRYTTFPnBCe793lROhfWvY5G3dB5X6XIZ17/8musOWRe5IqgN5boGNzE/rz\n" +
					"p2UCAwEAAaOCAZswggGXMA4GA1UdDwEB/wQEAwIFoDATBgNVHSUEDDAKBggrBgEF\n" +
					"BQcDATAzBgNVHR8ELDAqMCigJqAkhiJodHRwOi8vY3JsLmVudHJ1c3QubmV0L2xl\n" +
					"dmVsMWsuY3JsMEsGA1UdIAREMEIwNgYKYIZIAYb6bAoBBTAoMCYGCCsGAQUFBwIB\n" +
					"FhpodHRwOi8vd3d3LmVudHJ1c3QubmV0L3JwYTAIBgZngQwBAgIwaAYIKwYBBQUH\n" +
					"AQEEXDBaMCMGCCsGAQUFBzABhhdodHRwOi8vb2NzcC5lbnRydXN0Lm5ldDAzBggr\n" +
					"BgEFBQcwAoYnaHR0cDovL2FpYS5lbnRydXN0Lm5ldC9sMWstY2hhaW4yNTYuY2Vy\n" +
					"MDkGA1UdEQQyMDCCFG1vYmlhcHAudHJhbnNuZXQubmV0ghh3d3cubW9iaWFwcC50\n" +
					"cmFuc25ldC5uZXQwHwYDVR0jBBgwFoAUgqJwdN28Uz/Pe9T3zX+nYMYKTL8wHQYD\n" +
					"VR0OBBYEFNzpxMWXTuc/QVoIAwuTxzXqWE8+MAkGA1UdEwQCMAAwDQYJKoZIhvcN\n" +
					"AQELBQADggEBAD/2263gbczz/6SjD67+Hjrp+/3TAwFrxf8kFp/JxP98OmF5fUDs\n" +
					"s1TRd3RwMhP674Q5oj2sOsFMYcygciSu//m7Q/j8Vw/BLO01/vn5BKfMLmtmO214\n" +
					"jdwlED38J0W8lR5rytoLZZG4amjypIsNvaqCLcop8i5HlwGdkqgvckVdD0cyutID\n" +
					"xUVqE8ZFblP76ZLy8MTzoFhSw6c4S8mX+WEH6dN8hJLkkYFJeO7uKfZ2QffaxXRd\n" +
					"H0HtU5+JYZ+3foFLRb0uTMtJixwGnhanqHTpArKRmtr6vSGCozAnNBCisiGVh9gy\n" +
					"Y0FrnTJdcNbyUmNchePUHN3GTvX/JwsvETM=\n" +
					"-----END CERTIFICATE-----\n";
			InputStream caInput = new ByteArrayInputStream(cert.getBytes());

			Certificate ca = cf.generateCertificate(caInput);

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// Loading with null arguments creates an empty keystore, so the single "ca" entry can
			// be added to it.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext context = SSLContext.getInstance("TLS");
			// Only this context's socket factory carries the custom trust. It must be set on the
			// connection before getInputStream opens the link.
			context.init(null, tmf.getTrustManagers(), null);

			URL url = new URL(urlString);

			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			String userCredentials = getString(R.string.username) + ":"
					+ getString(R.string.password);
			// NO_WRAP keeps the encoded value on a single header line. For example, credentials
			// "a:b" encode to "YTpi".
			String basicAuth = "Basic "
					+ Base64.encodeToString(userCredentials.getBytes(),
							Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", basicAuth);

			conn.setSSLSocketFactory(context.getSocketFactory());
		
			inputStream = conn.getInputStream();

			// HTTP error statuses make getInputStream throw, so they end up in the catch block
			// rather than the else branch.
			if (inputStream != null) {
				result = convertInputStreamToString(inputStream);
			} else
				result = "Did not work!";
		} catch (Exception e) {
			// Dialogs must be built on the UI thread, and this code runs inside doInBackground.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final AlertDialog alertDialog = new AlertDialog.Builder(ContainerQueryActivity.this).create();
					alertDialog.setMessage("Connection Error");
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});
					alertDialog.show();
				}
			});
		}

		return result;
	}

	/**
	 * Joins the body's lines, parses the embedded JSON and, as a side effect, fills the facilities
	 * or the query options before returning the JSON text. Any JSON failure is rethrown as
	 * IOException, which GET turns into the error dialog.
	 */
	private String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		// readLine drops line breaks, so the whole body ends up as one line.
		while ((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();

		// decode result
		result = result.replace("&quot;", "\"");
		result = result.replace("&lt;", "<");
		result = result.replace("&gt;", ">");
		result = result.replace("@", "");
		
		// Adding 4 skips "<TD>" so the text starts at the opening brace. For example,
		// "x<TD>{"a":1}</TD></TR>" leaves {"a":1}</TD></TR> here.
		String jsonAndRest = result.substring(result.indexOf("<TD>{") + 4);

		// Cuts the text off at the closing cell tags. Continuing the example, this leaves {"a":1}.
		String jsonText = jsonAndRest.substring(0,
				jsonAndRest.indexOf("</TD></TR>"));

		// replace single with array
		if (jsonText.contains("\"count\" : \"1\"")) {
			jsonText = jsonText.replace(" \"row\" : {", " \"row\" : [ {");
			jsonText = jsonText.replace("}          }        }      }    }  }}",
					"}            ]          }        }      }    }  }}");
		}

		if (facilitiesQuery.equals("facilitiesQuery")) {
			// get facilities

			if (facilities.isEmpty()) {
				try {
					JSONObject json = new JSONObject(jsonText)
							.getJSONObject("outResponseDoc")
							.getJSONObject("outResponseDocList")
							.getJSONObject("query-response")
							.getJSONObject("data-table");
					int count = Integer.parseInt(json.getString("count"));

					// Each row's field array holds the facility values at indices 0 to 2, which
					// are passed to Facility in that order.
					for (int i = 0; i < count; i++) {
						JSONArray fields = json.getJSONObject("rows")
								.getJSONArray("row").getJSONObject(i)
								.getJSONArray("field");

						facilities.add(new Facility((String) fields.get(0),
								(String) fields.get(1), (String) fields.get(2)));
					}
					
					// The cache holds the same list object as this field.
					Provider.FACILITY_LIST = facilities;

					// This runs on the background thread; the adapter's list may only change, and
					// the change be announced, on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Clearing first also removes the blank placeholder entry.
							facilityNames.clear();
							for (int i = 0; i < facilities.size(); i++) {
								facilityNames.add(facilities.get(i).getDescription());
							}
							adapter.notifyDataSetChanged();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					throw new IOException(e);
				}
			}

		} else {

			// get query option descriptions for the container list query
			try {
				JSONObject json = new JSONObject(jsonText)
						.getJSONObject("outResponseDoc")
						.getJSONObject("outResponseDocList")
						.getJSONObject("query-response")
						.getJSONObject("data-table");
				int count = Integer.parseInt(json.getString("count"));
				
				JSONArray columns = json.getJSONObject("columns").getJSONArray(
						"column");
				// If no column matches, the index keeps its previous value, which is 0 at first.
				for (int i = 0; i < columns.length(); i++) {
					if (columns.getString(i)
							.equals("Option Description")) {
						optionDescriptionLocationInArray = i;
					}
				}

				// Descriptions are gathered in a local list and added on the UI thread, because
				// optionsList backs the adapter. Parameters go straight into optionParamList.
				final ArrayList<String> options = new ArrayList<String>();
				for (int i = 0; i < count; i++) {
					JSONArray fields = json.getJSONObject("rows")
							.getJSONArray("row").getJSONObject(i)
							.getJSONArray("field");

					options.add(fields.getString(optionDescriptionLocationInArray));
					optionParamList.add(fields.getString(0));
				}
				
				// The cache holds optionsList itself, so it gains the new entries once the
				// UI-thread add runs.
				Provider.QUERY_OPTIONS_LIST = optionsList;
				Provider.PARAM_LIST = optionParamList;
			
				// The adapter's list takes the options on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						optionsList.addAll(options);
						optionsAdapter.notifyDataSetChanged();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}

		}

		return jsonText;
	}

	/**
	 * Reads the number, the facility mode and the chosen option. It maps the option's description
	 * back to its parameter through the parallel optionParamList, then starts
	 * ContainerListActivity. facilitiesId stays empty for all facilities, or when no description
	 * matches the selection.
	 */
	public void startContainerListActivity(View view) {
		containerNumber = containerNumTextField.getText().toString();
		String queryType;
		String facilitiesId = "";
		String selectedParam = "";

		// check query type and facility id
		if (allFacilitiesButton.isChecked()) {
			queryType = "ALL_FACILITIES";
		} else {
			selectedFacility = facilitiesSpinner.getSelectedItem().toString();
			// Facilities are matched by description; if two share a description, the last match
			// wins.
			for (int i = 0; i < facilities.size(); i++) {
				if (facilities.get(i).getDescription()
						.equals(selectedFacility)) {
					facilitiesId = facilities.get(i).getFacilityId();
				}
			}
			queryType = "SINGLE_FACILITY";
		}

		// get selected item for query parameter
		int i = 0; 
		while (i < optionsList.size()) {
			if (optionsList.get(i) == optionsSpinner.getSelectedItem().toString()) {
				selectedParam = optionParamList.get(i);
			}
			i++;
		}
		
		// call queried activity
		Intent intent = new Intent(this, ContainerListActivity.class);
		intent.putExtra(EXTRA_QUERY_TYPE, queryType);
		intent.putExtra(EXTRA_CONTAINER_NUMBER, containerNumber);
		intent.putExtra(EXTRA_FACILITY_ID, facilitiesId);
		intent.putExtra("SELECTED_PARAM", selectedParam);
		intent.putExtra(EXTRA_OPERATOR_ID, operatorId);
		intent.putExtra(EXTRA_COMPLEX_ID, complexId);
		intent.putExtra(EXTRA_QUERY_TYPE, queryType);
		// Holds the text set by the option listener. It stays null unless a non-zero option was
		// picked while a number was present.
		intent.putExtra(EXTRA_SELECTED_OPTION, selectedOption);

		startActivity(intent);
	}

	/**
	 * Wraps GET with a progress dialog that is shown before the request and dismissed after it.
	 * Touches outside the dialog do not cancel it. Only the first URL passed in is fetched.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progDialog = new ProgressDialog(ContainerQueryActivity.this);

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog.setMessage("Loading...");
			progDialog.show();
			progDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... urls) {
			return GET(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			progDialog.dismiss();
		}
	}

	/**
	 * Switches parsing to facilities mode and enables the spinner. If Provider has cached
	 * facilities, their names are appended after the blank placeholder, and remove(0) then drops
	 * that placeholder. Otherwise a GET_FACILITIES request fills the list asynchronously. If
	 * facilities are already loaded, the main adapter is simply reattached.
	 */
	public void populateSpinner(View view) {
		facilitiesQuery = "facilitiesQuery";
		facilitiesSpinner.setEnabled(true);
		if (facilities.isEmpty()) {
			if (Provider.FACILITY_LIST != null) {
				facilities = Provider.FACILITY_LIST;
				
				Log.d("POPULATEDFACILITIES", "" + facilities.size());

				for (int i = 0; i < facilities.size(); i++) {
					facilityNames.add(facilities.get(i).getDescription());
				}
				facilityNames.remove(0);
				adapter.notifyDataSetChanged();
				facilitiesSpinner.setAdapter(adapter);
			} else {
				String facilitiesQueryURL = "https://mobile-gateway.example:"
						+ getString(R.string.port_number) + "/invoke/TPT_MobileApps.services/QRequest?" + "inSenderId="
						+ getString(R.string.senderid) + "&inReceiverId=TPT&" + "inMessageType=MOBI_WM_QUERY&" + "inRequestId="
						+ Provider.getWifiMacAddress() + "&inRequestName=GET_FACILITIES";
				new HttpAsyncTask().execute(facilitiesQueryURL);
			}
		} else 	facilitiesSpinner.setAdapter(adapter);
	}
	
	/**
	 * Disables the spinner and swaps in a throwaway adapter with a single blank row. The real
	 * adapter and its names are kept for populateSpinner to reattach.
	 */
	public void clearFacilitiesSpinner(View view) {
		facilitiesSpinner.setEnabled(false);
		dummyList = new ArrayList<String>();
		dummyList.add("");
		dummyAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, dummyList);
		facilitiesSpinner.setAdapter(dummyAdapter);
	}

}

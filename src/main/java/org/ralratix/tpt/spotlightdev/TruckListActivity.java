/*
 * Shows the truck visits for one license as a list and opens the details of the tapped visit.
 * onCreate reads the license, operator and complex ids from the starting intent, builds a query
 * URL and runs HttpAsyncTask, whose worker thread calls GET. GET opens an HTTPS connection that
 * accepts the embedded certificate as its trust anchor, sends basic auth and hands the body to
 * convertInputStreamToString. That method parses the reply into truckVisitKeysList and
 * truckVisitsValuesList and posts the list rows to the UI thread. A tap picks that row's value
 * list by position, and fetchTruckVisit sends it with the keys to TruckDetailsActivity.
 */
package org.ralratix.tpt.spotlightdev;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class TruckListActivity extends ActionBarActivity {

	public static final String EXTRA_GATE = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_GATE";
	public static final String EXTRA_LICENSE_NUM = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_LICENSE_NUM";
	public static final String EXTRA_STATUS = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_STATUS";
	public static final String EXTRA_TIME_CREATED = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_TIME_CREATED";
	public static final String EXTRA_YARD_ENTRY = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_YARD_ENTRY";
	public static final String EXTRA_YARD_EXIT = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_YARD_EXIT";

	private String operatorId;
	private String complexId;
	String licenseNumber;
	/**
	 * Set by convertInputStreamToString. dataCount is the reply's row count. gateLocation and
	 * createdLocation are the column indexes of "Gate" and "Time Created", and stay 0 if a name is
	 * absent.
	 */
	int dataCount, gateLocation, createdLocation;

	/**
	 * Backing list of the adapter, holding one map per row with visitProperty, visitPropertyValue
	 * and icon. It is changed only on the UI thread, followed by notifyDataSetChanged.
	 */
	private List<Map<String, String>> visitData = new ArrayList<Map<String, String>>();
	private Map<String, String> visitDataMap = new HashMap<String, String>();

	SimpleAdapter adp;
	ListView listView;
	private String selectedTruckVisit;
	TruckVisit selectedTruckVisitObj;
	/**
	 * Searched by the list's click handler for a visit whose gate and creation time match the
	 * tapped row.
	 */
	private ArrayList<TruckVisit> truckVisits = new ArrayList<TruckVisit>();
	ArrayList<String> stringsList = new ArrayList<String>();
	ArrayList<String> selectedVisitVals = new ArrayList<String>();
	/**
	 * Column names in reply order. truckVisitsValuesList holds one list per row, where item k is
	 * the value of column k, and its row order matches the list positions.
	 */
	ArrayList<String> truckVisitKeysList = new ArrayList<String>();
	ArrayList<ArrayList<String>> truckVisitsValuesList = new ArrayList<ArrayList<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_truck_list);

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
		// The custom view has a parent only after setCustomView, so this must come after it. Zero
		// insets let the title view start at the toolbar's edge.
		Toolbar parent = (Toolbar) actionBar_Layout.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		Intent intent = getIntent();
		// Extras are null if the caller did not set them, and they are appended to the request URL
		// encoded.
		licenseNumber = intent
				.getStringExtra(TruckQueryActivity.EXTRA_LICENSE_NUMBER);
		operatorId = intent
				.getStringExtra(TruckQueryActivity.EXTRA_OPERATOR_ID);
		complexId = intent.getStringExtra(TruckQueryActivity.EXTRA_COMPLEX_ID);

		listView = (ListView) findViewById(R.id.listView3);

		stringsList.add("");

		// Maps each row map's three keys onto text1, text2 and icon in listview_layout.
		// SimpleAdapter turns the icon's numeric string into a drawable resource id.
		adp = new SimpleAdapter(this, visitData, R.layout.listview_layout,
				new String[] { "visitProperty", "visitPropertyValue", "icon" },
				new int[] { R.id.text1, R.id.text2, R.id.icon }) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(R.id.text1);
				TextView text2 = (TextView) view.findViewById(R.id.text2);

				// Every bound row gets the fixed heading color on text1 and black on text2.
				text1.setTextColor(Color.parseColor("#da291c"));
				text2.setTextColor(Color.BLACK);

				return view;
			}

		};
		listView.setAdapter(adp);
		listView.setBackgroundResource(R.drawable.abc_list_selector_disabled_holo_light);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i,
					long l) {

				// Rows hold text like "Gate: G1" and "Created: 10:30". The part after the first
				// colon is kept and trimmed, giving "G1" and "10:30", so later colons in a time
				// survive.
				HashMap<String, String> listItem = (HashMap<String, String>) parent
						.getItemAtPosition(i);
				String gateText = listItem.get("visitProperty");
				String selectedGate = gateText.substring(gateText
						.indexOf(":") + 1);
				selectedGate = selectedGate.trim();

				String createdText = listItem.get("visitPropertyValue");
				String selectedCreatedTime = createdText.substring(createdText
						.indexOf(":") + 1);
				selectedCreatedTime = selectedCreatedTime.trim();

				// Position i works as an index because rows went into visitData in the same order
				// as truckVisitsValuesList.
				selectedVisitVals = truckVisitsValuesList.get(i);

				// If more than one visit matches both values, the last match is the one kept.
				for (int k = 0; k < truckVisits.size(); k++) {
					if (selectedGate
							.equals(truckVisits.get(k).getGate())
							&& selectedCreatedTime.equals(truckVisits.get(k)
									.getTimeCreated())) {
						selectedTruckVisitObj = new TruckVisit(truckVisits.get(
								k).getGate(), truckVisits.get(k)
								.getTruckLicense(), truckVisits.get(k)
								.getStatus(),
								truckVisits.get(k).getTimeCreated(),
								truckVisits.get(k).getYardEntryTime(),
								truckVisits.get(k).getYardExitTime());
					}
				}

				fetchTruckVisit();
			}
		});

		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String macAddress = info.getMacAddress();

		// Each user value goes through Uri.encode so a space or & can't break the query; a license
		// of "AB 12" is sent as "AB%2012".
		String latestUrl = "https://mobiapp.example:"
				+ getString(R.string.port_number)
				+ "/invoke/TPT_MobileApps.services/QRequest?inSenderId="
				+ getString(R.string.senderid)
				+ "&inReceiverId=TPT&inMessageType=MOBI_NAVIS_QAPI&inRequestId="
				+ Provider.getWifiMacAddress()
				+ "&inRequestName=TRUCK_VISITS&inParamName1=operatorId&inParamValue1="
				+ Uri.encode(operatorId) + "&inParamName2=complexId&inParamValue2="
				+ Uri.encode(complexId)
				+ "&inParamName3=facilityId&inParamValue3=PIER1"
				+ "&inParamName4=PARM_TV_TRUCK_LICENSE&inParamValue4="
				+ Uri.encode(licenseNumber);
		// The request runs off the UI thread, and the list fills in later when parsing posts its
		// rows.
		new HttpAsyncTask().execute(latestUrl);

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

	/**
	 * Keys and values are parallel lists, so key k names value k on the details screen. Call this
	 * only after a tap has set selectedVisitVals.
	 */
	public void fetchTruckVisit() {
		Intent intent = new Intent(this, TruckDetailsActivity.class);
		intent.putStringArrayListExtra("VISIT_KEYS", truckVisitKeysList);
		intent.putStringArrayListExtra("VISIT_VALS", selectedVisitVals);
		startActivity(intent);
	}

	/**
	 * Runs GET on a worker thread while a progress dialog is showing.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {

		ProgressDialog progDialog;

		public HttpAsyncTask() {
			// Created in the constructor, which onCreate calls on the UI thread.
			progDialog = new ProgressDialog(TruckListActivity.this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progDialog.setMessage("Loading...");
			progDialog.show();
			// Touches outside the dialog don't close it while loading.
			progDialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected String doInBackground(String... params) {
			return GET(params[0]);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(String result) {
			// Only closes the dialog, because the list itself is posted to the UI thread inside
			// convertInputStreamToString.
			progDialog.dismiss();
		}
	}

	/**
	 * Runs on the worker thread, so each dialog it shows is posted with runOnUiThread. It returns
	 * the parsed JSON text, or "" after any failure, including a parse error rethrown as
	 * IOException.
	 */
	public String GET(String url) {

		String result = null;

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate ca;

			// PEM text of the single certificate placed in the key store below.
			String cert = "-----BEGIN CERTIFICATE-----\n"
					+ "MIIFVjCCBD6gAwIBAgIQHpjh0PixzagAAAAAUNlr0TANBgkqhkiG9w0BAQsFADCB\n"
					+ "ujELMAkGA1UEBhMCVVMxFjAUBgNVBAoTDUVudHJ1c3QsIEluYy4xKDAmBgNVBAsT\n"
					+ "H1NlZSB3d3cuZW50cnVzdC5uZXQvbGVnYWwtdGVybXMxOTA3BgNVBAsTMChjKSAy\n"
					+ "MDEyIEVudHJ1c3QsIEluYy4gLSBmb3IgYXV0aG9yaXplZCB1c2Ugb25seTEuMCwG\n"
					+ "A1UEAxMlRW50cnVzdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEwxSzAeFw0x\n"
					+ "NjA4MzEwNzM5MjdaFw0xNzA4MDgwODA5MjZaMHQxCzAJBgNVBAYTAlpBMRAwDgYD\n"
					+ "VQQIEwdHYXV0ZW5nMRUwEwYDVQQHEwxKb2hhbm5lc2J1cmcxHTAbBgNVBAoTFFRy\n"
					+ "YW5zbmV0IFNPQyBMaW1pdGVkMR0wGwYDVQQDExRtb2JpYXBwLnRyYW5zbmV0Lm5l\n"
					+ "dDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKthWRPRinKFecUFnHF/\n"
					+ "/WGGHqWthxKQ4JYhE/jhCmAud6E3BC6u2b6qoBiQYXFk8eX0OdmusrngTAlTI+o0\n"
					+ "VZO9j3we/pmdcDwOgdWfh7OdbgstXlIA3mgZKTXgh2AgmTSW8JijppaPPgTybsgf\n"
					+ "U2HOlxmAVDsjcXbhxgfhOAzI2xQEZqBixqFfaD9PYQHJKP9exrVyY5WYxOgw9IYG\n"
					+ "TE3KNlntJbtR1fX2j3ife2YZPnkeXdKsW+UQmq+e2e5srar0XHD47XQl20vmRJDo\n"
					+ "ZqVxKhRYTTFPnBCe793lROhfWvY5G3dB5X6XIZ17/8musOWRe5IqgN5boGNzE/rz\n"
					+ "p2UCAwEAAaOCAZswggGXMA4GA1UdDwEB/wQEAwIFoDATBgNVHSUEDDAKBggrBgEF\n"
					+ "BQcDATAzBgNVHR8ELDAqMCigJqAkhiJodHRwOi8vY3JsLmVudHJ1c3QubmV0L2xl\n"
					+ "dmVsMWsuY3JsMEsGA1UdIAREMEIwNgYKYIZIAYb6bAoBBTAoMCYGCCsGAQUFBwIB\n"
					+ "FhpodHRwOi8vd3d3LmVudHJ1c3QubmV0L3JwYTAIBgZngQwBAgIwaAYIKwYBBQUH\n"
					+ "AQEEXDBaMCMGCCsGAQUFBzABhhdodHRwOi8vb2NzcC5lbnRydXN0Lm5ldDAzBggr\n"
					+ "BgEFBQcwAoYnaHR0cDovL2FpYS5lbnRydXN0Lm5ldC9sMWstY2hhaW4yNTYuY2Vy\n"
					+ "MDkGA1UdEQQyMDCCFG1vYmlhcHAudHJhbnNuZXQubmV0ghh3d3cubW9iaWFwcC50\n"
					+ "cmFuc25ldC5uZXQwHwYDVR0jBBgwFoAUgqJwdN28Uz/Pe9T3zX+nYMYKTL8wHQYD\n"
					+ "VR0OBBYEFNzpxMWXTuc/QVoIAwuTxzXqWE8+MAkGA1UdEwQCMAAwDQYJKoZIhvcN\n"
					+ "AQELBQADggEBAD/2263gbczz/6SjD67+Hjrp+/3TAwFrxf8kFp/JxP98OmF5fUDs\n"
					+ "s1TRd3RwMhP674Q5oj2sOsFMYcygciSu//m7Q/j8Vw/BLO01/vn5BKfMLmtmO214\n"
					+ "jdwlED38J0W8lR5rytoLZZG4amjypIsNvaqCLcop8i5HlwGdkqgvckVdD0cyutID\n"
					+ "xUVqE8ZFblP76ZLy8MTzoFhSw6c4S8mX+WEH6dN8hJLkkYFJeO7uKfZ2QffaxXRd\n"
					+ "H0HtU5+JYZ+3foFLRb0uTMtJixwGnhanqHTpArKRmtr6vSGCozAnNBCisiGVh9gy\n"
					+ "Y0FrnTJdcNbyUmNchePUHN3GTvX/JwsvETM=\n"
					+ "-----END CERTIFICATE-----\n";
			InputStream caInput = new ByteArrayInputStream(cert.getBytes());
			ca = cf.generateCertificate(caInput);

			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// load(null, null) creates an empty store; setCertificateEntry fails on a store that
			// was never loaded.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", ca);

			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(tmfAlgorithm);
			// The resulting trust managers accept only chains that end at the stored certificate.
			// They apply only to this connection, through setSSLSocketFactory.
			tmf.init(keyStore);

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);

			URL requestUrl = new URL(url);
			HttpsURLConnection urlConnection = (HttpsURLConnection) requestUrl
					.openConnection();

			String username = getString(R.string.username);
			String password = getString(R.string.password);

			String userCredentials = username + ":" + password;

			// The header value is Base64 of "user:pass"; for "u:p" it is "dTpw". NO_WRAP keeps a
			// line break out of the header.
			String base64 = Base64.encodeToString(userCredentials.getBytes(),
					Base64.NO_WRAP);

			urlConnection.setRequestProperty("Authorization", "Basic " + base64);
			// The socket factory must be set before getInputStream, which opens the connection.
			urlConnection.setSSLSocketFactory(context.getSocketFactory());
			InputStream in = urlConnection.getInputStream();

			// convert inputstream to string
			if (in != null) {
				result = convertInputStreamToString(in);
			}

			else {
				result = "Did not work!";
			}

		} catch (Exception e) {
			// Any failure, from certificate setup to parsing, shows one alert on the UI thread,
			// and OK closes this activity.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AlertDialog alert = new AlertDialog.Builder(
							TruckListActivity.this).create();
					alert.setMessage("Connection Error");
					alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									finish();
								}
							});
					alert.show();
				}
			});
			result = "";
		}

		return result;

	}

	/**
	 * Reads the whole body, undoes HTML escaping and cuts out the JSON found after the first
	 * "<TD>{" up to "</TD></TR>". It then fills the key list, the value lists and the adapter
	 * data. A reply that can't be parsed goes to GET's catch, which shows Connection Error.
	 */
	private String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null) {
			// readLine drops line breaks, so lines are joined with no separator; the spacing
			// patterns in the one-row case below match this joined text.
			result += line;
		}

		inputStream.close();
		result = result.replace("&quot;", "\"");
		result = result.replace("&lt;", "<");
		result = result.replace("&gt;", ">");

		// Every "@" is removed anywhere in the text, from keys and values alike.
		result = result.replace("@", "");

		// Do some preliminary cleaning
		String preJson = result.substring(result.indexOf("<TD>{") + 4);
		int endIndex = preJson.indexOf("</TD></TR>");
		// A missing "</TD></TR>" gives -1 here, and substring throws. That exception is outside
		// the try below, so it goes straight to GET's catch.
		preJson = preJson.substring(0, endIndex);
		String trimmed = preJson;

		// Handle the case where there is only 1 row returned
		if (trimmed.contains("\"count\" : \"1\"")) {

			// With count 1, "row" arrives as a single object. These replacements wrap it in [ ] so
			// getJSONArray("row") reads it like any other count. They match exact spacing, so any
			// other whitespace in the reply leaves it unwrapped.
			trimmed = trimmed.replace(" \"row\" : {", " \"row\" : [ {");
			trimmed = trimmed.replace("}          }        }      }    }  }}",
					"}            ]          }        }      }    }  }}");

		}

		try {
			JSONObject rootObj = new JSONObject(trimmed);
			JSONObject outObject = rootObj.getJSONObject("outResponseDoc");
			JSONObject listObject = outObject
					.getJSONObject("outResponseDocList");
			JSONObject resObject = listObject.getJSONObject("query-response");
			JSONObject dataObject = resObject.getJSONObject("data-table");
			String count = dataObject.getString("count");
			// A non-numeric count throws NumberFormatException, which is rethrown below as
			// IOException.
			dataCount = Integer.parseInt(count);
			JSONObject columnsObject = dataObject.getJSONObject("columns");
			JSONArray columnsArray = columnsObject.getJSONArray("column");

			for (int j = 0; j < columnsArray.length(); j++) {
				truckVisitKeysList.add(columnsArray.getString(j));
			}

			// The alert is posted, but parsing goes on; with count 0 the row loop doesn't run and
			// the list stays empty.
			if (dataCount == 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog alert = new AlertDialog.Builder(
								TruckListActivity.this).create();
						alert.setMessage("No data found");
						alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								});
						alert.show();
					}
				});
			}

			ArrayList<String> tempList = new ArrayList<String>();

			// Each row needs at least as many fields as there are columns, or getString throws.
			// tempList is copied before it is cleared, so each stored row keeps its own values.
			for (int k = 0; k < dataCount; k++) {

				JSONObject rowsObj = dataObject.getJSONObject("rows");
				JSONArray rowArray = rowsObj.getJSONArray("row");
				JSONObject rowObj = rowArray.getJSONObject(k);
				JSONArray fieldArray = rowObj.getJSONArray("field");

				for (int i = 0; i < columnsArray.length(); i++) {
					tempList.add(fieldArray.getString(i));
				}

				ArrayList<String> copyList = new ArrayList<String>(tempList);
				truckVisitsValuesList.add(copyList);
				tempList.clear();

			}

			Log.d("TRUCKVALUES", "listsize = " + truckVisitKeysList.size());

			// If a name appears twice, the later index wins.
			for (int k = 0; k < truckVisitKeysList.size(); k++) {
				if (truckVisitKeysList.get(k).equals("Time Created")) {
					createdLocation = k;
				}
				if (truckVisitKeysList.get(k).equals("Gate")) {
					gateLocation = k;
				}
			}

			final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
			for (int i = 0; i < truckVisitsValuesList.size(); i++) {
				// A new map is made for each row; reusing one map would make every row show the
				// last values.
				visitDataMap = new HashMap<String, String>(2);

				visitDataMap.put("visitProperty", "Gate: "
						+ truckVisitsValuesList.get(i).get(gateLocation));
				visitDataMap.put("visitPropertyValue", "Created: "
						+ truckVisitsValuesList.get(i).get(createdLocation));

				visitDataMap.put("icon", Integer.toString(R.drawable.truckvisit));

				rows.add(visitDataMap);

			}

			// The rows were built on the worker thread. visitData takes them, and the adapter is
			// notified, on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					visitData.addAll(rows);
					adp.notifyDataSetChanged();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e);
		}

		// Returns the cleaned JSON text, which onPostExecute receives and ignores.
		return trimmed;
	}
}

/*
 * Fetches the track-and-trace records for one container from a remote query service, lists one row
 * per facility, and opens a detail screen for the row tapped. onCreate reads the query parameters
 * from the launching intent, builds a request URL whose request name depends on queryType, and
 * starts HttpAsyncTask, which calls GET on a background thread. GET opens an HTTPS connection that
 * trusts only the embedded certificate, sends basic-auth credentials taken from string resources,
 * and passes the body to convertInputStreamToString. That method cuts the JSON out of an HTML
 * table cell, fills containerKeysList and containerValuesList, and posts the summary rows to the
 * adapter on the UI thread. A tap sends the column keys and that row's values to
 * ContainerDetailsActivity.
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
import android.widget.ArrayAdapter;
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

public class ContainerListActivity extends ActionBarActivity {

    /**
     * Public intent-extra keys named under another activity's namespace; within this class only
     * EXTRA_SELECTED_OPTION is written, in fetchContainerResult.
     */
    public static final String EXTRA_POSITION = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_POSITION";
    public static final String EXTRA_UNIT_NMBR = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_UNIT_NMBR";
    public static final String EXTRA_TRACK_MESSAGE = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_TRACK_MESSAGE";
    public static final String EXTRA_TIME_IN = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_TIME_IN";
    public static final String EXTRA_FACILITY = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_FACILITY";
    public static final String EXTRA_TIME_OUT = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_TIME_OUT";
    public static final String EXTRA_IMPEDIMENTS = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_IMPEDIMENTS";
    public static final String EXTRA_HOLDS_PERM = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_HOLDS_PERM";
    public static final String EXTRA_TRANSIT_STATE = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_TRANSIT_STATE";
    public static final String EXTRA_OUTBOUND_MODE = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_OUTBOUND_MODE";
    public static final String EXTRA_INBOUND_MODE = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_INBOUND_MODE";
    public static final String EXTRA_SELECTED_OPTION = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_TRACK_MESSAGE";
    public static final String EXTRA_STOP_RAIL = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_STOP_RAIL";
    public static final String EXTRA_STOP_ROAD = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_STOP_ROAD";
    public static final String EXTRA_STOP_VESSEL = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_STOP_VESSEL";

    /**
     * Backing list of adp; each map carries the keys containerProperty, containerPropertyValue and
     * icon, and it is appended to only inside the runnable posted to the UI thread.
     */
    private List<Map<String, String>> containerData = new ArrayList<Map<String, String>>();
    private Map<String, String> containerDataMap = new HashMap<String, String>();
    /**
     * Column names from the response in server order, shared by every row and sent to the detail
     * screen as CONT_KEYS.
     */
    private ArrayList<String> containerKeysList = new ArrayList<String>();
    /**
     * Values of the tapped row; the click listener sets it just before fetchContainerResult reads
     * it.
     */
    ArrayList<String> selectedContainerFacilityVals= new ArrayList<String>();
    /**
     * One value list per result row, in column order; row j here is also position j in the list
     * view because both are appended in the same order.
     */
    private ArrayList<ArrayList<String>> containerValuesList = new ArrayList<ArrayList<String>>();
    ContainerResult selectedContainerResultObj;
    ContainerResult containerResult;
    ArrayList<ContainerResult> containers = new ArrayList<>();
    String selectedContainerResult;
    /**
     * Holds a single empty placeholder until parsing clears it.
     */
    ArrayList<String> containersDesc = new ArrayList<>();
    ArrayAdapter<String> adapter = null;
    ListView containersList = null;
    String operatorId, complexId, containerNumber, queryType, selectedOption, selectedParam, facility;

    SimpleAdapter adp;

    int facilityLocation, transitStateLocation; //array index for facility and transit state


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_list);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);//hide the icon
        ab.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.custom_actionbar, null);
        TextView titleTV = (TextView) v.findViewById(R.id.title_text);
        titleTV.setText("Track and Trace");
        ab.setCustomView(v);
        ab.setDisplayShowCustomEnabled(true);
        ab.setDisplayHomeAsUpEnabled(false);
        // Once setCustomView has attached the custom view, its parent is the support Toolbar; the
        // cast throws ClassCastException if the action bar is not Toolbar-backed.
        Toolbar parent = (Toolbar) v.getParent();
        //to remove default padding around custom view
        parent.setContentInsetsAbsolute(0, 0);

        //populate with initial value while the app is acquiring data
        containersDesc.add("");
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, containersDesc);

        // Binds containerProperty to text1, containerPropertyValue to text2 and icon to the image
        // view; SimpleAdapter reads the icon string as a drawable resource id when it parses as an
        // integer.
        adp = new SimpleAdapter(this, containerData,
                R.layout.listview_layout, new String[]{"containerProperty", "containerPropertyValue", "icon"}, new int[]{R.id.text1, R.id.text2,R.id.icon}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super does the binding; the override only recolours, and it runs on every bind
                // because recycled views may carry another row's styling.
                View view = super.getView(position, convertView, parent);

                TextView facilityView = (TextView) view.findViewById(R.id.text1);
                TextView transitStateView = (TextView) view.findViewById(R.id.text2);

                facilityView.setTextColor(Color.parseColor("#da291c"));
                transitStateView.setTextColor(Color.BLACK);

                return view;
            }

        };

        // The list starts empty and is filled once the background parse posts its rows.
        containersList = (ListView) findViewById(R.id.listView2);
        containersList.setAdapter(adp);
        containersList.setBackgroundResource(R.drawable.abc_list_selector_disabled_holo_light);
        Intent intent = getIntent();
        // Each extra is looked up under the exact key string the caller used; a missing extra
        // comes back as null.
        operatorId = intent.getStringExtra("org.ralratix.tpt_rest.VesselQueryActivity.OPERATOR_ID");
        complexId = intent.getStringExtra("org.ralratix.tpt_rest.ContainerQueryActivity.EXTRA_COMPLEX_ID");
        containerNumber = intent.getStringExtra("org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_CONTAINER_NUMBER");
        queryType = intent.getStringExtra("org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_QUERY_TYPE");
        facility = intent.getStringExtra("org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_FACILITY_ID");
        selectedParam = intent.getStringExtra("SELECTED_PARAM");
        selectedOption = intent.getStringExtra("org.ralratix.tpt_rest.ContainerQueryActivity.EXTRA_SELECTED_OPTION");

        Log.d("OPERATORIDCL", operatorId);
        Log.d("COMPLEXIDCL", complexId);


        WifiManager wifiMan = (WifiManager) this.getSystemService(
                Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        String macAddr = wifiInf.getMacAddress();

        // ALL_FACILITIES sends CONT_TRACK_TRACE with four parameters and "--" as facility; any
        // other value sends CONT_TRACK_TRACE_FCL, which adds the facility as PARM_CTT_FACILITYID
        // and pushes the container to parameter 5. selectedParam becomes a parameter name and
        // containerNumber its value, so with containerNumber "ABCU 1" the query ends in
        // inParamValue4=ABCU%201 because Uri.encode escapes it.
        if (queryType.equals("ALL_FACILITIES")) {
            Log.d("OPERATORID", operatorId);
            Log.d("COMPLEXID", complexId);
            Log.d("CONT_NUMBER", containerNumber);
            Log.d("SELECTEDPARAM", selectedParam);
            // The task must be constructed here on the UI thread, because its progress dialog is
            // created in a field initializer.
            HttpAsyncTask task = new HttpAsyncTask();
            task.execute("https" + "://mobiapp.portservice.example:" + getString(R.string.port_number) + "/invoke/TPT_MobileApps.services/" +
                    "QRequest?inSenderId=" + getString(R.string.senderid) + "&inReceiverId=TPT&inMessageType=MOBI_NAVIS_QAPI&inRequestId=" + Provider.getWifiMacAddress() + "&inRequestName=CONT_TRACK_TRACE&" +
                    "inParamName1=operatorId&inParamValue1=" + Uri.encode(operatorId) + "&" +
                    "inParamName2=complexId&inParamValue2=" + Uri.encode(complexId) + "&" +
                    "inParamName3=facilityId&inParamValue3=--&" +
                    "inParamName4=" + Uri.encode(selectedParam) + "&inParamValue4=" + Uri.encode(containerNumber));

        } else {

            HttpAsyncTask task = new HttpAsyncTask();
            task.execute("https" + "://mobiapp.portservice.example:" + getString(R.string.port_number) + "/invoke/TPT_MobileApps.services/" +
                    "QRequest?inSenderId=" + getString(R.string.senderid) + "&inReceiverId=TPT&inMessageType=MOBI_NAVIS_QAPI&inRequestId=" + Provider.getWifiMacAddress() + "&inRequestName=CONT_TRACK_TRACE_FCL&" +
                    "inParamName1=operatorId&inParamValue1=" + Uri.encode(operatorId) + "&" +
                    "inParamName2=complexId&inParamValue2=" + Uri.encode(complexId) + "&" +
                    "inParamName3=facilityId&inParamValue3=--&" +
                    "inParamName4=PARM_CTT_FACILITYID&inParamValue4=" + Uri.encode(facility) + "&" +
                    "inParamName5=" + Uri.encode(selectedParam) + "&inParamValue5=" + Uri.encode(containerNumber)
            );
        }

        containersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each item is one of the maps built in convertInputStreamToString.
                Map<String, String> currentEntry = (HashMap<String, String>) parent.getItemAtPosition(position);

                String facility = currentEntry.get("containerProperty");
                // Keeps the text after the first colon, for example "Facility: ABC" gives "ABC";
                // with no colon indexOf is -1 and the whole string is kept.
                facility = facility.substring(facility.indexOf(":") + 1).trim();

                // position indexes containerValuesList directly, which holds only because adapter
                // rows and value lists were appended in the same order.
                selectedContainerFacilityVals = containerValuesList.get(position);

                /** Starts a new Intent to display the container details. */
                fetchContainerResult();
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without any action; every other item goes to the
        // superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void fetchContainerResult() {
        // CONT_KEYS and CONT_VALS are parallel lists, so value i is the value of column i.
        Intent intent = new Intent(this, ContainerDetailsActivity.class);
        intent.putExtra(EXTRA_SELECTED_OPTION, selectedOption);
        intent.putStringArrayListExtra("CONT_KEYS", containerKeysList);
        intent.putStringArrayListExtra("CONT_VALS", selectedContainerFacilityVals);
        startActivity(intent);
    }

    /**
     * Runs on the AsyncTask worker thread. It returns the trimmed JSON text, or an empty string
     * after any exception, in which case it also shows a dialog whose OK button closes this
     * screen.
     */
    public String GET(String url) {
        InputStream inputStream = null;
        String result = "";
        try {
            Certificate ca = null;
            // The embedded PEM text is parsed as an X.509 certificate and becomes the only trust
            // anchor for this connection.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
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


            ByteArrayInputStream caInput = new ByteArrayInputStream(cert.getBytes());
            ca = cf.generateCertificate(caInput);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty keystore; setCertificateEntry throws
            // KeyStoreException on a keystore that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);


            // creating a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // A trust manager built over this keystore accepts only server chains that lead to the
            // single stored certificate.
            tmf.init(keyStore);

            // creating an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered.
            context.init(null, tmf.getTrustManagers(), null);

            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();

            String basicAuth;

            // NO_WRAP keeps the encoded credentials on one line; a line break inside a header
            // value would corrupt the request.
            basicAuth = "Basic " + Base64.encodeToString((getString(R.string.username) + ":" + getString(R.string.password)).getBytes(), Base64.NO_WRAP);

            connection.setRequestProperty("Authorization", basicAuth);
            // The socket factory applies only to this connection and leaves the process-wide
            // default untouched.
            connection.setSSLSocketFactory(context.getSocketFactory());

            // getInputStream performs the request; an HTTP error status raises an IOException,
            // which lands in the catch below.
            inputStream = connection.getInputStream();

            // convert inputstream to string
            if (inputStream != null) {
                result = convertInputStreamToString(inputStream);
            } else {
                result = "Did not work!";
            }
        } catch (Exception e) {
            Log.e("THE_EXCEPTION", "exception", e);
            // The catch runs on the worker thread, and dialogs may only be built and shown on the
            // UI thread, so the work is posted.
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(ContainerListActivity.this).create();
                    alertDialog.setMessage("Connection Error");

                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish(); //exit current screen
                                }
                            });

                    alertDialog.show();
                }
            });
            // An empty result tells the caller nothing was parsed.
            result = "";
        }

        return result;
    }

    /**
     * Shows a modal progress dialog while GET runs. The list is filled as a side effect of
     * parsing, not through the task's result.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progDialog = new ProgressDialog(ContainerListActivity.this);
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog.setMessage("Loading...");
            progDialog.show();
            // Taps outside the dialog do not dismiss it while loading.
            progDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... urls) {
            return GET(urls[0]);
        }

        // closes the progress dialog once loading is done
        @Override
        protected void onPostExecute(String result) {
            // Dismissed on success and failure alike; a failure shows its own Connection Error
            // dialog.
            progDialog.dismiss();
        }
    }

    /**
     * Turns the response into JSON and, as a side effect, fills the key and value lists and queues
     * the adapter update. The body is read line by line and joined with no separator, so line
     * breaks are dropped.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();
        // The JSON is HTML-escaped inside the page, so quotes and angle brackets are restored
        // first; every '@' is removed as well, including any inside values.
        result = result.replace("&quot;", "\"");
        result = result.replace("&lt;", "<");
        result = result.replace("&gt;", ">");
        result = result.replace("@", "");
        // Adding 4 skips "<TD>" and keeps the opening brace. If the marker is absent, indexOf is
        // -1, so the cut starts at index 3.
        String tempStr = result.substring(result.indexOf("<TD>{")+4);
        // If "</TD></TR>" is missing, indexOf gives -1 and substring throws
        // StringIndexOutOfBoundsException; this sits outside the try below and reaches GET's catch
        // directly.
        tempStr = tempStr.substring(0, tempStr.indexOf("</TD></TR>"));

        //fudging to get the issues with the response e.g. missing parentheses
        if(tempStr.contains("\"count\" : \"1\"")) {
            tempStr = tempStr.replace(" \"row\" : {", " \"row\" : [ {");
            tempStr = tempStr.replace("}          }        }      }    }  }}", "}            ]          }        }      }    }  }}");
        }

        Log.d("CONT_TRACK_TRACE", tempStr);

        try {
            JSONObject parsedObject = new JSONObject(tempStr);

            // Each getJSONObject throws JSONException when its key is missing, so an unexpected
            // shape ends in the catch below.
            parsedObject = parsedObject.getJSONObject("outResponseDoc");
            parsedObject = parsedObject.getJSONObject("outResponseDocList");
            parsedObject = parsedObject.getJSONObject("query-response");
            parsedObject = parsedObject.getJSONObject("data-table");
            // count arrives as a string and sets how many rows are read, not the length of the row
            // array.
            int searchResultCount = Integer.parseInt(parsedObject.getString("count"));
            JSONArray columns = parsedObject.getJSONObject("columns").getJSONArray("column");

            //add the keys
            for(int i =0; i<columns.length(); i++){
                containerKeysList.add(columns.getString(i));
            }


            // The dialog is only posted and parsing carries on; with a count of 0 the loops below
            // do nothing and the list stays empty.
            if(searchResultCount==0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(ContainerListActivity.this).create();
                        alertDialog.setMessage("No data found");

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish(); //exit current screen
                                    }
                                });

                        alertDialog.show();
                    }
                });
            }

            // One buffer is reused for every row and copied before it is cleared; storing it
            // directly would leave every stored row as the same empty list.
            ArrayList<String> values = new ArrayList<>();

            //Add the values
            for(int j = 0; j<searchResultCount; j++) {
                // Each row must have at least as many fields as there are columns, or getString
                // throws JSONException. For example, 3 columns and 2 rows give containerValuesList
                // [[a,b,c],[d,e,f]].
                JSONArray fields = parsedObject.getJSONObject("rows").getJSONArray("row").getJSONObject(j).getJSONArray("field");
                for (int h = 0; h < columns.length(); h++) {
                    //ADD THE PARAMETERS

                    values.add(fields.getString(h));

                }
                ArrayList<String> rowCopy = new ArrayList<>(values);
                containerValuesList.add(rowCopy);
                values.clear();
            }


            // Removes the placeholder entry added in onCreate.
            containersDesc.clear();
            Log.d("CONT_VALS", ""+containerValuesList.size());
            facilityLocation = 0;
            transitStateLocation = 1;
            // Rows are built in a local list here and handed to the UI thread together.
            final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for(int j = 0; j <containerValuesList.size(); j++){
                containerDataMap = new HashMap<String, String>(2);
                // Pairs the first two column names with the row's values; keys [Facility, State]
                // with row [X, Y] give "Facility: X" and "State: Y". Fewer than two columns throws
                // IndexOutOfBoundsException, which the catch below wraps.
                containerDataMap.put("containerProperty", containerKeysList.get(0) + ": " + containerValuesList.get(j).get(facilityLocation));
                containerDataMap.put("containerPropertyValue", containerKeysList.get(1) + ": " +containerValuesList.get(j).get(transitStateLocation));
                // The drawable id is stored as a string because every SimpleAdapter value here is
                // a String.
                containerDataMap.put("icon", Integer.toString(R.drawable.logo4));
                rows.add(containerDataMap);

            }
            // Parsing happens off the UI thread, but the adapter's list may only change, and the
            // adapter be notified, on it.
            runOnUiThread(new Runnable() {
                public void run() {
                    containerData.addAll(rows);
                    adp.notifyDataSetChanged();

                }
            });
        }catch(final Exception e)  {
            // A reply that can't be parsed goes to GET's catch, which shows Connection Error.
            e.printStackTrace();
            // Wrapped as IOException to fit the method signature, with the original kept as its
            // cause.
            throw new IOException(e);
        }

        // Becomes GET's result, which onPostExecute does not read.
        return tempStr;
    }
}

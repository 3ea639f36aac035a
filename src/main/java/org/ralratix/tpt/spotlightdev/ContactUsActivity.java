/*
 * Shows a screen of department contacts (name, telephone, email) under an address passed in by the
 * caller. onCreate either rebuilds the rows from lists already held in Provider's static fields,
 * or starts HttpAsyncTask, whose background step calls GET. GET opens an HTTPS connection that
 * trusts only the certificate embedded in the code, sends Basic credentials taken from string
 * resources, and passes the reply to convertInputStreamToString. That method cuts JSON out of an
 * HTML table cell, fills three parallel lists, stores them in Provider and posts the rows to the
 * adapter on the UI thread. Failures at either stage end in an alert whose OK button closes the
 * activity.
 */
package org.ralratix.tpt.spotlightdev;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class ContactUsActivity extends ActionBarActivity {

    TextView addressView;
    private String address;
    Context context;
    Button emailBtn;
    Button telNumBtn;

    /**
     * Column positions of "Description", "Telephone" and "Email" in the reply's column list, set
     * in convertInputStreamToString; if a name is absent its position stays 0, so field 0 is read
     * for it.
     */
    int deptNameLocation;
    int deptTelLocation;
    int deptEmailLocation;

    LinearLayout itemLayout;
    /**
     * Index i of deptNameList, telNumList and emailList describes the same department;
     * deptKeysList holds the column names in reply order. After the cache path these fields refer
     * to the very lists stored in Provider, so adding to them changes the cached lists too.
     */
    ArrayList<String> deptKeysList = new ArrayList<String>();
    ArrayList<String> deptNameList = new ArrayList<String>();
    ArrayList<String> telNumList = new ArrayList<String>();
    ArrayList<String> emailList = new ArrayList<String>();
    private SimpleAdapter simpleAdapter = null;
    /**
     * Backing list of simpleAdapter; a change to it only appears once notifyDataSetChanged runs on
     * the UI thread.
     */
    List<Map<String,String>> contactsData = new ArrayList<Map<String,String>>();
    private Map<String,String> contactsDataMap = null;
    LinearLayout contactCustomView, baseLayout;
    ListView contactsListView;
    TextView deptNameTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.custom_actionbar, null);
        TextView title_text = (TextView) v.findViewById(R.id.title_text);
        title_text.setText("Contact Us");
        actionbar.setCustomView(v);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(false);

        Toolbar parent = (Toolbar) v.getParent();//first get parent toolbar of current action bar
        parent.setContentInsetsAbsolute(0,0);// set padding programmatically to 0dp

        // Gets the address passed in by the caller
        Intent intent = getIntent();
        address = intent.getStringExtra("ADDRESS");

        addressView = (TextView) findViewById(R.id.address);

        addressView.setText(address);

        // The keys "deptName", "deptTelephone" and "deptEmail" map, in order, to the three
        // TextView ids of each contacts_listview row, so every map added to contactsData must use
        // exactly these keys.
        simpleAdapter = new SimpleAdapter(this, contactsData, R.layout.contacts_listview,
                new String[] {"deptName", "deptTelephone", "deptEmail" }, new int[] {R.id.departmentName, R.id.telephoneNumber, R.id.emailAddress

                }
        ){
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                TextView departmentName = (TextView)view.findViewById(R.id.departmentName);
                TextView telephoneNumber = (TextView)view.findViewById( R.id.telephoneNumber);
                TextView emailAddress = (TextView)view.findViewById( R.id.emailAddress);

                return view;
            }
        };

        contactsListView = (ListView) findViewById(R.id.contactsListView);

        contactsListView.setAdapter(simpleAdapter);

        WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String macAddress = info.getMacAddress();

        // Reuse the cached contact lists if they were already loaded
        if (Provider.DEPT_LIST != null){
            // Only DEPT_LIST is checked for null because convertInputStreamToString assigns all
            // three Provider lists together; TELNO_LIST and EMAIL_LIST must be at least as long as
            // DEPT_LIST or get(i) throws.
            deptNameList = Provider.DEPT_LIST;
            telNumList = Provider.TELNO_LIST;
            emailList = Provider.EMAIL_LIST;

            for(int i=0; i < deptNameList.size(); i++) {
                // The capacity of 2 is only a sizing hint; the map grows to hold its three
                // entries.
                contactsDataMap = new HashMap<String, String>(2);
                contactsDataMap.put("deptName", deptNameList.get(i));
                contactsDataMap.put("deptTelephone", telNumList.get(i));
                contactsDataMap.put("deptEmail", emailList.get(i));
                contactsData.add(contactsDataMap);
            }
            // onCreate runs on the UI thread, so the adapter can be notified directly here, unlike
            // the background load.
            simpleAdapter.notifyDataSetChanged();
        } else {
            // The request carries the port and sender id from string resources and
            // Provider.getWifiMacAddress() as the request id; a progress dialog covers the screen
            // until the task ends.
            HttpAsyncTask task = new HttpAsyncTask();
            task.execute("https://services.example:" + getString(R.string.port_number) +"/invoke/TPT_MobileApps.services/QRequest?inSenderId=" + getString(R.string.senderid) +
                    "&inReceiverId=TPT&inMessageType=MOBI_WM_QUERY&inRequestId=" + Provider.getWifiMacAddress() + "&inRequestName=GET_DEPTCONTACTS");
        }
    }

    /**
     * Runs GET off the main thread; the list reaches the screen through runOnUiThread inside
     * convertInputStreamToString, not through the result passed to onPostExecute.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built when the task object is created, which happens on the UI thread in onCreate, so
         * the dialog is tied to this activity.
         */
        ProgressDialog progDialog = new ProgressDialog(ContactUsActivity.this);

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progDialog.setMessage("Loading...");
            progDialog.show();

            //if user touches outside loading box
            progDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL passed to execute is requested.
            return GET(urls[0]);
        }

        // onPostExecute hides the progress dialog once the request is done.
        @Override
        protected void onPostExecute(String result) {
            // This also runs after a failure, since GET catches every exception and returns "", so
            // the loading dialog is removed before or alongside the error alert.
            progDialog.dismiss();
        }
    }

    /**
     * Runs on the background thread and returns the JSON text extracted by
     * convertInputStreamToString, or "" when any step throws, in which case an alert is posted to
     * the UI thread instead.
     */
    public String GET(String url){
        String result = "";
        try {
            // Load the pinned server certificate
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // The embedded PEM text is parsed as a single X.509 certificate, which becomes the
            // only trust anchor for this connection.
            InputStream caInput = new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIIFVjCCBD6gAwIBAgIQHpjh0PixzagAAAAAUNlr0TANBgkqhkiG9w0BAQsFADCB\nujELMAkGA1UEBhMCVVMxFjAUBgNVBAoTDUVudHJ1c3QsIEluYy4xKDAmBgNVBAsT\nH1NlZSB3d3cuZW50cnVzdC5uZXQvbGVnYWwtdGVybXMxOTA3BgNVBAsTMChjKSAy\nMDEyIEVudHJ1c3QsIEluYy4gLSBmb3IgYXV0aG9yaXplZCB1c2Ugb25seTEuMCwG\nA1UEAxMlRW50cnVzdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSAtIEwxSzAeFw0x\nNjA4MzEwNzM5MjdaFw0xNzA4MDgwODA5MjZaMHQxCzAJBgNVBAYTAlpBMRAwDgYD\nVQQIEwdHYXV0ZW5nMRUwEwYDVQQHEwxKb2hhbm5lc2J1cmcxHTAbBgNVBAoTFFRy\nYW5zbmV0IFNPQyBMaW1pdGVkMR0wGwYDVQQDExRtb2JpYXBwLnRyYW5zbmV0Lm5l\ndDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKthWRPRinKFecUFnHF/\n/WGGHqWthxKQ4JYhE/jhCmAud6E3BC6u2b6qoBiQYXFk8eX0OdmusrngTAlTI+o0\nVZO9j3we/pmdcDwOgdWfh7OdbgstXlIA3mgZKTXgh2AgmTSW8JijppaPPgTybsgf\nU2HOlxmAVDsjcXbhxgfhOAzI2xQEZqBixqFfaD9PYQHJKP9exrVyY5WYxOgw9IYG\nTE3KNlntJbtR1fX2j3ife2YZPnkeXdKsW+UQmq+e2e5srar0XHD47XQl20vmRJDo\nZqVxKhRYTTFPnBCe793lROhfWvY5G3dB5X6XIZ17/8musOWRe5IqgN5boGNzE/rz\np2UCAwEAAaOCAZswggGXMA4GA1UdDwEB/wQEAwIFoDATBgNVHSUEDDAKBggrBgEF\nBQcDATAzBgNVHR8ELDAqMCigJqAkhiJodHRwOi8vY3JsLmVudHJ1c3QubmV0L2xl\ndmVsMWsuY3JsMEsGA1UdIAREMEIwNgYKYIZIAYb6bAoBBTAoMCYGCCsGAQUFBwIB\nFhpodHRwOi8vd3d3LmVudHJ1c3QubmV0L3JwYTAIBgZngQwBAgIwaAYIKwYBBQUH\nAQEEXDBaMCMGCCsGAQUFBzABhhdodHRwOi8vb2NzcC5lbnRydXN0Lm5ldDAzBggr\nBgEFBQcwAoYnaHR0cDovL2FpYS5lbnRydXN0Lm5ldC9sMWstY2hhaW4yNTYuY2Vy\nMDkGA1UdEQQyMDCCFG1vYmlhcHAudHJhbnNuZXQubmV0ghh3d3cubW9iaWFwcC50\ncmFuc25ldC5uZXQwHwYDVR0jBBgwFoAUgqJwdN28Uz/Pe9T3zX+nYMYKTL8wHQYD\nVR0OBBYEFNzpxMWXTuc/QVoIAwuTxzXqWE8+MAkGA1UdEwQCMAAwDQYJKoZIhvcN\nAQELBQADggEBAD/2263gbczz/6SjD67+Hjrp+/3TAwFrxf8kFp/JxP98OmF5fUDs\ns1TRd3RwMhP674Q5oj2sOsFMYcygciSu//m7Q/j8Vw/BLO01/vn5BKfMLmtmO214\njdwlED38J0W8lR5rytoLZZG4amjypIsNvaqCLcop8i5HlwGdkqgvckVdD0cyutID\nxUVqE8ZFblP76ZLy8MTzoFhSw6c4S8mX+WEH6dN8hJLkkYFJeO7uKfZ2QffaxXRd\nH0HtU5+JYZ+3foFLRb0uTMtJixwGnhanqHTpArKRmtr6vSGCozAnNBCisiGVh9gy\nY0FrnTJdcNbyUmNchePUHN3GTvX/JwsvETM=\n-----END CERTIFICATE-----\n".getBytes());
            Certificate ca;
            ca = cf.generateCertificate(caInput);

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty keystore; setCertificateEntry throws unless the
            // keystore has been loaded first.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            // The factory sees only the one entry, so a server chain is accepted only if it leads
            // to that certificate; the device's default trust store is not consulted.
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            URL requestUrl= new URL (url);
            // openConnection does no network work; the TLS handshake and request happen at
            // getInputStream, after the header and socket factory are set.
            HttpsURLConnection urlConnection = (HttpsURLConnection) requestUrl.openConnection();

            String userCredentials = getString(R.string.username)+ ":" + getString(R.string.password);
            byte[] data = userCredentials.getBytes();
            // NO_WRAP keeps the encoded text on one line, since the default flags append a line
            // break that would corrupt the header; for example "a:b" encodes to "YTpi", giving
            // "Basic YTpi".
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            urlConnection .setRequestProperty ("Authorization", "Basic " + base64);
            urlConnection.setSSLSocketFactory(context.getSocketFactory());

            // For an HTTP error status such as 401, getInputStream throws IOException, which lands
            // in the catch below.
            InputStream inputStream = urlConnection.getInputStream();
            // convert inputstream to string
            if(inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

            return result;
        }
        catch (Exception e){
            // Reached for connection, certificate, HTTP and parse failures, including the
            // IOException rethrown by convertInputStreamToString. The dialog is built inside
            // runOnUiThread because this method runs in doInBackground, and result stays "".
            final String message = "Connection Error";
            this.runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog alertDialog1 = new AlertDialog.Builder(ContactUsActivity.this).create();
                    alertDialog1.setMessage(message);
                    alertDialog1.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ContactUsActivity.this.finish();
                        }
                    });
                    alertDialog1.show();
                }
            });

        }
        return result;
    }

    /**
     * Reads the whole body, joins its lines with no separator, decodes three HTML entities and
     * keeps the text from the "{" after "<TD>" up to "</TD></TR>". For example,
     * "<TR><TD>{&quot;a&quot;:1}</TD></TR>" becomes {"a":1}. The text is then parsed into the
     * parallel lists and the adapter rows. A missing end marker makes substring throw, and GET's
     * catch reports it.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        // readLine strips line breaks, so the joined text keeps only the spaces of the original
        // indentation; the exact-text replacement below depends on that.
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        // Only &quot;, &lt; and &gt; are decoded; any other entity, such as &amp;, stays as it is.
        result = result.replace("&quot;", "\"").replace("&lt;","<").replace("&gt;",">");
        // The JSON payload is embedded in an HTML table cell
        String tmp = result.substring(result.indexOf("<TD>{")+4);

        tmp = tmp.substring(0, tmp.indexOf("</TD></TR>"));
        result = tmp;

        // A single row comes back as an object; wrap it into an array
        if (result.contains("\"@count\" : \"1\"")){
                // With one row the reply holds "row" as an object, not an array. These
                // replacements open an array after "row" and close it before the final run of
                // braces, so getJSONArray("row") works for a count of 1. The second pattern must
                // match the reply's spacing exactly; otherwise the text is left as it is and
                // getJSONArray throws.
                result = result.replace(" \"row\" : {" ," \"row\" : [ {")
                        .replace("}          }        }      }    }  }}","}            ]          }        }      }    }  }}");
            }
        try {
            // Each getJSONObject in this chain throws JSONException when its key is missing, and
            // the catch below turns that into an IOException.
            JSONObject object = new JSONObject(result);
            JSONObject outResponseDoc = object.getJSONObject("outResponseDoc");
            JSONObject outResponseDocList = outResponseDoc.getJSONObject("outResponseDocList");
            JSONObject queryResponse = outResponseDocList.getJSONObject("query-response");
            JSONObject dataTable = queryResponse.getJSONObject("data-table");
            // The count arrives as a string; a non-numeric value throws NumberFormatException,
            // which is handled by the same catch.
            int count = Integer.parseInt(dataTable.getString("@count"));
            JSONObject columns = dataTable.getJSONObject("columns");
            JSONArray column = columns.getJSONArray("column");

            for (int i=0; i<column.length(); i++){
                deptKeysList.add(column.getString(i));
            }

            // Each scan keeps the last matching position; for columns
            // ["Code","Description","Telephone","Email"] the positions become 1, 2 and 3.
            for (int i = 0; i<deptKeysList.size(); i++){
                if (deptKeysList.get(i).equals("Description")){
                    deptNameLocation = i;
                }
            }

            for (int i = 0; i<deptKeysList.size(); i++){
                if (deptKeysList.get(i).equals("Telephone")){
                    deptTelLocation = i;
                }
            }

            for (int i = 0; i<deptKeysList.size(); i++){
                if (deptKeysList.get(i).equals("Email")){
                    deptEmailLocation = i;
                }
            }

            // The alert is only posted, and execution goes on: the loops below run zero times and
            // Provider receives empty, non-null lists. Later openings in the same process
            // therefore take the cache path and show an empty list with no alert.
            if (count == 0){
                final String message = "No data found";
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog alertDialog1 = new AlertDialog.Builder(ContactUsActivity.this).create();
                        alertDialog1.setMessage(message);
                        alertDialog1.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ContactUsActivity.this.finish();
                            }
                        });
                        alertDialog1.show();
                    }
                });
            }

            for (int i=0; i < count; i++) {
                // Each row's "field" array is indexed by the column positions found above; if the
                // reply has fewer rows than count, getJSONObject(i) throws.
                JSONArray rows = dataTable.getJSONObject("rows").getJSONArray("row");

                JSONObject rowObject = rows.getJSONObject(i);
                JSONArray  field = rowObject.getJSONArray("field");

                deptNameList.add(field.getString(deptNameLocation));
                telNumList.add(field.getString(deptTelLocation));
                emailList.add(field.getString(deptEmailLocation));
            }

            // Once these are set, later onCreate calls in this process take the cache path and
            // send no request.
            Provider.DEPT_LIST = deptNameList;
            Provider.TELNO_LIST = telNumList;
            Provider.EMAIL_LIST = emailList;

            Log.d("DEPTNAMELISTSIZE", "" + deptNameList.size());

            // The rows are built on the background thread and handed over as a whole, so
            // contactsData is touched only on the UI thread.
            final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for(int i=0; i < count; i++) {
                contactsDataMap = new HashMap<String, String>(2);
                contactsDataMap.put("deptName", deptNameList.get(i));
                contactsDataMap.put("deptTelephone", telNumList.get(i));
                contactsDataMap.put("deptEmail", emailList.get(i));
                rows.add(contactsDataMap);
            }

            // The adapter's list may only change on the UI thread, where the adapter is notified,
            // because this method runs in doInBackground.
            ContactUsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactsData.addAll(rows);
                    simpleAdapter.notifyDataSetChanged();
                }
            });
        }
        catch (Exception e){
            // A reply that can't be parsed goes to GET's catch, which shows the error.
            e.printStackTrace();
            throw new IOException(e);
        }
        // The returned text is the extracted JSON, including any single-row rewrite, and becomes
        // GET's result.
        return result;
    }

}

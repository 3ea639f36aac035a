/*
 * Shows announcements fetched from a web service in a list, with a spinner that filters them by
 * type and a tap that opens a detail screen. onCreate builds the action bar, the spinner and the
 * list adapter, then starts HttpAsyncTask. Its doInBackground calls GET, which opens an HTTPS
 * connection trusting one embedded certificate. GET then hands the body to
 * convertInputStreamToString, which cuts JSON out of an HTML table cell, parses the rows and posts
 * them to the UI thread. Two pairs of lists are kept in step: announcementList and
 * announcementData hold what is shown, while announcementListTemp and announcementDataTemp hold
 * the full set that the filter copies from, index for index.
 */
package org.ralratix.tpt.spotlightdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementListActivity extends ActionBarActivity {

    /**
     * Keys for the extras that fetchAnnouncement puts on the detail Intent; the receiving screen
     * must read them through these same constants, whatever their string values say.
     */
    public static final String EXTRA_ANN_TYPE = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_UNIT_NMBR";
    public static final String EXTRA_ANNOUNCEMENT = "org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_FACILITY";
    public static final String EXTRA_ANN_TITLE = "org.ralratix.tpt_rest.TruckListActivity.EXTRA_FACILITY";
    /**
     * Both ids are read from the launching Intent in onCreate.
     */
    private String complexId;
    private String operatorId;
    /**
     * The three values below are copied from the tapped row just before fetchAnnouncement sends
     * them on.
     */
    String announcement;
    SimpleAdapter adp;
    String annTitle;
    String annType;
    Button trafficBtn;
    Button homeBtn;
    Button announcementsBtn;
    Button weatherBtn;
    String macAddress;
    ListView announcementListView;
    /**
     * Rows backing what is visible now, in the same order as announcementData, so a list position
     * indexes both.
     */
    ArrayList<Announcement> announcementList = new ArrayList<Announcement>();
    /**
     * Starts at 0, so the spinner's first selection of "Show All" returns early and doesn't
     * rebuild the lists.
     */
    private int mLastSpinnerPosition = 0;
    ArrayList<String> announcementText = new ArrayList<String>();
    ArrayAdapter<String> adapter = null;
    ArrayAdapter<String> filterAdapter = null;
    Spinner filterSpinner;
    /**
     * Maps that the SimpleAdapter draws, each with an "annText" key and an "icon" key; this list
     * must stay the same object because adp holds it.
     */
    private List<Map<String, String>> announcementData = new ArrayList<Map<String, String>>();
    private Map<String, String> announcementDataMap = new HashMap<String, String>();
    /**
     * Scratch values reused for each row in the parse loop.
     */
    String icon = "";
    String annString = "";
    ArrayList<String> filterList = new ArrayList<String>();
    /**
     * Full unfiltered copy of the row maps; each filter choice rebuilds announcementData from it.
     */
    List<Map<String, String>> announcementDataTemp = new ArrayList<Map<String, String>>();
    /**
     * Full unfiltered Announcement list, replaced from Provider.ANNOUNCEMENT_LIST on each filter
     * change.
     */
    ArrayList<Announcement> announcementListTemp = new ArrayList<Announcement>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_list);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.custom_actionbar, null);
        TextView title = (TextView) v.findViewById(R.id.title_text);
        title.setText("Announcements");
        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        Toolbar parent=(Toolbar) v.getParent();
        // The custom view's parent is the Toolbar; zero insets let the custom title use the whole
        // width.
        parent.setContentInsetsAbsolute(0, 0);

        Intent intent = getIntent();
        operatorId = intent.getStringExtra(MainActivity.EXTRA_OPERATOR_ID);
        complexId = intent.getStringExtra(MainActivity.EXTRA_COMPLEX_ID);
        // Marks the screen as opened for other code reading this static flag.
        AnnouncementsOpenedProvider.ANNOUNCEMENTS_OPENED = true;

        // The order sets the spinner positions 0 to 3 that onItemSelected branches on.
        filterList.add("Show All");
        filterList.add("Info");
        filterList.add("Warning");
        filterList.add("Private");

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, announcementText);
        // Drop-down entries are drawn centred in green; the closed spinner is restyled in
        // onItemSelected instead.
        filterAdapter = new ArrayAdapter<String>(this, R.layout.spinner, filterList) {
            // Affects opened state of the spinner
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                tv.setGravity(Gravity.CENTER);
                // Set the text color of spinner item
                tv.setTextColor(Color.parseColor("#006600"));
                return view;
            }
        };
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filterSpinner = (Spinner) findViewById(R.id.spinner);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> view, View v, int position, long arg3) {
                        // Child 0 is the view showing the current choice; it can be null before
                        // the spinner has laid out, hence the check.
                        TextView selectedText = (TextView)view.getChildAt(0);
                        if (selectedText != null) {
                            selectedText.setTextColor(Color.WHITE);
                            selectedText.setTextSize(16);
                        }
                        if(mLastSpinnerPosition == position){
                            return;
                        }

                        mLastSpinnerPosition = position;

                        // Provider.ANNOUNCEMENT_LIST was pointed at announcementListTemp during
                        // parsing. The loops below index it with the same i as
                        // announcementDataTemp, so both must hold the same rows in the same order.
                        announcementListTemp = Provider.ANNOUNCEMENT_LIST;
                        Log.d("LISTTEMPSIZE", "" + announcementListTemp.size());

                        // Position 0 restores every row; positions 1 to 3 keep only rows of one
                        // type.
                        if (position == 0) {
                            announcementData.clear();
                            announcementList.clear();
                            for (int i = 0; i < announcementDataTemp.size(); i++) {
                                announcementData.add(announcementDataTemp.get(i));
                                announcementList.add(announcementListTemp.get(i));
                            }
                            adp.notifyDataSetChanged();
                        } else if (position == 1) {
                            announcementData.clear();
                            announcementList.clear();
                            for (int i = 0; i < announcementDataTemp.size(); i++) {
                                Map<String, String> temp = announcementDataTemp.get(i);
                                String s = temp.get("icon");
                                // The type is recovered from the stored icon id in text form, set
                                // during parsing: INFO gets information_blue, WARN gets
                                // caution_yellow, anything else gets private_msg_red. So a "WARN"
                                // row is kept only when Warning (position 2) is chosen.
                                if (s.equals(Integer.toString(R.drawable.information_blue))) {
                                    announcementData.add(announcementDataTemp.get(i));
                                    announcementList.add(announcementListTemp.get(i));
                                }
                            }
                            adp.notifyDataSetChanged();
                        } else if (position == 2) {
                            announcementData.clear();
                            announcementList.clear();
                            for (int i = 0; i < announcementDataTemp.size(); i++) {
                                Map<String, String> temp = announcementDataTemp.get(i);
                                String s = temp.get("icon");
                                if (s.equals(Integer.toString(R.drawable.caution_yellow))) {
                                    announcementData.add(announcementDataTemp.get(i));
                                    announcementList.add(announcementListTemp.get(i));
                                }
                            }
                            adp.notifyDataSetChanged();
                        } else if (position == 3) {
                            announcementData.clear();
                            announcementList.clear();
                            for (int i = 0; i < announcementDataTemp.size(); i++) {
                                Map<String, String> temp = announcementDataTemp.get(i);
                                String s = temp.get("icon");
                                if (s.equals(Integer.toString(R.drawable.private_msg_red))) {
                                    announcementData.add(announcementDataTemp.get(i));
                                    announcementList.add(announcementListTemp.get(i));
                                }
                            }
                            adp.notifyDataSetChanged();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

        // "annText" is bound to Itemname and "icon" to announcementIcon; the icon value is a
        // drawable resource id written as text.
        adp = new SimpleAdapter(this, announcementData,
                R.layout.mylist,
                new String[]{"annText", "icon"}, new int[]{
                R.id.Itemname, R.id.announcementIcon}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The text is green and capped at two lines for every row, whether the view is new
                // or recycled.
                View v = super.getView(position, convertView, parent);
                TextView name = (TextView) v.findViewById(R.id.Itemname);
                name.setTextColor(Color.parseColor("#006600"));
                name.setMaxLines(2);
                return v;
            }
        };

        announcementListView = (ListView) findViewById(R.id.listView2);
        announcementListView.setAdapter(adp);
        announcementListView.setBackgroundResource(R.drawable.abc_list_selector_disabled_holo_light);

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        macAddress = info.getMacAddress();
        // The query asks for announcements of all types. The Wi-Fi MAC from Provider is used both
        // as the request id and as the recipient. Port and sender id come from string resources.
        String serviceLocation = "https://queue-portal.example:" + getString(R.string.port_number) + "/invoke/TPT_MobileApps.services/QRequest?inSenderId=" + getString(R.string.senderid) + "&inReceiverId=TPT&inMessageType=MOBI_WM_QUERY&inRequestId=" + Provider.getWifiMacAddress() + "&inRequestName=GET_ANNOUNCEMENTS&inParamName1=AnnType&inParamValue1=ALL&inParamName2=RecipientMacId&inParamValue2=" + Provider.getWifiMacAddress();
        // The fetch runs off the UI thread; rows appear once convertInputStreamToString posts them
        // back.
        new HttpAsyncTask().execute(serviceLocation);

        announcementListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // announcementList is the filtered list, so the position matches the row the user
                // sees.
                announcement = announcementList.get(position).getAnnouncement();
                annTitle = announcementList.get(position).getAnnouncementTitle();
                annType = announcementList.get(position).getAnnouncementType();
                fetchAnnouncement();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Tells the calling activity, through the result extra, that announcements were viewed.
        Intent intent = new Intent();
        intent.putExtra("announcements_opened", "true");
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Takes a View, so it can be wired as a click handler. The spinner is reset to "Show All" and
     * all four lists are cleared before the new fetch appends fresh rows. This URL takes its
     * scheme from a string resource.
     */
    public void refreshAnnouncements(View v) {
        filterSpinner.setSelection(0);
        announcementList.clear();
        announcementListTemp.clear();
        announcementData.clear();
        announcementDataTemp.clear();
        String serviceLocation = getString(R.string.protocol) + "://queue-portal.example:" + getString(R.string.port_number) + "/invoke/TPT_MobileApps.services/QRequest?inSenderId=" + getString(R.string.senderid) + "&inReceiverId=TPT&inMessageType=MOBI_WM_QUERY&inRequestId=" + Provider.getWifiMacAddress() + "&inRequestName=GET_ANNOUNCEMENTS&inParamName1=AnnType&inParamValue1=ALL&inParamName2=RecipientMacId&inParamValue2=" + Provider.getWifiMacAddress();
        new HttpAsyncTask().execute(serviceLocation);

    }

    public void fetchAnnouncement() {
        Intent intent = new Intent(this, AnnouncementDetailActivity.class);
        intent.putExtra(EXTRA_ANN_TYPE, annType);
        intent.putExtra(EXTRA_ANNOUNCEMENT, announcement);
        intent.putExtra(EXTRA_ANN_TITLE, annTitle);
        startActivity(intent);
    }

    /**
     * Runs on HttpAsyncTask's background thread, so any UI work goes through runOnUiThread. It
     * returns the JSON text extracted by convertInputStreamToString. On any exception, including
     * parse failures rethrown from there, it shows "Connection Error", whose OK button closes the
     * screen, and returns an empty string.
     */
    public String GET(String url) {
        InputStream inputStream = null;
        String result = "";
        try {

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // A PEM certificate embedded as text; it becomes the only entry in the key store
            // behind the trust manager, so the TLS handshake only accepts a server chain that
            // validates against it.
            InputStream caInput = new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" +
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
                    "-----END CERTIFICATE-----\n").getBytes());
            Certificate ca = cf.generateCertificate(caInput);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty store, which must be done before an entry can be
            // added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered; only the trust side
            // is customised.
            context.init(null, tmf.getTrustManagers(), null);

            URL obj = new URL(url);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();

            // User name and password come from string resources, joined by ':' and Base64 encoded
            // without line breaks, as the Basic scheme expects.
            String encoded = Base64.encodeToString((getString(R.string.username) + ":" + getString(R.string.password)).getBytes(), Base64.NO_WRAP);
            con.setRequestProperty("Authorization", "Basic " + encoded);

            // The socket factory must be set before getInputStream, which opens the connection.
            con.setSSLSocketFactory(context.getSocketFactory());
            inputStream = con.getInputStream();

            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(AnnouncementListActivity.this).create();
                    alertDialog.setMessage("Connection Error");
                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    alertDialog.show();
                }
            });
            // Callers get an empty string on failure; onPostExecute only dismisses the progress
            // dialog either way.
            result = "";
        }

        return result;
    }

    /**
     * Lines are joined without newlines, so the body becomes one string before the markup is
     * searched.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        Log.d("ALL_ANNOUNCEMENTS", result);

        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<". Every '@' is removed,
        // including any inside announcement text.
        result = result.replace("&quot;", "\"");
        result = result.replace("&lt;", "<");
        result = result.replace("&gt;", ">");
        result = result.replace("@", "");
        result = result.replace("&amp;", "&");

        // The JSON sits in a table cell starting "<TD>{"; adding 4 skips "<TD>" so the text starts
        // at "{". If "</TD></TR>" is missing, substring throws, and GET's catch handles it.
        int cellStart = result.indexOf("<TD>{");
        result = result.substring(cellStart + 4);
        int cellEnd = result.indexOf("</TD></TR>");
        String jsonText = result.substring(0, cellEnd);

        // With exactly one row the reply gives "row" as a single object. These replacements wrap
        // it in an array so getJSONArray("row") works for any count. The second replacement must
        // match the reply's exact spacing of closing braces.
        if(jsonText.contains("\"count\" : \"1\"")){
            jsonText = jsonText.replace(" \"row\" : {", " \"row\" : [ {");
            jsonText = jsonText.replace("}          }        }      }    }  }}","}            ]          }        }      }    }  }}");
        }

        result = jsonText;

        try {
            JSONObject jsonData = new JSONObject(jsonText);
            // The rows sit in a fixed chain of nested objects; a missing key throws and ends in
            // GET's "Connection Error" dialog.
            JSONObject queryResponse = jsonData.getJSONObject("outResponseDoc").getJSONObject("outResponseDocList").getJSONObject("query-response").getJSONObject("data-table");
            int count = Integer.parseInt(queryResponse.getString("count"));
            // With a count of 0, the dialog's OK closes the screen; the loops below run zero times
            // and empty lists are posted.
            if(count == 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new AlertDialog.Builder(AnnouncementListActivity.this).create();
                        alertDialog.setMessage("No announcements found");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                        alertDialog.show();
                    }
                });
            }
            // Rows are gathered here and reach the screen's lists on the UI thread, where the
            // adapter and the filter read them.
            final ArrayList<Announcement> rows = new ArrayList<Announcement>();
            final ArrayList<Announcement> rowsTemp = new ArrayList<Announcement>();
            final List<Map<String, String>> dataRows = new ArrayList<Map<String, String>>();
            // count, not the array length, bounds the loop, so an array shorter than count throws.
            for (int i = 0; i < count; i++) {
                // Each row's "field" array gives the values at indexes 0, 2 and 3 to the
                // Announcement constructor; the value at index 1 is not read.
                JSONObject annListObject = queryResponse.getJSONObject("rows").getJSONArray("row").getJSONObject(i);
                JSONArray annFields = annListObject.getJSONArray("field");
                rows.add(new Announcement(annFields.get(0).toString(), annFields.get(2).toString(), annFields.get(3).toString()));
                // A second, separate object per row goes to the full list, so the shown list and
                // the full list don't share instances.
                rowsTemp.add(new Announcement(annFields.get(0).toString(), annFields.get(2).toString(), annFields.get(3).toString()));
            }

            // This is the same list object as announcementListTemp, so rows added to it later on
            // the UI thread are visible to the filter through Provider.
            Provider.ANNOUNCEMENT_LIST = announcementListTemp;

            icon = "";
            annString = "";
            String text = "Read more";
            // "Read more" is underlined, then made bold over its full length.
            SpannableString content = new SpannableString(text);
            content.setSpan(new UnderlineSpan(), 0, text.length(), 0);
            SpannableStringBuilder contentBuilder = new SpannableStringBuilder(content);
            contentBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            for (int i = 0; i < rows.size(); i++) {
                // A new map for each row; reusing one map would make every list entry show the
                // last row.
                announcementDataMap = new HashMap<String, String>(2);
                annString = rows.get(i).getAnnouncementTitle();
                annString = annString.trim();
                // Titles of 45 characters or more are cut to 45 and get "..." appended, so a
                // 50-character title becomes 48 characters, and one of exactly 45 still gains the
                // dots.
                if (annString.length() >= 45)
                    annString = annString.substring(0, 45) + "...";
                announcementDataMap.put("annText", annString);

                // The comparison is case-sensitive; any other type, including "info", gets the
                // private icon, which the Private filter then matches.
                if (rows.get(i).getAnnouncementType().equals("INFO")) {
                    icon = Integer.toString(R.drawable.information_blue);
                    Log.d("ICONA", icon);
                } else if (rows.get(i).getAnnouncementType().equals("WARN"))
                    icon = Integer.toString(R.drawable.caution_yellow);
                else
                    icon = Integer.toString(R.drawable.private_msg_red);

                announcementDataMap.put("icon", icon);
                dataRows.add(announcementDataMap);
            }
            // The lists may only change, and the adapter be notified, on the UI thread. This
            // method runs inside doInBackground.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The shown and full lists are filled together, keeping the index pairing the
                    // filter depends on.
                    announcementList.addAll(rows);
                    announcementListTemp.addAll(rowsTemp);
                    announcementData.addAll(dataRows);
                    announcementDataTemp.addAll(dataRows);
                    adp.notifyDataSetChanged();
                }
            });

        }catch(Exception e) {
            // A reply that can't be parsed goes to GET's catch, which shows Connection Error.
            e.printStackTrace();
            // Wrapped to fit the method's IOException signature; GET's catch then shows the error
            // dialog.
            throw new IOException(e);

        }
        // The extracted JSON text, not the raw body, goes back through GET to the task.
        return result;
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground runs GET, and
     * onPostExecute dismisses the dialog whether or not GET succeeded.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Created when the task is constructed, which happens on the UI thread in onCreate or
         * refreshAnnouncements.
         */
        ProgressDialog progDialog = new ProgressDialog(AnnouncementListActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progDialog.setMessage("Loading...");
            progDialog.show();
            // Touches outside the dialog don't close it while loading.
            progDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected String doInBackground(String... urls) {

            // Only the first URL passed to execute is fetched.
            return GET(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            progDialog.dismiss();
        }
    }

}

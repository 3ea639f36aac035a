/*
 * Fetches the vessel visits for an operator and complex and lists them as two-line rows. onCreate
 * binds the empty visitData list to a SimpleAdapter and starts HttpAsyncTask. On the task's worker
 * thread, GET opens an HTTPS connection that trusts only the embedded certificate, and
 * convertInputStreamToString cuts the JSON out of the reply and posts the rows to the main thread.
 * There visitData grows and the adapter is notified. Failures on the worker thread reach the user
 * only through showAlert, whose OK also closes the screen.
 */
package org.ralratix.tpt.spotlightdev;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Lists the vessel visits of the operator's complex (request VESSEL_VISITS), each with its first
 * two columns as "Column: value". The query runs once, from onCreate.
 */
public class VesselQueryActivity extends ActionBarActivity {

    /**
     * PEM text that GET turns into an X.509 certificate and puts alone in a fresh key store, so
     * the connection's trust manager accepts only server chains that lead to this certificate.
     */
    private static final String PINNED_CERT = "-----BEGIN CERTIFICATE-----\n" +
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

    /**
     * Shared by the adapter and the runnable that convertInputStreamToString posts. It is changed
     * only on the main thread, each time followed by notifyDataSetChanged, since the ListView
     * reads it there.
     */
    private List<Map<String, String>> visitData = new ArrayList<Map<String, String>>();
    SimpleAdapter adp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vessel_query);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        ((TextView) v.findViewById(R.id.title_text)).setText("Vessel Visits");
        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);

        // The operator and complex ids come from the starting intent under MainActivity's keys.
        // They are percent-encoded with Uri.encode before going into the query string, so
        // characters such as & or spaces cannot split parameters.
        Intent intent = getIntent();
        String operatorId = intent.getStringExtra(MainActivity.EXTRA_OPERATOR_ID);
        String complexId = intent.getStringExtra(MainActivity.EXTRA_COMPLEX_ID);

        adp = new SimpleAdapter(this, visitData, android.R.layout.simple_list_item_2,
                new String[]{"first", "second"}, new int[]{android.R.id.text1, android.R.id.text2});
        ((ListView) findViewById(R.id.vesselList)).setAdapter(adp);

        // The request names VESSEL_VISITS with two parameter pairs and sends the device's MAC
        // address as its request id; the port and sender id come from string resources. The task
        // runs on a worker thread, so onCreate returns before any reply arrives.
        new HttpAsyncTask().execute("https://mobiapp.example:" + getString(R.string.port_number)
                + "/invoke/TPT_MobileApps.services/QRequest?inSenderId=" + getString(R.string.senderid)
                + "&inReceiverId=TPT&inMessageType=MOBI_NAVIS_QAPI&inRequestId=" + Provider.getWifiMacAddress()
                + "&inRequestName=VESSEL_VISITS&inParamName1=operatorId&inParamValue1=" + Uri.encode(operatorId)
                + "&inParamName2=complexId&inParamValue2=" + Uri.encode(complexId));
    }

    /**
     * The progress dialog covers the request and is dismissed in onPostExecute whatever GET
     * returned. The result itself is ignored, because the rows arrive by their own runnable.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        ProgressDialog progDialog = new ProgressDialog(VesselQueryActivity.this);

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
     * HTTPS GET pinned to the embedded certificate, with Basic authentication. Any failure shows
     * "Connection Error", whose OK closes this screen.
     */
    public String GET(String url) {
        try {
            // The key store is created empty by load(null, null) and then given only the embedded
            // certificate. Trust managers built from it are the TLS context's sole trust source,
            // so the platform's default authorities play no part for this connection.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(PINNED_CERT.getBytes())));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            // openConnection doesn't connect yet; the header and socket factory take effect only
            // because they are set before getInputStream sends the request.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
            String credentials = getString(R.string.username) + ":" + getString(R.string.password);
            // Encoded with NO_WRAP so that no line break ends up inside the header value.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            connection.setSSLSocketFactory(context.getSocketFactory());
            return convertInputStreamToString(connection.getInputStream());
        } catch (Exception e) {
            // Certificate, network and HTTP errors all end here too. The alert is posted to the
            // main thread because this code runs on the worker.
            showAlert("Connection Error");
            return "";
        }
    }

    /**
     * Called from the worker thread, so runOnUiThread moves the dialog work to the main thread. OK
     * dismisses the dialog and finishes the activity, so any alert here, "No data found" included,
     * closes the screen.
     */
    private void showAlert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert = new AlertDialog.Builder(VesselQueryActivity.this).create();
                alert.setMessage(message);
                alert.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Cuts the JSON out of the reply's table cell as the other screens do, and lists its rows.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        // The JSON arrives HTML-escaped inside a table cell. The entities become quotes and angle
        // brackets again, every @ is removed, and only the text from the brace after "<TD>" up to
        // "</TD></TR>" is kept. For example, "<TD>{&quot;a&quot;:1}</TD></TR>" becomes {"a":1}.
        result = result.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("@", "");
        result = result.substring(result.indexOf("<TD>{") + 4);
        result = result.substring(0, result.indexOf("</TD></TR>"));

        // A single row comes as an object instead of an array.
        if (result.contains("\"count\" : \"1\"")) {
            // An opening bracket goes in after "row" :, and the closing one is inserted by
            // matching the reply's exact run of spaces and braces. The single row then becomes a
            // one-element array that the loop below can index. This relies on the server's spacing
            // staying as it is.
            result = result.replace(" \"row\" : {", " \"row\" : [ {");
            result = result.replace("}          }        }      }    }  }}", "}            ]          }        }      }    }  }}");
        }

        try {
            JSONObject dataTable = new JSONObject(result).getJSONObject("outResponseDoc")
                    .getJSONObject("outResponseDocList").getJSONObject("query-response")
                    .getJSONObject("data-table");
            int count = Integer.parseInt(dataTable.getString("count"));
            JSONArray columns = dataTable.getJSONObject("columns").getJSONArray("column");
            // With zero rows the alert shows and the loop does nothing, so an empty list is still
            // posted, and the alert's OK closes the screen.
            if (count == 0) {
                showAlert("No data found");
            }
            final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (int i = 0; i < count; i++) {
                // Each row's field array lines up with the column array by position. Only the
                // first two are shown, so a row with fewer than two fields throws.
                JSONArray fields = dataTable.getJSONObject("rows").getJSONArray("row")
                        .getJSONObject(i).getJSONArray("field");
                Map<String, String> row = new HashMap<String, String>();
                // For example, columns ["Vessel","ETA"] and fields ["ABC","10:00"] give first
                // "Vessel: ABC" and second "ETA: 10:00".
                row.put("first", columns.getString(0) + ": " + fields.getString(0));
                row.put("second", columns.getString(1) + ": " + fields.getString(1));
                rows.add(row);
            }
            // The adapter's list takes the rows on the UI thread, as the list reads it there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    visitData.addAll(rows);
                    adp.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            // A reply that can't be parsed goes to GET's catch, which shows Connection Error.
            e.printStackTrace();
            throw new IOException(e);
        }
        return result;
    }
}

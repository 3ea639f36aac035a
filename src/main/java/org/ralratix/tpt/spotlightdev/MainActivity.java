/*
 * Runs the app's home screen: a slide show, a scrolling message line, a rotating weather readout
 * and a bar of navigation buttons whose icons mark the active screen. On start it asks a server
 * over HTTPS for its configuration. The server's certificate is checked against one embedded in
 * the code, and the request carries basic-auth credentials. Parsing that reply sets weatherQuery
 * and launches a second request for weather data. The shared weatherQuery field tells GET and
 * convertInputStreamToString which of the two phases they are in. Once the weather list is filled,
 * a timer cycles through it every three seconds.
 */
package org.ralratix.tpt.spotlightdev;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    /**
     * Intent extra keys that carry the operator and complex ids from the config to the query and
     * announcement screens.
     */
    public static final String EXTRA_OPERATOR_ID = "org.ralratix.tpt_rest.MainActivity.EXTRA_OPERATOR_ID";
    public static final String EXTRA_COMPLEX_ID = "org.ralratix.tpt_rest.MainActivity.EXTRA_COMPLEX_ID";
    ImageView mainArea;
    ImageView waterMark;
    /**
     * Filled by convertInputStreamToString from the configuration reply. Until that reply arrives,
     * each of these is an empty string, except message and windSpeed, which start as null.
     */
    String address = "", delayTime ="", UIDelayTime ="", message ,weatherQuery = "",
    weatherAppId = "", complexId = "" ,operatorId = "" , weatherStationsLabel = "" ,announcementsFound = "", windSpeed;
    Animation animSlide;
    Animation animSlide2;
    Button announcementsBtn;
    Button homeBtn;
    Button weatherBtn;
    Button registerMeBtn;
    TextView messageView;
    /**
     * Set from the announcement list screen's result; while true, the "new announcements" icon is
     * no longer shown.
     */
    boolean announcementsOpened;
    /**
     * Created only after the weather reply fills weatherItemList; it stays null until then, which
     * is why onDestroy checks it.
     */
    Timer graphicsTimer;
    /**
     * Filled on the background thread by the weather parse and then read on the UI thread by the
     * timer task; the same object is also handed to Provider.WEATHER_LIST.
     */
    List<WeatherItem> weatherItemList = new ArrayList<WeatherItem>();
    /**
     * Slide images. The slide runnable shows pictures[pictureIndex] as the watermark and
     * pictures[pictureIndex + 1] as the main image.
     */
    Integer[] pictures = {R.drawable.pic1, R.drawable.pic2, R.drawable.pic3, R.drawable.pic4,
            R.drawable.pic5, R.drawable.pic9,R.drawable.pic6, R.drawable.pic7, R.drawable.pic8,
            R.drawable.pic10,1};




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Marquee text (Scrollling text)
        messageView = (TextView)findViewById(R.id.pushMessage);
        // A TextView marquee scrolls only while the view is selected or focused, so the
        // single-line, focusable settings and requestFocus below are all needed; the weather timer
        // also calls requestFocus again on every tick to keep it scrolling.
        messageView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        messageView.setSingleLine();
        messageView.setMarqueeRepeatLimit(10);
        messageView.setFocusable(true);
        messageView.setHorizontallyScrolling(true);
        messageView.setFocusableInTouchMode(true);
        messageView. requestFocus();


        mainArea = (ImageView) findViewById(R.id.mainArea);
        waterMark = (ImageView) findViewById(R.id.watermark);
        animSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide);
        animSlide2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide2);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = LayoutInflater.from(this);
        // The custom bar layout is inflated without a parent; setCustomView attaches it to the
        // support action bar.
        View v = inflator.inflate(R.layout.custom_actionbar, null);

        ((TextView)v.findViewById(R.id.title_text)).setText("SpotLight");

        //assign the view to the actionbar
        ab.setCustomView(v);

        ab.setDisplayShowCustomEnabled(true);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0,0);

        announcementsBtn = (Button)findViewById(R.id.announcementsButton);
        homeBtn = (Button)findViewById(R.id.homeButton);
        weatherBtn = (Button)findViewById(R.id.weatherButton);
        registerMeBtn = (Button)findViewById(R.id.registerMeButton);

        // handle intent
        final Intent intent = getIntent();
        // A launch intent carrying a "click_action" extra is handed, with all its extras, to
        // ClickActionHelper, which decides what to start; the rest of onCreate still runs.
        if (intent.hasExtra("click_action")) {
            String action = intent.getStringExtra("click_action");
            ClickActionHelper.startActivity(action, intent.getExtras(), this);
        }

        // get device mac address
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String deviceMacAddress = info.getMacAddress();


        // slide show runnable, reschedules itself with the configured delay
        final Runnable slide = new Runnable() {
            // Index state lives in the runnable itself, so it survives between the runnable's
            // self-posted runs.
            int pictureIndex = 0;
            @Override
            public void run() {

                // checks if watermarking is enabledd
                if(!delayTime.equals("0")) {
                    mainArea.startAnimation(animSlide2);
                    waterMark.startAnimation(animSlide);
                    mainArea.setImageResource(pictures[pictureIndex + 1]);
                    mainArea.setAlpha(1.0f);
                    waterMark.setAlpha(0.45f);
                    waterMark.setImageResource(pictures[pictureIndex]);
                    // Logs whether the watermark view is visible.
                    Log.d("MAIN AREA STATE",(waterMark.getVisibility() == View.VISIBLE)+"");
                    pictureIndex++;


                    // Fallback images, used if the image views end up with no drawable after the
                    // resource calls.
                    if (waterMark.getDrawable() == null) {
                        waterMark.setImageResource(R.drawable.pic2);
                    }
                    if (mainArea.getDrawable() == null) {
                        mainArea.setImageResource(R.drawable.pic1);
                    }
                    // if watermark = last picture in drawable, set pictureIndex = 0 to cycle.
                    if (pictureIndex >= (pictures.length - 2)) {
                        pictureIndex = 0;
                    }
                    // if server returns empty set wait time to 30 seconds
                    if (delayTime.equals("")) {
                        waterMark.postDelayed(this, 30000);
                    } else {
                        // The delay is given in seconds, so "5" reposts after 5000 ms; a
                        // non-numeric value makes Integer.parseInt throw NumberFormatException.
                        waterMark.postDelayed(this, Integer.parseInt(delayTime) * 1000);
                    }
                }
            }
        };

        // Handles the watermarking (slide show)
        if(delayTime.equals("")){
            waterMark.postDelayed(slide, 30000);
        }
        else if(delayTime.equals("0")){
            waterMark.postDelayed(slide, Long.MAX_VALUE);
        }
        else{
            waterMark.postDelayed(slide, Integer.parseInt(delayTime) *  1000);
        }

        // request push message and config
        new HttpAsyncTask().execute("https://mobiapp.operator.example:"+getString(R.string.port_number)+"/invoke/TPT_MobileApps.services/QRequest?inSenderId="+getString(R.string.senderid)+"&inReceiverId=TPT&inMessageType=MOBI_WM_CONFIG&inRequestId="+Provider.getWifiMacAddress()+"&inRequestName=MOBICONFIG");
    }


    /**
     * Started on the UI thread once the config has supplied weatherAppId and set weatherQuery, so
     * its background GET takes the plain-connection branch. The ids in the query are a fixed list,
     * and units=metric gives temperatures in degrees Celsius and wind speed in metres per second.
     */
    public void queryWeather(){
        new HttpAsyncTask().execute("https://api.openweathermap.org/data/2.5/group?id=962367,1007311,1006984,964420,3369157,3361934,993800,964137,1018725&units=metric&APPID="+weatherAppId);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Returning to this screen puts the highlight back on Home.
        homeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.home_blue ), null ,null);
        weatherBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.weather), null ,null);
        registerMeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.register_me), null ,null);
        // If the announcement list was opened, the plain announcements icon replaces any "new"
        // one.
        if (announcementsOpened) {
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable(R.drawable.announcment), null, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The weather timer's thread would otherwise run on and keep this activity.
        if (graphicsTimer != null)
            graphicsTimer.cancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one startAnnouncementListActivity uses. The extra is a string;
        // Boolean.parseBoolean returns true only for "true" in any letter case, and false for
        // anything else, including null.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                announcementsOpened = Boolean.parseBoolean(data.getStringExtra("announcements_opened"));
            }
        }
        // The announcements icon is reset to the plain one whatever the result was.
        announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable(R.drawable.announcment), null, null);
    }


    // Buttons LIstner methods
    public void startContactUsActivity(View view) {
        Intent intent = new Intent(this, ContactUsActivity.class);
        // The address comes from the config; it is still "" if the config has not arrived.
        intent.putExtra("ADDRESS", address);
        startActivity(intent);
    }

    public void startRegisterMeActivity(View view) {
        homeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.home), null ,null);
        weatherBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.weather), null ,null);
        registerMeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.register_me_blue), null ,null);
        // The "new" badge is shown only when the config reported announcements and the list has
        // not been opened since.
        if (announcementsFound.equals("true") && !announcementsOpened){
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable( R.drawable.announcements_new), null ,null);
        }
        else {
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable( R.drawable.announcment), null ,null);
        }
        Intent intent = new Intent(this, RegisterMeActivity.class);
        startActivity(intent);
    }


    public void startWeatherActivity(View view){
        homeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.home), null ,null);
        weatherBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.weather_blue), null ,null);
        if (announcementsFound.equals("true") && !announcementsOpened){
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable( R.drawable.announcements_new), null ,null);
        }
        else {
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable( R.drawable.announcment), null ,null);
        }
        Intent intent = new Intent(this, WeatherListActivity.class);
        startActivity(intent);
    }

    /**
     * Only repaints the bar icons to highlight Home; no activity is started.
     */
    public void startHomeActivity(View view){
        homeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.home_blue), null ,null);
        weatherBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.weather), null ,null);
        registerMeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.traffic), null ,null);
        if (announcementsFound.equals("true") && !announcementsOpened){
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable( R.drawable.announcements_new), null ,null);
        }
        else {
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable( R.drawable.announcment), null ,null);
        }

    }

    // sets active class(activity) when annoucements button is clicked and starts new activity
    public void startAnnouncementListActivity(View view){
        // Picks the highlighted variant of either the "new" icon or the plain icon, using the same
        // rule as the other buttons.
        if (announcementsFound.equals("true") && !announcementsOpened){
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable( R.drawable.announcments_new_blue), null ,null);
        }
        else {
            announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    this.getResources().getDrawable( R.drawable.announcement_blue), null ,null);
        }

        homeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable(R.drawable.home), null ,null);
        weatherBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.weather), null ,null);
        registerMeBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                this.getResources().getDrawable( R.drawable.traffic), null ,null);
        Intent intent = new Intent(this, AnnouncementListActivity.class);
        intent.putExtra(EXTRA_OPERATOR_ID, operatorId);
        intent.putExtra(EXTRA_COMPLEX_ID,complexId);
        // Started for a result with request code 1 so that onActivityResult can learn whether the
        // announcements were opened.
        startActivityForResult(intent, 1);
    }


    public void startDisclaimerActivity(View view) {
        Intent intent = new Intent(this, Disclaimer.class);
        startActivity(intent);
    }

    public void startVesselQueryActivity(View view){
        Intent intent = new Intent(this, VesselQueryActivity.class);
        intent.putExtra(EXTRA_OPERATOR_ID, operatorId);
        intent.putExtra(EXTRA_COMPLEX_ID,complexId);
        startActivity(intent);
    }

    public void startTruckQueryActivity(View view){
        Intent intent = new Intent(this, TruckQueryActivity.class);
        intent.putExtra(EXTRA_OPERATOR_ID, operatorId);
        intent.putExtra(EXTRA_COMPLEX_ID, complexId);

        startActivity(intent);
    }

    public void startContainerQueryActivity(View view){
        Intent intent = new Intent(this, ContainerQueryActivity.class);
        intent.putExtra(EXTRA_OPERATOR_ID, operatorId);
        intent.putExtra(EXTRA_COMPLEX_ID, complexId);
        // Logs the complex id being passed on.
        Log.d("COMPLEXIDMAIN", complexId);
        startActivity(intent);
    }


    /**
     * Runs on the AsyncTask's background thread and returns the response body after
     * convertInputStreamToString has processed it; the same call also parses the body and updates
     * fields as a side effect. On any exception it returns "".
     */
    public String GET(String url) {
        InputStream inputStream = null;
        String result = "";
        try {
            // An empty weatherQuery marks the configuration phase; any later call counts as a
            // weather request.
            if (weatherQuery.equals("")) {
                InputStream caInput;
                Certificate ca;

                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                String caInputString = "-----BEGIN CERTIFICATE-----\n" +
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
                // Turns the PEM text into an X.509 Certificate; the stream is closed even if
                // parsing fails.
                caInput = new ByteArrayInputStream(caInputString.getBytes());
                try {
                    ca = cf.generateCertificate(caInput);
                } finally {
                    caInput.close();
                }
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with nulls creates an empty in-memory keystore; a KeyStore must be
                // loaded before entries can be added.
                keyStore.load(null, null);
                // The keystore holds only this one certificate, so the trust managers built from
                // it accept only a server chain that verifies against it.
                keyStore.setCertificateEntry("ca", ca);
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers are given, so no client certificate is offered; the null
                // SecureRandom lets the default source be used.
                context.init(null, tmf.getTrustManagers(), null);
                HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();

                String userCredentials = this.getString(R.string.username) + ":" + this.getString(R.string.password);
                // NO_WRAP keeps the encoded credentials on one line, because a line break inside a
                // header value would split the header; for example, "user:pass" becomes "Basic
                // dXNlcjpwYXNz".
                String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", basicAuth);
                // The socket factory must be set before getInputStream, because that call opens
                // the connection.
                urlConnection.setSSLSocketFactory(context.getSocketFactory());
                inputStream = urlConnection.getInputStream();
            }
            else {
                // The weather request goes over a default connection, with no credentials and no
                // custom trust settings.
                URLConnection urlConnection = new URL(url).openConnection();
                inputStream = urlConnection.getInputStream();
            }

            // convert inputstream to string
            if (inputStream != null) {
                Log.d("INPUT STREAM NOT NULL", "not null");
                result = convertInputStreamToString(inputStream);
            }
            else
                result = "Did not work!";
        } catch (Exception e) {
            // Because GET runs off the main thread, the dialog has to be built on the UI thread;
            // pressing OK finishes the activity and then ends the whole process with System.exit.
            Log.e("THE_EXCEPTION","exception", e);
            runOnUiThread(new Runnable() {
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setMessage("Connection Error, exit application");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            MainActivity.this.finish();
                            System.exit(0);
                        }
                    });
                    alertDialog.show();

                }
            });
        }

        return result;
    }

    /**
     * Joins the lines of the reply with no separators and closes the stream. In the config phase
     * it then cuts the JSON out of an HTML table and stores its values in fields. In the weather
     * phase it fills weatherItemList, and after that phase it starts the display timer.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;
        inputStream.close();

        // parse with json object here
        // the config response carries an API key, so only its size is logged
        Log.d("THE PUSH MESSAGE", "received " + result.length() + " chars");
        if (weatherQuery.equals("")) {
            // The config JSON arrives HTML-escaped inside a table cell; these replacements restore
            // the quotes and angle brackets, and every '@' is removed.
            result = result.replace("&quot;", "\"");
            result = result.replace("&lt;", "<");
            result = result.replace("&gt;", ">");
            result = result.replace("@","");

            // The +4 skips "<TD>" but keeps the brace, so "<TR><TD>{"A":"b"}</TD></TR>" becomes
            // "{"A":"b"}". If "<TD>{" is missing, indexOf returns -1 and the cut starts at index
            // 3. If "</TD></TR>" is missing, substring(0, -1) throws outside the try, and GET's
            // catch shows the error dialog.
            result = result.substring(result.indexOf("<TD>{") + 4);
            result = result.substring(0, result.indexOf("</TD></TR>"));
        }
        try {
            if(weatherQuery.equals("")) {
                // parsing config
                JSONObject jsonObj = new JSONObject(result);


                //grab the values
                message = jsonObj.getString("TPTMSG100");
                // Each getString throws JSONException if its key is missing. The catch at the end
                // then only prints the trace, and the fields assigned before the missing key keep
                // their new values.
                delayTime = jsonObj.getString("MOBIPICROTATIONDELAY"); // delay in seconds between slides
                weatherAppId = jsonObj.getString("WEATHERAPIKEY_AND");
                announcementsFound = jsonObj.getString("ANNOUNCEMENTS_FOUND");
                operatorId = jsonObj.getString("OPERATORID");
                complexId = jsonObj.getString("COMPLEXID");
                weatherStationsLabel = jsonObj.getString("MOBI_WEATHER_ICON_TITLE");
                address = jsonObj.getString("MOBIORGDISPLAYADDRESS");
                // Published through Provider so that other screens can read the label.
                Provider.WEATHER_STATIONS_LABEL = weatherStationsLabel;
                // Switches GET and this method to the weather phase. It must be set before
                // queryWeather runs, or the weather request would take the config branch.
                weatherQuery = "weatherQuery";

                // AsyncTask.execute must be called from the main thread, so the weather request is
                // started from there rather than from this background thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        queryWeather();
                    }
                });
            }
            else{
                Log.d("THE_WEATHER: ",result);
                JSONObject jsonObj = new JSONObject(result);
                JSONArray jsonArray = jsonObj.getJSONArray("list");
                // Each "list" entry contributes its name, the icon of the first "weather" element,
                // main.temp and wind.speed, all read as strings.
                for(int i = 0; i < jsonArray.length(); i++){
                    JSONObject weatherInfo = jsonArray.getJSONObject(i);

                    String cityName = weatherInfo.getString("name");
                    JSONArray weatherArray = weatherInfo.getJSONArray("weather");
                    JSONObject listNested = weatherArray.getJSONObject(0);
                    String weatherIcon = listNested.getString("icon");

                    JSONObject tempObject = weatherInfo.getJSONObject("main");
                    String temp = tempObject.getString("temp");
                    JSONObject windObject = weatherInfo.getJSONObject("wind");
                    String windSpeed = windObject.getString("speed");

                    // Entries are appended and the list is never cleared, so each weather reply
                    // adds to any items already there.
                    weatherItemList.add(new WeatherItem(cityName, temp, weatherIcon, windSpeed));
                }
                // Provider receives a reference to this same list, not a copy.
                Provider.WEATHER_LIST = weatherItemList;
            }


            // Runs after both the config and the weather phases, so the config values are applied
            // to the views twice. An empty message leaves the scrolling text as it was.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (!message.equals(""))
                        messageView.setText(message);

                    weatherBtn.setText(Provider.WEATHER_STATIONS_LABEL); // sets the weather stations label from the config
                    // Copies the delay for UI use; the slide runnable reads delayTime directly.
                    UIDelayTime = delayTime;

                    // checks if there are annoucements found and sets icon to new message
                    if (announcementsFound.equals("true")){
                        Resources res= getResources();
                        Drawable d1= res.getDrawable(R.drawable.announcements_new);
                        announcementsBtn.setCompoundDrawablesWithIntrinsicBounds(null,d1,null,null);
                    }
                }
            });


            // One timer, started once the weather reply has filled the list. It fires immediately
            // and then every 3000 ms on a background thread, so all view updates go through
            // runOnUiThread.
            if (weatherItemList.isEmpty())
                return result;
            // Starts the 3000 ms weather rotation. Because of the early return above, this happens
            // after the weather reply; in the config phase the list is still empty.
            graphicsTimer = new Timer();
            graphicsTimer.schedule( new TimerTask() {
                // Index into weatherItemList, kept in the task so that it advances from one tick
                // to the next.
                int weatherIndex = 0;
                @Override
                public void run() {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageView.requestFocus();
                            // The empty check guards against get(weatherIndex) failing on an empty
                            // list.
                            if (weatherQuery.equals("weatherQuery") && !weatherItemList.isEmpty()){
                                // get icon name; the type is given below, as an "@drawable/" prefix
                                // is not understood everywhere
                                String weatherIconName = "weather_icon" + weatherItemList.get(weatherIndex).getIcon();
                                // turn into resource ID
                                int resID = getResources().getIdentifier(weatherIconName, "drawable", getPackageName());
                                ImageView weatherImageView = (ImageView) findViewById(R.id.weatherIcon);
                                weatherImageView.setImageResource(resID);

                                // rounding allows for more readable temp
                                int cTemp = Math.round(Float.parseFloat(weatherItemList.get(weatherIndex).getTemperature()));
                                // Multiplying metres per second by 3.6 gives km/h, so "5.0"
                                // becomes 18. Math.round on the double product returns a long.
                                long kphSpeed = Math.round(Float.parseFloat(weatherItemList.get(weatherIndex).getWindSpeed()) * 3.6);

                                TextView tempTextView = (TextView)findViewById(R.id.tempText);
                                // updating temp
                                tempTextView.setText(weatherItemList.get(weatherIndex).getCityName() + " " + cTemp + "\u2103");
                                TextView windTextView = (TextView)findViewById(R.id.windText);
                                windTextView.setText(kphSpeed + "km/h");
                                // go through weather index for every run
                                weatherIndex++;
                                // RESET INDEX  TO 0 IF it goes past the last weather item
                                if(weatherIndex >= weatherItemList.size())
                                    weatherIndex = 0;

                            }
                        }
                    });
                }
            }, 0, 3000 );

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }





    /**
     * Each execute gets its own task and its own progress dialog; the request and the parsing run
     * in doInBackground, so only the dialog is touched on the UI thread.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {

        /**
         * Built when the task is constructed, which happens on the UI thread in onCreate and
         * queryWeather.
         */
        ProgressDialog progDialog = new ProgressDialog(MainActivity.this);
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            progDialog.setMessage("Loading...");
            progDialog.show();
            // Taps outside the dialog do not dismiss it, so it stays up until the request
            // finishes.
            progDialog.setCanceledOnTouchOutside(false);
        }


        @Override
        protected String doInBackground(String... urls) {
            // Only the first URL is fetched, and GET handles its own errors, so the result is
            // either the body or "".
            return GET(urls[0]);
        }
        // onPostExecute hides the loading dialog.
        @Override
        protected void onPostExecute(String result) {
            // Dismisses the dialog whether or not the request succeeded, because GET returns a
            // string even after a failure.
            progDialog.dismiss();
        }
    }
}

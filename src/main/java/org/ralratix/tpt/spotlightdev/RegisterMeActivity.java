/*
 * Shows the device id under a custom action bar titled "Register Me". onCreate sets up the bar as
 * the other screens do, then writes Provider.getWifiMacAddress into the deviceId text view.
 */
package org.ralratix.tpt.spotlightdev;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Shows this device's id, the one under which private announcements reach it.
 */
public class RegisterMeActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the deviceId view can be found at the end of onCreate.
        // The id shown is the same value that the vessel query sends as its inRequestId.
        setContentView(R.layout.activity_register_me);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        ((TextView) v.findViewById(R.id.title_text)).setText("Register Me");
        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);

        ((TextView) findViewById(R.id.deviceId)).setText(Provider.getWifiMacAddress());
    }
}

/*
 * Shows the disclaimer layout under a custom action bar titled "Disclaimer". All the work happens
 * once in onCreate, which inflates the bar view and installs it in place of the stock title.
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
 * Shows the disclaimer text of R.string.disclaimer.
 */
public class Disclaimer extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        ((TextView) v.findViewById(R.id.title_text)).setText("Disclaimer");
        // The custom view must be attached here before the next lines cast its parent to Toolbar,
        // since an inflated view with a null parent has no parent until then.
        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);
    }
}

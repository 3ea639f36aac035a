/*
 * Shows one announcement in full: it swaps the action bar for a custom titled view, reads the
 * announcement text, type and title from the launching intent, and fills the screen's text views
 * and icon from them.
 */
package org.ralratix.tpt.spotlightdev;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AnnouncementDetailActivity extends ActionBarActivity {
	
	/**
	 * Copied from the intent extras in onCreate; the type selects the icon.
	 */
	String announcement, annType, annTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_announcement_detail);
		
		/* Start logic to override action bar */
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(false);
		 
		LayoutInflater mInflater = LayoutInflater.from(this);
		 
		// Inflated without a parent; it is attached when handed to setCustomView below.
		View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
		TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.title_text);
		mTitleTextView.setText("Announcement Detail");
		 
		ab.setCustomView(mCustomView);
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayHomeAsUpEnabled(false);
		 
		// The custom view only has this parent after setCustomView, and zero insets let it span
		// the toolbar's full width.
		Toolbar parent = (Toolbar) mCustomView.getParent(); 
		parent.setContentInsetsAbsolute(0,0);
		/* End of logic to override actionbar */
		
		Intent receivingIntent = getIntent();
		announcement = receivingIntent.getStringExtra("org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_FACILITY");
		annType = receivingIntent.getStringExtra("org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_UNIT_NMBR");
		annTitle = receivingIntent.getStringExtra("org.ralratix.tpt_rest.TruckListActivity.EXTRA_FACILITY");
		
		ImageButton imgBut = (ImageButton) findViewById(R.id.announcementIconImg);
		TextView tv = (TextView)findViewById(R.id.announcementText);
		tv.setBackgroundResource(R.drawable.abc_list_selector_disabled_holo_light);
		TextView annTitleTV = (TextView)findViewById(R.id.annTitle);
		
		// Matching is exact and case-sensitive: "INFO" gets the blue icon, "WARN" the yellow one,
		// and any other type the red one.
		if(annType.equals("INFO")){
			imgBut.setImageResource(R.drawable.information_blue);
		}else if(annType.equals("WARN")){
			imgBut.setImageResource(R.drawable.caution_yellow);
		}else{
			imgBut.setImageResource(R.drawable.private_msg_red);
		}
		
		tv.setText(announcement);
		tv.setMovementMethod(new ScrollingMovementMethod());
		// LinkMovementMethod makes links within the announcement text respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		annTitleTV.setText(annTitle);
		
	}
}

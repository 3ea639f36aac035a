package org.ralratix.tpt.spotlightdev;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the tapped truck visit's details, one row a column, as ContainerDetailsActivity shows a
 * container's: VISIT_KEYS and VISIT_VALS are handed on as its CONT_KEYS and CONT_VALS.
 */
public class TruckDetailsActivity extends ContainerDetailsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        intent.putStringArrayListExtra("CONT_KEYS", intent.getStringArrayListExtra("VISIT_KEYS"));
        intent.putStringArrayListExtra("CONT_VALS", intent.getStringArrayListExtra("VISIT_VALS"));
        super.onCreate(savedInstanceState);
        ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.title_text)).setText("Truck Visits");
    }
}

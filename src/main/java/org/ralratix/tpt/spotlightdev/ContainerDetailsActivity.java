/*
 * Shows a container's properties, passed in by the caller as two parallel string lists of keys and
 * values, one list row per key: the key in red, the value in black and a fixed icon beside them.
 * onCreate reads the extras, sets up the custom action bar title, builds one map per key and binds
 * the maps to the list through a SimpleAdapter.
 */
package org.ralratix.tpt.spotlightdev;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContainerDetailsActivity extends ActionBarActivity {
    ArrayList<String> keysList;
    ArrayList<String> valsList;
    String selectedOption;
    List<Map<String,String>> containerData = new ArrayList<Map<String,String>>();
    private Map<String,String> containerDataMap = new HashMap<String,String>();
    SimpleAdapter adp;

    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_details);

        Intent intent = getIntent();
        // keysList must not be null, and valsList must be at least as long, because index i of one
        // is read with index i of the other; a null element in valsList would throw on equals.
        keysList = intent.getStringArrayListExtra("CONT_KEYS");
        valsList = intent.getStringArrayListExtra("CONT_VALS");
        selectedOption = intent.getStringExtra("org.ralratix.tpt_rest.TruckQueryActivity.EXTRA_TRACK_MESSAGE");

        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.custom_actionbar, null);
        TextView title_text = (TextView) v.findViewById(R.id.title_text);
        title_text.setText("Track and Trace");
        actionbar.setCustomView(v);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(false);

        Toolbar parent = (Toolbar) v.getParent();
        parent.setContentInsetsAbsolute(0,0);

        listView = (ListView)findViewById(R.id.listView2);

        // For keys ["Status","Seal"] and values ["Loaded","null"], the rows are
        // ("Status","Loaded") and ("Seal","").
        for (int i=0; i<keysList.size(); i++){
                containerDataMap = new HashMap<String, String>(2);
                containerDataMap.put("containerProperty", keysList.get(i));

                // The literal text "null" is shown as an empty value
                String containerPropertyValue = "";
                if (!(valsList.get(i).equals("null"))){
                    containerPropertyValue = valsList.get(i);
                } else {
                    containerPropertyValue = "";
                }
                containerDataMap.put("containerPropertyValue", containerPropertyValue);

            // The drawable id is stored as text; SimpleAdapter parses a numeric string bound to an
            // ImageView as a resource id and shows that image.
            containerDataMap.put("icon", Integer.toString(R.drawable.logo4));
                containerData.add(containerDataMap);
        }

        adp = new SimpleAdapter(this, containerData, R.layout.listview_layout,
                new String[] {"containerProperty", "containerPropertyValue", "icon"}, new int[] {R.id.text1, R.id.text2, R.id.icon

                }
        ){
            // SimpleAdapter binds the texts first; the colours are set again on every call because
            // list rows are recycled.
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View view = super.getView(position, convertView, parent);
                TextView text1 = (TextView) view.findViewById(R.id.text1);
                TextView text2 = (TextView) view.findViewById(R.id.text2);

                text1.setTextColor(Color.parseColor("#da291c"));
                text2.setTextColor(Color.BLACK);
                return view;
            }
        };

        listView.setAdapter(adp);
        listView.setBackgroundResource(R.drawable.abc_list_selector_disabled_holo_light);

    }

    /**
     * The settings item is consumed with no action; every other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}

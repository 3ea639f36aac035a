/*
 * Lists the cached weather stations, one row each with the city and its whole-degree temperature,
 * the wind in km/h and an icon. The title comes from Provider.WEATHER_STATIONS_LABEL. The screen
 * only reads Provider's cache, so it shows no rows if WEATHER_LIST has not been filled yet.
 */
package org.ralratix.tpt.spotlightdev;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every weather station's weather, as the home screen parsed it, under the label that the
 * configuration gives.
 */
public class WeatherListActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        View v = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
        ((TextView) v.findViewById(R.id.title_text)).setText(Provider.WEATHER_STATIONS_LABEL);
        actionBar.setCustomView(v);
        actionBar.setDisplayShowCustomEnabled(true);
        ((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);

        List<Map<String, String>> weatherData = new ArrayList<Map<String, String>>();
        // A null list means the weather has not been fetched; the adapter then gets an empty list
        // instead of failing.
        if (Provider.WEATHER_LIST != null) {
            for (WeatherItem item : Provider.WEATHER_LIST) {
                // Worked out as the home screen does: whole degrees Celsius, and m/s times 3.6
                // for km/h.
                int cTemp = Math.round(Float.parseFloat(item.getTemperature()));
                // For example, 5.5 m/s gives 19.8, which rounds to 20 km/h, and a temperature of
                // "21.6" rounds to 22.
                long kphSpeed = Math.round(Float.parseFloat(item.getWindSpeed()) * 3.6);
                Map<String, String> row = new HashMap<String, String>();
                row.put("city", item.getCityName() + " " + cTemp + "\u2103");
                row.put("wind", kphSpeed + "km/h");
                // The icon code picks the drawable named weather_icon plus that code.
                // getIdentifier returns 0 when no such drawable exists. The id goes into the row
                // as text, for SimpleAdapter to set on the image view.
                row.put("icon", Integer.toString(getResources().getIdentifier(
                        "weather_icon" + item.getIcon(), "drawable", getPackageName())));
                weatherData.add(row);
            }
        }
        ListView listView = (ListView) findViewById(R.id.weatherList);
        listView.setAdapter(new SimpleAdapter(this, weatherData, R.layout.listview_layout,
                new String[]{"city", "wind", "icon"}, new int[]{R.id.text1, R.id.text2, R.id.icon}));
    }
}

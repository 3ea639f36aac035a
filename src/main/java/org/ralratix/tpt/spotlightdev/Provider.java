package org.ralratix.tpt.spotlightdev;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static store that the screens share. The caches start null, which the screens read as "not
 * fetched yet".
 */
public class Provider {
    public static String WEATHER_STATIONS_LABEL;
    public static List<WeatherItem> WEATHER_LIST;
    public static ArrayList<Announcement> ANNOUNCEMENT_LIST;
    public static ArrayList<String> DEPT_LIST;
    public static ArrayList<String> TELNO_LIST;
    public static ArrayList<String> EMAIL_LIST;
    public static ArrayList<String> QUERY_OPTIONS_LIST;
    public static ArrayList<String> PARAM_LIST;
    public static ArrayList<Facility> FACILITY_LIST;

    /**
     * This device's Wi-Fi MAC address as colon-separated hex, read from wlan0, or the platform's
     * placeholder 02:00:00:00:00:00 where the device has none.
     */
    public static String getWifiMacAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = nif.getHardwareAddress();
                if (mac == null) break;
                StringBuilder address = new StringBuilder();
                for (byte b : mac) {
                    if (address.length() > 0) address.append(':');
                    address.append(String.format("%02X", b));
                }
                return address.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }
}

package org.ralratix.tpt.spotlightdev;

/**
 * One city's weather as the weather service gives it: temperature in degrees Celsius, wind speed
 * in m/s, and the service's icon code such as "01d".
 */
public class WeatherItem {
    private String cityName;
    private String temperature;
    private String icon;
    private String windSpeed;

    public WeatherItem(String cityName, String temperature, String icon, String windSpeed) {
        this.cityName = cityName;
        this.temperature = temperature;
        this.icon = icon;
        this.windSpeed = windSpeed;
    }

    public String getCityName() {
        return cityName;
    }

    public String getTemperature() {
        return temperature;
    }

    public String getIcon() {
        return icon;
    }

    public String getWindSpeed() {
        return windSpeed;
    }
}

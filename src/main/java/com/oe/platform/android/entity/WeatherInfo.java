/*
 * The weather service's reply as Gson maps it: the current temperature and humidity (value and
 * unit, as text) and the air quality's PM2.5 reading.
 */
package com.oe.platform.android.entity;

public class WeatherInfo {
    public Current current;
    public Aqi aqi;

    public static class Current {
        public Reading temperature;
        public Reading humidity;
    }

    public static class Reading {
        public String value;
        public String unit;
    }

    public static class Aqi {
        public String pm25;
    }
}

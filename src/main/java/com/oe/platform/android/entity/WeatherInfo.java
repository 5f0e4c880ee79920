/*
 * The weather service's reply as Gson maps it: the current temperature and humidity (value and
 * unit, as text), the air quality's PM2.5 reading and who provides it (brandInfo: the providers'
 * names in Chinese and English).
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
        public BrandInfo brandInfo;
    }

    public static class BrandInfo {
        public java.util.List<Brand> brands;
    }

    public static class Brand {
        public Names names;
    }

    public static class Names {
        public String zh_CN;
        public String en_US;
    }
}

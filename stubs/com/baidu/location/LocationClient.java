/*
 * Stand-in for the Baidu location SDK's client (not served). start() hands the work on to Android's
 * own LocationManager: the newest last-known fix of the enabled providers goes to every registered
 * listener, with the city from the platform Geocoder when the option asks for an address. Without a
 * fix nothing is delivered, as with a client that finds no position.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public LocationClientOption getLocOption() {
        return option;
    }

    public void start() {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException | NullPointerException e) {
            return;
        }
        if (best == null) {
            return;
        }
        String city = null;
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    city = found.get(0).getLocality();
                }
            } catch (Exception ignored) {
            }
        }
        BDLocation fix = new BDLocation(best.getLatitude(), best.getLongitude(), city);
        for (BDAbstractLocationListener l : listeners) {
            l.onReceiveLocation(fix);
        }
    }

    public void stop() {
    }
}

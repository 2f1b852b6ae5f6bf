package com.selleto.gtap.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;

import java.util.List;

/**
 * Returns the best last known fix from all providers. When that fix is too old or too coarse, it
 * also asks for one fresh fix for the listener.
 */
public class LocationUtil {

  protected LocationManager locationManager;
  protected Context context;
  protected LocationListener locationListener;
  protected static String TAG = "LastLocationFinder";
  protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.selleto.gtap.utils.SINGLE_LOCATION_UPDATE_ACTION";
  protected PendingIntent singleUpatePI;
  protected Criteria criteria;

  public LocationUtil(Context context, LocationListener locationListener) {
    this.context = context;
    this.locationListener = locationListener;
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // Get the Intent that must be executed when a location fix is received
    Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
    // FLAG_UPDATE_CURRENT reuses the PendingIntent for this action, so removeUpdates in cancel and
    // onReceive targets the same request.
    singleUpatePI = PendingIntent.getBroadcast(context,
        0,
        updateIntent,
        PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * minTime is compared with Location.getTime(), so it is a timestamp in ms, not a duration.
   * minDistance is compared with accuracy in metres. Returns null when no provider has a fix.
   */
  public Location getLastBestLocation(int minDistance, long minTime) {
    Location bestResult = null;
    float bestAccuracy = Float.MAX_VALUE;
    long bestTime = Long.MIN_VALUE;

    // Iterate through all the providers on the system, keeping
    // note of the most accurate result within the acceptable time limit.
    // If no result is found within maxTime, return the newest Location.
    List<String> matchingProviders = locationManager.getAllProviders();
    for (String provider : matchingProviders) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null) {
        float accuracy = location.getAccuracy();
        long time = location.getTime();

        // Fixes newer than minTime compete on accuracy. Older fixes count, newest first, only
        // while no newer fix has been found. A fix exactly at minTime matches neither branch.
        if (time > minTime && accuracy < bestAccuracy) {
          bestResult = location;
          bestAccuracy = accuracy;
          bestTime = time;
        } else if (time < minTime &&
            bestAccuracy == Float.MAX_VALUE && time > bestTime) {
          bestResult = location;
          bestTime = time;
        }
      }
    }

    // If the best result is beyond the allowed time limit, or the accuracy of the
    // best result is wider than the acceptable maximum distance, request a single update.
    if (locationListener != null && (bestTime < minTime || bestAccuracy > minDistance)) {
      IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
      context.registerReceiver(singleUpdateReceiver, locIntentFilter);

      // requestSingleUpdate exists from API level 9. Below that, GPS updates go straight to the
      // listener rather than to the PendingIntent.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        locationManager.requestSingleUpdate(criteria, singleUpatePI);
      } else {
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            minTime,
            minDistance,
            locationListener);
      }
    }

    return bestResult;
  }

  public void setChangedLocationListener(LocationListener l) {
    locationListener = l;
  }

  // Stop the pending single location update (below API level 9, the listener's GPS updates)
  public void cancel() {
    locationManager.removeUpdates(singleUpatePI);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && locationListener != null)
      locationManager.removeUpdates(locationListener);
  }

  // Unregister the single use listener
  public void unregister() {
    try {
      // Throws if the receiver is not registered, for example after onReceive already unregistered
      // itself.
      context.unregisterReceiver(singleUpdateReceiver);
    } catch (Exception e) {
      //  ignore
    }
  }

  protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Unregistered first, so a later broadcast for the same action is not handled here.
      context.unregisterReceiver(singleUpdateReceiver);

      String key = LocationManager.KEY_LOCATION_CHANGED;
      Location location = (Location) intent.getExtras().get(key);

      if (locationListener != null && location != null) {
        locationListener.onLocationChanged(location);
      }

      locationManager.removeUpdates(singleUpatePI);
    }
  };
}

/*
 * Finds the device's location, looks up its place name, fetches a weather forecast for it over
 * HTTP and hands the parsed result to a listener. queryWeatherByGPS stores the context and
 * listener, then either reuses a stored location or asks UserLocationUtils for one. That helper
 * reports back through onLocationChanged, which starts WeatherQueryByLatLonTask. The task geocodes
 * the coordinates, requests the forecast JSON with Ion and builds a WeatherInfo whose forecast
 * list holds one summary per calendar day. A null location, a failed lookup or a failed request
 * reaches the listener as null.
 */
package ru.zenmerel.dacarpro.classes;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimerTask;

/**
 * getInstance hands out one shared instance, which receives location results through the
 * LocationListener methods below.
 */
public class OpenWeatherMap implements LocationListener {

    public interface WeatherInfoListener {
        public void gotWeatherInfo(WeatherInfo weatherInfo);
    }

    /**
     * Holds one forecast step's readings, with temperatures in degrees Celsius; the top-level
     * instance also carries the place name, the country and the per-day list.
     */
    public class WeatherInfo {
        private String name, country;
        private long datetime;
        private double temp, temp_min, temp_max,
                humidity, windSpeed, deg;
        private int pressure, condition;
        private String icon;

        /**
         * Stays null for single-step instances; only the forecast constructor fills it.
         */
        private List<WeatherInfo> mForecastInfoList = null;

        WeatherInfo(JsonObject jsonObject) {
            init(jsonObject);
        }

        // forecast data here
        WeatherInfo(String name, String country, JsonObject jsonObject) {
            this.mForecastInfoList = new ArrayList<>();

            // The response must carry a non-empty "list" array; the first step fills this object's
            // own readings, and its time starts the first day.
            JsonArray steps = jsonObject.get("list").getAsJsonArray();
            JsonObject object = steps.get(0).getAsJsonObject();

            this.name = name;
            this.country = country;

            init(object);


            Calendar currentDate = Calendar.getInstance();
            // "dt" is in seconds since the epoch while Calendar takes milliseconds, hence the
            // factor of 1000.
            currentDate.setTimeInMillis(datetime * 1000);

            Calendar forecastDate = Calendar.getInstance();

            List<WeatherInfo> daySteps = new ArrayList<>();
            // Steps on the same day as currentDate accumulate in daySteps. A step on another day closes
            // the collected day into one summary, becomes the new currentDate and starts the new
            // day's list. One more pass after the last step closes the final day.
            for (int i = 0; i <= steps.size(); i++) {
                // The extra pass at i == steps.size() has no step to read; it exists only to close
                // the last collected day.
                boolean end = i == steps.size();
                JsonObject ob = end ? null : steps.get(i).getAsJsonObject();

                long dt = end ? 0 : ob.get("dt").getAsLong();
                forecastDate.setTimeInMillis(dt * 1000);

                // Days are told apart by day of year alone. The first step matches currentDate
                // because currentDate was set from its own time, so daySteps holds at least one
                // entry whenever a day is closed.
                if (end || currentDate.get(Calendar.DAY_OF_YEAR) != forecastDate.get(Calendar.DAY_OF_YEAR)) {
                    // These are only starting bounds. Any real temperature in daySteps replaces them.
                    double minTemp = Integer.MAX_VALUE;
                    double maxTemp = Integer.MIN_VALUE;
                    // Example: steps with minimums 12, 10 and 14 and maximums 15, 18 and 16 give
                    // the day 10 and 18.
                    for (WeatherInfo wi : daySteps) {
                        minTemp = Math.min(minTemp, wi.temp_min);
                        maxTemp = Math.max(maxTemp, wi.temp_max);
                    }

                    WeatherInfo winfo;
                    // The middle step stands for the day: with 8 steps it is index 4, with 3 steps
                    // index 1, and a lone step is used as is.
                    if (daySteps.size() > 1)
                        winfo = daySteps.get(daySteps.size() / 2);
                    else
                        winfo = daySteps.get(0);

                    // The chosen step's own min and max are overwritten with the whole day's
                    // extremes before it joins the list.
                    winfo.temp_min = minTemp;
                    winfo.temp_max = maxTemp;
                    mForecastInfoList.add(winfo);
                    daySteps.clear();
                    if (end) break;

                    // The step that ended the day becomes the reference date for the next one, and
                    // the add below makes it that day's first entry.
                    currentDate.setTimeInMillis(dt * 1000);
                }
                daySteps.add(new WeatherInfo(ob));

            }

        }

        /**
         * Reads "dt", the "main" block, the "wind" block and the first "weather" entry of one
         * step; a missing key makes get return null and the chained call throw.
         */
        private void init(JsonObject jsonObject) {
            this.datetime = jsonObject.get("dt").getAsLong();
            JsonObject jsonMain = jsonObject.get("main").getAsJsonObject();
            // Kelvin to Celsius, e.g. 293.15 becomes 20.0.
            this.temp = kelvinToCelsius(jsonMain.get("temp").getAsDouble());
            this.temp_min = kelvinToCelsius(jsonMain.get("temp_min").getAsDouble());
            this.temp_max = kelvinToCelsius(jsonMain.get("temp_max").getAsDouble());
            this.humidity = jsonMain.get("humidity").getAsDouble();
            this.pressure = jsonMain.get("pressure").getAsInt();

            JsonObject jsonWind = jsonObject.get("wind").getAsJsonObject();
            this.windSpeed = jsonWind.get("speed").getAsDouble();
            this.deg = jsonWind.get("deg").getAsDouble();

            JsonArray jsonWeather = jsonObject.get("weather").getAsJsonArray();
            // With an empty "weather" array, icon stays null and condition stays 0.
            if (jsonWeather.size() > 0) {
                this.icon = jsonWeather.get(0).getAsJsonObject().get("icon").getAsString();
                this.condition = jsonWeather.get(0).getAsJsonObject().get("id").getAsInt();
            }
        }

        private double kelvinToCelsius(double deg) {
            return (deg - 273.15);
        }

        public String getName() {
            return name;
        }

        public String getCountry() {
            return country;
        }

        public long getDatetime() {
            return datetime;
        }

        public double getTemp() {
            return temp;
        }

        public double getTempMin() {
            return temp_min;
        }

        public double getTempMax() {
            return temp_max;
        }

        public double getHumidity() {
            return humidity;
        }

        public int getPressure() {
            return pressure;
        }

        public double getWindSpeed() {
            return windSpeed;
        }

        public double getDeg() {
            return deg;
        }

        public String getIcon() {
            return icon;
        }

        public int getCondition() {
            return condition;
        }

        public List<WeatherInfo> getForecastInfoList() {
            return mForecastInfoList;
        }
    }

    /**
     * Created lazily by getInstance and returned by each later call.
     */
    private static OpenWeatherMap mInstance = null;
    /**
     * Once set, later queries skip the location lookup and reuse this value; a null result is
     * stored too, so the next query searches again.
     */
    private Location location;

    public static OpenWeatherMap getInstance() {
        if (mInstance == null) {
            mInstance = new OpenWeatherMap();
        }

        return mInstance;
    }

    /**
     * Set by each query and read by the background task; it is set to null again once a result or
     * a null location has been reported.
     */
    private Context mContext;
    private WeatherInfoListener mWeatherInfoResult;

    public void queryWeatherByGPS(Context context, WeatherInfoListener weatherInfoResult) {
        this.mContext = context;
        this.mWeatherInfoResult = weatherInfoResult;

        if (location == null) {
            new UserLocationUtils().findUserLocation(context, this);
        } else {
            onLocationChanged(location);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // No location means no request: the listener gets null straight away.
        if (location == null) {
            mContext = null;
            mWeatherInfoResult.gotWeatherInfo(null);
        } else {
            Double lat = location.getLatitude();
            Double lon = location.getLongitude();
            // Latitude and longitude are passed in that order, which is the order doInBackground
            // reads them in.
            WeatherQueryByLatLonTask task = new WeatherQueryByLatLonTask();
            task.execute(lat, lon);
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Asks each enabled provider, GPS and network, for updates and takes the first fix from
     * either. If none arrives within 20 seconds, GetLastLocation falls back to the providers' last
     * known positions. Each outcome, including null, goes to the listener passed to
     * findUserLocation.
     */
    static class UserLocationUtils{

        private LocationManager mLocationManager;
        private LocationListener mLocationResult;
        private boolean mGpsEnabled = false, mNetworkEnabled = false;
        private GetLastLocation mGetLastLocationTask;
        /**
         * Bound to the main looper, so the timeout runs on the main thread.
         */
        private Handler mHandler = new Handler(Looper.getMainLooper());

        void findUserLocation(Context context, LocationListener result) {
            mLocationResult = result;
            if (mLocationManager == null) {
                mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            }

            //exceptions will be thrown if provider is not permitted.
            try { mGpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception ignored) {}
            try { mNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception ignored) {}

            // With both providers off, null is reported at once and no listener or timeout is set
            // up.
            if(!mGpsEnabled && !mNetworkEnabled) {
                result.onLocationChanged((Location) null);
            } else {
                //start listeners, disable them when trigger to avoid multiple calls
                if(mGpsEnabled) {
                    try {
                        // A minimum time and distance of 0 ask for updates as often as the
                        // provider gives them; the first one ends the search.
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                    } catch (SecurityException securityException) {
                        // Without location permission, null is reported and the setup stops here.
                        mLocationResult.onLocationChanged((Location) null);
                        return;
                    }
                }

                if(mNetworkEnabled) {
                    try {
                        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                    } catch (SecurityException securityException) {
                        mLocationResult.onLocationChanged((Location) null);
                        return;
                    }
                }


                mGetLastLocationTask = new GetLastLocation();
                // 20000 ms, so the fallback runs 20 seconds after setup unless a fix cancels it
                // first.
                mHandler.postDelayed(mGetLastLocationTask, 20000);
            }
        }

        LocationListener locationListenerGps = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The fix is passed on first; then both provider listeners are removed and the
                // pending timeout is cancelled.
                mLocationResult.onLocationChanged(location);
                try {
                    mLocationManager.removeUpdates(this);
                    mLocationManager.removeUpdates(locationListenerNetwork);
                } catch(SecurityException ignored){}
                if(mGetLastLocationTask != null) {
                    mHandler.removeCallbacks(mGetLastLocationTask);
                    mGetLastLocationTask = null;
                }
            }
            @Override
            public void onProviderDisabled(String provider) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        LocationListener locationListenerNetwork = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Same as the GPS listener, with the roles of the two listeners swapped.
                mLocationResult.onLocationChanged(location);
                try {
                    mLocationManager.removeUpdates(this);
                    mLocationManager.removeUpdates(locationListenerGps);
                } catch(SecurityException ignored){}
                if(mGetLastLocationTask != null) {
                    mHandler.removeCallbacks(mGetLastLocationTask);
                    mGetLastLocationTask = null;
                }
            }
            @Override
            public void onProviderDisabled(String provider) {}
            @Override
            public void onProviderEnabled(String provider) {}
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };

        /**
         * A TimerTask is a Runnable, which is how the Handler can post it.
         */
        class GetLastLocation extends TimerTask  {
            @Override
            public void run() {
                try {
                    // Stops both listeners before falling back to the last known positions.
                    mLocationManager.removeUpdates(locationListenerGps);
                    mLocationManager.removeUpdates(locationListenerNetwork);
                } catch(SecurityException ignored){}

                Location net_loc = null, gps_loc = null;
                if(mGpsEnabled) {
                    try {
                        gps_loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    } catch (SecurityException ignored) {
                    }
                }
                if(mNetworkEnabled) {
                    try {
                        net_loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (SecurityException ignored) {
                    }
                }

                //if there are both values use the latest one
                if(gps_loc != null && net_loc != null){
                    // On equal timestamps the network fix wins.
                    if(gps_loc.getTime() > net_loc.getTime())
                        mLocationResult.onLocationChanged(gps_loc);
                    else
                        mLocationResult.onLocationChanged(net_loc);
                    return;
                }

                if(gps_loc != null){
                    mLocationResult.onLocationChanged(gps_loc);
                    return;
                }
                if(net_loc != null){
                    mLocationResult.onLocationChanged(net_loc);
                    return;
                }
                // Neither provider had a last known position.
                mLocationResult.onLocationChanged((Location) null);
            }
        }

    }

    private class WeatherQueryByLatLonTask extends AsyncTask<Double, Void, WeatherInfo> {

        @Override
        protected WeatherInfo doInBackground(Double... doubles) {
            // Exactly two values, latitude then longitude, are required.
            if (doubles == null || doubles.length != 2) {
                throw new IllegalArgumentException("Parameter of WeatherQueryByLatLonTask is illegal. No Lat Lon exists.");
            }

            Double latitude = doubles[0];
            Double longitude = doubles[1];

            // Without a context there is no geocoding or request, and the result is null.
            if (mContext != null) {
                try {
                    Geocoder gcd = new Geocoder(mContext);
                    // At most one address is asked for; if none is found, the loop below does not
                    // run and null is returned.
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);

                    // This is the forecast endpoint, whose response holds the "list" of steps
                    // parsed by WeatherInfo. The setting "weather_url" can point it at another server.
                    String url = PreferenceManager.getDefaultSharedPreferences(mContext)
                            .getString("weather_url", "https://api.openweathermap.org/data/2.5/forecast");

                    // only the first address found is used
                    for (Address address : addresses) {
                        // get blocks this background thread until the response is parsed or the
                        // request fails. The query uses the raw coordinates, not the address.
                        JsonObject json =
                                Ion.with(mContext)
                                        .load("GET", url)
                                        .addQuery("lat", String.valueOf(doubles[0]))
                                        .addQuery("lon", String.valueOf(doubles[1]))
                                        .addQuery("appid", "YOUR_OPENWEATHERMAP_API_KEY")
                                        .asJsonObject().get();

                        // If no JSON came back, null is passed on.
                        if (json == null) {
                            return null;
                        }

                        // The place name and country come from the geocoded address, and the
                        // readings come from the forecast JSON.
                        return new WeatherInfo(address.getLocality(), address.getCountryName(), json);
                    }
                } catch (Exception ex) {
                    // Any failure here, from geocoding, the request or parsing, is printed and
                    // ends in a null result.
                    ex.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(WeatherInfo result) {
            super.onPostExecute(result);
            // Runs on the main thread: the listener gets the result, null on any failure, and then
            // the context is released.
            mWeatherInfoResult.gotWeatherInfo(result);
            mContext = null;
        }
    }
}

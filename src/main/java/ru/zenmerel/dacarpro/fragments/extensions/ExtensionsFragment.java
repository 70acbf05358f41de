/*
 * Shows a grid of shortcut buttons that open the app's extension screens, and in the background
 * fetches weather for the current GPS location so the weather screen can be opened with data
 * already in hand. When the view is built, a weather query is started with this fragment as its
 * listener. The query's answer is kept in a field, and the weather button's click handler reads
 * that field. Every other button builds an explicit Intent to its target activity, or calls a
 * Utils helper, with no shared state.
 */
package ru.zenmerel.dacarpro.fragments.extensions;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

import kotlin.Pair;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.activities.AppsListActivity;
import ru.zenmerel.dacarpro.activities.GPSActivity;
import ru.zenmerel.dacarpro.activities.NightModeActivity;
import ru.zenmerel.dacarpro.activities.PerfomanceActivity;
import ru.zenmerel.dacarpro.activities.WeatherActivity;
import ru.zenmerel.dacarpro.classes.OpenWeatherMap;

/**
 * Acts as its own weather listener, so the query result lands in this instance's field rather than
 * being passed around.
 */
public class ExtensionsFragment extends Fragment implements OpenWeatherMap.WeatherInfoListener {

    private static final String TAG = "ExtensionsFragment";
    /**
     * Stays null until gotWeatherInfo runs, and it is the only way the weather button learns
     * whether data has arrived.
     */
    private OpenWeatherMap.WeatherInfo weatherInfo;

    /**
     * Builds a fresh fragment with no arguments, so no state carries over from an earlier
     * instance.
     */
    public static ExtensionsFragment getInstance() {
        return new ExtensionsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The result arrives later through gotWeatherInfo
        OpenWeatherMap weather = new OpenWeatherMap();
        // requireNonNull throws if the fragment is not attached to a context yet. The query is
        // issued inside onCreateView, so each rebuild of the view starts another request.
        weather.queryWeatherByGPS(Objects.requireNonNull(getContext()), ExtensionsFragment.this);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.extensions_new_fragment, container, false);
        View btnMeasures = view.findViewById(R.id.btnMeasures);
        View btnGPS = view.findViewById(R.id.btnGPS);
        View btnWeather = view.findViewById(R.id.btnWeather);
        View btnCarService = view.findViewById(R.id.btnCarService);
        View btnApps = view.findViewById(R.id.btnApps);
        View btnNightMode = view.findViewById(R.id.btnNightMode);

        btnMeasures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExtensionsFragment.this.getContext(), PerfomanceActivity.class);
                // The target activity receives a boolean extra under the key "isPurchased", which
                // is always true here. The GPS, apps and night mode buttons pass the same key and
                // value.
                intent.putExtra("isPurchased", true);
                startActivity(intent);
            }
        });

        btnGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExtensionsFragment.this.getContext(), GPSActivity.class);
                intent.putExtra("isPurchased", true);
                startActivity(intent);
            }
        });

        btnWeather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the query has answered does nothing, with no message and no retry,
                // since there is nothing to pass yet.
                if (weatherInfo != null) {
                    Intent intent = new Intent(ExtensionsFragment.this.getContext(), WeatherActivity.class);
                    intent.putExtra("EXTRA_TEMPERATURE", weatherInfo.getTemp());
                    intent.putExtra("EXTRA_WEATHER_CODE", weatherInfo.getCondition());
                    intent.putExtra("EXTRA_WEATHER_ICON", weatherInfo.getIcon());
                    intent.putExtra("EXTRA_CITY", weatherInfo.getName());
                    intent.putExtra("EXTRA_COUNTRY", weatherInfo.getCountry());
                    // Builds one min/max temperature Pair for each of list entries 0 through 3, in
                    // list order. The forecast list therefore has to hold at least four entries,
                    // or get() throws.
                    intent.putExtra("EXTRA_FORECAST_HI_LOW", new Pair[]{
                            new Pair<>(weatherInfo.getForecastInfoList().get(0).getTempMin(), weatherInfo.getForecastInfoList().get(0).getTempMax()),
                            new Pair<>(weatherInfo.getForecastInfoList().get(1).getTempMin(), weatherInfo.getForecastInfoList().get(1).getTempMax()),
                            new Pair<>(weatherInfo.getForecastInfoList().get(2).getTempMin(), weatherInfo.getForecastInfoList().get(2).getTempMax()),
                            new Pair<>(weatherInfo.getForecastInfoList().get(3).getTempMin(), weatherInfo.getForecastInfoList().get(3).getTempMax())
                    });
                    // Built in parallel with the temperature array, so index i in both arrays
                    // refers to the same forecast entry, pairing its condition with its icon.
                    intent.putExtra("EXTRA_FORECAST_CODES", new Pair[]{
                            new Pair<>(weatherInfo.getForecastInfoList().get(0).getCondition(), weatherInfo.getForecastInfoList().get(0).getIcon()),
                            new Pair<>(weatherInfo.getForecastInfoList().get(1).getCondition(), weatherInfo.getForecastInfoList().get(1).getIcon()),
                            new Pair<>(weatherInfo.getForecastInfoList().get(2).getCondition(), weatherInfo.getForecastInfoList().get(2).getIcon()),
                            new Pair<>(weatherInfo.getForecastInfoList().get(3).getCondition(), weatherInfo.getForecastInfoList().get(3).getIcon())
                    });
                    startActivity(intent);
                }
            }
        });

        btnCarService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the car service screen is left to the shared helper, so this button
                // builds no Intent of its own.
                Utils.callCarServiceActivity(ExtensionsFragment.this.getContext());
            }
        });

        btnApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExtensionsFragment.this.getContext(), AppsListActivity.class);
                intent.putExtra("isPurchased", true);
                // Besides isPurchased, the apps list gets a second extra, modeLauncher, set to
                // true.
                intent.putExtra("modeLauncher", true);
                startActivity(intent);
            }
        });

        btnNightMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExtensionsFragment.this.getContext(), NightModeActivity.class);
                intent.putExtra("isPurchased", true);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void gotWeatherInfo(OpenWeatherMap.WeatherInfo weatherInfo) {
        // Each callback replaces the previous result, so later taps on the weather button send the
        // most recent data.
        this.weatherInfo = weatherInfo;
    }
}

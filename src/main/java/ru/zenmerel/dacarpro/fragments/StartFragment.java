/*
 * Drives a car-dashboard start screen showing the clock, the date, the GPS speed, five fixed
 * buttons and seven app slots the user can assign. onCreateView inflates the layout and wires the
 * click handlers. It loads each slot's package name through SQLManager and applies one of four
 * colour themes picked by TheApp.theme. onResume registers a time receiver and a location receiver
 * with the host activity, and onPause unregisters them, so updates arrive only between those
 * calls. Location broadcasts reach onMyLocationReceived, which keeps the last fix for the
 * navigation button and shows the speed. An empty slot opens AppsListActivity for a result, and
 * onActivityResult saves the chosen package and refreshes that slot's icon.
 */
package ru.zenmerel.dacarpro.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.Utils;
import ru.zenmerel.dacarpro.activities.AppsListActivity;
import ru.zenmerel.dacarpro.data.SQLManager;
import ru.zenmerel.dacarpro.receivers.LocationReceiver;
import ru.zenmerel.dacarpro.receivers.TimeChangeReceiver;

/**
 * Implementing both listener interfaces lets the fragment pass itself straight to the
 * TimeChangeReceiver and LocationReceiver constructors in onResume.
 */
public class StartFragment extends Fragment implements TimeChangeReceiver.OnTimeChangedListener,
        LocationReceiver.IMyLocationReceived {
    private static final String TAG = "StartFragment";
    /**
     * Request code used when startActivityForResult opens the app picker in buttonClick;
     * onActivityResult handles only results carrying this code.
     */
    private static final int REQUEST_SELECT_APP = 1001;

    View view;

    TextView tvTime;
    TextView tvDate;
    TextView tvSpeed;
    TextView tvMetrics;


    Button btnSettings;
    Button btnNavigation;
    Button btnMusic;
    Button btnVideo;
    Button btnContacts;

    //buttons list
    ArrayList<ImageButton> imageButtons;

    TimeChangeReceiver timeChangeReceiver;
    LocationReceiver locationReceiver;

    /**
     * Most recent fix delivered by the location receiver. It stays null until the first broadcast
     * arrives, and the navigation button then opens geo:0,0 instead of the current position.
     */
    private Location lastLocation;

    /**
     * The host activity must implement this interface, because the music button casts
     * getActivity() to it; any other host throws ClassCastException on that click.
     */
    public interface OnMusicClickListener {
        void onMusicClick();
    }

    public interface OnSettingsClickListener {
        void onSettingsClick();
    }

    /**
     * Returns a new fragment with no arguments; all state is built later in onCreateView and
     * onResume.
     */
    public static StartFragment getInstance() {
        return new StartFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are created once and reused across every resume/pause cycle, so onPause
        // unregisters the same instances that onResume registered.
        if (timeChangeReceiver == null) {
            timeChangeReceiver = new TimeChangeReceiver(StartFragment.this);
        }
        if (locationReceiver == null) {
            locationReceiver = new LocationReceiver(StartFragment.this);
        }
        // Registration is skipped while the fragment has no host activity, since both receivers
        // are registered on the activity's context.
        if (getActivity() != null) {
            getActivity().registerReceiver(timeChangeReceiver, TimeChangeReceiver.getIntentFilter());
            // Location updates come in as a broadcast with this exact custom action, so the sender
            // must use the identical action string.
            getActivity().registerReceiver(locationReceiver, new IntentFilter("ru.zenmerel.cardashboard.services.LOCATION_CHANGED"));
            Log.d(TAG, "receiver registred");
        }

        // The clock and date are filled in at once on resume rather than waiting for the next
        // time-change broadcast, so the screen is correct straight after returning.
        this.onTimeChanged();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            // Both receivers are created together in onResume, so checking timeChangeReceiver is
            // enough to cover locationReceiver too.
            if (timeChangeReceiver != null) {
                getActivity().unregisterReceiver(timeChangeReceiver);
                getActivity().unregisterReceiver(locationReceiver);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        view = inflater.inflate(R.layout.main_board, container, false);


        tvTime = view.findViewById(R.id.tvTime);
        tvDate = view.findViewById(R.id.tvDate);
        tvSpeed = view.findViewById(R.id.tvSpeed);
        tvMetrics = view.findViewById(R.id.tvMetrics);
        // Placeholder shown until the first location broadcast replaces it with a number.
        tvSpeed.setText("--");

        btnNavigation = view.findViewById(R.id.btnNavigation);
        btnNavigation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Falls back to geo:0,0 without a fix. With a fix of latitude 55.75 and
                    // longitude 37.62, the URI becomes "geo:55.75,37.62", built from the doubles'
                    // default string form.
                    Uri locationUri = Uri.parse("geo:0,0");
                    if (lastLocation != null) {
                        locationUri = Uri.parse("geo:" + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
                    }
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, locationUri);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        btnMusic = view.findViewById(R.id.btnMusic);
        btnMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((OnMusicClickListener) getActivity()).onMusicClick();
            }
        });

        btnVideo = view.findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.selectVideo(getActivity());
            }
        });

        btnContacts = view.findViewById(R.id.btnContacts);
        btnContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        btnSettings = view.findViewById(R.id.btnSettings);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "modeLauncher" extra opens the app list as a plain launcher. Unlike slot
                // selection, no result is requested, so onActivityResult does not react to it.
                Intent intent = new Intent(getContext(), AppsListActivity.class);
                intent.putExtra("modeLauncher", true);
                startActivity(intent);
            }
        });

        // Slot icons are reloaded from the database each time the view is created, so saved
        // choices appear after the fragment is rebuilt.
        setupApps(view);


        // Each theme value from 1 to 4 swaps the text colour, the button background and the top
        // icon of every fixed button. Any other value keeps the layout's defaults, and tvMetrics
        // is never recoloured.
        if (TheApp.theme == 1) {
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme1));

            tvDate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme1));

            tvSpeed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme1));

            btnNavigation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            btnMusic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            btnVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            btnContacts.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));
            btnSettings.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_1));

            // Only the top drawable is set, so each icon sits above the button's text and the
            // other three sides stay empty.
            btnNavigation.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.location), null, null);
            btnMusic.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.music), null, null);
            btnVideo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.play), null, null);
            btnContacts.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.diagnostic), null, null);
            btnSettings.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.apps), null, null);
        } else if (TheApp.theme == 2) {
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme2));

            tvDate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme2));

            tvSpeed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme2));

            btnNavigation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            btnMusic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            btnVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            btnContacts.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));
            btnSettings.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_2));

            btnNavigation.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.location2), null, null);
            btnMusic.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.music2), null, null);
            btnVideo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.play2), null, null);
            btnContacts.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.diagnostic2), null, null);
            btnSettings.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.apps2), null, null);
        } else if (TheApp.theme == 3) {
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme3));

            tvDate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme3));

            tvSpeed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme3));

            btnNavigation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            btnMusic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            btnVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            btnContacts.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));
            btnSettings.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_3));

            btnNavigation.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.location3), null, null);
            btnMusic.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.music3), null, null);
            btnVideo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.play3), null, null);
            btnContacts.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.diagnostic3), null, null);
            btnSettings.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.apps3), null, null);
        } else if (TheApp.theme == 4) {
            tvTime.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme4));

            tvDate.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme4));

            tvSpeed.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTheme4));

            btnNavigation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            btnMusic.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            btnVideo.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            btnContacts.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));
            btnSettings.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_shape_4));

            btnNavigation.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.location4), null, null);
            btnMusic.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.music4), null, null);
            btnVideo.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.play4), null, null);
            btnContacts.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.diagnostic4), null, null);
            btnSettings.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getContext(), R.drawable.apps4), null, null);
        }
        return view;
    }

    private void setupApps(View view) {
        // Buttons are added in slot order 1 to 7, so slot n always sits at index n-1;
        // onActivityResult relies on this to find the button to refresh.
        imageButtons = new ArrayList<>();

        ImageButton btnApp1 = view.findViewById(R.id.btnApp1);
        // One SQLManager and one context are reused for all seven slot lookups below.
        SQLManager sqlManager = new SQLManager();
        Context context = getContext();
        // getMainApp returns the package name stored for the slot. setButton shows that package's
        // icon, or the add-box placeholder when the package manager does not know it.
        String appName = sqlManager.getMainApp(1, context);
        setButton(btnApp1, appName);
        btnApp1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the slot number is captured. buttonClick reads the package from the
                // database at click time, so a newly saved choice takes effect without rebuilding
                // the listeners.
                buttonClick(1);
            }
        });
        imageButtons.add(btnApp1);


        ImageButton btnApp2 = view.findViewById(R.id.btnApp2);
        appName = sqlManager.getMainApp(2, context);
        setButton(btnApp2, appName);
        btnApp2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClick(2);
            }
        });
        imageButtons.add(btnApp2);

        ImageButton btnApp3 = view.findViewById(R.id.btnApp3);
        appName = sqlManager.getMainApp(3, context);
        setButton(btnApp3, appName);
        btnApp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClick(3);
            }
        });
        imageButtons.add(btnApp3);

        ImageButton btnApp4 = view.findViewById(R.id.btnApp4);
        appName = sqlManager.getMainApp(4, context);
        setButton(btnApp4, appName);
        btnApp4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClick(4);
            }
        });
        imageButtons.add(btnApp4);

        ImageButton btnApp5 = view.findViewById(R.id.btnApp5);
        appName = sqlManager.getMainApp(5, context);
        setButton(btnApp5, appName);
        btnApp5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClick(5);
            }
        });
        imageButtons.add(btnApp5);

        ImageButton btnApp6 = view.findViewById(R.id.btnApp6);
        appName = sqlManager.getMainApp(6, context);
        setButton(btnApp6, appName);
        btnApp6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClick(6);
            }
        });
        imageButtons.add(btnApp6);

        ImageButton btnApp7 = view.findViewById(R.id.btnApp7);
        appName = sqlManager.getMainApp(7, context);
        setButton(btnApp7, appName);
        btnApp7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonClick(7);
            }
        });
        imageButtons.add(btnApp7);
    }

    /**
     * Reads the slot's package name again and either launches it or, when it is empty, opens the
     * picker for that slot. It relies on getMainApp returning a non-null string, since isEmpty is
     * called on it directly.
     */
    private void buttonClick(int buttonNum) {
        SQLManager sqlManager = new SQLManager();
        String appName = sqlManager.getMainApp(buttonNum, getContext());
        if (!appName.isEmpty()) {
            PackageManager packageManager = getActivity().getPackageManager();
            // getLaunchIntentForPackage returns null when the package is uninstalled or has no
            // launcher activity; that case shows the "cannot run" dialog instead of starting
            // anything.
            Intent intent = packageManager.getLaunchIntentForPackage(appName);
            if (intent != null) {
                startActivity(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.cannot_run_app);
                builder.setPositiveButton(R.string.ok, null);
                builder.create().show();
            }
        } else {
            Intent intent = new Intent(getActivity(), AppsListActivity.class);
            // The slot number travels to the picker as "appIndex" and is expected back in the
            // result, so onActivityResult knows which slot to fill.
            intent.putExtra("appIndex", buttonNum);
            startActivityForResult(intent, REQUEST_SELECT_APP);
        }
    }

    /**
     * Resolves a package name to its installed app icon. A NameNotFoundException is logged and
     * swapped for the add-box image, which marks the slot as free to assign.
     */
    private void setButton(ImageButton btn, String appName) {
        try {
            Drawable ic = getActivity().getPackageManager().getApplicationIcon(appName);
            btn.setImageDrawable(ic);
        } catch (PackageManager.NameNotFoundException e) {
            btn.setImageResource(R.drawable.ic_content_add_box);
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picker results are ignored, so the slot keeps its previous package
        // and icon.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_APP) {
                if (data != null) {
                    try {
                        // The picker sends back the slot number and the chosen package. For
                        // example, appIndex 3 saves the package for slot 3 and then refreshes
                        // imageButtons index 2.
                        int appIndex = data.getIntExtra("appIndex", 0);
                        String packageName = data.getStringExtra("packageName");

                        SQLManager sqlManager = new SQLManager();
                        // The choice is saved before the icon is refreshed, so a later failure in
                        // the lookup below still leaves the database updated.
                        sqlManager.saveApp(appIndex, packageName,getContext());
                        ImageButton btn = imageButtons.get(appIndex - 1);
                        setButton(btn, packageName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    public void onTimeChanged() {
        // tvTime is null until onCreateView has run, so the guard keeps an early broadcast from
        // touching views that do not exist yet.
        if (tvTime != null) {
            // A single Calendar snapshot feeds both fields, so the time and date always come from
            // the same moment.
            Calendar c = Calendar.getInstance();
            tvTime.setText(Utils.calendarToTime(c));
            tvDate.setText(Utils.calendarToDate(c));
        }
    }


    @Override
    public void onMyLocationReceived(Location location) {
        // The fix is stored before the view check, so the navigation button can use it even if the
        // text views are not ready.
        lastLocation = location;
        if (tvSpeed != null) {
            int speed = 0;
            if (TheApp.km) {
                // Location.getSpeed is in metres per second. For km/h the code multiplies by 3600
                // and divides by 1000, so 13.9 m/s gives 50.04, which the int cast truncates to
                // 50.
                speed = (int) (location.getSpeed() * 3600 / 1000);
                tvMetrics.setText(getString(R.string.km_h));
            } else {
                // For miles per hour it divides by 1609 metres per mile instead, so 13.9 m/s gives
                // 50040 / 1609 ≈ 31.1, shown as 31.
                speed = (int) (location.getSpeed() * 3600 / 1609);
                tvMetrics.setText(getString(R.string.ml_h));
            }

            // Below 1 the unit label is cleared, but the number itself, normally 0, is still
            // displayed.
            if(speed < 1) {
                tvMetrics.setText("");
            }
            tvSpeed.setText(String.valueOf(speed));
        }
    }

    /**
     * Range updates from the location receiver are accepted and ignored; nothing on this screen
     * shows them.
     */
    @Override
    public void onRangeUpdated(float range) {

    }
}

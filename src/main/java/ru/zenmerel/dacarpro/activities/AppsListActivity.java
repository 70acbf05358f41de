/*
 * Lists the installed apps that have a launch intent in a grid and returns the tapped one to the
 * caller. onCreate builds the filtered list, gives it to AppsGridViewAdapter and attaches a click
 * listener that indexes the same list. A tap calls onApplicationClick, which sends back RESULT_OK
 * with the package name and the "appIndex" slot the caller passed in. When the launch intent has
 * "modeLauncher" set to true, the tapped app is also started.
 */
package ru.zenmerel.dacarpro.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.adapters.AppsGridViewAdapter;

public class AppsListActivity extends AppCompatActivity{
    /**
     * Slot number taken from the "appIndex" extra (0 when absent) and sent back unchanged, so the
     * caller knows which slot the chosen app fills.
     */
    int index = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apps_list);
        GridView gvApps = (GridView) findViewById(R.id.gvApps);
        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // keep only applications that can be launched
        final List<ApplicationInfo> packages = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo packageInfo : installedApps) {
            Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
            if (launchIntent != null){
                packages.add(packageInfo);
            }
        }

        // The adapter and the click listener share one filtered list, so a grid position maps
        // straight to packages.get(position).
        AppsGridViewAdapter adapter = new AppsGridViewAdapter(this, packages);
        gvApps.setAdapter(adapter);
        gvApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The launch intent is looked up again at tap time; if it is null, the tap neither
                // returns a result nor starts anything.
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packages.get(position).packageName);
                if (launchIntent != null) {
                    onApplicationClick(packages.get(position));
                }

                if (launchIntent != null && getIntent().getBooleanExtra("modeLauncher", false)){
                    // finish() in onApplicationClick only schedules closing, so this launch still
                    // runs after the result is set.
                    startActivity(launchIntent);
                }
            }
        });

        index = getIntent().getIntExtra("appIndex",0);
    }

    /**
     * Puts the package name and the saved slot index into the result intent, then closes so the
     * caller's onActivityResult receives them.
     */
    public void onApplicationClick(ApplicationInfo app){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("appIndex", index);
        Log.d("TEST","onApplicationClick: "+app.packageName);
        returnIntent.putExtra("packageName", app.packageName);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
}

/*
 * Shows the installed navigation apps that can be launched and starts the one the user taps.
 * onCreate builds a fixed list of allowed package names and walks every installed application. It
 * keeps each one whose package is in that list and that also has a launch intent, then hands the
 * result to an ApplicationsAdapter shown as a vertical list. The adapter reports taps back through
 * onApplicationClick.
 */
package ru.zenmerel.dacarpro.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.adapters.ApplicationsAdapter;

public class NavigationSelectActivity extends AppCompatActivity implements ApplicationsAdapter.OnApplicationClickListener {
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_select);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        List<ApplicationInfo> packages_filtered = new ArrayList<>();
        ArrayList<String> allowed_app = new ArrayList<>();
        allowed_app.add("ru.yandex.yandexnavi");
        allowed_app.add("com.navigon.navigator");
        allowed_app.add("com.navigon.navigator");
        allowed_app.add("ru.dublgis.dgismobile");
        allowed_app.add("com.google.android.apps.maps");
        allowed_app.add("com.navitel");
        allowed_app.add("com.waze");


        // Keep only launchable apps from the allowed navigation list
        for (ApplicationInfo applicationInfo : packages) {
            // A null launch intent means the package has no launcher entry point, so the app is
            // left out of the list even when its name is allowed.
            Intent launch_intent = pm.getLaunchIntentForPackage(applicationInfo.packageName);

            if (launch_intent != null && allowed_app.contains(applicationInfo.packageName)) {

                packages_filtered.add(applicationInfo);
            }

        }

        // The activity is passed twice, once as the context and once as the click listener, so
        // taps arrive at onApplicationClick below.
        ApplicationsAdapter adapter = new ApplicationsAdapter(this, packages_filtered, this);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onApplicationClick(ApplicationInfo applicationInfo) {
        PackageManager pm = getPackageManager();
        // The launch intent is looked up again at tap time. If the package can no longer be
        // launched, an OK-only dialog reports it instead of starting anything.
        Intent launchIntent = pm.getLaunchIntentForPackage(applicationInfo.packageName);
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setMessage(R.string.cannot_run_app);
            dlg.setPositiveButton(R.string.ok, null);
            dlg.create().show();
        }

    }
}

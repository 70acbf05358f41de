/*
 * Fills each grid cell from an ApplicationInfo. The inherited ArrayAdapter keeps the list, and
 * getView inflates or reuses an apps_grid_item view, then asks the cached PackageManager for that
 * app's icon and label.
 */
package ru.zenmerel.dacarpro.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.zenmerel.dacarpro.R;

/**
 * Grid cells of launchable apps, each with the icon and label the PackageManager resolves.
 * Clicks are handled by the grid's own item listener.
 */
public class AppsGridViewAdapter extends ArrayAdapter<ApplicationInfo> {

    private PackageManager packageManager;

    public AppsGridViewAdapter(Context context, List<ApplicationInfo> apps) {
        super(context, R.layout.apps_grid_item, apps);
        // Taken once from the context so that getView does not look it up for every cell.
        packageManager = context.getPackageManager();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when the grid has no recycled cell; a reused cell gets its icon and
            // label overwritten below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.apps_grid_item, parent, false);
        }
        ApplicationInfo info = getItem(position);
        ((ImageView) convertView.findViewById(R.id.imgAppIcon)).setImageDrawable(info.loadIcon(packageManager));
        ((TextView) convertView.findViewById(R.id.tvAppName)).setText(info.loadLabel(packageManager));
        return convertView;
    }
}

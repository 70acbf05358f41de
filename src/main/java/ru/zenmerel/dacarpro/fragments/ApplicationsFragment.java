/*
 * Shows a 3×4 grid of shortcut buttons, where button n is bound to entry n of appsList. The list
 * either comes from setApps before the view is built or is loaded from SQLManager. Tapping a
 * filled slot launches that app; tapping an empty slot, or long-pressing any slot, opens
 * AppsListActivity to pick one. The picked package returns through onActivityResult, which updates
 * the list entry, saves it and redraws the matching button found by the same index in
 * imageButtons.
 */
package ru.zenmerel.dacarpro.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import ru.zenmerel.dacarpro.R;
import ru.zenmerel.dacarpro.TheApp;
import ru.zenmerel.dacarpro.activities.AppsListActivity;
import ru.zenmerel.dacarpro.classes.Apps;
import ru.zenmerel.dacarpro.data.SQLManager;

public class ApplicationsFragment extends Fragment {
    /**
     * Request code that marks picker results in onActivityResult.
     */
    private static final int REQUEST_SELECT_APP = 1001;
    /**
     * Slot index maps to list index. An entry that is null or has an empty package name is drawn
     * as an "add" slot.
     */
    private List<Apps> appsList;
    /**
     * Filled in creation order, so a button's position here equals its slot index.
     * onActivityResult relies on this.
     */
    List<ImageButton> imageButtons;

    /**
     * Creates a fragment with no arguments. Its slot list is either set through setApps or loaded
     * from storage in onCreateView.
     */
    public static ApplicationsFragment getInstance() {
        ApplicationsFragment fragment = new ApplicationsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.apps_fragment, container, false);
        // A fragment restored by the system gets no setApps call, so it reads the stored slots.
        if (appsList == null) appsList = new SQLManager().loadApps(getContext());
        imageButtons = new ArrayList<>();
        LinearLayout rootLayout = v.findViewById(R.id.rootView);
        TableLayout tableLayout = new TableLayout(getContext());
        int counterBtnIndex = 0;
        // Weight 1 on both the rows and the buttons splits the space evenly, giving three equal
        // rows of four equal buttons.
        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1);
        final TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(10,10,10,10);
        tableLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        for (int lineIndex = 0; lineIndex < 3; lineIndex++) {
            TableRow tableRow = new TableRow(getContext());
            tableRow.setLayoutParams(tableRowParams);
            for (int btnIndex = 0; btnIndex < 4; btnIndex++) {
                // The button is added to the table row below, so it must not be attached here
                ImageButton appBtn = (ImageButton) inflater.inflate(R.layout.appbutton_layout, rootLayout, false);
                // Themes 1 to 4 choose a background shape. Any other value keeps the background
                // from the inflated button layout.
                if (TheApp.theme == 1) {
                    appBtn.setBackgroundResource(R.drawable.button_shape_1);
                } else if (TheApp.theme == 2) {
                    appBtn.setBackgroundResource(R.drawable.button_shape_2);
                } else if (TheApp.theme == 3) {
                    appBtn.setBackgroundResource(R.drawable.button_shape_3);
                } else if (TheApp.theme == 4) {
                    appBtn.setBackgroundResource(R.drawable.button_shape_4);
                }
                appBtn.setLayoutParams(params);
                // Without setApps the stored slots are read above, so icons show either way.
                if (appsList != null) {
                    try {
                        Apps apps = appsList.get(counterBtnIndex);
                        if (apps == null || apps.getPackageName() == null || apps.getPackageName().isEmpty()) {
                            appBtn.setImageResource(R.drawable.ic_content_add_box);
                        } else {
                            setButton(appBtn, apps);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else {
                    appBtn.setImageResource(R.drawable.ic_content_add_box);
                }
                tableRow.addView(appBtn);
                imageButtons.add(appBtn);
                // The listeners need a fixed copy of the slot index, because counterBtnIndex keeps
                // changing while the loop runs.
                final int finalButtonIndex = counterBtnIndex;
                appBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A slot past the end of the list, or a missing list, makes a tap do nothing.
                        if (appsList != null && appsList.size() > finalButtonIndex) {
                            Apps apps = appsList.get(finalButtonIndex);
                            if (apps == null || apps.getPackageName() == null || apps.getPackageName().isEmpty()) {
                                // The picker opens with modeLauncher set to false, and appIndex
                                // tells onActivityResult which slot to fill.
                                Intent intent = new Intent(getActivity(), AppsListActivity.class);
                                intent.putExtra("appIndex", finalButtonIndex);
                                intent.putExtra("modeLauncher", false);
                                startActivityForResult(intent, REQUEST_SELECT_APP);
                            } else {
                                PackageManager manager = getActivity().getPackageManager();
                                // This returns null when the package has no launchable activity or
                                // is no longer installed, which leads to the error dialog.
                                Intent appIntent = manager.getLaunchIntentForPackage(apps.getPackageName());
                                if (appIntent != null) {
                                    startActivity(appIntent);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setMessage(R.string.cannot_run_app);
                                    builder.setPositiveButton(R.string.ok, null);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                        }
                    }
                });
                appBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press opens the picker even for a filled slot, so the user can
                        // replace its app. No modeLauncher extra is sent in this case.
                        Intent intent = new Intent(getActivity(), AppsListActivity.class);
                        intent.putExtra("appIndex", finalButtonIndex);
                        startActivityForResult(intent, REQUEST_SELECT_APP);
                        return true;
                    }
                });
                counterBtnIndex++;
            }
            tableLayout.addView(tableRow);
        }
        rootLayout.addView(tableLayout);
        return v;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getActivity() != null && resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_APP) {
                int appIndex = data.getIntExtra("appIndex", 0);
                // A slot past the end of the list has no entry to keep the choice in.
                if (appIndex >= appsList.size()) return;
                Apps apps = appsList.get(appIndex);
                apps.setPackageName(data.getStringExtra("packageName"));
                SQLManager manager = new SQLManager();
                manager.saveApp(apps, getActivity());
                ImageButton appBtn = imageButtons.get(appIndex);
                setButton(appBtn, apps);
            }
        }
    }
    /**
     * Shows the installed app's launcher icon. If the package cannot be found it falls back to the
     * "add" icon, and while the fragment is detached it leaves the button unchanged.
     */
    private void setButton(ImageButton appBtn, Apps apps) {
        if (getActivity() != null) {
            try {
                Drawable icon = getActivity().getPackageManager().getApplicationIcon(apps.getPackageName());
                appBtn.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                appBtn.setImageResource(R.drawable.ic_content_add_box);
                e.printStackTrace();
            }
        }
    }

    /**
     * Setting the list before onCreateView decides which icons are drawn. Setting it later only
     * changes what taps and picker results act on, because existing icons are not redrawn.
     */
    public void setApps(List<Apps> apps) {
        this.appsList = apps;
    }
}

/*
 * Feeds a list of OBDParam entries to a grid, one cell per entry showing its name and value.
 * getView inflates a fresh item_obd cell on each call, fills the title and value, and sets the
 * value's font from the "digi2.ttf" asset.
 */
package ru.zenmerel.dacarpro.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenmerel.dacarpro.OBDParam;
import ru.zenmerel.dacarpro.R;

public class ParamOBDGridViewAdapter extends BaseAdapter {


    private ArrayList<OBDParam> list;
    private LayoutInflater inflater;

    public ParamOBDGridViewAdapter(Context c, ArrayList<OBDParam> list) {
        this.list = list;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the item id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // The recycled view passed in is not reused; a new cell is inflated on every call.
        View v = inflater.inflate(R.layout.item_obd, viewGroup, false);
        final LinearLayout llOBDback = (LinearLayout) v.findViewById(R.id.llOBDback);

        TextView tv = (TextView) v.findViewById(R.id.tvTitle);
        tv.setText(list.get(i).getName());

        TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
        tvValue.setText(list.get(i).getValue());
        // The font is created from the app's assets on each call, before being applied to the
        // value text.
        Typeface tf = Typeface.createFromAsset(viewGroup.getContext().getResources().getAssets(), "digi2.ttf");
        tvValue.setTypeface(tf);

        return v;
    }

}

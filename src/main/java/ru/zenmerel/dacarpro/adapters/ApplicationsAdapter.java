/*
 * Lists installed applications as RecyclerView rows of icon and label. The constructor takes a
 * PackageManager from the given context. Each bind uses it to load the label and icon of the
 * ApplicationInfo at that position, and sets a tap handler that hands that ApplicationInfo to the
 * listener, if one was given.
 */
package ru.zenmerel.dacarpro.adapters;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.zenmerel.dacarpro.R;

public class ApplicationsAdapter extends RecyclerView.Adapter<ApplicationsAdapter.ViewHolder> {

    public interface OnApplicationClickListener {
        void onApplicationClick(ApplicationInfo application);
    }

    /**
     * Taken once in the constructor and reused by every bind to resolve labels and icons.
     */
    private PackageManager packageManager;
    private List<ApplicationInfo> mList;
    private OnApplicationClickListener onApplicationClickListener;

    public class ViewHolder extends RecyclerView.ViewHolder {

        View view;
        public final ImageView imgIcon;
        public final TextView tvAppName;

        public ViewHolder(final View itemView) {
            super(itemView);

            view = itemView;

            imgIcon = (ImageView)itemView.findViewById(R.id.imgAppIcon);
            tvAppName = (TextView)itemView.findViewById(R.id.tvAppName);
        }
    }

    public ApplicationsAdapter(Context context, List<ApplicationInfo> objects,
                               OnApplicationClickListener onApplicationClickListener) {
        packageManager = context.getPackageManager();
        mList = objects;
        this.onApplicationClickListener = onApplicationClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.application_item_layout, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ApplicationInfo info = mList.get(position);

        // Label and icon are loaded from the PackageManager anew on each bind; nothing is cached
        // between binds.
        holder.tvAppName.setText(info.loadLabel(packageManager));
        holder.imgIcon.setImageDrawable(info.loadIcon(packageManager));
        // Replaced on every bind so a recycled row reports the application currently at its
        // position.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a null listener, taps on the row do nothing.
                if (onApplicationClickListener != null) {
                    onApplicationClickListener.onApplicationClick(info);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

}

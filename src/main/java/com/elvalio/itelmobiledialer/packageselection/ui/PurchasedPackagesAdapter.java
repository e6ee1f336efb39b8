/*
 * RecyclerView adapter for purchased packages. When the list is empty it shows a single
 * placeholder row (view type 1), whose text depends on the loading flag. Otherwise it shows one
 * package row (view type 2) per PackageInfo. The list is kept by reference, so whoever changes it
 * must call notifyDataSetChanged afterwards. Row text comes from AppContext.context strings and
 * the fields of each PackageInfo.
 */
package com.elvalio.itelmobiledialer.packageselection.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageInfo;
import com.elvalio.itelmobiledialer.util.AppContext;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class PurchasedPackagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Set by the owning fragment. It only changes the placeholder text, so it takes effect after
     * the next notify.
     */
    boolean loading = false;
    Context context;
    /**
     * Kept by reference, not copied, so changes the caller makes show up after a notify.
     */
    ArrayList<PackageInfo> items;

    public PurchasedPackagesAdapter(Context context, ArrayList<PackageInfo> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Type 1 comes from getItemViewType when the list is empty, and every other type inflates
        // a package row.
        if (viewType == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_empty_description, parent, false);
            return new EmptyViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.subscribed_package_item, parent, false);
            return new PackageViewHolder(v);
        }
    }

    /**
     * Takes milliseconds since the epoch and formats them as dd/MM/yyyy in the device's default
     * time zone. A new formatter is made on each call.
     */
    private static String formatDate(long timestamp) {
        Date date = new Date(timestamp);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        return formatter.format(date);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // This branch matches the single placeholder row from getItemCount and view type 1, so the
        // cast to EmptyViewHolder is consistent only while the list has not changed since the last
        // notify.
        if (items.size() == 0) {
            EmptyViewHolder holder = (EmptyViewHolder) viewHolder;
            if (loading) holder.emptyText.setText(R.string.loading_data);
            else holder.emptyText.setText("No item Found");
        } else {
            PackageViewHolder holder = (PackageViewHolder) viewHolder;
            PackageInfo info = items.get(i);
            // A null or empty name leaves the title text unchanged.
            if (info.packageName != null && info.packageName.length() != 0) {
                holder.title.setText(info.packageName);
            }
            // Both dates must be millisecond timestamps in string form, because Long.parseLong
            // throws NumberFormatException on anything else. The result reads as "valid for"
            // followed by both dates in parentheses, joined by "to".
            if (info.activationDate != null && info.activationDate.length() != 0 && info.deActivationDate != null && info.deActivationDate.length() != 0) {
                holder.validity.setText(AppContext.context.getString(R.string.valid_for) + "(" + formatDate(Long.parseLong(info.activationDate)) + " " + AppContext.context.getString(R.string.to) + " " + formatDate(Long.parseLong(info.deActivationDate)) + ")");
            }

            // packageType must be non-null because it is trimmed. Type "1" shows the remaining
            // credit through the ##.## pattern, so "3.14159" becomes "3.14" and "7.000" becomes
            // "7". Type "3" shows unlimited, and any other type shows the minutes.
            if (info.packageType.trim().equalsIgnoreCase("1")) {
                if (info.unusedBalance != null && info.unusedBalance.length() != 0) {
                    DecimalFormat df = new DecimalFormat("##.##");
                    holder.minutesLeft.setText(AppContext.context.getString(R.string.credit_left) + " " + df.format(Double.parseDouble(info.unusedBalance)));
                    holder.totalMinutes.setText(info.subtitle);
                }
            } else if (info.packageType.trim().equalsIgnoreCase("3")) {
                holder.minutesLeft.setText(AppContext.context.getString(R.string.unlimited));
                holder.totalMinutes.setText(info.subtitle);
            } else {
                if (info.unusedMins != null && info.unusedMins.length() != 0) {
                    // Every non-digit is removed, so "45 mins" is shown as "45".
                    holder.minutesLeft.setText(AppContext.context.getString(R.string.minutes_left) + " " + info.unusedMins.replaceAll("\\D+", ""));
                    holder.totalMinutes.setText(info.subtitle);
                }
            }

        }

    }

    @Override
    public final int getItemCount() {
        // An empty list still reports one item, so that the placeholder row gets drawn.
        if (items.size() == 0)
            return 1;
        else
            return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // The type depends only on whether the list is empty, not on the position.
        if (items.size() == 0)
            return 1;
        else
            return 2;
    }

    /**
     * Caches the title, validity, total and remaining text views of a package row.
     */
    public final class PackageViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView validity;
        public TextView totalMinutes;
        public TextView minutesLeft;

        public PackageViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.textview_title);
            validity = v.findViewById(R.id.textview_validity);
            minutesLeft = v.findViewById(R.id.textview_minutes_left);
            totalMinutes = v.findViewById(R.id.textview_total_min);
        }
    }

    /**
     * Caches the single text view of the placeholder row.
     */
    public final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public TextView emptyText;

        public EmptyViewHolder(View v) {
            super(v);
            emptyText = v.findViewById(R.id.empty_description);
        }
    }
}

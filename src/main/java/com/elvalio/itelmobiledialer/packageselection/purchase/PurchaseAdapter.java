package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.packageselection.bundle.BundleManager;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageCategory;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageInfo;

import java.util.ArrayList;

/**
 * The package catalogue as two rows per group: row 2g is the header of group g, row 2g+1 holds its
 * packages, so a holder's group is its position / 2. Group 0 is kept for the global calling
 * credits (category "-1111") and stays hidden until the fragment activates it; other groups show
 * as soon as they are added.
 */
public final class PurchaseAdapter extends RecyclerView.Adapter<PurchaseAdapter.PurchaseViewHolder> {
    /** Category id that PurchaseFragment gives the global calling credits. */
    static final String CREDITS_CATEGORY = "-1111";

    final Context context;
    final PurchaseFragment fragment;
    ArrayList<PackageCategory> groups = new ArrayList<>();
    /** The package the user last chose to buy; PurchaseFragment prices the purchase from it. */
    PackageInfo selectedPackage;

    public PurchaseAdapter(Context context, PurchaseFragment fragment) {
        this.context = context;
        this.fragment = fragment;
        groups.add(new PackageCategory(CREDITS_CATEGORY, "", "", "", false));
    }

    /** Appends, so the new group's index is groups.size() - 1. */
    void addGroup(PackageCategory group) {
        groups.add(group);
    }

    PackageCategory groupAt(int index) {
        return groups.get(index);
    }

    /**
     * Starts buying the chosen package: a catalogue package is subscribed from the account's
     * balance; global calling credits are paid through the payment gateway, whose type the server
     * names first (the fragment goes on from its answer).
     */
    static void purchasePackage(PurchaseAdapter adapter, int group, int child) {
        adapter.selectedPackage = adapter.groups.get(group).packages.get(child);
        PurchaseFragment fragment = adapter.fragment;
        BundleManager manager = new BundleManager(adapter.context, fragment.handler, fragment.accountNumber,
                fragment.accountKey, PurchaseFragment.packageItems, fragment, null);
        fragment.loader = manager;
        if (CREDITS_CATEGORY.equals(adapter.selectedPackage.categoryId)) {
            manager.amount = adapter.selectedPackage.price.replaceAll("[^0-9.]", "");
            manager.new PackageGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 6);
        } else {
            manager.new PackageGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2,
                    Integer.parseInt(adapter.selectedPackage.id.trim()));
        }
    }

    @Override
    public int getItemCount() {
        return groups.size() * 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }

    @Override
    public PurchaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.purchase_group_header : R.layout.purchase_group_packages;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new PurchaseViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(PurchaseViewHolder holder, int position) {
        PackageCategory group = groups.get(position / 2);
        holder.itemView.setVisibility(group.active ? View.VISIBLE : View.GONE);
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                group.active ? ViewGroup.LayoutParams.WRAP_CONTENT : 0));
        if (position % 2 == 0) {
            holder.groupName.setText(group.name);
            return;
        }
        holder.packagesHolder.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (PackageInfo info : group.packages) {
            View row = inflater.inflate(R.layout.purchase_package_item, holder.packagesHolder, false);
            // PurchaseClickListener finds the row among its siblings by id, so each needs its own.
            row.setId(View.generateViewId());
            ((TextView) row.findViewById(R.id.package_name)).setText(info.name);
            ((TextView) row.findViewById(R.id.package_price)).setText(info.price);
            ((TextView) row.findViewById(R.id.package_validity)).setText(info.validity);
            if (info.thumbnail != null && !info.thumbnail.trim().isEmpty()) {
                Glide.with(context).asBitmap().load(info.thumbnail)
                        .into(new ImageLoadTarget(holder, (ImageView) row.findViewById(R.id.package_thumbnail)));
            }
            row.setOnClickListener(new PurchaseClickListener(holder, (ViewGroup) row, row));
            holder.packagesHolder.addView(row);
        }
    }

    public static final class PurchaseViewHolder extends RecyclerView.ViewHolder {
        final PurchaseAdapter adapter;
        final Context context;
        TextView groupName;
        LinearLayout packagesHolder;

        PurchaseViewHolder(View itemView, PurchaseAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            this.context = itemView.getContext();
            groupName = itemView.findViewById(R.id.group_name);
            packagesHolder = itemView.findViewById(R.id.packages_holder);
        }
    }
}

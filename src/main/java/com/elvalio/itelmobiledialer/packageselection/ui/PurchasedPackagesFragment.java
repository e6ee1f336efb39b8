/*
 * Lists the user's purchased packages. onCreateView binds an adapter to the private shown list and
 * starts a BundleManager PackageGroupTask with argument 22 on the thread pool, giving it the
 * static purchasedPackages list and this fragment as listener. On result 0 it copies the list into
 * shown on the main thread, rewrites the subscribed_packages table and sends a data-changed
 * notice. On result 4 it shows a connection error. onFailure with type 33 shows an alert. Every
 * onResponse ends by clearing the adapter's loading flag 50 ms later.
 */
package com.elvalio.itelmobiledialer.packageselection.ui;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.packageselection.bundle.BundleManager;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageInfo;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageListener;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.util.ArrayList;

public final class PurchasedPackagesFragment extends Fragment implements PackageListener {
    /**
     * Static, so the list outlives any single fragment. The loader refills it on its own thread.
     */
    public static ArrayList<PackageInfo> purchasedPackages = new ArrayList<>();
    /**
     * What the adapter shows: a copy of purchasedPackages taken on the main thread just before
     * notifyDataSetChanged, so the RecyclerView never sees the list change behind its back.
     */
    private final ArrayList<PackageInfo> shown = new ArrayList<>();
    RecyclerView recyclerView;
    View rootView;
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            intent.getExtras();
        }
    };
    private BundleManager loader;
    private Handler handler;
    private String accountId;
    private String accountKey;
    private SharedPreferences prefs;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_account, container, false);
        // Made during onCreateView, so it is bound to the main thread's looper. It is passed to
        // the loader.
        handler = new Handler();
        prefs = getActivity().getSharedPreferences("SalamDialer", Context.MODE_PRIVATE);
        accountId = UserSession.getAccountId();
        accountKey = UserSession.getAccountKey();
        recyclerView = rootView.findViewById(R.id.recycler_view_purchased_packages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new PurchasedPackagesAdapter(getActivity(), shown);
        recyclerView.setAdapter(adapter);
        // While this is true, the empty placeholder reads as loading instead of "No item Found".
        adapter.loading = true;
        // The loader gets a reference to the static purchasedPackages list, not a copy.
        loader = new BundleManager(getActivity(), handler, accountId, accountKey, purchasedPackages, this);
        // Load the packages in the background
        if (Build.VERSION.SDK_INT >= 11)
            loader.new PackageGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{22});
        else
            loader.new PackageGroupTask().execute(new Integer[]{22});
        // Redraws at once so the placeholder shows the loading text before the task reports back.
        adapter.notifyDataSetChanged();
        // Registered here and unregistered in onDestroyView, so the receiver lives only as long as
        // the view.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        return rootView;
    }

    @Override
    public final void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroyView();
    }

    @Override
    public final void onResponse(int handlerType) {
        switch (handlerType) {
            case 6:
                Log.e("PurchaseFragment", "Second Parse Receive Failure");
                break;
            case 33:
                Log.e("PurchaseFragment", "Subscription Failure");
                break;
            case 3:
                Log.e("PurchaseFragment", "Validation Failure");
                break;
            case 4:
                new Handler(Looper.getMainLooper()).post(this::showLoadError);
                break;
            case 0:
                Log.d("Abhi", "Package Size: " + purchasedPackages.size());
                for (int i = 0; i < purchasedPackages.size(); i++) {
                    Log.d("Abhi", purchasedPackages.get(i).groupId + " " + purchasedPackages.get(i).activationDate + " " +
                            purchasedPackages.get(i).autoRenew + " " + purchasedPackages.get(i).deActivationDate + " " + purchasedPackages.get(i).mins + " " +
                            purchasedPackages.get(i).packageId + " " + purchasedPackages.get(i).packageName + " " + purchasedPackages.get(i).packageValue + " " +
                            purchasedPackages.get(i).subtitle + " " + purchasedPackages.get(i).validity + " " + purchasedPackages.get(i).thumbnail + " ");
                }

                // The copy into shown is posted so that it happens on the main thread, as
                // refreshAdapter requires.
                new Handler(Looper.getMainLooper()).postDelayed(this::refreshAdapter, 50);
                // This is the same list object as purchasedPackages, not a snapshot.
                ArrayList<PackageInfo> packageInfos = purchasedPackages;
                // Replace the stored subscriptions with the fresh list
                DataHelper dataHelper = DataHelper.getInstance(getActivity());
                Log.d("DataHelper", "Deleting Subscribed Logs");
                try {
                    // A null where clause deletes every row, so the table ends up holding only the
                    // fresh list. If the delete fails, the error is printed and saving still goes
                    // ahead.
                    dataHelper.dbHelper.getWritableDatabase().delete("subscribed_packages", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DataHelper.getInstance(getActivity()).saveSubscribedPackages(packageInfos);
                IntentUtil.sendDataChanged(getActivity());
                new Handler(Looper.getMainLooper()).postDelayed(PurchasedPackagesFragment::noOp, 50);
                break;
        }


        // Posted for every code, including unknown ones. For code 0 it is queued after
        // refreshAdapter with the same 50 ms delay, and equal delays run in posting order, so the
        // loading flag clears only after shown has been filled.
        new Handler(Looper.getMainLooper()).postDelayed(this::finishLoading, 50);
    }

    /**
     * Replaces shown with a snapshot of purchasedPackages and then notifies. It must run on the
     * main thread.
     */
    private void refreshAdapter() {
        shown.clear();
        shown.addAll(purchasedPackages);
        adapter.notifyDataSetChanged();
    }

    /**
     * Switches the placeholder from the loading text to "No item Found" when the list is still
     * empty.
     */
    private void finishLoading() {
        adapter.loading = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public final void onFailure(int handlerType, String errorMessage) {
        if (handlerType != 33)
            return;

        final String message = errorMessage;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                // The fragment may be detached by the time this runs, so without an activity no
                // dialog is built.
                if (PurchasedPackagesFragment.this.getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PurchasedPackagesFragment.this.getActivity(), R.style.AppAlertDialogTheme);
                    builder.setTitle("Retrieving purchased packages failed");
                    builder.setMessage("Please contact support(" + message + ")");
                    builder.setPositiveButton(R.string.ok_button, PurchasedPackagesFragment::dismissDialog);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Keeps the last error dialog built by showLoadError.
     */
    Dialog dialog;

    private void showLoadError() {
        DialogProvider.DialogBuilder builder = DialogProvider.builder(getActivity());
        builder.showTitle = false;
        builder.message = "Retrieving subscribed packages list failed. Please check your internet connection";
        builder.type = DialogProvider.DialogType.ERROR;
        dialog = builder.build();
        // build may return null, and in that case nothing is shown.
        if (dialog != null)
            dialog.show();
    }

    private static void noOp() {
    }

    PurchasedPackagesAdapter adapter;
}

/*
 * Shows purchasable packages grouped by category and drives a purchase of the selected package
 * through a tax confirmation to a purchase task. onCreateView seeds the static packageItems list
 * with sample entries, builds the adapter and starts a BundleManager PackageGroupTask with request
 * 21. The manager reports back through onResponse and onFailure, which regroup items into the
 * adapter, add credit amounts or groups, and show toasts or dialogs on the main thread. A gateway
 * reply (request 91 or 271) goes to handleTaxAmount, which either calls startPurchase at once when
 * tax is zero or shows a ConfirmDialog whose listeners call startPurchase or just close.
 * startPurchase then runs a fresh BundleManager task with request 19.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialog;
import com.elvalio.itelmobiledialer.packageselection.bundle.BundleManager;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageCategory;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageInfo;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageListener;
import com.elvalio.itelmobiledialer.packageselection.bundle.StringPair;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseFragment extends Fragment implements PackageListener {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    PurchaseAdapter adapter;
    BundleManager loader;

    /**
     * Static, so shared by every instance of this fragment and kept across view recreation;
     * onCreateView clears and reseeds it, the same list object is handed to each BundleManager,
     * and request 21 in onResponse reads it back to build groups.
     */
    static ArrayList<PackageInfo> packageItems = new ArrayList<>();
    /**
     * Group list read by addGroups when request 61 arrives; nothing in this class writes to it.
     */
    static ArrayList<PackageCategory> packageGroups = new ArrayList<>();
    Handler handler;
    /**
     * Credit amounts read on request 251; each entry's second value becomes both the label suffix
     * and the price of one credit package.
     */
    static ArrayList<StringPair> creditAmounts = new ArrayList<>();
    /**
     * Taken from UserSession in onCreateView and passed to every BundleManager this fragment
     * builds, including the one built by startPurchase.
     */
    String accountNumber, accountKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        accountNumber = UserSession.getAccountId();
        accountKey = UserSession.getAccountKey();
        // Main-looper handler given to each BundleManager and used by request 51 to show its toast
        // on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        View view = inflater.inflate(R.layout.fragment_purchases, container, false);

        recyclerView = view.findViewById(R.id.recycler_view_purchased_packages);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

       // Cleared first because the list is static: without this, each new view would append
       // another copy of the sample packages.
       packageItems.clear();


        // Purchase and expiry times are both the current time in milliseconds as decimal text; the
        // entries below are fixed sample packages built the same way.
        String ptime = String.valueOf(System.currentTimeMillis());
        String dtime = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo = new PackageInfo("1", "Azerbijan Minute Plan", " ", " 4.99 USD", ptime, dtime, "1",
                "500", " ", " ", " ", "Calling package",
                "1" , "Azerbijan");
        packageItems.add(packageInfo);

        String ptime2 = String.valueOf(System.currentTimeMillis());
        String dtime2 = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo2 = new PackageInfo("2", "Azerbijan SMS Plan", " ", " 4.99 USD", ptime2, dtime2, "1",
                "200", " ", " ", " ", "SMS package",
                "1", "Azerbijan");
        packageItems.add(packageInfo2);

        String ptime3 = String.valueOf(System.currentTimeMillis());
        String dtime3 = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo3 = new PackageInfo("3", "Azerbijan MMS Plan", " ", " 10.99 USD", ptime3, dtime3, "1",
                "200", " ", " ", " ", "MMS package",
                "1", "Azerbijan");
        packageItems.add(packageInfo3);


        String ptime4 = String.valueOf(System.currentTimeMillis());
        String dtime4 = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo4 = new PackageInfo("1", "Russia SMS Plan", " ", " 2.99 USD", ptime4, dtime4, "1",
                "100", " ", " ", " ", "SMS package",
                "2", "Russia");
        packageItems.add(packageInfo4);

        String ptime5 = String.valueOf(System.currentTimeMillis());
        String dtime5 = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo5 = new PackageInfo("2", "Russia Call Plan", " ", " 5.99 USD", ptime5, dtime5, "1",
                "200", " ", " ", " ", "Call package",
                "2", "Russia");
        packageItems.add(packageInfo5);



        String ptime6 = String.valueOf(System.currentTimeMillis());
        String dtime6 = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo6 = new PackageInfo("1", "Kazakhastan SMS Plan", " ", " 3.99 USD", ptime6, dtime6, "1",
                "200", " ", " ", " ", "SMS package",
                "4", "Kazakhastan");
        packageItems.add(packageInfo6);

        String ptime7 = String.valueOf(System.currentTimeMillis());
        String dtime7 = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo7 = new PackageInfo("2", "Kazakhastan Calling Plan", " ", " 6.99 USD", ptime7, dtime7, "1",
                "270", " ", " ", " ", "Call",
                "4", "Kazakhastan");
        packageItems.add(packageInfo7);

        String ptime8 = String.valueOf(System.currentTimeMillis());
        String dtime8 = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo8 = new PackageInfo("3", "Kazakhastan MMS Plan", " ", " 7.99 USD", ptime8, dtime8, "1",
                "200", " ", " ", " ", "MMS package",
                "4", "Kazakhastan");
        packageItems.add(packageInfo8);


        String ptime9 = String.valueOf(System.currentTimeMillis());
        String dtime9 = String.valueOf(System.currentTimeMillis());
        PackageInfo packageInfo9 = new PackageInfo("4", "Kazakhastan Net Plan", " ", " 10.99 USD", ptime9, dtime9, "1",
                "70", " ", " ", " ", "Call",
                "4", "Kazakhastan");
        packageItems.add(packageInfo9);

        // The adapter receives this fragment; its groups are filled later by onResponse and
        // addGroups.
        adapter = new PurchaseAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        Log.d("PurchaseFragment", "Getting Packages");
        // The loader shares the static packageItems list and reports back to this fragment through
        // PackageListener; request 21 later triggers grouping in onResponse.
        loader = new BundleManager(getActivity(), handler, accountNumber, accountKey,
                packageItems, this, null);
        // From API 11 plain execute runs tasks one at a time on a shared serial executor, so the
        // thread pool is used there to avoid waiting behind other tasks; older versions only offer
        // execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loader.new PackageGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 21);
        else
            loader.new PackageGroupTask().execute(21);
        // Runs straight after the task is started, so it only redraws what the adapter holds now;
        // the task's results are redrawn by the delayed notifications in onResponse.
        adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Copies each static group into a new PackageCategory with the final flag false, unlike the
     * true used when request 21 creates groups from packages, then refreshes the list 50 ms later
     * on the main thread.
     */
    private void addGroups() {
        for (int i = 0; i < packageGroups.size(); i++)
            adapter.addGroup(new PackageCategory(packageGroups.get(i).code, packageGroups.get(i).name,
                    packageGroups.get(i).description, packageGroups.get(i).type, false));
        new Handler(Looper.getMainLooper()).postDelayed(this::notifyAdapter, 50);

    }

    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by BundleManager with a request code; work that touches views or dialogs is posted to
     * the main looper, while case 21 edits the adapter groups directly and only posts its refresh.
     */
    @Override
    public void onResponse(int request) {
        new Handler(Looper.getMainLooper()).postDelayed(PurchaseFragment::noOp, 50);

        switch (request) {
            case 21:
                // Maps category id to the adapter group index that holds its packages; key -1111
                // is preset to index 0 so credit items go into the first group, which must already
                // exist in the adapter.
                HashMap map = new HashMap();
                map.put("-1111", 0);//FOR CREDITS
                if (packageItems.size() != 0) {

                    // Example: if the adapter holds only group 0 and items arrive with category
                    // ids A, A, B, the first A adds group 1 and maps A to 1, the second A joins
                    // group 1, and B adds group 2 mapped to 2.
                    for (int i = 0; i < packageItems.size(); i++) {
                        if (map.containsKey(packageItems.get(i).categoryId)) {
                            //group already created
                            int index = (Integer) (map.get(packageItems.get(i).categoryId));
                            // Each item is copied field by field into a new PackageInfo, so the
                            // adapter groups hold their own objects rather than entries of the
                            // shared static list.
                            PackageInfo pi = new PackageInfo();
                            pi.id = packageItems.get(i).id;
                            pi.name = packageItems.get(i).name;
                            pi.price = packageItems.get(i).price;
                            pi.status = packageItems.get(i).status;
                            pi.purchaseTime = packageItems.get(i).purchaseTime;
                            pi.expiryTime = packageItems.get(i).expiryTime;
                            pi.units = packageItems.get(i).units;
                            pi.categoryDescription = packageItems.get(i).categoryDescription;
                            pi.categoryId = packageItems.get(i).categoryId;
                            pi.categoryType = packageItems.get(i).categoryType;
                            pi.categoryName = packageItems.get(i).categoryName;
                            pi.validity = packageItems.get(i).validity;
                            pi.currency = packageItems.get(i).currency;
                            pi.thumbnail = packageItems.get(i).thumbnail;
                            pi.autoRenew = packageItems.get(i).autoRenew;
                            adapter.groupAt(index).addPackage(pi);


                        } else {
                            //group not created
                            adapter.addGroup(new PackageCategory(packageItems.get(i).categoryId, packageItems.get(i).categoryName, packageItems.get(i).categoryDescription, packageItems.get(i).categoryType, true));
                            // The new group is the last one, so its index is size minus one;
                            // recording it here sends later items of the same category to it.
                            map.put(packageItems.get(i).categoryId, adapter.groups.size() - 1);
                            PackageInfo pi = new PackageInfo();
                            pi.id = packageItems.get(i).id;
                            pi.name = packageItems.get(i).name;
                            pi.price = packageItems.get(i).price;
                            pi.status = packageItems.get(i).status;
                            pi.purchaseTime = packageItems.get(i).purchaseTime;
                            pi.expiryTime = packageItems.get(i).expiryTime;
                            pi.units = packageItems.get(i).units;
                            pi.categoryDescription = packageItems.get(i).categoryDescription;
                            pi.categoryId = packageItems.get(i).categoryId;
                            pi.categoryType = packageItems.get(i).categoryType;
                            pi.categoryName = packageItems.get(i).categoryName;
                            pi.validity = packageItems.get(i).validity;
                            pi.autoRenew = packageItems.get(i).autoRenew;
                            pi.currency = packageItems.get(i).currency;
                            pi.thumbnail = packageItems.get(i).thumbnail;
                            adapter.groupAt(adapter.groups.size() - 1).addPackage(pi);
                        }
                    }
                    // Posted to the main looper so notifyDataSetChanged runs on the UI thread
                    // whichever thread called onResponse; the 50 ms delay comes after all items
                    // are placed.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    }, 50);
                }

                break;
            // Request 4 shows a timeout message; it is posted because dialogs must be shown from
            // the main thread.
            case 4:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showMessageDialog("Retrieving available packages list failed. Request timed out.");
                    }
                });
                break;
            case 6:
                Log.e("PurchaseFragment", "Second Parse Receive Failure");

                break;
            case 51:
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getActivity(), "Auto renew status changed", Toast.LENGTH_LONG).show();

                    }
                });
                break;

            case 3:
                Log.e("PurchaseFragment", "Validation Failure");
                break;
            case 31:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.package_subscription_successful,
                                Toast.LENGTH_LONG).show();
                    }
                });

                break;
            case 33:
                Log.e("PurchaseFragment", "Subscription Failure");
                break;

            case 101:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        showErrorDialog("Error", "Failed to initiate purchase. Retrieving gateway type failed.");

                    }
                });

                break;
            case 231:

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

                break;
            case 241:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        showErrorDialog("Error", "User not allowed to purchase now.");

                    }
                });

                break;
            case 251:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String[] displayAmounts = {"US $ 4.99", "US $ 9.99", "US $ 19.99", "US $ 100"};
                        String[] amounts = {"4.99", "9.99", "19.99", "100"};
                        // Each credit amount becomes a package in group 0 under category -1111;
                        // the group is renamed and marked active inside the loop, so an empty
                        // creditAmounts leaves group 0 unchanged.
                        for (int i = 0; i < creditAmounts.size(); i++) {
                            adapter.groups.get(0).addPackage(new PackageInfo("0",
                                    "US $ " + creditAmounts.get(i).second, "", creditAmounts.get(i).second,
                                    "", "", "", "", "", "", adapter.context.getString(R.string.lftme_validity),
                                    "-1111", "Global Calling Credits", "$"));
                            adapter.groups.get(0).name = "Global Calling Credits";
                            adapter.groups.get(0).active = true;
                        }
                    }
                });

                break;
            // On this failure group 0 is still marked active, after the error dialog is shown.
            case 261:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showErrorDialog("Error", "Failed to retrieve global calling credits amounts");
                        adapter.groups.get(0).active = true;
                    }
                });

                break;
            // Groups are added only when the static list has entries; an empty list changes
            // nothing.
            case 61:
                Log.d("PurchaseFragment", "Group Size: " + packageGroups.size());
                if (packageGroups.size() > 0) {
                    addGroups();
                }
                break;

            default:
        }
    }

    private static void noOp() {
    }

    /**
     * Routes by request code: 91 and 271 carry a gateway reply in packageDescription and continue
     * the purchase, while 32, 6 and 3 show an error quoting the text. Each code is checked
     * separately, so any other code does nothing.
     */
    @Override
    public void onFailure(int request, String packageDescription) {
        if (request == 91) {
            Log.d("PurchaseFragment", "Retrieved PaymentGateway: " + packageDescription);
            // Expects comma-separated key=value text such as
            // gatewayType=pro,taxType=1,taxAmount=5, giving pro, 1 and 5 once the prefixes are
            // removed; with fewer than three parts nothing happens.
            final String str[] = packageDescription.split(",");
            if (str.length > 2) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        String gatewayType = str[0].replaceAll("gatewayType=", "").trim();
                        String taxType = str[1].replaceAll("taxType=", "").trim();
                        String taxAmount = str[2].replaceAll("taxAmount=", "").trim();
                        handleTaxAmount(gatewayType, taxType, taxAmount);
                    }
                });

            }
        }
        if (request == 271) {
            Log.d("PurchaseFragment", "Retrieved PaymentGateway: " + packageDescription);
            try {
                // The JSON form needs all three keys; getString throws JSONException if one is
                // missing, which is caught and printed, so no purchase follows. Empty values are
                // also skipped on the main thread.
                JSONObject jsonObject = new JSONObject(packageDescription);
                String taxAmount = jsonObject.getString("taxAmount");
                String gatewayType = jsonObject.getString("gatewayType");
                String taxType = jsonObject.getString("taxType");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(taxAmount) && !TextUtils.isEmpty(gatewayType) && !TextUtils.isEmpty(taxType)) {
                            handleTaxAmount(gatewayType.trim(), taxType.trim(), taxAmount.trim());
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        if (request == 32) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog("Package subscription failed", "Please contact support(" + packageDescription + ")");
                }
            });
        }
        if (request == 6) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog("Retrieving available packages failed", "Please contact support(" + packageDescription + ")");
                }
            });
        }
        if (request == 3) {

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog("Retrieving available packages failed", "Please contact support(" + packageDescription + ")");
                }
            });
        }

    }


    /**
     * Strips the selected price down to digits, dots and the characters ? and !, so " 4.99 USD"
     * becomes 4.99, then runs request 19 on a new BundleManager with that amount and a message of
     * 17 for pro or 1 otherwise.
     */
    void startPurchase(String gatewayType) {
        String amount = adapter.selectedPackage.price.replaceAll("[^0-9?!\\.]", "");
        String ui = "1";
        if (gatewayType.equalsIgnoreCase("pro")) {
            ui = "17";
        }
        // The gateway name is stored on the selected package, which the adapter holds, before the
        // task starts.
        adapter.selectedPackage.title = gatewayType;
        // A fresh loader is built so this purchase's amount and message are set before its task
        // starts; it shares the same static packageItems.
        loader = new BundleManager(getActivity(), handler, accountNumber, accountKey,
                packageItems, this, null);
        loader.amount = amount;
        loader.message = ui;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loader.new PackageGroupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 19);
        else
            loader.new PackageGroupTask().execute(19);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows nothing when the fragment is detached, since getActivity then returns null and the
     * builder needs a context.
     */
    private void showErrorDialog(final String title, final String message) {
        if (getActivity() != null) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok_button, (dialog1, which) -> PurchaseFragment.dismissDialog(dialog1, which));
            dialog.create().show();
        }

    }

    /**
     * Message-only dialog whose OK button just dismisses it; it is used for the request 4 timeout.
     */
    private void showMessageDialog(final String message) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppAlertDialogTheme)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button, (dialog1, which) -> closeDialog(dialog1, which));
        dialog.create().show();
    }

    private static void closeDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Parses the tax from text; Double.parseDouble throws NumberFormatException on non-numeric
     * input, which this method does not catch.
     */
    private void handleTaxAmount(final String gatewayType, String taxType, String str) {
        Double taxAmount = Double.parseDouble(str);


        Log.d("PurchaseFragment", "Tax amount in double: " + str);

        // With zero tax no confirmation is needed: the purchase starts at once with pro for a
        // case-insensitive pro and express for anything else, the same choice ConfirmClickListener
        // makes.
        if (taxAmount == 0) {
            if (gatewayType.equalsIgnoreCase("pro")) {
                Log.d("PurchaseFragment", "Starting purchase with  Pro");
                startPurchase("pro");
            } else {
                Log.d("PurchaseFragment", "Starting purchase with  Express");
                startPurchase("express");
            }
        } else {
            // The selected price must be plain numeric text here, since Double.valueOf throws
            // NumberFormatException on anything else.
            Double amountStr = Double.valueOf(adapter.selectedPackage.price);
            Double price = 0D;
            // taxType 1 treats the tax as a percent: price 10 and tax 5 give 10 + 50 / 100 = 10.5;
            // any other type adds it as a flat sum, giving 15.
            if (taxType.equalsIgnoreCase("1")) {
                //then tax amount in % percentage
                price = amountStr + (amountStr * taxAmount) / 100;
            } else {
                price = amountStr + taxAmount;
            }
            Log.d("PurchaseFragment", "Amount needs to be paid after adding tax: " + price);

            ConfirmDialog dialog = new ConfirmDialog(getActivity());

            dialog.title = "Would you like to continue purchase?";
            // The pattern keeps at most two decimals with half-even rounding: 4.99 plus 7.5
            // percent is 5.36425, shown as 5.36.
            DecimalFormat f = new DecimalFormat("##.##");
            String str2 = f.format(price);
            dialog.message = "It will cost US $ " + str2 + " including tax.";
            // The taxed, formatted price is written back so that startPurchase, called from the
            // yes button, sends the amount shown in the dialog.
            adapter.selectedPackage.price = str2;

            dialog.positiveText = getActivity().getString(R.string.yes_button);
            dialog.negativeText = getActivity().getString(R.string.no_button);

            dialog.onConfirm = new ConfirmClickListener(this, gatewayType, dialog);

            dialog.onCancel = new CancelClickListener(this, dialog);

            // Cancelling, for example with the back key, closes the dialog just as the no button
            // does, and neither path reaches startPurchase.
            dialog.setOnCancelListener(new DialogCancelListener(this, dialog));
            dialog.show();
        }
    }


}

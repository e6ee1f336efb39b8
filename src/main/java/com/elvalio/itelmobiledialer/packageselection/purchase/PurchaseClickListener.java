/*
 * Handles a tap on a package row by finding which child of the container's parent was tapped,
 * looking up that package and choosing a dialog. A package whose id is in the shared purchased
 * list gets an already-bought notice. Otherwise a confirm dialog opens whose OK handler buys the
 * package, built in one branch when the owned list has entries and in another when it is empty.
 */
package com.elvalio.itelmobiledialer.packageselection.purchase;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.packageselection.bundle.PackageInfo;
import com.elvalio.itelmobiledialer.packageselection.ui.PurchasedPackagesFragment;
import com.elvalio.itelmobiledialer.util.AppContext;

final class PurchaseClickListener implements View.OnClickListener {
    final PurchaseAdapter.PurchaseViewHolder holder;
    final ViewGroup container;
    final View itemView;

    PurchaseClickListener(PurchaseAdapter.PurchaseViewHolder purchaseVH, ViewGroup container, View itemView) {
        holder = purchaseVH;
        this.container = container;
        this.itemView = itemView;
    }

    @Override
    public final void onClick(View v) {
        // The tapped row's index is its position among the parent's children, matched by view id;
        // the first child with itemView's id wins.
        ViewGroup paretn = (ViewGroup) container.getParent();
        Log.d("PurchaseFragment", "Parent Size: " + paretn.getChildCount());
        int actualChildPos = -1;
        for (int i = 0; i < paretn.getChildCount(); i++) {
            Log.d("PurchaseFragment", "Item: " + paretn.getChildAt(i).getId());
            if (paretn.getChildAt(i).getId() == itemView.getId()) {
                actualChildPos = i;
                break;
            }
        }

        // This single slot lets the already-bought handler record a result from inside its own
        // object; it starts at -1 until that handler writes 100.
        final int[] status = new int[]{-1};
        // Halving maps an adapter position to a group index: positions 4 and 5 both give group 2.
        final int groupPosition = holder.getAdapterPosition() / 2;
        int childPos = actualChildPos;

        PackageInfo info = holder.adapter.groups.get(groupPosition).packages.get(childPos);

        // The confirm dialog opens only once the last owned entry has been checked without a
        // match. With three owned packages and a match at index 1, the loop stops there and shows
        // only the notice.
        for (int i = 0; i < PurchasedPackagesFragment.purchasedPackages.size(); i++) {
            if (PurchasedPackagesFragment.purchasedPackages.get(i).packageId.equals(info.id)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(holder.context);
                alertDialog.setMessage(AppContext.context.getString(R.string.you_have_already_bought_this_package));
                alertDialog.setPositiveButton(AppContext.context.getString(R.string.ok), new AlreadyBoughtDialogListener(this, status));
                alertDialog.create().show();

                break;

            } else if (i == PurchasedPackagesFragment.purchasedPackages.size() - 1) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(holder.context);
                alertDialog.setTitle(AppContext.context.getString(R.string.confirm));
                alertDialog.setMessage(AppContext.context.getString(R.string.do_you_want_to_buy_this_package));
                alertDialog.setPositiveButton(AppContext.context.getString(R.string.ok), new ConfirmPurchaseDialogListener(this, childPos));
                alertDialog.setNegativeButton(AppContext.context.getString(R.string.cancel), new CancelPurchaseDialogListener(this));
                alertDialog.create().show();
            }
        }


        // With an empty owned list the loop never runs, so this branch supplies the confirm dialog
        // instead.
        if (PurchasedPackagesFragment.purchasedPackages.size() <= 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(holder.context);
            alertDialog.setTitle(AppContext.context.getString(R.string.confirm));
            alertDialog.setMessage(AppContext.context.getString(R.string.do_you_want_to_buy_this_package));
            alertDialog.setPositiveButton(AppContext.context.getString(R.string.ok), new DirectConfirmPurchaseDialogListener(this, childPos));
            alertDialog.setNegativeButton(AppContext.context.getString(R.string.cancel), new CancelDirectPurchaseDialogListener(this));
            alertDialog.create().show();
        }

    }
}

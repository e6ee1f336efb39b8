/*
 * When a location request from a message row is confirmed, stores the current number with the
 * current time in location_request_table. If the row was written, it asks LocationRequester to
 * request a location for that number. A failure shows a something-went-wrong toast, and the dialog
 * is dismissed at the end.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.AppLog;
import com.elvalio.itelmobiledialer.util.LocationRequester;
import com.elvalio.itelmobiledialer.xdatabase.LocationRequestDb;

final class LocationRequestConfirmListener implements DialogInterface.OnClickListener {
    final MessageFragment.MessageAdapter.MessageViewHolder holder;

    LocationRequestConfirmListener(MessageFragment.MessageAdapter.MessageViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        holder.messageItem.text.replace("askLocation:{{{", "").replace("}}}", "").split("||");
        try {
            String callerId = MessageFragment.currentNumber;
            long requestTime = System.currentTimeMillis();

            ContentValues values = new ContentValues();
            values.put("number", callerId);
            // The expiry column receives the moment of the request in epoch milliseconds, with no
            // offset added.
            values.put("location_request_expire_time", requestTime);
            // A row clashing on a unique key is replaced, not kept.
            long rowId = LocationRequestDb.writableDb.insertWithOnConflict("location_request_table", null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // insertWithOnConflict returns -1 when the write fails, so only a stored row leads to
            // the location request.
            if (rowId != -1) {
                LocationRequester.request(holder.adapter.fragment.getActivity(), MessageFragment.currentNumber);
            } else {
                AppLog.showToast(holder.adapter.fragment.getString(R.string.somethingWentWrong));
            }
        } catch (Exception e) {
            // Database and request errors end in the same toast; the text parsing at the top of
            // the method sits outside this try block.
            AppLog.showToast(holder.adapter.fragment.getString(R.string.somethingWentWrong));
            e.printStackTrace();
        }

        dialogInterface.dismiss();
    }
}

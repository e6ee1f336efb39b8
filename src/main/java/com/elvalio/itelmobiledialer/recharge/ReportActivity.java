/*
 * Shows the user's recharge history in a list, newest first. onCreate sets up the RecyclerView
 * over the records list and shows a blocking progress dialog. When NetworkChecker reports a
 * connection, it starts a RechargeHistoryTask with the session credentials and showRecharges as
 * its callback; without one it shows an error dialog instead. showRecharges parses each returned
 * line into a RechargeRecord, sorts the list, dismisses the dialog and refreshes the adapter,
 * which shares the same list object.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.data.UserSession;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ReportActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private ArrayList<RechargeRecord> records = new ArrayList<>();
    private RechargeHistoryAdapter adapter;
    /**
     * Base request address with an open query string; the task receives it together with the
     * username and password.
     */
    private String url = DialerService.baseUrl + "/api/rechargeHistoryAPI.jsp?";
    Toolbar toolbar;
    ProgressDialog progressDialog;
    TextView emptyView;

    @Override

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recharge_report_activity);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();

            actionBar.setTitle(getString(R.string.report));
        }

        emptyView = findViewById(R.id.tvNOitem);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new RechargeHistoryAdapter(records);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Starts from an empty list, so only the records from this fetch are shown.
        records.clear();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the user cannot dismiss it with back; it closes when results arrive
        // or when the activity stops.
        progressDialog.setCancelable(false);

        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }

        NetworkChecker networkChecker = new NetworkChecker(this);
        String username = UserSession.getUsername();
        String password = UserSession.getPassword();
        // The task reports back through showRecharges with an array of lines and a status code.
        NetworkChecker.RechargeHistoryListener listener = this::showRecharges;
        if (networkChecker.isNetworkAvailable()) {
            // From API 11, executeOnExecutor with the thread pool runs the task in parallel with
            // other AsyncTasks instead of on the serial default. Both branches return, so the
            // error dialog is reached only when there is no network.
            if (Build.VERSION.SDK_INT >= 11) {
                networkChecker.new RechargeHistoryTask(url, username, password, listener)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
            networkChecker.new RechargeHistoryTask(url, username, password, listener).execute(new Void[0]);
            return;
        }
        networkChecker.showErrorDialog(R.string.error_title_no_internet, R.string.alert_check_internet_connection);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each line is expected as "amount,date,type". Lines that do not split into exactly three
     * fields are skipped, and a non-numeric date makes Long.parseLong throw. Example:
     * "5.00,1000,Card" gives amount "5.00", date 1000 and type "Card". A null array adds nothing;
     * it shows the empty view, but only while the progress dialog is still up.
     */
    private void showRecharges(String rechargesArray[], int status) {
        Logger.e("recharge", "status code: " + status);
        if (rechargesArray != null) {
            emptyView.setVisibility(View.GONE);

            for (int i = 0; i < rechargesArray.length; i++) {
                Logger.e("recharge", rechargesArray[i]);
                String rechargeData[] = rechargesArray[i].split(",");

                if (rechargeData.length == 3) {
                    RechargeRecord rechargeRecord = new RechargeRecord(rechargeData[0], rechargeData[1], rechargeData[2]);
                    records.add(rechargeRecord);
                }

            }
            for (int i = 0; i < records.size(); i++) {
                Logger.d("Recharge List: ", "" + i + " " + records.get(i).date + " " + records.get(i).type + records.get(i).amount);
            }
            // Sorts in descending order of date: dates 100, 300, 200 end up as 300, 200, 100. The
            // == here compares primitive long values.
            Collections.sort(records, (rechargeRecord, t1) -> {
                if (rechargeRecord.date == t1.date)
                    return 0;
                else return (t1.date > rechargeRecord.date) ? 1 : -1;
            });


            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            for (int i = 0; i < records.size(); i++) {
                Logger.d("Recharge List: ", "" + i + " " + records.get(i).date + " " + records.get(i).type + records.get(i).amount);
            }

            // The adapter holds this same list, so this notify is all that is needed to draw the
            // new rows.
            adapter.notifyDataSetChanged();
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                emptyView.setVisibility(View.VISIBLE);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Dismisses a still-visible dialog when the screen stops, including when no result has arrived
     * yet.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * One parsed history row; date holds the parsed number, which onBindViewHolder treats as
     * milliseconds since the epoch.
     */
    final class RechargeRecord {
        String type = "";
        String amount = "";
        long date = 0;

        /**
         * The argument order is amount, date, type, matching the field order of each line.
         */
        public RechargeRecord(String amount, String date, String type) {
            this.type = type;
            this.date = Long.parseLong(date);
            this.amount = amount;
        }
    }

    /**
     * Reads the activity's records list directly, so any change to that list needs a notify call
     * before it appears.
     */
    final class RechargeHistoryAdapter extends RecyclerView.Adapter<RechargeHistoryAdapter.HistoryViewHolder> {
        private ArrayList<RechargeRecord> records;

        public RechargeHistoryAdapter(ArrayList<RechargeRecord> records) {
            this.records = records;
        }

        @Override
        public final int getItemCount() {
            return records.size();
        }

        @Override
        public final RechargeHistoryAdapter.HistoryViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {

            View itemView = LayoutInflater.from(vg.getContext())
                    .inflate(R.layout.recharge_card_number_individual, vg, false);

            return new RechargeHistoryAdapter.HistoryViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(RechargeHistoryAdapter.HistoryViewHolder holder, int position) {

            final RechargeRecord record = records.get(position);
            // The type text is set only when the record's type is non-empty.
            if (!TextUtils.isEmpty(record.type))
                holder.typeView.setText(record.type);
            // A date of zero or below shows "Not found"; otherwise it is formatted as yyyy-MM-dd
            // in the default time zone, so a date of 0 gives "Not found".
            holder.dateView.setText(record.date > 0 ? new SimpleDateFormat("yyyy-MM-dd").format(new Date(record.date)) : "Not found");
            holder.amountView.setText(record.amount);

        }

        public final class HistoryViewHolder extends RecyclerView.ViewHolder {

            TextView typeView, dateView, amountView;

            /**
             * Looks up the three text views once per row view, so binding does not search the
             * layout again.
             */
            public HistoryViewHolder(View itemView) {
                super(itemView);

                typeView = itemView.findViewById(R.id.rechargeType);
                dateView = itemView.findViewById(R.id.date);
                amountView = itemView.findViewById(R.id.amount);
            }
        }
    }
}

/*
 * Wraps a Context for two screen helpers, a connectivity test and an OK-only alert. It also hosts
 * RechargeHistoryTask, an inner AsyncTask that is created from a NetworkChecker instance. The task
 * runs a two-step nonce exchange on a background thread and reports the parsed records to a
 * listener on the main thread. post sends one form request and returns the trimmed body, or "" on
 * a non-200 answer; doInBackground then pulls the status and the records out of those strings.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.az.teleport.R;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RequestUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Network checks of the recharge screens, and the recharge history request.
 */
public final class NetworkChecker {
    /**
     * Used for the connectivity service and as the dialog's context; showErrorDialog needs a
     * context with a window, such as an Activity.
     */
    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline; a network that is still
        // connecting also returns false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showErrorDialog(int titleRes, int messageRes) {
        // Title and message are resource ids; the single button only dismisses the dialog.
        new AlertDialog.Builder(context, R.style.AppAlertDialogTheme)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.ok_button, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    /** Gets the recharges: null entries when there are none or the request failed. */
    public interface RechargeHistoryListener {
        void onHistory(String[] entries, int status);
    }

    /**
     * Two requests as the HTTP API wants them: the first, with an empty nonce, gets the nonce
     * ("status=110,nonce=..."); the second, with the password hashed on it, gets "status=0" then
     * one "amount,millis,type" record per recharge, all split by "&lt;br/&gt;".
     */
    public final class RechargeHistoryTask extends AsyncTask<Void, Void, String[]> {
        private final String url;
        private final String user;
        private final String password;
        private final RechargeHistoryListener listener;
        /**
         * Stays -1 when the exchange throws before any status is parsed, and also becomes -1 when
         * a status record holds no digits.
         */
        private int status = -1;

        public RechargeHistoryTask(String url, String user, String password, RechargeHistoryListener listener) {
            this.url = url;
            this.user = user;
            this.password = password;
            this.listener = listener;
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            try {
                RequestUtil.prepare();
                // The first request carries an empty nonce. Its reply is split on commas:
                // "status=110,nonce=abc" gives ["status=110", "nonce=abc"].
                String first = post("");
                String[] parts = first.split(",");
                // Any other reply, including one with no comma, ends the task; the digits of its
                // first part become the status, so "status=5" gives 5.
                if (parts.length < 2 || !parts[0].trim().equals("status=110")) {
                    status = parseStatus(parts[0]);
                    return null;
                }
                // Keeps the text after the first '='; "nonce=abc" yields "abc". If there is no
                // '=', indexOf is -1 and the whole part is kept.
                String nonce = parts[1].substring(parts[1].indexOf('=') + 1).trim();
                // "status=0<br/>10,1700,1<br/>5,1800,2" splits into one status record and two
                // recharge records.
                String[] records = post(nonce).split("<br/>");
                status = parseStatus(records[0]);
                // A nonzero status, or status 0 with no records, gives the listener null along
                // with that status.
                if (status != 0 || records.length < 2) {
                    return null;
                }
                // Skips the status record, so three records give two entries.
                String[] entries = new String[records.length - 1];
                System.arraycopy(records, 1, entries, 0, entries.length);
                return entries;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] entries) {
            // Runs on the main thread; entries is null on every failure path.
            listener.onHistory(entries, status);
        }

        private int parseStatus(String record) {
            // Strips everything but digits, so "status=110" becomes 110 and "status=0" becomes 0;
            // a record with no digits gives -1.
            String digits = record.replaceAll("[^0-9]", "");
            return digits.isEmpty() ? -1 : Integer.parseInt(digits);
        }

        private String post(String nonce) throws Exception {
            HashMap<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("nonce", nonce);
            // The hash is recomputed from each request's nonce, including the empty nonce of the
            // first request.
            params.put("password", NumberFormatter.getMd5Password(nonce, user, password));
            String query = RequestUtil.buildQuery(params, "NetworkChecker");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 20 seconds; a timeout throws and reaches the catch in
            // doInBackground.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            // Closing the writer flushes the form body before the response code is read.
            writer.close();
            StringBuilder builder = new StringBuilder();
            // A non-200 answer returns "", which the first step treats as a reply with no comma.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // readLine drops line breaks, so the lines are joined with nothing between them;
                // the "<br/>" separators are kept.
                for (String line; (line = reader.readLine()) != null; ) {
                    builder.append(line);
                }
                reader.close();
            }
            connection.disconnect();
            return builder.toString().trim();
        }
    }
}

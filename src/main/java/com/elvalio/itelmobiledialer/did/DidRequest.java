/*
 * Talks to the DID API on a single shared background thread and brings results back to the main
 * looper. Each call to send makes two POSTs. The first, with an empty nonce, gets a nonce back;
 * the second repeats the request with a password hash built from that nonce. fetchDid replaces
 * did_table with the parsed records, while setForwarding saves one updated record. Both hand their
 * outcome to the listener only if cancel has not been called by the time the main-thread callback
 * runs.
 */
package com.elvalio.itelmobiledialer.did;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RequestUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches the account's DID numbers from the HTTP API server (api/didApi.jsp, the same nonce
 * pair as the package requests: a request with an empty nonce gets one, the second sends
 * MD5(nonce + user + password)), keeps them in did_table and hands them to the listener on the
 * main thread. The reply is "status=0" then one "&lt;br/&gt;"-separated record per DID of
 * "didID=..,didNumber=..,forwardedNumber=..,expireDate=..".
 */
public class DidRequest implements DidTask {
    /**
     * One static thread shared by every instance, so DID requests from any screen run one at a
     * time in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String user;
    private final String password;
    private final DidListener listener;
    /**
     * Written by start and cancel and read in the callbacks posted to the main thread; volatile
     * makes the latest value visible across threads.
     */
    private volatile boolean cancelled;
    /**
     * The account the last fetch was for; refresh repeats that same account.
     */
    private String account;

    public DidRequest(Context context, String user, String password, DidListener listener) {
        this.context = context.getApplicationContext();
        this.user = user;
        this.password = password;
        this.listener = listener;
        this.account = user;
    }

    @Override
    public void start() {
        // Clearing the flag lets a request that was cancelled be started again.
        cancelled = false;
        fetchDid(account);
    }

    /** Answers that arrive after this are dropped. */
    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public void fetchDid(final String account) {
        this.account = account;
        executor.execute(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("type", "getDIDs");
                params.put("account", account);
                String reply = send(params);
                // The status line is stripped to its digits, so "status=0" becomes "0" and passes,
                // while "status=1" or a line without digits ends the task with no callback.
                String[] records = reply.split("<br/>");
                if (!records[0].replaceAll("[^0-9]", "").equals("0")) {
                    return;
                }
                final ArrayList<DID> dids = new ArrayList<>();
                DataHelper data = DataHelper.getInstance(context);
                // The table is cleared only after a successful status, and each parsed DID is
                // saved again as the records are read.
                data.clearDids(false);
                for (int i = 1; i < records.length; i++) {
                    HashMap<String, String> f = fields(records[i]);
                    // A record without a didNumber key, such as the empty piece after a trailing
                    // "<br/>", is skipped.
                    if (f.containsKey("didNumber")) {
                        DID did = new DID(f.get("didID"), account, f.get("didNumber"), f.get("forwardedNumber"),
                                f.get("expireDate"));
                        dids.add(did);
                        data.saveDid(did);
                    }
                }
                // The listener gets the list with the account it was fetched for, on the main
                // thread, and only while not cancelled.
                mainHandler.post(() -> {
                    if (!cancelled) {
                        listener.setDidsFor(dids, account);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void refresh() {
        fetchDid(account);
    }

    /**
     * Asks the server to forward the DID's calls to number; on success did_table holds the new
     * number and the listener is told through updateNumbers(old, new).
     */
    public void setForwarding(final DID did, final String number) {
        executor.execute(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("type", "setForwardNumber");
                params.put("didID", did.getDidID());
                params.put("forwardedNumber", number);
                String reply = send(params);
                if (!reply.split("<br/>")[0].replaceAll("[^0-9]", "").equals("0")) {
                    return;
                }
                DataHelper.getInstance(context).saveDid(new DID(did.getDidID(), did.getDidOwner(), did.getDidNumber(),
                        number, did.getExpireDate()));
                mainHandler.post(() -> {
                    if (!cancelled) {
                        // The old number comes from the DID object the caller passed in, not from
                        // what did_table held before.
                        listener.updateNumbers(new String[]{did.getForwardedNumber()}, new String[]{number});
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /** The nonce pair: the first post gets the nonce, the second carries the request. */
    private String send(HashMap<String, String> params) throws Exception {
        // The first post asks for a nonce; its reply is cut after "nonce=" up to the first comma.
        // For example, "nonce=ab12, x" gives "ab12", and the hash for the second post is built
        // from it.
        RequestUtil.prepare();
        params.put("user", user);
        params.put("nonce", "");
        params.put("password", NumberFormatter.getMd5Password("", user, password));
        String first = post(params);
        String nonce = first.substring(first.indexOf("nonce=") + 6).split(",")[0].trim();
        params.put("nonce", nonce);
        params.put("password", NumberFormatter.getMd5Password(nonce, user, password));
        return post(params);
    }

    private static String post(HashMap<String, String> params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DialerService.baseUrl + "/api/didApi.jsp").openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(RequestUtil.buildQuery(params, "DidRequest").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole body into memory before decoding, and the finally block disconnects
            // whether or not the read succeeds.
            in.transferTo(reply);
        } finally {
            connection.disconnect();
        }
        return reply.toString("UTF-8").trim();
    }

    /**
     * Splits a record on commas, then each piece at its first '='. Pieces with no key, or no '=',
     * are dropped, and a repeated key keeps the last value. For example, "didID=7, didNumber=555"
     * gives {didID=7, didNumber=555}.
     */
    private static HashMap<String, String> fields(String record) {
        HashMap<String, String> map = new HashMap<>();
        for (String pair : record.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }
}

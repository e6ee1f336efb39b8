package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.HttpUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the inputs for the two server calls below. The static methods read user, pin, the time
 * range, amount and message straight from a manager, so these must be set before a call. Each
 * outcome is reported through the listener as one numeric code.
 */
@SuppressWarnings("unchecked")
public final class BundleManager {



    Context context;
    PackageListener listener;


    String sharedWithClient;
    String user;
    String pin;
    String toTime,fromTime;

    String amountText;
    public String amount = null;
    public String message;
    ArrayList<PackageInfo> items;

    /**
     * Asks the server for the subscribed package details. The first request only fetches a nonce,
     * the second one carries the password built with it. The result goes to the listener.
     */
    static void fetchSubscribedPackageDetails(BundleManager manager) {
        HttpUtil.prepareNetwork();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(BundleServer.subscriptionDetailsUrl).openConnection();
            // Each request allows 20 s to connect and 20 s to read. Two requests can therefore
            // block for up to about 80 s in total, so this must run off the main thread.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.makePassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("from_time", manager.fromTime);
            params.put("to_time", manager.toTime);
            params.put("service_type", "1");
            String query = HttpUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The fixed length is taken from the same default-charset bytes that the PrintWriter
            // writes. If the body and this length differ, the write fails.
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            // Closing flushes the body. It must be fully sent before getResponseCode reads the
            // reply.
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
            String response;
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
                response = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(response)));
            } else {
                Log.e("BundleManager",
                        "HTTP status code is not http ok!!!. status code : ".concat(String.valueOf(responseCode)));
                response = "";
            }
            Log.i("BundleManager", "getSubscribedPackageDetails Response".concat(String.valueOf(response)));
            // readLine drops line breaks, so the reply is split only on the "<br/>" markers inside
            // the text.
            String[] parts = response.split("<br/>");
            // Keeps only the digits of the first part, so "Code=110" becomes "110". An empty
            // response (the non-200 case) gives "", which matches no nonce code and is reported as
            // 3.
            String code = parts[0].replaceAll("[^0-9]", "");
            // 110 and 106 mean the server sent a nonce for the real request
            if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                // Takes everything after the first "=", so "nonce=ab12" gives "ab12". If there is
                // no "=", indexOf returns -1 and the whole part is kept.
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=".concat(String.valueOf(nonce)));
                connection1 = (HttpURLConnection) new URL(BundleServer.subscriptionDetailsUrl).openConnection();
                connection1.setConnectTimeout(20000);
                connection1.setReadTimeout(20000);
                // The second password is built with the received nonce in place of the empty one
                // used in the first request.
                String password1 = PackageInfo.makePassword(nonce, manager.user, manager.pin);
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("user", manager.user);
                params1.put("password", password1);
                params1.put("nonce", nonce);
                params1.put("from_time", manager.fromTime);
                params1.put("to_time", manager.toTime);
                params1.put("service_type", "1");
                // Only this second details request carries current_time.
                params1.put("current_time", "" + System.currentTimeMillis());
                String query1 = HttpUtil.buildQuery(params1, "BundleManager");
                connection1.setDoOutput(true);
                connection1.setRequestMethod("GET");
                connection1.setFixedLengthStreamingMode(query1.getBytes().length);
                connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter writer1 = new PrintWriter(connection1.getOutputStream());
                writer1.print(query1);
                writer1.close();
                Log.i("BundleManager",
                        "user " + manager.user + " nonce " + nonce + " to_time " + manager.toTime
                        + " from_time " + manager.fromTime + " service_type 1");
                int responseCode1 = connection1.getResponseCode();
                Log.i("BundleManager", "HTTP status code ".concat(String.valueOf(responseCode1)));
                String response1;
                if (responseCode1 == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection1.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                    reader.close();
                    response1 = builder.toString().trim();
                    Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(response1)));
                } else {
                    Log.e("BundleManager",
                            "HTTP status code is not http ok!!!. status code : ".concat(String.valueOf(responseCode1)));
                    response1 = "";
                }
                Log.i("BundleManager", "Subscription Detail Response".concat(String.valueOf(response1)));
                String[] parts1 = response1.split("<br/>");
                Log.i("BundleManager", "res[0]" + parts1[0]);
                // A digits-only first part of "0" means success. The full reply is then passed on
                // with 211. Any other value, including an empty reply after a non-200 status,
                // gives 221.
                if (parts1[0].replaceAll("[^0-9]", "").equals("0")) {
                    manager.listener.onResult(211, response1);
                } else {
                    manager.listener.onResult(221);
                }
            } else {
                // No nonce code came back, so no second request is made.
                manager.listener.onResult(3);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResult(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResult(5);
        } finally {
            // Both connections are released here on every path, including the early return and
            // exceptions.
            if (connection != null) {
                connection.disconnect();
            }
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
    }

    /**
     * Buys a package for the set amount. The first request only fetches a nonce,
     * the second one carries the password built with it. The result goes to the listener.
     */
    static void purchasePackage(BundleManager manager) {
        HttpUtil.prepareNetwork();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(BundleServer.purchaseUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.makePassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("amount", manager.amount);
            params.put("paymentGatewayType", manager.message);
            String query = HttpUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
            String response;
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
                response = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(response)));
            } else {
                Log.e("BundleManager",
                        "HTTP status code is not http ok!!!. status code : ".concat(String.valueOf(responseCode)));
                response = "";
            }
            connection.disconnect();
            // This reply is split on commas, not on "<br/>" as in the details call.
            String[] parts = response.split(",");
            String code = parts[0].replaceAll("[^0-9]", "");
            // 110, 106 and 109 mean the server sent a nonce for the real request
            if (!code.equals("110") && !code.equals("106") && !code.equals("109") || parts[1] == null) {
                manager.listener.onResult(3);
                return;
            }
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
            connection1 = (HttpURLConnection) new URL(BundleServer.purchaseUrl).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            String password1 = PackageInfo.makePassword(nonce, manager.user, manager.pin);
            HashMap<String, String> params1 = new HashMap<>();
            params1.put("user", manager.user);
            params1.put("password", password1);
            params1.put("nonce", nonce);
            params1.put("amount", manager.amount);
            params1.put("paymentGatewayType", manager.message);
            String query1 = HttpUtil.buildQuery(params1, "BundleManager");
            connection1.setDoOutput(true);
            connection1.setRequestMethod("GET");
            connection1.setFixedLengthStreamingMode(query1.getBytes().length);
            connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer1 = new PrintWriter(connection1.getOutputStream());
            writer1.print(query1);
            writer1.close();
            int responseCode1 = connection1.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode1)));
            String response1;
            if (responseCode1 == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection1.getInputStream()));
                StringBuilder builder = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
                response1 = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(response1)));
            } else {
                Log.e("BundleManager",
                        "HTTP status code is not http ok!!!. status code : ".concat(String.valueOf(responseCode1)));
                response1 = "";
            }
            connection1.disconnect();
            // 231 reports a successful purchase and 241 a rejected one. A non-200 second reply is
            // judged as an empty string.
            if (!BundleServer.isPurchaseSuccessful(response1)) {
                manager.listener.onResult(241);
            } else {
                manager.listener.onResult(231);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResult(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResult(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
    }

}

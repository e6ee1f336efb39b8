package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.HttpUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the credentials and time range for the two static requests below. Set user, pin, fromTime,
 * toTime, currentTime and listener before calling them. Each call blocks on network I/O and calls
 * the listener on the calling thread, so it must not run on the Android main thread.
 */
final public class BundleManager {

    String user;
    String pin;

    String packageId;
    String toTime;
    String fromTime;
    String currentTime;
    String sharedWithClient;

    Context context;
    ArrayList<PackageInfo> items;

    PackageListener listener;

    // Asks the server for a nonce, then requests the subscription details signed with it.
    static void fetchSubscriptionDetails(BundleManager manager) {
        HttpUtils.init();
        HttpURLConnection connection = null;
        HttpURLConnection detailConnection = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.subscribedPackageUrl).openConnection();
            // The connect and read timeouts are 20000 ms (20 s) each. A timeout on either surfaces
            // as SocketTimeoutException and is reported as status 4.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // The first round has no nonce yet, so the password is built with an empty one. The
            // reply to this round supplies the nonce for the second.
            String password = PackageInfo.buildPassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("fromTime", manager.fromTime);
            params.put("toTime", manager.toTime);
            params.put("currentTime", manager.currentTime);
            String query = HttpUtils.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The fixed length must equal the bytes the PrintWriter sends. Both getBytes() and
            // PrintWriter(OutputStream) use the platform default charset, so changing the encoding
            // on one side alone breaks the body.
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            // Closing the writer flushes the body. That has to happen before getResponseCode(),
            // which sends the request.
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);
            String response;
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so line breaks in the body are dropped
                    // before parsing.
                    builder.append(line);
                }
                reader.close();
                response = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
                // A non-200 reply becomes an empty string. Parsing then yields an empty code and
                // ends in the failure branch below.
                response = "";
            }
            Log.i("BundleManager", "getSubscribedPackageDetails Response" + response);
            String[] parts = response.split(",");
            // Keeps only the digits of the first comma field. For example, "code:110" gives "110"
            // and an empty reply gives "".
            String code = parts[0].replaceAll("[^0-9]", "");
            // Only codes 110 and 106 continue to the signed request. Any other code, including "",
            // goes to the listener as result 3 with that code.
            if (!code.equals("110") && !code.equals("106") || parts[1] == null) {
                manager.listener.onResult(3, code);
                return;
            }
            // The nonce is the text after the first '=' in the second field. If there is no '=',
            // indexOf returns -1 and the whole field is used.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=" + nonce);

            // The second round uses a new connection to the same URL. The password is now built
            // with the received nonce.
            detailConnection = (HttpURLConnection) new URL(BundleUrls.subscribedPackageUrl).openConnection();
            detailConnection.setConnectTimeout(20000);
            detailConnection.setReadTimeout(20000);
            String signedPassword = PackageInfo.buildPassword(nonce, manager.user, manager.pin);
            HashMap<String, String> detailParams = new HashMap<>();
            detailParams.put("user", manager.user);
            detailParams.put("password", signedPassword);
            detailParams.put("nonce", nonce);
            detailParams.put("fromTime", manager.fromTime);
            detailParams.put("toTime", manager.toTime);
            detailParams.put("currentTime", manager.currentTime);
            String detailQuery = HttpUtils.buildQuery(detailParams, "BundleManager");
            detailConnection.setDoOutput(true);
            detailConnection.setRequestMethod("GET");
            detailConnection.setFixedLengthStreamingMode(detailQuery.getBytes().length);
            detailConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter detailWriter = new PrintWriter(detailConnection.getOutputStream());
            detailWriter.print(detailQuery);
            detailWriter.close();
            int detailResponseCode = detailConnection.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + detailResponseCode);
            String detailResponse;
            if (detailResponseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(detailConnection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                detailResponse = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing " + detailResponse);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + detailResponseCode);
                detailResponse = "";
            }
            Log.i("BundleManager", "Subscription Detail Response" + detailResponse);
            String details = detailResponse.trim();
            // Success is recognized only by this header prefix. Anything else is treated as an
            // error, and only the digits of its first field are passed on.
            if (details.startsWith("Amount,Time,MSISDN")) {
                manager.listener.onResult(171, details);
            } else {
                // An empty or non-numeric reply gives an empty error code.
                String errorCode = details.split(",")[0].replaceAll("[^0-9]", "");
                manager.listener.onResult(181, errorCode);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onStatus(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onStatus(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (detailConnection != null) {
                detailConnection.disconnect();
            }
        }
    }

    // Asks the server for a nonce, then requests the subscription history signed with it.
    static void fetchSubscriptionHistory(BundleManager manager) {
        HttpUtils.init();
        HttpURLConnection connection = null;
        HttpURLConnection historyConnection = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.subscriptionHistoryUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.buildPassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("fromTime", manager.fromTime);
            params.put("toTime", manager.toTime);
            params.put("currentTime", manager.currentTime);
            String query = HttpUtils.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);
            String response;
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                response = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
                response = "";
            }
            Log.i("BundleManager", "getSubscribedPackageDetails Response" + response);
            String[] parts = response.split(",");
            String code = parts[0].replaceAll("[^0-9]", "");
            // Unlike the details call, a rejected first round here reports only status 3 and does
            // not pass the code on.
            if (!code.equals("110") && !code.equals("106") || parts[1] == null) {
                manager.listener.onStatus(3);
                return;
            }
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=" + nonce);

            historyConnection = (HttpURLConnection) new URL(BundleUrls.subscriptionHistoryUrl).openConnection();
            historyConnection.setConnectTimeout(20000);
            historyConnection.setReadTimeout(20000);
            String signedPassword = PackageInfo.buildPassword(nonce, manager.user, manager.pin);
            HashMap<String, String> historyParams = new HashMap<>();
            historyParams.put("user", manager.user);
            historyParams.put("password", signedPassword);
            historyParams.put("nonce", nonce);
            historyParams.put("fromTime", manager.fromTime);
            historyParams.put("toTime", manager.toTime);
            historyParams.put("currentTime", manager.currentTime);
            String historyQuery = HttpUtils.buildQuery(historyParams, "BundleManager");
            historyConnection.setDoOutput(true);
            historyConnection.setRequestMethod("GET");
            historyConnection.setFixedLengthStreamingMode(historyQuery.getBytes().length);
            historyConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter historyWriter = new PrintWriter(historyConnection.getOutputStream());
            historyWriter.print(historyQuery);
            historyWriter.close();
            int historyResponseCode = historyConnection.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + historyResponseCode);
            String historyResponse;
            if (historyResponseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(historyConnection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                historyResponse = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing " + historyResponse);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + historyResponseCode);
                historyResponse = "";
            }
            Log.i("BundleManager", "Subscription Detail Response" + historyResponse);
            String history = historyResponse.trim();
            // The history check uses a shorter prefix than the details check. Any other reply
            // reports status 201 with no payload.
            if (history.startsWith("Amount,Time")) {
                manager.listener.onResult(191, history);
            } else {
                manager.listener.onStatus(201);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onStatus(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onStatus(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (historyConnection != null) {
                historyConnection.disconnect();
            }
        }
    }
}

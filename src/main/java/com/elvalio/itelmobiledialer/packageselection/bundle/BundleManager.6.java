package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds the user, pin, optional amount and listener that the static request methods read; every
 * outcome of a request is reported through the listener as a numeric code.
 */
public final class BundleManager {
    String sharedWithClient;
    public String amount = null;
    PackageListener listener;
    String user,pin;
    ArrayList<PackageInfo> items;
    ArrayList<PackageCategory> availablePackages;
    Context context;

    // Two requests: the first one gets a nonce from the server, the second one
    // sends the password built with that nonce.
    static void requestPaymentGatewayType(BundleManager manager) {
        try {
            NetworkUtil.prepareNetwork();
            HttpURLConnection firstConnection = null;
            HttpURLConnection secondConnection = null;
            try {
                firstConnection = (HttpURLConnection) new URL(BundleUrls.paymentUrl).openConnection();
                firstConnection.setConnectTimeout(20000);
                firstConnection.setReadTimeout(20000);
                // The first request is signed with an empty nonce. Its only job is to obtain the
                // nonce that signs the second request.
                String password = PackageCategory.buildPassword("", manager.user, manager.pin);
                HashMap<String, String> params = new HashMap<>();
                params.put("user", manager.user);
                params.put("password", password);
                params.put("nonce", "");
                params.put("type", "getPaymentGatewayType");
                // The amount is sent only when one is set, and it is read again for the second
                // request so both requests carry the same parameters.
                String amount = manager.amount;
                if (amount != null) {
                    params.put("amount", amount);
                }
                String query = NetworkUtil.buildQueryString(params, "BundleManager");
                firstConnection.setDoOutput(true);
                firstConnection.setRequestMethod("GET");
                // The declared length is the query's byte count in the default charset.
                // PrintWriter encodes with that same charset, so the two stay in step only while
                // both keep using it.
                firstConnection.setFixedLengthStreamingMode(query.getBytes().length);
                firstConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter writer = new PrintWriter(firstConnection.getOutputStream());
                writer.print(query);
                writer.close();
                int responseCode = firstConnection.getResponseCode();
                Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
                String response;
                // Any non-200 status leaves the response empty. new JSONObject("") then throws, so
                // the caller sees code 5 rather than a status.
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(firstConnection.getInputStream()));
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
                            "HTTP status code is not http ok!!!. status code : "
                            .concat(String.valueOf(responseCode)));
                    response = "";
                }
                // Disconnected here once the body has been read; finally disconnects again to
                // cover paths that throw before this point.
                firstConnection.disconnect();
                Log.i("BundleManager", "Subscription Response".concat(String.valueOf(response)));
                JSONObject object = new JSONObject(response);
                String status = object.getString("status");
                // getString throws when "nonce" is absent, so a reply without it ends in code 5,
                // even when its status alone would have been rejected.
                String nonce = object.getString("nonce");
                // Only status 110 or 106 with a nonce lets the second request go ahead.
                if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                    manager.listener.onResponse(3, status);
                    return;
                }
                Log.i("BundleManager", "GetPaymentGateway: First Request ->Nonce Received=" + nonce);

                secondConnection = (HttpURLConnection) new URL(BundleUrls.paymentUrl).openConnection();
                secondConnection.setConnectTimeout(20000);
                secondConnection.setReadTimeout(20000);
                // Signed with the nonce from the first reply, so the two requests must run in this
                // order with the same user and pin.
                String secondPassword = PackageCategory.buildPassword(nonce, manager.user, manager.pin);
                HashMap<String, String> secondParams = new HashMap<>();
                secondParams.put("user", manager.user);
                secondParams.put("password", secondPassword);
                secondParams.put("nonce", nonce);
                secondParams.put("type", "getPaymentGatewayType");
                String secondAmount = manager.amount;
                if (secondAmount != null) {
                    secondParams.put("amount", secondAmount);
                }
                String secondQuery = NetworkUtil.buildQueryString(secondParams, "BundleManager");
                secondConnection.setDoOutput(true);
                secondConnection.setRequestMethod("GET");
                secondConnection.setFixedLengthStreamingMode(secondQuery.getBytes().length);
                secondConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter secondWriter = new PrintWriter(secondConnection.getOutputStream());
                secondWriter.print(secondQuery);
                secondWriter.close();
                int secondResponseCode = secondConnection.getResponseCode();
                Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(secondResponseCode)));
                String secondResponse;
                if (secondResponseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(secondConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                    reader.close();
                    secondResponse = builder.toString().trim();
                    Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(secondResponse)));
                } else {
                    Log.e("BundleManager",
                            "HTTP status code is not http ok!!!. status code : "
                            .concat(String.valueOf(secondResponseCode)));
                    secondResponse = "";
                }
                secondConnection.disconnect();
                Log.i("BundleManager",
                        "Subscription Second response -> ".concat(String.valueOf(secondResponse)));
                // The trimmed status "0" is the only success; the full second response is passed
                // on with code 271, and anything else gives 101.
                if (new JSONObject(secondResponse).getString("status").trim().equals("0")) {
                    manager.listener.onResponse(271, secondResponse);
                } else {
                    manager.listener.onResponse(101);
                }
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                manager.listener.onResponse(4);
            } catch (Exception e) {
                e.printStackTrace();
                manager.listener.onResponse(5);
            } finally {
                if (firstConnection != null) {
                    firstConnection.disconnect();
                }
                if (secondConnection != null) {
                    secondConnection.disconnect();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Same two-request exchange as above, sending the new auto-renew setting.
    static void updateAutoRenewStatus(BundleManager manager, int autoRenew) {
        try {
            NetworkUtil.prepareNetwork();
            HttpURLConnection firstConnection = null;
            HttpURLConnection secondConnection = null;
            try {
                firstConnection = (HttpURLConnection) new URL(BundleUrls.packageUrl).openConnection();
                firstConnection.setConnectTimeout(20000);
                firstConnection.setReadTimeout(20000);
                String password = PackageCategory.buildPassword("", manager.user, manager.pin);
                HashMap<String, String> params = new HashMap<>();
                params.put("user", manager.user);
                params.put("password", password);
                params.put("nonce", "");
                params.put("type", "updateAutoRenewStatus");
                // The setting is sent as its decimal text, e.g. 1 becomes "1", in both requests.
                params.put("autorenew", String.valueOf(autoRenew));
                String query = NetworkUtil.buildQueryString(params, "BundleManager");
                firstConnection.setDoOutput(true);
                firstConnection.setRequestMethod("GET");
                firstConnection.setFixedLengthStreamingMode(query.getBytes().length);
                firstConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter writer = new PrintWriter(firstConnection.getOutputStream());
                writer.print(query);
                writer.close();
                int responseCode = firstConnection.getResponseCode();
                Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
                String response;
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(firstConnection.getInputStream()));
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
                            "HTTP status code is not http ok!!!. status code : "
                            .concat(String.valueOf(responseCode)));
                    response = "";
                }
                firstConnection.disconnect();
                // The first response is "<status>,<key>=<nonce>".
                String[] parts = response.split(",");
                // Keeps only the digits of the first field, e.g. "status:110" gives "110". An
                // empty response gives "", which fails the check below and reports code 3.
                String status = parts[0].replaceAll("[^0-9]", "");
                // When the status check fails, || short-circuits and parts[1] is never read. A 110
                // or 106 reply with no comma reaches parts[1] and throws, which ends as code 5.
                if (!status.equals("110") && !status.equals("106") || parts[1] == null) {
                    manager.listener.onResponse(3);
                    return;
                }
                // Takes the text after the first "=", e.g. "key=XYZ" gives "XYZ". With no "=",
                // indexOf returns -1 and the whole field is used as the nonce.
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);

                secondConnection = (HttpURLConnection) new URL(BundleUrls.packageUrl).openConnection();
                secondConnection.setConnectTimeout(20000);
                secondConnection.setReadTimeout(20000);
                String secondPassword = PackageCategory.buildPassword(nonce, manager.user, manager.pin);
                HashMap<String, String> secondParams = new HashMap<>();
                secondParams.put("user", manager.user);
                secondParams.put("password", secondPassword);
                secondParams.put("nonce", nonce);
                secondParams.put("type", "updateAutoRenewStatus");
                secondParams.put("autorenew", String.valueOf(autoRenew));
                String secondQuery = NetworkUtil.buildQueryString(secondParams, "BundleManager");
                secondConnection.setDoOutput(true);
                secondConnection.setRequestMethod("GET");
                secondConnection.setFixedLengthStreamingMode(secondQuery.getBytes().length);
                secondConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                PrintWriter secondWriter = new PrintWriter(secondConnection.getOutputStream());
                secondWriter.print(secondQuery);
                secondWriter.close();
                int secondResponseCode = secondConnection.getResponseCode();
                Log.d("RateActivity",
                        "HTTP status code ".concat(String.valueOf(secondResponseCode)));
                String secondResponse;
                if (secondResponseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(secondConnection.getInputStream()));
                    StringBuilder builder = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line == null) {
                            break;
                        }
                        builder.append(line);
                    }
                    reader.close();
                    secondResponse = builder.toString().trim();
                    Log.d("BundleManager",
                            "Response before parsing ".concat(String.valueOf(secondResponse)));
                } else {
                    Log.e("BundleManager",
                            "HTTP status code is not http ok!!!. status code : "
                            .concat(String.valueOf(secondResponseCode)));
                    secondResponse = "";
                }
                secondConnection.disconnect();
                // The second response is a "<br/>"-separated list whose first entry is "<key>=<status>".
                String[] lines = secondResponse.split("<br/>");
                if (lines.length <= 0) {
                    Log.e("Package", "response Length: " + lines.length);
                    manager.listener.onResponse(3);
                    return;
                }
                // Takes the text between the first and second "=", e.g. "status=0" gives "0". An
                // entry with no "=", such as the empty one, throws here and is reported as code 5.
                String secondStatus = lines[0].split("=")[1];
                // Only "0" counts as success. It is compared untrimmed, so surrounding spaces make
                // it fail.
                if (!secondStatus.equals("0")) {
                    Log.e("Package", "status: ".concat(String.valueOf(secondStatus)));
                    manager.listener.onResponse(3);
                    return;
                }
                // Code 51 is reported only after both requests have succeeded and the second
                // status is "0".
                manager.listener.onResponse(51);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                manager.listener.onResponse(4);
            } catch (Exception e) {
                e.printStackTrace();
                manager.listener.onResponse(5);
            } finally {
                if (firstConnection != null) {
                    firstConnection.disconnect();
                }
                if (secondConnection != null) {
                    secondConnection.disconnect();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }
}

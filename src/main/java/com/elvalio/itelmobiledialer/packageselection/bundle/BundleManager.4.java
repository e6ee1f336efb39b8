package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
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

// Holds the user's package subscription and credit-sharing details, with their listener and context.
public final class BundleManager {
	ArrayList<PackageInfo> items;
    Context context;
    String user;
    String pin;
    String packageId;
    String sharedWithClient;
    String amountText;
    /**
     * shareCredit sends this value as the text "true" or "false". It stays "true" unless a caller
     * changes it.
     */
    boolean balancePack = true;
    /**
     * Every outcome of both methods is reported only through this listener, so it must be set
     * before either method is called.
     */
    PackageListener listener;

    // Subscribes to a package. The first request asks for a nonce (codes 110/106),
    // the second one sends the password hashed with that nonce.
    static void subscribePackage(BundleManager manager) {
        NetworkUtil.init();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(BundleConfig.serverUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.encodePassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "subscribePackage");
            params.put("packageID", manager.packageId);
            params.put("description", manager.amountText);
            String body = NetworkUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The fixed length must equal the bytes the PrintWriter writes. Both use the platform
            // default charset, so they match. If the body's encoding changes, the length must
            // change with it.
            connection.setFixedLengthStreamingMode(body.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(body);
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
            String response;
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                // readLine drops the line breaks, so a reply over several lines becomes one
                // string. Parsing therefore relies only on the "," and "<br/>" separators.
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
            Log.i("BundleManager", "Subscription Response".concat(String.valueOf(response)));
            String[] parts = response.split(",");
            // Only the digits of the first comma-separated field count, so "Code: 110" reads as
            // "110". A non-200 reply was replaced by "", which leaves the code empty and ends in
            // result 3.
            String code = parts[0].replaceAll("[^0-9]", "");
            if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                // The nonce is the text after the first '=' in the second field. For example, "
                // nonce=ab12" gives "ab12". If there is no '=', indexOf returns -1, so the whole
                // field is used.
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "Subscription ->Nonce Received=".concat(String.valueOf(nonce)));
                connection1 = (HttpURLConnection) new URL(BundleConfig.serverUrl).openConnection();
                connection1.setConnectTimeout(20000);
                connection1.setReadTimeout(20000);
                // The first request hashed the password with an empty nonce. This one hashes it
                // with the nonce the server just returned, so the second call only makes sense
                // after a 110 or 106 reply.
                String password1 = PackageInfo.encodePassword(nonce, manager.user, manager.pin);
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("user", manager.user);
                params1.put("password", password1);
                params1.put("nonce", nonce);
                params1.put("type", "subscribePackage");
                params1.put("packageID", manager.packageId);
                params1.put("description", manager.amountText);
                // As in the first request, only the nonce and the password derived from it differ.
                // Every other field must match the first request.
                String body1 = NetworkUtil.buildQuery(params1, "BundleManager");
                connection1.setDoOutput(true);
                connection1.setRequestMethod("GET");
                connection1.setFixedLengthStreamingMode(body1.getBytes().length);
                connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter writer1 = new PrintWriter(connection1.getOutputStream());
                writer1.print(body1);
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
                Log.i("BundleManager", "Subscription Second response -> ".concat(String.valueOf(response1)));
                // The second reply is split on "<br/>" rather than on commas. A first piece whose
                // digits are exactly "0" means success. Any other value reports 32, with the text
                // after the first "<br/>" as the detail.
                String[] parts1 = response1.split("<br/>");
                if (parts1[0].replaceAll("[^0-9]", "").equals("0")) {
                    manager.listener.onResult(31);
                } else {
                    manager.listener.onResult(32, parts1[1]);
                }
            } else {
                manager.listener.onResult(3);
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

    // Shares credit with another client through the same two-step nonce subscription.
    static void shareCredit(BundleManager manager) {
        NetworkUtil.init();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(BundleConfig.serverUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.encodePassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "subscribePackage");
            params.put("packageID", manager.packageId);
            // The description is always "Share Credit" in both requests, whatever amountText
            // holds.
            params.put("description", "Share Credit");
            params.put("sharedWithClient", manager.sharedWithClient);
            // String concatenation turns the boolean into "true" or "false" for the query.
            params.put("balancePack", "" + manager.balancePack);
            String body = NetworkUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(body.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(body);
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
            Log.i("BundleManager", "Subscription Response".concat(String.valueOf(response)));
            String[] parts = response.split(",");
            String code = parts[0].replaceAll("[^0-9]", "");
            // This uses the same nonce test as subscribePackage. Any other first reply, including
            // an empty one, reports 3.
            if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "Subscription ->Nonce Received=".concat(String.valueOf(nonce)));
                connection1 = (HttpURLConnection) new URL(BundleConfig.serverUrl).openConnection();
                connection1.setConnectTimeout(20000);
                connection1.setReadTimeout(20000);
                String password1 = PackageInfo.encodePassword(nonce, manager.user, manager.pin);
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("user", manager.user);
                params1.put("password", password1);
                params1.put("nonce", nonce);
                params1.put("type", "subscribePackage");
                params1.put("packageID", manager.packageId);
                params1.put("description", "Share Credit");
                params1.put("sharedWithClient", manager.sharedWithClient);
                params1.put("balancePack", "" + manager.balancePack);
                // The second body repeats every field of the first. Only the password and nonce
                // change, so both requests must be kept in step when a parameter is added.
                String body1 = NetworkUtil.buildQuery(params1, "BundleManager");
                connection1.setDoOutput(true);
                connection1.setRequestMethod("GET");
                connection1.setFixedLengthStreamingMode(body1.getBytes().length);
                connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter writer1 = new PrintWriter(connection1.getOutputStream());
                writer1.print(body1);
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
                Log.i("BundleManager", "Subscription Second response -> ".concat(String.valueOf(response1)));
                String[] parts1 = response1.split("<br/>");
                if (parts1[0].replaceAll("[^0-9]", "").equals("0")) {
                    // The share outcomes are 71 for success and 81 with a detail. They differ from
                    // the subscription's 31 and 32 so the listener can tell the two operations
                    // apart. Codes 3, 4 and 5 are shared by both.
                    manager.listener.onResult(71);
                } else {
                    manager.listener.onResult(81, parts1[1]);
                }
            } else {
                manager.listener.onResult(3);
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

package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.NetworkUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the account credentials, the time window and the listener that the static fetch methods
 * read; every outcome of a fetch reaches the caller only through listener callbacks, since the
 * methods return nothing.
 */
public final class BundleManager {

    Context context;
    String user;
    String pin;
    PackageListener listener;

    ArrayList<PackageInfo> items;
    String sharedWithClient;

    String fromTime, toTime, currentTime;

    // The first request obtains a nonce; the second one repeats the query with the password hashed against it.
    static void fetchPackageDetails(BundleManager manager) {
        // Both fetch methods block on network I/O for up to two requests, so they belong off the
        // main thread.
        NetworkUtil.initConnection();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.packageDetailsUrl).openConnection();
            // Timeouts are 20 seconds for connecting and for each read, applied separately to each
            // of the two requests.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // The first request carries an empty nonce field; the hash is rebuilt with the
            // server's nonce for the second.
            String password = PackageInfo.buildPassword("", manager.user, manager.pin);
            HashMap<String, String> map = new HashMap<>();
            map.put("user", manager.user);
            map.put("password", password);
            map.put("nonce", "");
            map.put("from_time", manager.fromTime);
            map.put("to_time", manager.toTime);
            map.put("current_time", manager.currentTime);
            String postData = NetworkUtil.buildPostData(map, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The fixed length must equal the bytes the PrintWriter emits; both use the platform
            // default charset, so counting getBytes() rather than characters keeps them equal for
            // non-ASCII values.
            connection.setFixedLengthStreamingMode(postData.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(postData);
            // Closing the writer sends the body; getResponseCode comes after, since the request is
            // only complete once the declared length has been written.
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
            String response;
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                // readLine strips line breaks, so the body is joined into one line; that is why
                // the detail response is later split on "<br/>" markup rather than on newlines.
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
                // A non-200 status becomes an empty response, which splits to a single empty part
                // and yields an empty code, so it falls to the failure branch (result 3 with an
                // empty code here).
                response = "";
            }
            Log.i("BundleManager", "getSubscribedPackageDetails Response".concat(String.valueOf(response)));
            String[] parts = response.split(",");
            // Keeps only digits, so "code=110" gives "110".
            String code = parts[0].replaceAll("[^0-9]", "");
            // Only codes 110 and 106 continue to the second request. A response without a comma
            // makes parts[1] throw ArrayIndexOutOfBoundsException, which the generic catch reports
            // as 5.
            if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                // Takes everything after the first '='; "nonce=a1b2" gives "a1b2", and a part with
                // no '=' is taken whole because indexOf returns -1 and -1 + 1 is 0.
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=".concat(String.valueOf(nonce)));
                connection1 = (HttpURLConnection) new URL(BundleUrls.packageDetailsUrl).openConnection();
                connection1.setConnectTimeout(20000);
                connection1.setReadTimeout(20000);
                String hashedPassword = PackageInfo.buildPassword(nonce, manager.user, manager.pin);
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("user", manager.user);
                map1.put("password", hashedPassword);
                map1.put("nonce", nonce);
                map1.put("from_time", manager.fromTime);
                map1.put("to_time", manager.toTime);
                map1.put("current_time", manager.currentTime);
                String postData1 = NetworkUtil.buildPostData(map1, "BundleManager");
                connection1.setDoOutput(true);
                connection1.setRequestMethod("GET");
                connection1.setFixedLengthStreamingMode(postData1.getBytes().length);
                connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter writer1 = new PrintWriter(connection1.getOutputStream());
                writer1.print(postData1);
                writer1.close();
                int responseCode1 = connection1.getResponseCode();
                Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode1)));
                String detailResponse;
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
                    detailResponse = builder.toString().trim();
                    Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(detailResponse)));
                } else {
                    Log.e("BundleManager",
                            "HTTP status code is not http ok!!!. status code : ".concat(String.valueOf(responseCode1)));
                    detailResponse = "";
                }
                Log.i("BundleManager", "Subscription Detail Response".concat(String.valueOf(detailResponse)));
                // Only the first segment decides the outcome: digits "0" pass the whole response
                // on with 131, "1" gives 141 with no data, anything else gives 141 with those
                // digits.
                String[] lines = detailResponse.split("<br/>");
                Log.i("BundleManager", "res[0]" + lines[0]);
                if (lines[0].replaceAll("[^0-9]", "").equals("0")) {
                    manager.listener.onResultWithData(131, detailResponse);
                } else if (lines[0].replaceAll("[^0-9]", "").equals("1")) {
                    manager.listener.onResult(141);
                } else {
                    manager.listener.onResultWithData(141, lines[0].replaceAll("[^0-9]", ""));
                }
            } else {
                manager.listener.onResultWithData(3, code);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResult(4);
        } catch (SocketException e) {
            e.printStackTrace();
            manager.listener.onResult(55);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResult(5);
        } finally {
            // connection1 stays null when the first stage failed or was rejected, hence the
            // separate null checks.
            if (connection != null) {
                connection.disconnect();
            }
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
    }

    // Same nonce handshake as fetchPackageDetails, against the bundle details address.
    static void fetchBundleDetails(BundleManager manager) {
        NetworkUtil.initConnection();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.bundleDetailsUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.buildPassword("", manager.user, manager.pin);
            HashMap<String, String> map = new HashMap<>();
            map.put("user", manager.user);
            map.put("password", password);
            map.put("nonce", "");
            map.put("from_time", manager.fromTime);
            map.put("to_time", manager.toTime);
            map.put("current_time", manager.currentTime);
            String postData = NetworkUtil.buildPostData(map, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(postData.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(postData);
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
            String[] parts = response.split(",");
            String code = parts[0].replaceAll("[^0-9]", "");
            // Unlike fetchPackageDetails, a rejected first stage reports 3 without the code; the
            // return still runs the finally block, closing the first connection.
            if (!code.equals("110") && !code.equals("106") || parts[1] == null) {
                manager.listener.onResult(3);
                return;
            }
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=".concat(String.valueOf(nonce)));
            connection1 = (HttpURLConnection) new URL(BundleUrls.bundleDetailsUrl).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            String hashedPassword = PackageInfo.buildPassword(nonce, manager.user, manager.pin);
            HashMap<String, String> map1 = new HashMap<>();
            map1.put("user", manager.user);
            map1.put("password", hashedPassword);
            map1.put("nonce", nonce);
            map1.put("from_time", manager.fromTime);
            map1.put("to_time", manager.toTime);
            map1.put("current_time", manager.currentTime);
            String postData1 = NetworkUtil.buildPostData(map1, "BundleManager");
            connection1.setDoOutput(true);
            connection1.setRequestMethod("GET");
            connection1.setFixedLengthStreamingMode(postData1.getBytes().length);
            connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer1 = new PrintWriter(connection1.getOutputStream());
            writer1.print(postData1);
            writer1.close();
            int responseCode1 = connection1.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode1)));
            String detailResponse;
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
                detailResponse = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(detailResponse)));
            } else {
                Log.e("BundleManager",
                        "HTTP status code is not http ok!!!. status code : ".concat(String.valueOf(responseCode1)));
                detailResponse = "";
            }
            Log.i("BundleManager", "Subscription Detail Response".concat(String.valueOf(detailResponse)));
            String[] lines = detailResponse.split("<br/>");
            Log.i("BundleManager", "res[0]" + lines[0]);
            // Only a first segment of "0" counts as success (151 with the full response); every
            // other value, including an empty body from a non-200 status, reports 161.
            if (lines[0].replaceAll("[^0-9]", "").equals("0")) {
                manager.listener.onResultWithData(151, detailResponse);
            } else {
                manager.listener.onResult(161);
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

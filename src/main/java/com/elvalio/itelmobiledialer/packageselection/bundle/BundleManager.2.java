package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.HttpRequestUtil;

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
 * Manages bundle and package requests, holding the state fields its request routines work from.
 */
public final class BundleManager {
    Context context;
    PackageListener listener;
    String groupId;
    String user;
    String pin;
    ArrayList<PackageCategory> availablePackages;
    ArrayList<PackageInfo> items;

    ArrayList<StringPair> bundleItems;

    String sharedWithClient;

    /**
     * Sent with every share-credit request unless a caller clears it first.
     */
    boolean balancePack = true;

    /**
     * Requests the packages of the current group: a first request fetches a nonce,
     * a second one sends the nonce-based password and parses the packages into {@code items}.
     */
    static void requestAvailablePackageByGroupId(BundleManager manager) {
        // Called before every connection is opened, so all three request routines start the same
        // way.
        HttpRequestUtil.prepareConnections();
        HttpURLConnection connection = null;
        HttpURLConnection packageConnection = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.packagesUrl).openConnection();
            // Connect and read each allow 20 seconds, and there are two requests. A slow server
            // can hold this call for well over 40 seconds, so it should not run on the UI thread.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // The first request uses an empty nonce only to obtain one. The password is computed
            // again from the received nonce before the second request.
            String password = PackageInfo.encryptPassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackagesByGroupID");
            params.put("groupID", manager.groupId);
            String postData = HttpRequestUtil.buildPostData(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The declared length is counted with the platform default charset. PrintWriter over
            // the raw stream writes with that same charset, so the byte counts agree. Both must
            // change together, or the body will not match the fixed length.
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
                // readLine drops line terminators, so multi-line replies are joined with no
                // separator before trimming.
                response = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(response)));
            } else {
                Log.e("BundleManager",
                        "HTTP status code is not http ok!!!. status code : "
                        .concat(String.valueOf(responseCode)));
                // A non-200 code is treated as an empty body, so the status check below reports 3
                // rather than throwing.
                response = "";
            }
            connection.disconnect();
            String[] parts = response.split(",");
            // Only the digits of the first part are compared, so "status=110" and "110" both give
            // "110".
            String status = parts[0].replaceAll("[^0-9]", "");
            // Java groups this as (status neither 110 nor 106) OR (fewer than two parts), so
            // either condition alone reports 3. An empty reply splits to a single empty part with
            // an empty status, so it also ends here.
            if (!status.equals("110") && !status.equals("106") || parts.length < 2) {
                manager.listener.onResult(3);
                return;
            }
            // The nonce is the text after the first '=' in the second part, so "nonce=abc" gives
            // "abc". With no '=', indexOf returns -1, the start index becomes 0, and the whole
            // part is kept.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
            // The second request uses a fresh connection; the first was already disconnected
            // above.
            packageConnection = (HttpURLConnection) new URL(BundleUrls.packagesUrl).openConnection();

            packageConnection.setConnectTimeout(20000);
            packageConnection.setReadTimeout(20000);
            // The password must be derived from the nonce just received, or the second request is
            // not matched to the first.
            password = PackageInfo.encryptPassword(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getAvailablePackagesByGroupID");
            params.put("groupID", manager.groupId);
            postData = HttpRequestUtil.buildPostData(params, "BundleManager");
            packageConnection.setDoOutput(true);
            packageConnection.setRequestMethod("GET");
            packageConnection.setFixedLengthStreamingMode(postData.getBytes().length);
            packageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            writer = new PrintWriter(packageConnection.getOutputStream());
            writer.print(postData);
            writer.close();
            responseCode = packageConnection.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(packageConnection.getInputStream()));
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
                // A non-200 code here hands an empty string to the parser, which decides the
                // result code.
                response = "";
            }
            packageConnection.disconnect();
            // A false result from parsePackages reports 6. Only a true result reaches the 21
            // below.
            if (!PackageInfo.parsePackages(response, manager.items)) {
                manager.listener.onResult(6);
                return;
            }
            // Reached only after both requests succeed and parsing into manager.items reports
            // success.
            manager.listener.onResult(21);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResult(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResult(5);
        } finally {
            // The explicit disconnect calls above are skipped when an exception or early return
            // cuts the flow short. This block covers those paths for both connections.
            if (connection != null) {
                connection.disconnect();
            }
            if (packageConnection != null) {
                packageConnection.disconnect();
            }
        }
    }

    /**
     * Requests the available packages shared with the client, parsing the plain-text reply
     * into {@code items}.
     */
    static void requestAvailablePackageForShareCreditWithClient(BundleManager manager) {
        HttpRequestUtil.prepareConnections();
        HttpURLConnection connection = null;
        HttpURLConnection packageConnection = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.packagesUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.encryptPassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackages");
            // The value is sent exactly as held in the field, in both requests.
            params.put("sharedWithClient", manager.sharedWithClient);
            // The flag is sent as the text "true" or "false", and it defaults to true.
            params.put("balancePack", "" + manager.balancePack);
            String postData = HttpRequestUtil.buildPostData(params, "BundleManager");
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
                        "HTTP status code is not http ok!!!. status code : "
                        .concat(String.valueOf(responseCode)));
                response = "";
            }
            connection.disconnect();
            String[] parts = response.split(",");
            String status = parts[0].replaceAll("[^0-9]", "");
            if (!status.equals("110") && !status.equals("106") || parts.length < 2) {
                manager.listener.onResult(3);
                return;
            }
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
            // Both requests go to the same URL; only the nonce and password differ.
            packageConnection = (HttpURLConnection) new URL(BundleUrls.packagesUrl).openConnection();

            packageConnection.setConnectTimeout(20000);
            packageConnection.setReadTimeout(20000);
            password = PackageInfo.encryptPassword(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getAvailablePackages");
            params.put("sharedWithClient", manager.sharedWithClient);
            params.put("balancePack", "" + manager.balancePack);
            postData = HttpRequestUtil.buildPostData(params, "BundleManager");
            packageConnection.setDoOutput(true);
            packageConnection.setRequestMethod("GET");
            packageConnection.setFixedLengthStreamingMode(postData.getBytes().length);
            packageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            writer = new PrintWriter(packageConnection.getOutputStream());
            writer.print(postData);
            writer.close();
            responseCode = packageConnection.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(packageConnection.getInputStream()));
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
            packageConnection.disconnect();
            // The parser returns "0" on success. Any other string is sent to the listener together
            // with 6.
            if (!PackageInfo.parsePackagesWithStatus(response, manager.items).equals("0")) {
                manager.listener.onResult(6, PackageInfo.parsePackagesWithStatus(response, manager.items));
                return;
            }
            // Reached only when the parse status is "0".
            manager.listener.onResult(21);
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
            if (packageConnection != null) {
                packageConnection.disconnect();
            }
        }
    }

    /**
     * Requests the available packages shared with the client from the JSON endpoint,
     * parsing the reply into {@code items}.
     */
    static void requestAvailablePackageForShareCreditWithClientJSON(BundleManager manager) {
        HttpRequestUtil.prepareConnections();
        HttpURLConnection connection = null;
        HttpURLConnection packageConnection = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.packagesJsonUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.encryptPassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackages");
            params.put("sharedWithClient", manager.sharedWithClient);
            params.put("balancePack", "" + manager.balancePack);
            String postData = HttpRequestUtil.buildPostData(params, "BundleManager");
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
                        "HTTP status code is not http ok!!!. status code : "
                        .concat(String.valueOf(responseCode)));
                response = "";
            }
            connection.disconnect();
            // An empty or non-JSON reply, including the empty string set for a non-200 code, makes
            // the JSONObject constructor throw. A missing "status" or "nonce" key makes getString
            // throw. Both reach the general catch and report 5.
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            String nonce = object.getString("nonce");
            // This is grouped as (status neither 110 nor 106) OR (empty nonce), so either
            // condition alone reports 3. The received status is passed along with it.
            if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                manager.listener.onResult(3, status);
                return;
            }
            Log.i("BundleManager",
                    "requestAvailablePackageForShareCreditWithClientJSON: First Request ->Nonce Received="
                    + nonce);
            // The second request goes to the same JSON URL as the first.
            packageConnection = (HttpURLConnection) new URL(BundleUrls.packagesJsonUrl).openConnection();

            packageConnection.setConnectTimeout(20000);
            packageConnection.setReadTimeout(20000);
            password = PackageInfo.encryptPassword(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getAvailablePackages");
            params.put("sharedWithClient", manager.sharedWithClient);
            params.put("balancePack", "" + manager.balancePack);
            postData = HttpRequestUtil.buildPostData(params, "BundleManager");
            packageConnection.setDoOutput(true);
            packageConnection.setRequestMethod("GET");
            packageConnection.setFixedLengthStreamingMode(postData.getBytes().length);
            packageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            writer = new PrintWriter(packageConnection.getOutputStream());
            writer.print(postData);
            writer.close();
            responseCode = packageConnection.getResponseCode();
            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(responseCode)));
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(packageConnection.getInputStream()));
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
            packageConnection.disconnect();
            // A parse status other than "0" is forwarded with 6. "0" falls through to report 21.
            if (!PackageInfo.parseJsonPackages(response, manager.items).equals("0")) {
                manager.listener.onResult(6, PackageInfo.parseJsonPackages(response, manager.items));
                return;
            }
            manager.listener.onResult(21);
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
            if (packageConnection != null) {
                packageConnection.disconnect();
            }
        }
    }
}

package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.NetUtil;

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
 * Talks to the bundle server: fetches the user's subscribed packages and
 * subscribes the user to a package, reporting the outcome to the listener.
 */
public final class BundleManager {

    String user;
    String pin;
    String sharedWithClient;
    PackageListener listener;
    Context context;
    ArrayList<PackageInfo> items;
    ArrayList<PackageCategory> availablePackages;

    /**
     * Fetches the subscribed packages from the plain-text endpoint. The first request
     * obtains a nonce, the second one authenticates with it.
     */
    static void requestSubscribedPackagesPlain(BundleManager manager) {
        // The listener's afterRequest below is reached only when both requests complete. The early
        // return on a bad nonce status and both catch branches skip it.
        manager.beforeRequest();
        NetUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection authConnection = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.TEXT_API_URL).openConnection();
            // Both connect and read wait at most 20 seconds. Either timeout raises
            // SocketTimeoutException, which is reported as status 4.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // The first round sends an empty nonce, and the server answers with a fresh nonce for
            // the second round.
            String password = PackageInfo.makePassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getSubscribedPackages");
            String query = NetUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The declared length has to match the bytes printed below. Both use the platform
            // default charset, so the counts agree.
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("BundleManager", "getSubscribedPackages: HTTP status code " + responseCode);
            String response;
            if (responseCode == 200) {
                // readLine drops line breaks and the lines are joined with no separator. Any
                // splitting later relies on "<br/>" markers, not newlines.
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
                Log.d("BundleManager", "getSubscribedPackages: Response before parsing " + response);
            } else {
                Log.e("BundleManager",
                        "getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + responseCode);
                // A non-200 reply leaves the response empty. The parsing below then treats it like
                // any other reply.
                response = "";
            }
            Log.i("BundleManager", "getSubscribedPackages: Response" + response);
            String[] parts = response.split(",");
            // Keeps only the digits of the first comma field, so "status=110" becomes "110". An
            // empty response gives "", which fails the check below and is reported as status 3
            // with an empty detail.
            String status = parts[0].replaceAll("[^0-9]", "");
            // && binds tighter than ||, so this reads (not 110 and not 106) or parts[1] == null.
            // With 110 or 106 and no comma in the response, reading parts[1] throws, and the
            // generic catch reports status 5.
            if (!status.equals("110") && !status.equals("106") || parts[1] == null) {
                manager.listener.onStatusWithDetail(3, status);
                return;
            }
            // Takes the text after the first "=" of the second field, so "nonce=ab12" gives
            // "ab12". With no "=", indexOf returns -1 and the whole field is kept.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "getSubscribedPackages: ->Nonce Received=" + nonce);

            authConnection = (HttpURLConnection) new URL(BundleUrls.TEXT_API_URL).openConnection();
            authConnection.setConnectTimeout(20000);
            authConnection.setReadTimeout(20000);
            // The second round proves the credentials by deriving the password from the received
            // nonce.
            password = PackageInfo.makePassword(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getSubscribedPackages");
            query = NetUtil.buildQuery(params, "BundleManager");
            authConnection.setDoOutput(true);
            authConnection.setRequestMethod("GET");
            authConnection.setFixedLengthStreamingMode(query.getBytes().length);
            authConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            writer = new PrintWriter(authConnection.getOutputStream());
            writer.print(query);
            writer.close();
            responseCode = authConnection.getResponseCode();
            Log.d("BundleManager", "getSubscribedPackages: HTTP status code " + responseCode);
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(authConnection.getInputStream()));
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
                Log.d("BundleManager", "getSubscribedPackages: Response before parsing " + response);
            } else {
                Log.e("BundleManager",
                        "getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + responseCode);
                response = "";
            }
            Log.i("BundleManager", "getSubscribedPackages: Respone: " + response);
            // The authenticated reply is "<br/>"-separated text. Its first segment carries the
            // status, and only the digits "0" count as success.
            parts = response.split("<br/>");
            Log.i("BundleManager", "getSubscribedPackages:  res[0]" + parts[0]);
            if (parts[0].replaceAll("[^0-9]", "").equals("0")) {
                // The parsed packages are added into the manager's items list.
                PackageInfo.parseSubscribedPackages(response, manager.items);
                manager.listener.onStatus(0);
                manager.listener.onStatus(0);
            } else {
                // 33 marks a failed authenticated fetch. The detail is the digits of the first
                // segment.
                manager.listener.onStatusWithDetail(33, parts[0].replaceAll("[^0-9]", ""));
            }
            manager.afterRequest();
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onStatus(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onStatus(5);
        } finally {
            // Both connections are released on every exit path, including the early return and
            // exceptions.
            if (connection != null) {
                connection.disconnect();
            }
            if (authConnection != null) {
                authConnection.disconnect();
            }
        }
    }

    /**
     * Fetches the subscribed packages from the JSON endpoint. The first request
     * obtains a nonce, the second one authenticates with it.
     */
    static void requestSubscribedPackages(BundleManager manager) {
        // Same two rounds as the plain variant, but both replies are parsed as JSON objects.
        manager.beforeRequest();
        NetUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection authConnection = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.JSON_API_URL).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.makePassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getSubscribedPackages");
            String query = NetUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("BundleManager", "getSubscribedPackages: HTTP status code " + responseCode);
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
                Log.d("BundleManager", "getSubscribedPackages: Response before parsing " + response);
            } else {
                Log.e("BundleManager",
                        "getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + responseCode);
                response = "";
            }
            Log.i("BundleManager", "getSubscribedPackages: Response" + response);
            // A non-200 reply leaves the response empty. new JSONObject("") then throws, so in
            // this variant an HTTP error is reported as status 5, not 3.
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            // getString throws when "status" or "nonce" is absent, which also ends in status 5.
            String nonce = object.getString("nonce");
            // Only 110 or 106 together with a non-empty nonce allow the second round.
            if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                manager.listener.onStatusWithDetail(3, status);
                return;
            }
            Log.i("BundleManager", "requestAvailablePackage: First Request ->Nonce Received=" + nonce);

            authConnection = (HttpURLConnection) new URL(BundleUrls.JSON_API_URL).openConnection();
            authConnection.setConnectTimeout(20000);
            authConnection.setReadTimeout(20000);
            password = PackageInfo.makePassword(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getSubscribedPackages");
            query = NetUtil.buildQuery(params, "BundleManager");
            authConnection.setDoOutput(true);
            authConnection.setRequestMethod("GET");
            authConnection.setFixedLengthStreamingMode(query.getBytes().length);
            authConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            writer = new PrintWriter(authConnection.getOutputStream());
            writer.print(query);
            writer.close();
            responseCode = authConnection.getResponseCode();
            Log.d("BundleManager", "getSubscribedPackages: HTTP status code " + responseCode);
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(authConnection.getInputStream()));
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
                Log.d("BundleManager", "getSubscribedPackages: Response before parsing " + response);
            } else {
                Log.e("BundleManager",
                        "getSubscribedPackages: HTTP status code is not http ok!!!. status code : " + responseCode);
                response = "";
            }
            object = new JSONObject(response);
            status = object.getString("status");
            Log.i("BundleManager", "getSubscribedPackages:  response status: " + status);
            // Success is the exact status "0" after trimming whitespace.
            if (status.trim().equals("0")) {
                // The packages are read from the already parsed JSON object and added to the
                // manager's items.
                PackageInfo.parseSubscribedPackagesJson(object, manager.items);
                manager.listener.onStatus(0);
                manager.listener.onStatus(0);
            } else {
                manager.listener.onStatusWithDetail(33, status.trim());
            }
            manager.afterRequest();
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
            if (authConnection != null) {
                authConnection.disconnect();
            }
        }
    }

    /**
     * Subscribes the user to the given package. The first request obtains a nonce,
     * the second one authenticates with it.
     */
    static void subscribePackage(BundleManager manager, int packageId) {
        // This method makes no beforeRequest or afterRequest calls on the manager.
        NetUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection authConnection = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.JSON_API_URL).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.makePassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "subscribePackage");
            // The package id is sent in both rounds, so the nonce round already names the package.
            params.put("packageID", String.valueOf(packageId));
            String query = NetUtil.buildQuery(params, "BundleManager");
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
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    builder.append(line);
                }
                reader.close();
                response = builder.toString().trim();
                Log.d("BundleManager", "Response before parsing " + response);
                Log.e("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
                response = "";
            }
            // The first connection is closed here, before the second round opens another. The
            // finally block disconnects it again.
            connection.disconnect();
            Log.i("BundleManager", "Subscription Response" + response);
            // As in the JSON fetch, an empty or non-JSON reply throws here and is reported as
            // status 5.
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            String nonce = object.getString("nonce");
            if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                // In this method a failure at the nonce stage reports status 3 with no detail.
                manager.listener.onStatus(3);
                return;
            }
            Log.i("BundleManager", "Subscription ->Nonce Received=" + nonce);

            authConnection = (HttpURLConnection) new URL(BundleUrls.JSON_API_URL).openConnection();
            authConnection.setConnectTimeout(20000);
            authConnection.setReadTimeout(20000);
            password = PackageInfo.makePassword(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "subscribePackage");
            params.put("packageID", String.valueOf(packageId));
            query = NetUtil.buildQuery(params, "BundleManager");
            authConnection.setDoOutput(true);
            authConnection.setRequestMethod("GET");
            authConnection.setFixedLengthStreamingMode(query.getBytes().length);
            authConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            writer = new PrintWriter(authConnection.getOutputStream());
            writer.print(query);
            writer.close();
            responseCode = authConnection.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(authConnection.getInputStream()));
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
                Log.d("BundleManager", "Response before parsing " + response);
            } else {
                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : " + responseCode);
                response = "";
            }
            authConnection.disconnect();
            Log.i("BundleManager", "Subscription Second response -> " + response);
            // The reply to the authenticated subscription is parsed as "<br/>"-separated text, not
            // JSON.
            String[] parts = response.split("<br/>");
            if (parts[0].replaceAll("[^0-9]", "").equals("0")) {
                // 31 signals a successful subscription.
                manager.listener.onStatus(31);
            } else {
                // The detail is the second segment. A reply with no "<br/>", including an empty
                // one, makes parts[1] throw, and it is reported as status 5.
                manager.listener.onStatusWithDetail(32, parts[1]);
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
            if (authConnection != null) {
                authConnection.disconnect();
            }
        }
    }
}

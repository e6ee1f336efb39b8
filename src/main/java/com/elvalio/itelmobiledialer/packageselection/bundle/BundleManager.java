package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.RequestUtil;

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
 * Holds the account credentials and the lists the static request methods fill. Those methods do
 * blocking network I/O on the calling thread, so on Android they must not run on the main thread.
 * Results go to the listener on that same thread, as numeric codes.
 */
public final class BundleManager {

    public String amount = null;
    public String message;

    Handler handler;
    Context context;
    PackageListener listener;

    ArrayList<PackageInfo> items;
    ArrayList<PackageCategory> availablePackages;

    String packageId, fromTime, toTime, amountText, currentTime, sharedWithClient;
    ArrayList<StringPair> bundleItems;
    /**
     * Sent to the server as the text "true" or "false".
     */
    boolean balancePack = true;

    String user, pin;

    String groupId;

    public BundleManager(Context context, Handler handler, String user, String pin, ArrayList<PackageInfo> items, PackageListener listener) {
        this.listener = listener;
        this.user = user;
        this.pin = pin;
        this.availablePackages = null;
        this.items = items;
        this.handler = handler;
        this.context = context;
    }

    /**
     * Same as the other constructor, but also sets groupId. The other constructor leaves it null.
     */
    public BundleManager(Context context, Handler handler, String user, String pin, ArrayList<PackageInfo> items, PackageListener listener, String groupId) {
        this.listener = listener;
        this.user = user;
        this.pin = pin;
        this.availablePackages = null;
        this.items = items;
        this.handler = handler;
        this.context = context;
        this.groupId = groupId;
    }

    /**
     * This is a local broadcast, so only receivers in this process that are registered for the
     * dashboard action see it.
     */
    private void showLoader() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_SHOW_LOADER_IN_PACKAGE", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void hideLoader() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_HIDE_LOADER_IN_PACKAGE", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Two-step request: the first call fetches a nonce, the second sends the hashed
    // password with that nonce and parses the comma-separated package list.
    static void requestAvailablePackage(BundleManager manager) {
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.PACKAGE_URL).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // The first request has no nonce yet, so its password is built without one. Its only
            // use is to obtain the nonce.
            String password = PackageInfo.createPassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackages");
            params.put("balancePack", "" + manager.balancePack);
            String query = RequestUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The body length is taken from the platform-default byte encoding, which is the same
            // encoding PrintWriter uses. The declared length therefore matches the bytes written.
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            // Closing the writer flushes the body. This has to happen before getResponseCode sends
            // the request and waits for the reply.
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("BundleManager", "requestAvailablePackage: HTTP status code " + responseCode);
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
                Log.d("BundleManager", "requestAvailablePackage: Response before parsing " + response);
            } else {
                Log.e("BundleManager", "requestAvailablePackage: HTTP status code is not http ok!!!. status code : " + responseCode);
                // A non-200 reply is treated as an empty body. Splitting it then gives a single
                // empty element, so reading parts[1] below throws and the request ends with code
                // 5.
                response = "";
            }
            connection.disconnect();
            String[] parts = response.split(",");
            // Only the digits are kept, so "status=110" becomes "110".
            String status = parts[0].replaceAll("[^0-9]", "");
            // Because && binds tighter than ||, this rejects any status other than 110 or 106.
            // Code 3 reports the digits that were found, which may be an empty string.
            if (!status.equals("110") && !status.equals("106") || parts[1] == null) {
                manager.listener.onResponse(3, status);
                return;
            }
            // The nonce is the text after the first '=', so "nonce=abc" gives "abc". If there is
            // no '=', indexOf gives -1 and the whole part is used.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "requestAvailablePackage: First Request ->Nonce Received=" + nonce);

            connection1 = (HttpURLConnection) new URL(BundleUrls.PACKAGE_URL).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            // This password depends on the nonce from the first reply, so the two requests must
            // stay in this order.
            String password1 = PackageInfo.createPassword(nonce, manager.user, manager.pin);
            HashMap<String, String> params1 = new HashMap<>();
            params1.put("user", manager.user);
            params1.put("password", password1);
            params1.put("nonce", nonce);
            params1.put("type", "getAvailablePackages");
            params1.put("balancePack", "" + manager.balancePack);
            String query1 = RequestUtil.buildQuery(params1, "BundleManager");
            connection1.setDoOutput(true);
            connection1.setRequestMethod("GET");
            connection1.setFixedLengthStreamingMode(query1.getBytes().length);
            connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer1 = new PrintWriter(connection1.getOutputStream());
            writer1.print(query1);
            writer1.close();
            int responseCode1 = connection1.getResponseCode();
            Log.d("BundleManager", "requestAvailablePackage: HTTP status code " + responseCode1);
            String response1;
            if (responseCode1 == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection1.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                response1 = builder.toString().trim();
                Log.d("BundleManager", "requestAvailablePackage: Response before parsing " + response1);
            } else {
                Log.e("BundleManager", "requestAvailablePackage: HTTP status code is not http ok!!!. status code : " + responseCode1);
                response1 = "";
            }
            connection1.disconnect();
            // A result of "0" means the list parsed into items. Any other string is passed on with
            // code 6. The parser is run a second time to get that string.
            if (!PackageInfo.parseCsvResponse(response1, manager.items).equalsIgnoreCase("0")) {
                manager.listener.onResponse(6, PackageInfo.parseCsvResponse(response1, manager.items));
                return;
            }
            // Code 21 means the package list was received and parsed.
            manager.listener.onResponse(21);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResponse(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResponse(5);
        } finally {
            // Connections may already be disconnected above. This cleanup covers paths that throw
            // before reaching those calls.
            if (connection != null) {
                connection.disconnect();
            }
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
    }

    // Same two-step request as requestAvailablePackage, but the server answers in JSON.
    static void requestAvailablePackageJson(BundleManager manager) {
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(BundleUrls.PACKAGE_JSON_URL).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.createPassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackages");
            params.put("balancePack", "" + manager.balancePack);
            String query = RequestUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("BundleManager", "requestAvailablePackage: HTTP status code " + responseCode);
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
                Log.d("BundleManager", "requestAvailablePackage: Response before parsing " + response);
            } else {
                Log.e("BundleManager", "requestAvailablePackage: HTTP status code is not http ok!!!. status code : " + responseCode);
                response = "";
            }
            connection.disconnect();
            // An empty or non-JSON body makes this throw. A missing "status" or "nonce" key makes
            // getString throw. Both cases end with code 5.
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            String nonce = object.getString("nonce");
            // Unlike the CSV path, an empty nonce is also rejected here with code 3.
            if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                manager.listener.onResponse(3, status);
                return;
            }
            Log.i("BundleManager", "requestAvailablePackage: First Request ->Nonce Received=" + nonce);

            connection1 = (HttpURLConnection) new URL(BundleUrls.PACKAGE_JSON_URL).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            String password1 = PackageInfo.createPassword(nonce, manager.user, manager.pin);
            HashMap<String, String> params1 = new HashMap<>();
            params1.put("user", manager.user);
            params1.put("password", password1);
            params1.put("nonce", nonce);
            params1.put("type", "getAvailablePackages");
            params1.put("balancePack", "" + manager.balancePack);
            String query1 = RequestUtil.buildQuery(params1, "BundleManager");
            connection1.setDoOutput(true);
            connection1.setRequestMethod("GET");
            connection1.setFixedLengthStreamingMode(query1.getBytes().length);
            connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer1 = new PrintWriter(connection1.getOutputStream());
            writer1.print(query1);
            writer1.close();
            int responseCode1 = connection1.getResponseCode();
            Log.d("BundleManager", "requestAvailablePackage: HTTP status code " + responseCode1);
            String response1;
            if (responseCode1 == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection1.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                response1 = builder.toString().trim();
                Log.d("BundleManager", "requestAvailablePackage: Response before parsing " + response1);
            } else {
                Log.e("BundleManager", "requestAvailablePackage: HTTP status code is not http ok!!!. status code : " + responseCode1);
                response1 = "";
            }
            connection1.disconnect();
            // As in the CSV path, "0" means success and any other string is reported with code 6.
            if (!PackageInfo.parseJsonResponse(response1, manager.items).equalsIgnoreCase("0")) {
                manager.listener.onResponse(6, PackageInfo.parseJsonResponse(response1, manager.items));
                return;
            }
            manager.listener.onResponse(21);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResponse(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResponse(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (connection1 != null) {
                connection1.disconnect();
            }
        }
    }

    /**
     * Single request with no nonce exchange; the password is built without one. Code 251 means the
     * amounts parsed into bundleItems, and 261 means parsing reported failure.
     */
    static void requestPossibleAmount(BundleManager manager) {
        // If the reply is not 200, this stays empty and is still handed to the parser.
        String response = "";
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        try {
            new URL(BundleUrls.PAYMENT_URL);
            RequestUtil.buildQuery(new HashMap<String, String>(), "BundleManager");
            connection = (HttpURLConnection) new URL(BundleUrls.PAYMENT_URL).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = PackageInfo.createPassword("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("paymentType", "getPossibleAmount");
            String query = RequestUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("RateActivity", "HTTP status code " + responseCode);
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
            }
            connection.disconnect();
            if (!PackageInfo.parsePossibleAmounts(response, manager.bundleItems)) {
                manager.listener.onResponse(261);
                return;
            }
            manager.listener.onResponse(251);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResponse(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResponse(5);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

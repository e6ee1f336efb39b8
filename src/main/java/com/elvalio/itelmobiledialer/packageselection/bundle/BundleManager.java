/*
 * Sends package, subscription, payment and history requests for one user to server endpoints and
 * reports each result to a PackageListener as an integer code, sometimes with a text detail. All
 * but one of the requests are a two-step exchange: the first request carries the password hashed
 * with an empty nonce, the reply must carry status 110 or 106 plus a nonce, and the second request
 * repeats the same parameters with the password hashed against that nonce. The static request
 * methods read their inputs from a BundleManager instance and fill its lists through PackageInfo
 * parsers. PackageGroupTask picks one of them by the first integer given to execute and runs it
 * off the main thread, so the fields a request reads must be set before execute is called.
 */
package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.RequestUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds one user's credentials, the caller's result lists and the inputs of the next request. The
 * static request methods take an instance and read these package-private fields directly. The
 * fields are plain, unsynchronised values read on the worker thread of PackageGroupTask, so set
 * every field a request needs before calling execute and leave them alone until the listener has
 * been called.
 */
public final class BundleManager {

    /**
     * Starts null. The two payment gateway lookups add it as "amount" only when it is non-null,
     * while purchasePackage always puts it in both of its queries.
     */
    public String amount = null;
    /**
     * Sent as the paymentGatewayType parameter in both steps of purchasePackage; nothing else in
     * this class reads it.
     */
    public String message;

    Handler handler;
    /**
     * Used only to reach LocalBroadcastManager for the loader broadcasts sent by the two
     * subscribed-package requests.
     */
    Context context;
    /**
     * Every outcome of the requests is reported only through this listener, so it must be set
     * before any of them is called.
     */
    PackageListener listener;

    /**
     * The caller's own list, stored by reference in the constructor, so results written into it by
     * the PackageInfo parsers are visible to the caller once a success code arrives. The
     * available-package requests and the subscribed-package requests all write into this same
     * list.
     */
    ArrayList<PackageInfo> items;
    ArrayList<PackageCategory> availablePackages;

    /**
     * Per-request inputs. packageId and amountText become packageID and description in
     * subscribePackage, packageId and sharedWithClient feed the share-credit calls, and fromTime,
     * toTime and currentTime go into the history queries. currentTime is not used by
     * fetchSubscribedPackageDetails, which sends the device clock instead.
     */
    String packageId, fromTime, toTime, amountText, currentTime, sharedWithClient;
    /**
     * Filled by PackageInfo.parsePossibleAmounts in requestPossibleAmount and in task case 5.
     * Neither constructor assigns it, so it has to be set before one of those two requests runs.
     */
    ArrayList<StringPair> bundleItems;
    /**
     * Goes into the available-package and share-credit queries as text: "" + true gives "true" and
     * "" + false gives "false". It starts true because of this initialiser, so the constructors do
     * not set it.
     */
    boolean balancePack = true;

    /**
     * Both are passed to getMd5Password at each step, together with the current nonce. user is
     * also sent as the plain user parameter in every query.
     */
    String user, pin;

    /**
     * Set only by the seven-argument constructor. It becomes the groupID parameter of
     * requestAvailablePackageByGroupId and stays null after the six-argument constructor.
     */
    String groupId;

    /**
     * Keeps every argument as a reference without copying it. groupId stays null and bundleItems
     * stays unset; the listener must be non-null, because each request method calls it without
     * checking.
     */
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
     * Same assignments as the six-argument constructor plus groupId, which only
     * requestAvailablePackageByGroupId sends.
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
     * Sends the dashboard action with the show flag over the app-local broadcast bus.
     * LocalBroadcastManager queues the intent and delivers it to receivers on the main thread, so
     * it can be called from the worker thread that runs the request.
     */
    private void showLoader() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_SHOW_LOADER_IN_PACKAGE", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Counterpart of showLoader: same action and bus, but the extra set is the hide flag. Both
     * subscribed-package requests call it from finally.
     */
    private void hideLoader() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_HIDE_LOADER_IN_PACKAGE", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Two-step request: the first call fetches a nonce, the second sends the hashed
    // password with that nonce and parses the comma-separated package list.
    static void requestAvailablePackage(BundleManager manager) {
        // Runs synchronously and blocks on network I/O at both steps, so it must run off the main
        // thread; PackageGroupTask reaches it through case 21. Every outcome goes to the listener,
        // and nothing is returned.
        RequestUtil.prepare();
        // Declared before try so that finally can disconnect whichever connection was opened, both
        // after the early returns and after an exception.
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
            // The connect and read limits are each 20000 ms. Exceeding either throws
            // SocketTimeoutException, which the first catch turns into code 4.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Step one has no nonce yet, so the password is computed with an empty nonce; the same
            // call is repeated below with the received one.
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackages");
            // Sent as text, for example "true" for the default field value.
            params.put("balancePack", "" + manager.balancePack);
            String query = RequestUtil.buildQuery(params, "BundleManager");
            connection.setDoOutput(true);
            connection.setRequestMethod("GET");
            // The declared length must match the bytes the PrintWriter writes. String.getBytes()
            // and PrintWriter(OutputStream) both use the platform default charset, so a query with
            // non-ASCII characters is counted with the same encoding it is written in.
            connection.setFixedLengthStreamingMode(query.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            PrintWriter writer = new PrintWriter(connection.getOutputStream());
            writer.print(query);
            // close() flushes the writer and ends the fixed-length body; getResponseCode on the
            // next line then waits for the server's reply.
            writer.close();
            int responseCode = connection.getResponseCode();
            Log.d("BundleManager", "requestAvailablePackage: HTTP status code " + responseCode);
            String response;
            // Only HTTP 200 is read. Any other code leaves an empty response, which fails the
            // status check below instead of throwing.
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops line terminators, so a body of "a", newline, "b" is joined into
                // "ab" and then trimmed. Line breaks in a reply therefore never survive into the
                // parsing below.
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
            // The reply is expected as "<status>,<key>=<nonce>". For an empty reply, split gives
            // [""], the status becomes "", and the left side of the condition below is already
            // true, so the listener receives onFailure(3, "").
            String[] parts = response.split(",");
            // Every non-digit is removed, so "status=110" becomes "110". Digits anywhere in that
            // first part are kept too, so "v2 110" would become "2110" and fail the check.
            String status = parts[0].replaceAll("[^0-9]", "");
            if (!status.equals("110") && !status.equals("106") || parts[1] == null) {
                manager.listener.onFailure(3, status);
                return;
            }
            // Keeps everything after the first "=", so "nonce=ab12" gives "ab12". With no "=",
            // indexOf returns -1 and substring(0) keeps the whole part.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "requestAvailablePackage: First Request ->Nonce Received=" + nonce);

            // A new connection is opened for step two; the first one was already disconnected
            // above, once its reply had been read.
            connection1 = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            // Same hash call as step one, now with the nonce taken from the first reply.
            String password1 = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            HashMap<String, String> params1 = new HashMap<>();
            params1.put("user", manager.user);
            params1.put("password", password1);
            params1.put("nonce", nonce);
            params1.put("type", "getAvailablePackages");
            params1.put("balancePack", "" + manager.balancePack);
            // Built from a fresh map holding the same keys as step one, with only the password and
            // the nonce changed.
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
            // parseCsvResponse fills items and returns a result string; "0", compared ignoring
            // case, leads to code 21. Any other result runs the parser again to get that string as
            // the detail of onFailure(6, ...).
            if (!PackageInfo.parseCsvResponse(response1, manager.items).equalsIgnoreCase("0")) {
                manager.listener.onFailure(6, PackageInfo.parseCsvResponse(response1, manager.items));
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
            // Releases both connections on every exit, including the early returns above that
            // happen after only the first connection was opened.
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
        // Differs from requestAvailablePackage in three places: it uses the packageHandlerUrl
        // endpoint, reads step one as a JSON object, and parses step two with parseJsonResponse.
        // The listener codes 3, 4, 5, 6 and 21 mean the same here.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Step one again hashes with an empty nonce; the parameters match the plain-text
            // variant exactly.
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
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
            // The JSONObject constructor throws JSONException on an empty or non-JSON text,
            // including the "" left by a non-200 status. That reaches the catch-all as code 5, not
            // code 3.
            JSONObject object = new JSONObject(response);
            // getString throws when a key is absent, so a reply without "nonce" also ends as code
            // 5. A numeric value is returned as text, so {"status":110} gives "110".
            String status = object.getString("status");
            String nonce = object.getString("nonce");
            // A nonce that is present but empty is caught by TextUtils.isEmpty and reported with
            // the status text, for example onFailure(3, "110").
            if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                manager.listener.onFailure(3, status);
                return;
            }
            Log.i("BundleManager", "requestAvailablePackage: First Request ->Nonce Received=" + nonce);

            connection1 = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            // Second password from the nonce that came in the JSON field, with no "=" splitting
            // needed.
            String password1 = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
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
            // parseJsonResponse fills items and returns a result string. Only "0", ignoring case,
            // leads to code 21; any other result is parsed a second time and passed as the detail
            // of code 6.
            if (!PackageInfo.parseJsonResponse(response1, manager.items).equalsIgnoreCase("0")) {
                manager.listener.onFailure(6, PackageInfo.parseJsonResponse(response1, manager.items));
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

    static void requestPossibleAmount(BundleManager manager) {
        // Starts as "" so that a non-200 reply still hands a non-null text to parsePossibleAmounts
        // below.
        String response = "";
        // The only request method with a single round trip: no nonce is requested, and the reply
        // is parsed directly.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        try {
            new URL(PackageApi.addFundUrl);
            RequestUtil.buildQuery(new HashMap<String, String>(), "BundleManager");
            connection = (HttpURLConnection) new URL(PackageApi.addFundUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // The password is hashed with an empty nonce and sent as the only credential of this
            // call.
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            // This endpoint names the operation under paymentType, while the package endpoints use
            // type.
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
            // parsePossibleAmounts writes into bundleItems and returns a boolean: false sends code
            // 261 and true sends code 251. No status text is passed to the listener on either
            // path.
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

    /**
     * Requests the packages of the current group: a first request fetches a nonce,
     * a second one sends the nonce-based password and parses the packages into {@code items}.
     */
    static void requestAvailablePackageByGroupId(BundleManager manager) {
        // Unlike requestAvailablePackage, both failure paths call onResponse without a detail
        // string. The nonce check tests parts.length, so a first reply with no comma is refused
        // with code 3.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection packageConnection = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackagesByGroupID");
            // manager.groupId is null after the six-argument constructor, and in that case the
            // null value is what goes into the map.
            params.put("groupID", manager.groupId);
            String postData = RequestUtil.buildQuery(params, "BundleManager");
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
            // The first connection is released as soon as its reply is read, before the second one
            // opens.
            connection.disconnect();
            String[] parts = response.split(",");
            String status = parts[0].replaceAll("[^0-9]", "");
            // parts.length < 2 covers a reply such as "110" with no comma: it gives code 3 without
            // any index being read. An empty reply fails earlier, on the status test.
            if (!status.equals("110") && !status.equals("106") || parts.length < 2) {
                manager.listener.onResponse(3);
                return;
            }
            // Same "=" split as the other plain-text requests; "key=xyz" yields "xyz".
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
            packageConnection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();

            packageConnection.setConnectTimeout(20000);
            packageConnection.setReadTimeout(20000);
            // The step-one locals password, params, postData, writer, responseCode and response
            // are each overwritten here before they are used again.
            password = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getAvailablePackagesByGroupID");
            params.put("groupID", manager.groupId);
            postData = RequestUtil.buildQuery(params, "BundleManager");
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
            // Compared with equals, so only an exact "0" counts as success; unlike
            // requestAvailablePackage, a lower- or upper-case variant would not. Failure is code 6
            // with no detail.
            if (!PackageInfo.parseCsvResponse(response, manager.items).equals("0")) {
                manager.listener.onResponse(6);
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
        // Same handshake as requestAvailablePackageByGroupId, but the query carries
        // sharedWithClient and balancePack instead of a group id, and step two reports failure
        // with the parser's result as detail.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection packageConnection = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackages");
            // manager.sharedWithClient is sent unchanged in both steps; the constructors never set
            // it, so the caller assigns it before running task case 14.
            params.put("sharedWithClient", manager.sharedWithClient);
            params.put("balancePack", "" + manager.balancePack);
            String postData = RequestUtil.buildQuery(params, "BundleManager");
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
            // The same length guard as the by-group request: a reply without a comma gives code 3,
            // with no detail.
            if (!status.equals("110") && !status.equals("106") || parts.length < 2) {
                manager.listener.onResponse(3);
                return;
            }
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
            packageConnection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();

            packageConnection.setConnectTimeout(20000);
            packageConnection.setReadTimeout(20000);
            password = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getAvailablePackages");
            params.put("sharedWithClient", manager.sharedWithClient);
            params.put("balancePack", "" + manager.balancePack);
            postData = RequestUtil.buildQuery(params, "BundleManager");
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
            // On failure the parser runs a second time to supply its result as the detail of code
            // 6; success is code 21, as in the other package lists.
            if (!PackageInfo.parseCsvResponse(response, manager.items).equals("0")) {
                manager.listener.onFailure(6, PackageInfo.parseCsvResponse(response, manager.items));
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
        // JSON counterpart of requestAvailablePackageForShareCreditWithClient: same parameters,
        // but it uses packageHandlerUrl, and status and nonce are read as JSON fields.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection packageConnection = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getAvailablePackages");
            params.put("sharedWithClient", manager.sharedWithClient);
            params.put("balancePack", "" + manager.balancePack);
            String postData = RequestUtil.buildQuery(params, "BundleManager");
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
            // A non-200 status leaves "", which the JSONObject constructor rejects. That ends as
            // code 5, so the nonce check below is never reached.
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            String nonce = object.getString("nonce");
            // An empty nonce or any status other than 110 or 106 gives onFailure(3, status), so
            // the caller receives the server's status text.
            if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                manager.listener.onFailure(3, status);
                return;
            }
            Log.i("BundleManager",
                    "requestAvailablePackageForShareCreditWithClientJSON: First Request ->Nonce Received="
                    + nonce);
            packageConnection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();

            packageConnection.setConnectTimeout(20000);
            packageConnection.setReadTimeout(20000);
            password = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getAvailablePackages");
            params.put("sharedWithClient", manager.sharedWithClient);
            params.put("balancePack", "" + manager.balancePack);
            postData = RequestUtil.buildQuery(params, "BundleManager");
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
            // parseJsonResponse fills items. Only an exact "0" gives code 21; anything else is
            // re-parsed to supply the detail of code 6.
            if (!PackageInfo.parseJsonResponse(response, manager.items).equals("0")) {
                manager.listener.onFailure(6, PackageInfo.parseJsonResponse(response, manager.items));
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
            if (packageConnection != null) {
                packageConnection.disconnect();
            }
        }
    }

    /**
     * Fetches the subscribed packages from the plain-text endpoint. The first request
     * obtains a nonce, the second one authenticates with it.
     */
    static void requestSubscribedPackagesPlain(BundleManager manager) {
        // Showing the loader is the first step, so any later exception still reaches the paired
        // hide. The broadcast is only queued, and the receiver runs on the main thread while this
        // method keeps blocking.
        manager.showLoader();
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection authConnection = null;
        try {
            // Uses the plain-text packageApiUrl; requestSubscribedPackages does the same exchange
            // against the JSON endpoint.
            connection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getSubscribedPackages");
            String query = RequestUtil.buildQuery(params, "BundleManager");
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
            // Unlike the available-package requests, neither connection is disconnected right
            // after it is read; both are left for finally to release.
            Log.i("BundleManager", "getSubscribedPackages: Response" + response);
            String[] parts = response.split(",");
            // Reduces "status=106" to "106". An empty reply gives "" and ends in onFailure(3, "").
            String status = parts[0].replaceAll("[^0-9]", "");
            if (!status.equals("110") && !status.equals("106") || parts[1] == null) {
                manager.listener.onFailure(3, status);
                return;
            }
            // The nonce is taken after the first "=", as in the other plain-text handshakes.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "getSubscribedPackages: ->Nonce Received=" + nonce);

            authConnection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
            authConnection.setConnectTimeout(20000);
            authConnection.setReadTimeout(20000);
            // The step-one variables are reused: password, params, query and writer are reassigned
            // with the nonce-based values.
            password = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getSubscribedPackages");
            query = RequestUtil.buildQuery(params, "BundleManager");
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
            // The second reply is a list separated by "<br/>" whose first entry holds the status.
            // "status=0<br/>..." splits into "status=0" and the rest.
            parts = response.split("<br/>");
            Log.i("BundleManager", "getSubscribedPackages:  res[0]" + parts[0]);
            // Digits are stripped out before the comparison, so "status=0" matches and "status=10"
            // does not.
            if (parts[0].replaceAll("[^0-9]", "").equals("0")) {
                // parseSubscribedPackages is given the whole reply text, not the split entries,
                // and fills items.
                PackageInfo.parseSubscribedPackages(response, manager.items);
                manager.listener.onResponse(0);
                manager.listener.onResponse(0);
            } else {
                // Any other status goes out as code 33 with its digits, for example "status=12"
                // becomes onFailure(33, "12").
                manager.listener.onFailure(33, parts[0].replaceAll("[^0-9]", ""));
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResponse(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResponse(5);
        } finally {
            // The loader is hidden and both connections are released on every exit path,
            // including the early return and exceptions.
            manager.hideLoader();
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
        // JSON counterpart of requestSubscribedPackagesPlain: the same loader handling and the
        // same success code 0 and failure code 33, against packageHandlerUrl.
        manager.showLoader();
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection authConnection = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "getSubscribedPackages");
            String query = RequestUtil.buildQuery(params, "BundleManager");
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
            // An empty reply from a non-200 status throws here. The catch sends code 5, and the
            // loader is still hidden by finally.
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            String nonce = object.getString("nonce");
            // Only a first status of 110 or 106 together with a non-empty nonce leads to step two;
            // otherwise the status text goes out with code 3.
            if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                manager.listener.onFailure(3, status);
                return;
            }
            Log.i("BundleManager", "requestAvailablePackage: First Request ->Nonce Received=" + nonce);

            authConnection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
            authConnection.setConnectTimeout(20000);
            authConnection.setReadTimeout(20000);
            password = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "getSubscribedPackages");
            query = RequestUtil.buildQuery(params, "BundleManager");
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
            // The second reply is JSON too, and the parsed object, not the text, is handed to
            // parseSubscribedPackagesJson.
            object = new JSONObject(response);
            status = object.getString("status");
            Log.i("BundleManager", "getSubscribedPackages:  response status: " + status);
            // Trimmed before the comparison, so " 0 " counts as success. Failure code 33 carries
            // the trimmed status.
            if (status.trim().equals("0")) {
                PackageInfo.parseSubscribedPackagesJson(object, manager.items);
                manager.listener.onResponse(0);
                manager.listener.onResponse(0);
            } else {
                manager.listener.onFailure(33, status.trim());
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResponse(4);
        } catch (Exception e) {
            e.printStackTrace();
            manager.listener.onResponse(5);
        } finally {
            manager.hideLoader();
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
        // This overload receives the package id as an argument (the task's second integer) and
        // uses the JSON packageHandlerUrl. The overload without it reads packageId and amountText
        // from the fields and uses packageApiUrl.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection authConnection = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "subscribePackage");
            // String.valueOf turns an id of 57 into "57"; no description parameter is sent in this
            // variant.
            params.put("packageID", String.valueOf(packageId));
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
            connection.disconnect();
            Log.i("BundleManager", "Subscription Response" + response);
            // Step one is JSON here, so a non-200 status or a missing key ends as code 5. A bad
            // status or an empty nonce ends as code 3, with no detail.
            JSONObject object = new JSONObject(response);
            String status = object.getString("status");
            String nonce = object.getString("nonce");
            if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                manager.listener.onResponse(3);
                return;
            }
            Log.i("BundleManager", "Subscription ->Nonce Received=" + nonce);

            authConnection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
            authConnection.setConnectTimeout(20000);
            authConnection.setReadTimeout(20000);
            password = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", nonce);
            params.put("type", "subscribePackage");
            // The same package id goes into step two, so the server sees the identical request
            // with the nonce-based password.
            params.put("packageID", String.valueOf(packageId));
            query = RequestUtil.buildQuery(params, "BundleManager");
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
            // Although step one was JSON, the second reply is split as "<br/>"-separated text,
            // with the status in the first entry.
            String[] parts = response.split("<br/>");
            // A first entry whose digits are exactly "0" gives code 31. For example "status=0"
            // qualifies and "status=01" does not.
            if (parts[0].replaceAll("[^0-9]", "").equals("0")) {
                manager.listener.onResponse(31);
            } else {
                // The failure detail is the text after the first "<br/>". It exists only when the
                // reply has at least two entries; a single-entry reply makes this index throw and
                // lands in the catch-all as code 5.
                manager.listener.onFailure(32, parts[1]);
            }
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
            if (authConnection != null) {
                authConnection.disconnect();
            }
        }
    }

    // Subscribes to a package. The first request asks for a nonce (codes 110/106),
    // the second one sends the password hashed with that nonce.
    static void subscribePackage(BundleManager manager) {
        // Plain-text subscription against packageApiUrl. It reads the package id and description
        // from the manager's packageId and amountText fields, which must be set beforehand.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "subscribePackage");
            // packageId is already a String field and is sent as given; amountText becomes the
            // description.
            params.put("packageID", manager.packageId);
            params.put("description", manager.amountText);
            String body = RequestUtil.buildQuery(params, "BundleManager");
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
            // Expected as "<status>,<key>=<nonce>". The positive case is tested below and step two
            // is nested inside it, so the final else carries code 3.
            String[] parts = response.split(",");
            // For example "code:110" becomes "110"; an empty reply becomes "" and goes straight to
            // the else.
            String code = parts[0].replaceAll("[^0-9]", "");
            if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                // "nonce=ab12" gives "ab12"; without any "=", the whole second part is used.
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "Subscription ->Nonce Received=".concat(String.valueOf(nonce)));
                connection1 = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
                connection1.setConnectTimeout(20000);
                connection1.setReadTimeout(20000);
                // Second password from the received nonce; all other parameters repeat step one.
                String password1 = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("user", manager.user);
                params1.put("password", password1);
                params1.put("nonce", nonce);
                params1.put("type", "subscribePackage");
                params1.put("packageID", manager.packageId);
                params1.put("description", manager.amountText);
                String body1 = RequestUtil.buildQuery(params1, "BundleManager");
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
                // The second reply is split on "<br/>"; "status=0" in the first entry gives code
                // 31.
                String[] parts1 = response1.split("<br/>");
                if (parts1[0].replaceAll("[^0-9]", "").equals("0")) {
                    manager.listener.onResponse(31);
                } else {
                    // Otherwise code 32 with the second entry as detail, which requires the reply
                    // to contain at least one "<br/>".
                    manager.listener.onFailure(32, parts1[1]);
                }
            } else {
                manager.listener.onResponse(3);
            }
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

    // Shares credit with another client through the same two-step nonce subscription.
    static void shareCredit(BundleManager manager) {
        // Same plain-text flow as subscribePackage on packageApiUrl. The query adds
        // sharedWithClient and balancePack, and the result codes are 71 and 81 instead of 31 and
        // 32.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("type", "subscribePackage");
            params.put("packageID", manager.packageId);
            // The description is the fixed text "Share Credit" rather than amountText; the same
            // text is repeated in step two.
            params.put("description", "Share Credit");
            params.put("sharedWithClient", manager.sharedWithClient);
            params.put("balancePack", "" + manager.balancePack);
            String body = RequestUtil.buildQuery(params, "BundleManager");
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
            // Step two is nested under the positive nonce check; any other first reply ends in the
            // else with code 3, with no detail.
            if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                // Everything after the first "=" of the second comma part becomes the nonce.
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "Subscription ->Nonce Received=".concat(String.valueOf(nonce)));
                connection1 = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
                connection1.setConnectTimeout(20000);
                connection1.setReadTimeout(20000);
                String password1 = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("user", manager.user);
                params1.put("password", password1);
                params1.put("nonce", nonce);
                params1.put("type", "subscribePackage");
                params1.put("packageID", manager.packageId);
                params1.put("description", "Share Credit");
                params1.put("sharedWithClient", manager.sharedWithClient);
                params1.put("balancePack", "" + manager.balancePack);
                String body1 = RequestUtil.buildQuery(params1, "BundleManager");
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
                // The status sits in the first "<br/>" entry; digits equal to "0" give code 71.
                String[] parts1 = response1.split("<br/>");
                if (parts1[0].replaceAll("[^0-9]", "").equals("0")) {
                    manager.listener.onResponse(71);
                } else {
                    // A non-zero status gives code 81 with the second entry. A reply without
                    // "<br/>" throws at this index and ends as code 5.
                    manager.listener.onFailure(81, parts1[1]);
                }
            } else {
                manager.listener.onResponse(3);
            }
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

	// Two-step request: the first call returns a nonce, the second one sends the password
	// built from that nonce.
	static void subscribeSharedPackage(BundleManager manager) {
		RequestUtil.prepare();
		HttpURLConnection connection = null;
		HttpURLConnection secondConnection = null;
		try {
			// The JSON counterpart of shareCredit on packageHandlerUrl, with the same parameters.
			// The success and failure codes 71 and 81 are shared with shareCredit, so the code
			// alone does not tell the listener which of the two ran.
			connection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
			HashMap<String, String> params = new HashMap<>();
			params.put("user", manager.user);
			params.put("password", password);
			params.put("nonce", "");
			params.put("type", "subscribePackage");
			params.put("packageID", manager.packageId);
			params.put("description", "Share Credit");
			params.put("sharedWithClient", manager.sharedWithClient);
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
				Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : "
						.concat(String.valueOf(responseCode)));
				response = "";
			}
			connection.disconnect();
			Log.i("BundleManager", "Subscription Response".concat(String.valueOf(response)));
			// An empty or non-JSON reply, including a non-200 status, throws here and becomes code
			// 5 through the catch-all.
			JSONObject object = new JSONObject(response);
			String status = object.getString("status");
			String nonce = object.getString("nonce");
			// Step two runs only for status 110 or 106 together with a non-empty nonce; the final
			// else returns the status text with code 3.
			if ((status.equals("110") || status.equals("106")) && !TextUtils.isEmpty(nonce)) {
				Log.i("BundleManager", "SharePackage: First Request ->Nonce Received=" + nonce);
				secondConnection = (HttpURLConnection) new URL(PackageApi.packageHandlerUrl).openConnection();
				secondConnection.setConnectTimeout(20000);
				secondConnection.setReadTimeout(20000);
				// Second password from the JSON nonce; the parameters are the same as in step one.
				String secondPassword = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
				HashMap<String, String> secondParams = new HashMap<>();
				secondParams.put("user", manager.user);
				secondParams.put("password", secondPassword);
				secondParams.put("nonce", nonce);
				secondParams.put("type", "subscribePackage");
				secondParams.put("packageID", manager.packageId);
				secondParams.put("description", "Share Credit");
				secondParams.put("sharedWithClient", manager.sharedWithClient);
				secondParams.put("balancePack", "" + manager.balancePack);
				String secondQuery = RequestUtil.buildQuery(secondParams, "BundleManager");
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
					Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : "
							.concat(String.valueOf(secondResponseCode)));
					secondResponse = "";
				}
				secondConnection.disconnect();
				Log.i("BundleManager", "Subscription Second response -> ".concat(String.valueOf(secondResponse)));
				// Only the status field of the second JSON reply is read; a missing field or a
				// non-JSON reply ends as code 5.
				String secondStatus = new JSONObject(secondResponse).getString("status");
				// Trimmed before the comparison: a status of "0" gives code 71, and anything else
				// is sent trimmed as the detail of code 81.
				if (secondStatus.trim().equals("0")) {
					manager.listener.onResponse(71);
				} else {
					manager.listener.onFailure(81, secondStatus.trim());
				}
			} else {
				// Unlike shareCredit, a first-step failure here also passes the status text.
				manager.listener.onFailure(3, status);
			}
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
			if (secondConnection != null) {
				secondConnection.disconnect();
			}
		}
	}

	// Two-step request: the first call returns a nonce, the second one sends the password
	// built from that nonce.
	static void requestPaymentGatewayType(BundleManager manager) {
		// Queries the payment gateway type on addFundUrl with the plain-text handshake; the
		// manager's amount field is added only when it is non-null.
		RequestUtil.prepare();
		HttpURLConnection connection = null;
		HttpURLConnection secondConnection = null;
		try {
			connection = (HttpURLConnection) new URL(PackageApi.addFundUrl).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
			HashMap<String, String> params = new HashMap<>();
			params.put("user", manager.user);
			params.put("password", password);
			params.put("nonce", "");
			params.put("type", "getPaymentGatewayType");
			// With amount null the key is left out entirely rather than sent empty, in both steps.
			String amount = manager.amount;
			if (amount != null) {
				params.put("amount", amount);
			}
			String query = RequestUtil.buildQuery(params, "BundleManager");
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
				Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : "
						.concat(String.valueOf(responseCode)));
				response = "";
			}
			connection.disconnect();
			Log.i("BundleManager", "Subscription Response".concat(String.valueOf(response)));
			// The first reply is parsed as "<status>,<key>=<nonce>"; a status other than 110 or
			// 106 gives code 3, with no detail.
			String[] parts = response.split(",");
			String status = parts[0].replaceAll("[^0-9]", "");
			if (!status.equals("110") && !status.equals("106") || parts[1] == null) {
				manager.listener.onResponse(3);
				return;
			}
			// As in the other plain-text handshakes, the nonce is the text after the first "=" of
			// the second comma part.
			String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
			Log.i("BundleManager", "Subscription ->Nonce Received=".concat(String.valueOf(nonce)));
			secondConnection = (HttpURLConnection) new URL(PackageApi.addFundUrl).openConnection();
			secondConnection.setConnectTimeout(20000);
			secondConnection.setReadTimeout(20000);
			// The second request uses the nonce-based password and the same type and optional
			// amount as step one.
			String secondPassword = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
			HashMap<String, String> secondParams = new HashMap<>();
			secondParams.put("user", manager.user);
			secondParams.put("password", secondPassword);
			secondParams.put("nonce", nonce);
			secondParams.put("type", "getPaymentGatewayType");
			String secondAmount = manager.amount;
			if (secondAmount != null) {
				secondParams.put("amount", secondAmount);
			}
			String secondQuery = RequestUtil.buildQuery(secondParams, "BundleManager");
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
				Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : "
						.concat(String.valueOf(secondResponseCode)));
				secondResponse = "";
			}
			secondConnection.disconnect();
			Log.i("BundleManager", "Subscription Second response -> ".concat(String.valueOf(secondResponse)));
			// The second reply is split on "<br/>", and the first entry's digits decide the
			// outcome.
			String[] secondParts = secondResponse.split("<br/>");
			// Digits equal to "0" are reported through onFailure with code 91 and the second entry
			// as detail. Any other status goes to onResponse(101), with no detail.
			if (secondParts[0].replaceAll("[^0-9]", "").equals("0")) {
				manager.listener.onFailure(91, secondParts[1]);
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
			if (connection != null) {
				connection.disconnect();
			}
			if (secondConnection != null) {
				secondConnection.disconnect();
			}
		}
	}


    // Two requests: the first one gets a nonce from the server, the second one
    // sends the password built with that nonce.
    static void requestPaymentGatewayTypeJson(BundleManager manager) {
            // JSON counterpart of requestPaymentGatewayType on the same addFundUrl. It reads
            // status and nonce from JSON fields and passes the whole second reply as detail.
            RequestUtil.prepare();
            HttpURLConnection firstConnection = null;
            HttpURLConnection secondConnection = null;
            try {
                firstConnection = (HttpURLConnection) new URL(PackageApi.addFundUrl).openConnection();
                firstConnection.setConnectTimeout(20000);
                firstConnection.setReadTimeout(20000);
                String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
                HashMap<String, String> params = new HashMap<>();
                params.put("user", manager.user);
                params.put("password", password);
                params.put("nonce", "");
                params.put("type", "getPaymentGatewayType");
                // amount is optional, exactly as in the plain-text variant; a null field leaves
                // the key out of both queries.
                String amount = manager.amount;
                if (amount != null) {
                    params.put("amount", amount);
                }
                String query = RequestUtil.buildQuery(params, "BundleManager");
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
                Log.i("BundleManager", "Subscription Response".concat(String.valueOf(response)));
                // A non-200 status leaves "", which this constructor rejects; the catch-all then
                // sends code 5.
                JSONObject object = new JSONObject(response);
                String status = object.getString("status");
                String nonce = object.getString("nonce");
                // Only status 110 or 106 with a nonce lets the second request go ahead.
                if (!status.equals("110") && !status.equals("106") || TextUtils.isEmpty(nonce)) {
                    manager.listener.onFailure(3, status);
                    return;
                }
                Log.i("BundleManager", "GetPaymentGateway: First Request ->Nonce Received=" + nonce);

                secondConnection = (HttpURLConnection) new URL(PackageApi.addFundUrl).openConnection();
                secondConnection.setConnectTimeout(20000);
                secondConnection.setReadTimeout(20000);
                // The nonce from the JSON field hashes the second password; the parameters
                // otherwise repeat step one.
                String secondPassword = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
                HashMap<String, String> secondParams = new HashMap<>();
                secondParams.put("user", manager.user);
                secondParams.put("password", secondPassword);
                secondParams.put("nonce", nonce);
                secondParams.put("type", "getPaymentGatewayType");
                String secondAmount = manager.amount;
                if (secondAmount != null) {
                    secondParams.put("amount", secondAmount);
                }
                String secondQuery = RequestUtil.buildQuery(secondParams, "BundleManager");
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
                // A trimmed status of "0" is reported through onFailure with code 271 and the
                // complete second reply text. Any other status gives onResponse(101). A reply
                // without a status field throws and ends as code 5.
                if (new JSONObject(secondResponse).getString("status").trim().equals("0")) {
                    manager.listener.onFailure(271, secondResponse);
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
    }

    // Same two-request exchange as above, sending the new auto-renew setting.
    static void updateAutoRenewStatus(BundleManager manager, int autoRenew) {
            // Plain-text handshake on packageApiUrl. autoRenew is sent as decimal text, for
            // example 1 becomes "1", and success is code 51. Both the nonce step and the second
            // step report failure as code 3, so the listener cannot tell them apart by the code.
            RequestUtil.prepare();
            HttpURLConnection firstConnection = null;
            HttpURLConnection secondConnection = null;
            try {
                firstConnection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
                firstConnection.setConnectTimeout(20000);
                firstConnection.setReadTimeout(20000);
                String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
                HashMap<String, String> params = new HashMap<>();
                params.put("user", manager.user);
                params.put("password", password);
                params.put("nonce", "");
                params.put("type", "updateAutoRenewStatus");
                // The task passes the second execute integer here, so execute(4, 1) sends
                // autorenew=1.
                params.put("autorenew", String.valueOf(autoRenew));
                String query = RequestUtil.buildQuery(params, "BundleManager");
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
                String status = parts[0].replaceAll("[^0-9]", "");
                // An empty reply yields status "" and returns code 3 before the nonce is read.
                if (!status.equals("110") && !status.equals("106") || parts[1] == null) {
                    manager.listener.onResponse(3);
                    return;
                }
                // "nonce=ab12" gives "ab12", and a part without "=" is used whole.
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);

                secondConnection = (HttpURLConnection) new URL(PackageApi.packageApiUrl).openConnection();
                secondConnection.setConnectTimeout(20000);
                secondConnection.setReadTimeout(20000);
                String secondPassword = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
                HashMap<String, String> secondParams = new HashMap<>();
                secondParams.put("user", manager.user);
                secondParams.put("password", secondPassword);
                secondParams.put("nonce", nonce);
                secondParams.put("type", "updateAutoRenewStatus");
                secondParams.put("autorenew", String.valueOf(autoRenew));
                String secondQuery = RequestUtil.buildQuery(secondParams, "BundleManager");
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
                // split removes trailing empty strings, so a reply made only of separators, such
                // as "<br/><br/>", gives an empty array and code 3. An empty reply gives [""]
                // instead and passes this check.
                if (lines.length <= 0) {
                    Log.e("Package", "response Length: " + lines.length);
                    manager.listener.onResponse(3);
                    return;
                }
                // Takes the text after the first "=" of the first entry without stripping
                // anything: "status=0" gives "0", but "status= 0" gives " 0" and fails the check.
                // A first entry without "=", including the "" from a non-200 reply, throws here
                // and ends as code 5.
                String secondStatus = lines[0].split("=")[1];
                if (!secondStatus.equals("0")) {
                    Log.e("Package", "status: ".concat(String.valueOf(secondStatus)));
                    manager.listener.onResponse(3);
                    return;
                }
                // Code 51 is sent only after the second status has compared equal to "0".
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
    }

    // The first request obtains a nonce; the second one repeats the query with the password hashed against it.
    static void fetchPackageDetails(BundleManager manager) {
        // Reads package history from packageHistoryUrl between fromTime and toTime, also sending
        // currentTime, using snake_case keys. It is the only method that also catches
        // SocketException separately.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageHistoryUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> map = new HashMap<>();
            map.put("user", manager.user);
            map.put("password", password);
            map.put("nonce", "");
            // The three time fields are sent as the caller set them, and step two repeats them
            // unchanged.
            map.put("from_time", manager.fromTime);
            map.put("to_time", manager.toTime);
            map.put("current_time", manager.currentTime);
            String postData = RequestUtil.buildQuery(map, "BundleManager");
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
            // Neither connection is disconnected early here; both are released in finally.
            Log.i("BundleManager", "getSubscribedPackageDetails Response".concat(String.valueOf(response)));
            String[] parts = response.split(",");
            String code = parts[0].replaceAll("[^0-9]", "");
            // The positive case wraps step two, so the final else reports onFailure(3, code), with
            // the stripped status as detail.
            if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                // As in the other plain-text replies, the nonce is the text after the first "=" of
                // the second comma part.
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=".concat(String.valueOf(nonce)));
                connection1 = (HttpURLConnection) new URL(PackageApi.packageHistoryUrl).openConnection();
                connection1.setConnectTimeout(20000);
                connection1.setReadTimeout(20000);
                // Second password from the received nonce, with the same user and pin as step one.
                String hashedPassword = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
                HashMap<String, String> map1 = new HashMap<>();
                map1.put("user", manager.user);
                map1.put("password", hashedPassword);
                map1.put("nonce", nonce);
                map1.put("from_time", manager.fromTime);
                map1.put("to_time", manager.toTime);
                map1.put("current_time", manager.currentTime);
                String postData1 = RequestUtil.buildQuery(map1, "BundleManager");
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
                // Three outcomes from the first "<br/>" entry's digits: "0" passes the whole reply
                // as the detail of onFailure(131, ...), "1" sends onResponse(141), and any other
                // value, for example "7", sends onFailure(141, "7").
                if (lines[0].replaceAll("[^0-9]", "").equals("0")) {
                    manager.listener.onFailure(131, detailResponse);
                } else if (lines[0].replaceAll("[^0-9]", "").equals("1")) {
                    manager.listener.onResponse(141);
                } else {
                    manager.listener.onFailure(141, lines[0].replaceAll("[^0-9]", ""));
                }
            } else {
                manager.listener.onFailure(3, code);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            manager.listener.onResponse(4);
        } catch (SocketException e) {
            e.printStackTrace();
            manager.listener.onResponse(55);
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

    // Same nonce handshake as fetchPackageDetails, against the bundle details address.
    static void fetchBundleDetails(BundleManager manager) {
        // The same nonce exchange and parameters as fetchPackageDetails, against
        // packageShareHistoryUrl. It has no SocketException branch and only two outcomes, 151 and
        // 161.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.packageShareHistoryUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> map = new HashMap<>();
            map.put("user", manager.user);
            map.put("password", password);
            map.put("nonce", "");
            map.put("from_time", manager.fromTime);
            map.put("to_time", manager.toTime);
            map.put("current_time", manager.currentTime);
            String postData = RequestUtil.buildQuery(map, "BundleManager");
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
            // A reply with a status other than 110 or 106, including an empty one, gives code 3
            // with no detail.
            if (!code.equals("110") && !code.equals("106") || parts[1] == null) {
                manager.listener.onResponse(3);
                return;
            }
            // The text after the first "=" of the second comma part is used as the nonce.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=".concat(String.valueOf(nonce)));
            connection1 = (HttpURLConnection) new URL(PackageApi.packageShareHistoryUrl).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            String hashedPassword = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            HashMap<String, String> map1 = new HashMap<>();
            map1.put("user", manager.user);
            map1.put("password", hashedPassword);
            map1.put("nonce", nonce);
            map1.put("from_time", manager.fromTime);
            map1.put("to_time", manager.toTime);
            map1.put("current_time", manager.currentTime);
            String postData1 = RequestUtil.buildQuery(map1, "BundleManager");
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
            // Digits of "0" in the first "<br/>" entry pass the whole reply through onFailure(151,
            // ...); every other value, including an empty reply, gives onResponse(161).
            if (lines[0].replaceAll("[^0-9]", "").equals("0")) {
                manager.listener.onFailure(151, detailResponse);
            } else {
                manager.listener.onResponse(161);
            }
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

    // Asks the server for a nonce, then requests the subscription details signed with it.
    static void fetchSubscriptionDetails(BundleManager manager) {
        // History request on creditShareHistoryUrl, using camelCase keys (fromTime, toTime,
        // currentTime) instead of the snake_case ones of the package history calls.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection detailConnection = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.creditShareHistoryUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("fromTime", manager.fromTime);
            params.put("toTime", manager.toTime);
            params.put("currentTime", manager.currentTime);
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
            // The stripped status is sent as the detail of code 3, for example "" when the first
            // reply is empty.
            if (!code.equals("110") && !code.equals("106") || parts[1] == null) {
                manager.listener.onFailure(3, code);
                return;
            }
            // The nonce is the text after the first "=" of the second comma part.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=" + nonce);

            detailConnection = (HttpURLConnection) new URL(PackageApi.creditShareHistoryUrl).openConnection();
            detailConnection.setConnectTimeout(20000);
            detailConnection.setReadTimeout(20000);
            // The nonce-based password is sent with the same time window and current time as step
            // one.
            String signedPassword = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            HashMap<String, String> detailParams = new HashMap<>();
            detailParams.put("user", manager.user);
            detailParams.put("password", signedPassword);
            detailParams.put("nonce", nonce);
            detailParams.put("fromTime", manager.fromTime);
            detailParams.put("toTime", manager.toTime);
            detailParams.put("currentTime", manager.currentTime);
            String detailQuery = RequestUtil.buildQuery(detailParams, "BundleManager");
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
            // Already trimmed when it was read, so this second trim changes nothing for a
            // non-empty reply.
            String details = detailResponse.trim();
            // A reply that starts with the header "Amount,Time,MSISDN" is passed whole as the
            // detail of code 171. Otherwise the digits of its first comma field become the detail
            // of code 181, for example "Error 7,x" gives "7", and an empty reply gives "".
            if (details.startsWith("Amount,Time,MSISDN")) {
                manager.listener.onFailure(171, details);
            } else {
                String errorCode = details.split(",")[0].replaceAll("[^0-9]", "");
                manager.listener.onFailure(181, errorCode);
            }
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
            if (detailConnection != null) {
                detailConnection.disconnect();
            }
        }
    }

    // Asks the server for a nonce, then requests the subscription history signed with it.
    static void fetchSubscriptionHistory(BundleManager manager) {
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection historyConnection = null;
        try {
            // Uses callHistoryUrl with the same camelCase parameters as fetchSubscriptionDetails;
            // only the header test and the result codes differ.
            connection = (HttpURLConnection) new URL(PackageApi.callHistoryUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("fromTime", manager.fromTime);
            params.put("toTime", manager.toTime);
            params.put("currentTime", manager.currentTime);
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
            // Any status other than 110 or 106 gives code 3, with no detail.
            if (!code.equals("110") && !code.equals("106") || parts[1] == null) {
                manager.listener.onResponse(3);
                return;
            }
            // As in the other plain-text handshakes, the nonce is the text after the first "=" of
            // the second comma part.
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=" + nonce);

            historyConnection = (HttpURLConnection) new URL(PackageApi.callHistoryUrl).openConnection();
            historyConnection.setConnectTimeout(20000);
            historyConnection.setReadTimeout(20000);
            String signedPassword = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            HashMap<String, String> historyParams = new HashMap<>();
            historyParams.put("user", manager.user);
            historyParams.put("password", signedPassword);
            historyParams.put("nonce", nonce);
            historyParams.put("fromTime", manager.fromTime);
            historyParams.put("toTime", manager.toTime);
            historyParams.put("currentTime", manager.currentTime);
            String historyQuery = RequestUtil.buildQuery(historyParams, "BundleManager");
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
            // The header test is a prefix check, so a reply starting with "Amount,Time,MSISDN"
            // also matches. A matching reply goes whole to onFailure(191, ...), and anything else,
            // including an empty reply, gives onResponse(201).
            if (history.startsWith("Amount,Time")) {
                manager.listener.onFailure(191, history);
            } else {
                manager.listener.onResponse(201);
            }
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
            if (historyConnection != null) {
                historyConnection.disconnect();
            }
        }
    }

    /**
     * Asks the server for the subscribed package details. The first request only fetches a nonce,
     * the second one carries the password built with it. The result goes to the listener.
     */
    static void fetchSubscribedPackageDetails(BundleManager manager) {
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            // Uses smsHistoryUrl with from_time, to_time and a fixed service_type of "1". Unlike
            // every other handshake, the first reply here is split on "<br/>", so the nonce must
            // follow a "<br/>" rather than a comma.
            connection = (HttpURLConnection) new URL(PackageApi.smsHistoryUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            params.put("from_time", manager.fromTime);
            params.put("to_time", manager.toTime);
            params.put("service_type", "1");
            String query = RequestUtil.buildQuery(params, "BundleManager");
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
            Log.i("BundleManager", "getSubscribedPackageDetails Response".concat(String.valueOf(response)));
            String[] parts = response.split("<br/>");
            // For example "status=110<br/>nonce=ab12" gives code "110" and the second entry
            // "nonce=ab12".
            String code = parts[0].replaceAll("[^0-9]", "");
            // 110 and 106 mean the server sent a nonce for the real request
            if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                Log.i("BundleManager", "getSubscribedPackageDetails ->Nonce Received=".concat(String.valueOf(nonce)));
                connection1 = (HttpURLConnection) new URL(PackageApi.smsHistoryUrl).openConnection();
                connection1.setConnectTimeout(20000);
                connection1.setReadTimeout(20000);
                String password1 = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
                HashMap<String, String> params1 = new HashMap<>();
                params1.put("user", manager.user);
                params1.put("password", password1);
                params1.put("nonce", nonce);
                params1.put("from_time", manager.fromTime);
                params1.put("to_time", manager.toTime);
                params1.put("service_type", "1");
                // Only step two sends current_time, and it takes the device clock in milliseconds
                // as decimal text instead of the manager's currentTime field.
                params1.put("current_time", "" + System.currentTimeMillis());
                String query1 = RequestUtil.buildQuery(params1, "BundleManager");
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
                // The second reply is split on "<br/>" as well; digits of "0" in the first entry
                // pass the whole reply through onFailure(211, ...).
                String[] parts1 = response1.split("<br/>");
                Log.i("BundleManager", "res[0]" + parts1[0]);
                if (parts1[0].replaceAll("[^0-9]", "").equals("0")) {
                    manager.listener.onFailure(211, response1);
                } else {
                    // Every other status, including an empty reply from a non-200 status, gives
                    // onResponse(221).
                    manager.listener.onResponse(221);
                }
            } else {
                manager.listener.onResponse(3);
            }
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
     * Buys a package for the set amount. The first request only fetches a nonce,
     * the second one carries the password built with it. The result goes to the listener.
     */
    static void purchasePackage(BundleManager manager) {
        // Sends amount and message as amount and paymentGatewayType to isAllowedToRechargeUrl.
        // This is the only handshake that also accepts status 109 at step one.
        RequestUtil.prepare();
        HttpURLConnection connection = null;
        HttpURLConnection connection1 = null;
        try {
            connection = (HttpURLConnection) new URL(PackageApi.isAllowedToRechargeUrl).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            String password = NumberFormatter.getMd5Password("", manager.user, manager.pin);
            HashMap<String, String> params = new HashMap<>();
            params.put("user", manager.user);
            params.put("password", password);
            params.put("nonce", "");
            // Put in even when the field is null, unlike the gateway lookups, which skip a null
            // amount.
            params.put("amount", manager.amount);
            params.put("paymentGatewayType", manager.message);
            String query = RequestUtil.buildQuery(params, "BundleManager");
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
            String[] parts = response.split(",");
            String code = parts[0].replaceAll("[^0-9]", "");
            // 110, 106 and 109 mean the server sent a nonce for the real request
            if (!code.equals("110") && !code.equals("106") && !code.equals("109") || parts[1] == null) {
                manager.listener.onResponse(3);
                return;
            }
            // Taken from the second comma part, after its first "=".
            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
            connection1 = (HttpURLConnection) new URL(PackageApi.isAllowedToRechargeUrl).openConnection();
            connection1.setConnectTimeout(20000);
            connection1.setReadTimeout(20000);
            // The second request repeats amount and paymentGatewayType with the nonce-based
            // password.
            String password1 = NumberFormatter.getMd5Password(nonce, manager.user, manager.pin);
            HashMap<String, String> params1 = new HashMap<>();
            params1.put("user", manager.user);
            params1.put("password", password1);
            params1.put("nonce", nonce);
            params1.put("amount", manager.amount);
            params1.put("paymentGatewayType", manager.message);
            String query1 = RequestUtil.buildQuery(params1, "BundleManager");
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
            // PackageApi.isSuccessResponse alone judges the second reply: true gives code 231 and
            // false gives code 241, with no detail on either path.
            if (!PackageApi.isSuccessResponse(response1)) {
                manager.listener.onResponse(241);
            } else {
                manager.listener.onResponse(231);
            }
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
     * An inner, non-static class, so it reaches the enclosing manager's fields and passes
     * BundleManager.this to the static request methods. Each instance can be executed once, as
     * with any AsyncTask, so a new task is created for every request.
     */
    public final class PackageGroupTask extends AsyncTask<Integer, String, String> {
        public PackageGroupTask() {
        }

        /**
         * Adds nothing to the default; the loader broadcasts, where used, come from the request
         * method itself.
         */
        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on an AsyncTask worker thread, so every listener callback triggered from here also
         * arrives on that thread. Work on views inside the listener has to be posted to the main
         * thread.
         */
        @Override
        protected final String doInBackground(Integer... requests) {
            return this.runRequest(requests);
        }

        /**
         * The result is always "" and is not used here; callers learn the outcome only through the
         * listener.
         */
        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        /**
         * requests[0] selects the operation. Cases 2 and 4 also read requests[1], so execute(2,
         * 57) subscribes package 57, while execute(2) alone throws ArrayIndexOutOfBoundsException
         * inside doInBackground. A null element fails on unboxing. Values 11, 12 and 18, and any
         * number outside 1 to 25, reach default and call no listener method.
         */
        private String runRequest(Integer... requests) {
            switch (requests[0]) {
                case 1:
                    BundleManager.requestAvailablePackageJson(BundleManager.this);
                    break;
                case 2:
                    // Calls the JSON overload, which takes the id from the second integer, rather
                    // than the field-based subscribePackage of case 9.
                    BundleManager.subscribePackage(BundleManager.this, requests[1]);
                    break;
                case 3:
                    BundleManager.requestAvailablePackageByGroupId(BundleManager.this);
                    break;
                case 4:
                    BundleManager.updateAutoRenewStatus(BundleManager.this, requests[1]);
                    break;
                // The only request run inline: it asks packageApiUrl for the package groups with
                // the usual nonce handshake and uses the outer fields user, pin, listener and
                // bundleItems directly.
                case 5: {
                    RequestUtil.prepare();
                    HttpURLConnection connection = null;
                    HttpURLConnection nonceConnection = null;
                    try {
                        // First request is sent without a nonce.
                        connection = (HttpURLConnection) (new URL(PackageApi.packageApiUrl)).openConnection();
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(20000);
                        // Step one is hashed with an empty nonce, exactly as in the static request
                        // methods.
                        String password = NumberFormatter.getMd5Password("", user, pin);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("user", user);
                        params.put("password", password);
                        params.put("nonce", "");
                        params.put("type", "getPackageGroups");
                        String body = RequestUtil.buildQuery(params, "BundleManager");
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

                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }

                            reader.close();
                            response = builder.toString().trim();
                            Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(response)));
                        } else {
                            Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : ".concat(String.valueOf(responseCode)));
                            response = "";
                        }

                        // The first connection is released before step two opens; finally only
                        // repeats the release.
                        connection.disconnect();
                        String[] parts = response.split(",");
                        String status = parts[0].replaceAll("[^0-9]", "");

                        // Status 110 or 106 comes with the nonce for the second request.
                        if (!status.equals("110") && !status.equals("106")) {
                            listener.onResponse(3);
                        } else if (parts[1] == null) {
                            listener.onResponse(3);
                        } else {
                            // "nonce=ab12" yields "ab12"; without "=", the whole second part is
                            // used.
                            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
                            nonceConnection = (HttpURLConnection) (new URL(PackageApi.packageApiUrl)).openConnection();
                            nonceConnection.setConnectTimeout(20000);
                            nonceConnection.setReadTimeout(20000);
                            // Built from the outer user and pin together with the received nonce.
                            String noncePassword = NumberFormatter.getMd5Password(nonce, user, pin);
                            HashMap<String, String> nonceParams = new HashMap<>();
                            nonceParams.put("user", user);
                            nonceParams.put("password", noncePassword);
                            nonceParams.put("nonce", nonce);
                            nonceParams.put("type", "getPackageGroups");
                            String nonceBody = RequestUtil.buildQuery(nonceParams, "BundleManager");
                            nonceConnection.setDoOutput(true);
                            nonceConnection.setRequestMethod("GET");
                            nonceConnection.setFixedLengthStreamingMode(nonceBody.getBytes().length);
                            nonceConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            PrintWriter nonceWriter = new PrintWriter(nonceConnection.getOutputStream());
                            nonceWriter.print(nonceBody);
                            nonceWriter.close();
                            int nonceResponseCode = nonceConnection.getResponseCode();
                            Log.d("RateActivity", "HTTP status code ".concat(String.valueOf(nonceResponseCode)));
                            String nonceResponse;
                            if (nonceResponseCode == 200) {
                                BufferedReader nonceReader = new BufferedReader(new InputStreamReader(nonceConnection.getInputStream()));
                                StringBuilder nonceBuilder = new StringBuilder();

                                String line;
                                while ((line = nonceReader.readLine()) != null) {
                                    nonceBuilder.append(line);
                                }

                                nonceReader.close();
                                nonceResponse = nonceBuilder.toString().trim();
                                Log.d("BundleManager", "Response before parsing ".concat(String.valueOf(nonceResponse)));
                            } else {
                                Log.e("BundleManager", "HTTP status code is not http ok!!!. status code : ".concat(String.valueOf(nonceResponseCode)));
                                nonceResponse = "";
                            }

                            nonceConnection.disconnect();
                            // Uses the same parser and success code 251 as requestPossibleAmount,
                            // but the failure code here is 6 instead of 261. The groups are
                            // written into bundleItems, which must therefore be set first.
                            if (PackageInfo.parsePossibleAmounts(nonceResponse, bundleItems)) {
                                listener.onResponse(251);
                            } else {
                                listener.onResponse(6);
                            }
                        }
                    } catch (SocketTimeoutException e) {
                        // Timeouts give code 4 and other exceptions code 5, matching the static
                        // methods, so the listener handles this case the same way.
                        e.printStackTrace();
                        listener.onResponse(4);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onResponse(5);
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }

                        if (nonceConnection != null) {
                            nonceConnection.disconnect();
                        }

                    }
                    break;
                }
                case 6:
                    BundleManager.requestPaymentGatewayType(BundleManager.this);
                    break;
                case 7:
                    BundleManager.requestPaymentGatewayTypeJson(BundleManager.this);
                    break;
                case 8:
                    BundleManager.requestPossibleAmount(BundleManager.this);
                    break;
                case 9:
                    BundleManager.subscribePackage(BundleManager.this);
                    break;
                case 10:
                    BundleManager.shareCredit(BundleManager.this);
                    break;
                case 13:
                    BundleManager.subscribeSharedPackage(BundleManager.this);
                    break;
                case 14:
                    BundleManager.requestAvailablePackageForShareCreditWithClient(BundleManager.this);
                    break;
                case 15:
                    BundleManager.requestAvailablePackageForShareCreditWithClientJSON(BundleManager.this);
                    break;
                case 16:
                    BundleManager.fetchPackageDetails(BundleManager.this);
                    break;
                case 17:
                    BundleManager.fetchBundleDetails(BundleManager.this);
                    break;
                case 19:
                    BundleManager.purchasePackage(BundleManager.this);
                    break;
                case 20:
                    BundleManager.fetchSubscriptionDetails(BundleManager.this);
                    break;
                case 21:
                    BundleManager.requestAvailablePackage(BundleManager.this);
                    break;
                case 22:
                    BundleManager.requestSubscribedPackages(BundleManager.this);
                    break;
                case 23:
                    BundleManager.requestSubscribedPackagesPlain(BundleManager.this);
                    break;
                case 24:
                    BundleManager.fetchSubscriptionHistory(BundleManager.this);
                    break;
                case 25:
                    BundleManager.fetchSubscribedPackageDetails(BundleManager.this);
                    break;
                default:
                    break;
            }

            // Returned for every case, including default, so the string carries no information
            // about the request.
            return "";
        }

    }

}

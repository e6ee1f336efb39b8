package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.RequestUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public final class BundleManager {
    PackageListener listener;
    Context context;
    String user;
    String pin;
    String sharedWithClient;
    ArrayList<PackageInfo> items;
    ArrayList<StringPair> bundleItems;
    public String message;


    /**
     * Runs one package request per execution. Results reach the caller only through the listener,
     * never through the task's return value.
     */
    public final class PackageGroupTask extends AsyncTask<Integer, String, String> {
        private PackageGroupTask() {
        }

        /**
         * The byte argument is ignored. It only gives this class a public constructor.
         */
        public PackageGroupTask(byte unused) {
            this();
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final String doInBackground(Integer... requests) {
            return this.runRequest(requests);
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        private String runRequest(Integer... requests) {
            // The first integer picks the operation. Codes 2 and 4 also read a second integer, so
            // they need at least two arguments. Any code without a case does nothing.
            switch (requests[0]) {
                case 1:
                    BundleManager.this.listListerInternal();
                    break;
                case 2:
                    BundleManager.this.CallListerInternal(requests[1]);
                    break;
                case 3:
                    BundleManager.this.CallLimitingInternal();
                    break;
                case 4:
                    BundleManager.this.SMSListerInternal(requests[1]);
                    break;
                case 5: {
                    RequestUtil.init();
                    HttpURLConnection connection = null;
                    HttpURLConnection nonceConnection = null;
                    try {
                        // First request is sent without a nonce.
                        connection = (HttpURLConnection) (new URL(PackageApi.PACKAGE_API_URL)).openConnection();
                        // Both connect and read time out after 20 seconds. A timeout ends in
                        // listener code 4.
                        connection.setConnectTimeout(20000);
                        connection.setReadTimeout(20000);
                        String password = PackageInfo.md5Hex("", user, pin);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("user", user);
                        params.put("password", password);
                        params.put("nonce", "");
                        params.put("type", "getPackageGroups");
                        String body = RequestUtil.encodeParams(params, "BundleManager");
                        connection.setDoOutput(true);
                        connection.setRequestMethod("GET");
                        // The declared length is the byte count in the default charset, the same
                        // charset the PrintWriter uses to write the body. If the two differed, the
                        // byte count written would not match the declared length.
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

                        // Closed here, before the second connection is opened. The finally block
                        // repeats the close for paths where an exception skips this line.
                        connection.disconnect();
                        // When the status is not 200, the response is empty. It then splits into a
                        // single empty field, the status becomes empty, and the listener gets 3.
                        String[] parts = response.split(",");
                        // Keeps only the digits of the first field, so "status=110" becomes "110".
                        String status = parts[0].replaceAll("[^0-9]", "");

                        // Status 110 or 106 comes with the nonce for the second request.
                        if (!status.equals("110") && !status.equals("106")) {
                            listener.onResponse(3);
                        } else if (parts[1] == null) {
                            listener.onResponse(3);
                        } else {
                            // Takes everything after the first '='. For example, "nonce=a1b2"
                            // gives "a1b2". With no '=' in the field, indexOf returns -1 and the
                            // whole field is used.
                            String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                            Log.i("BundleManager", "First Request ->Nonce Received=" + nonce);
                            nonceConnection = (HttpURLConnection) (new URL(PackageApi.PACKAGE_API_URL)).openConnection();
                            nonceConnection.setConnectTimeout(20000);
                            nonceConnection.setReadTimeout(20000);
                            // The password is rebuilt with the received nonce. The first request
                            // built it with an empty nonce.
                            String noncePassword = PackageInfo.md5Hex(nonce, user, pin);
                            HashMap<String, String> nonceParams = new HashMap<>();
                            nonceParams.put("user", user);
                            nonceParams.put("password", noncePassword);
                            nonceParams.put("nonce", nonce);
                            nonceParams.put("type", "getPackageGroups");
                            String nonceBody = RequestUtil.encodeParams(nonceParams, "BundleManager");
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
                            // parseCredits fills bundleItems from the second response. Success is
                            // reported as 251 and a parse failure as 6.
                            if (PackageInfo.parseCredits(nonceResponse, bundleItems)) {
                                listener.onResponse(251);
                            } else {
                                listener.onResponse(6);
                            }
                        }
                    } catch (SocketTimeoutException e) {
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
                    BundleManager.this.packageTypeListenerInterner();
                    break;
                case 7:
                    BundleManager.this.getPackageslistenerInternal();
                    break;
                case 8:
                    BundleManager.this.SMSLimitingInternal();
                    break;
                case 9:
                    BundleManager.this.creditsListenerInternal();
                    break;
                case 10:
                    BundleManager.this.DataLimitingInternal();
                    break;
                case 13:
                    BundleManager.this.DataListerInternal();
                    break;
                case 14:
                    BundleManager.this.DataInstantListernal();
                    break;
                case 15:
                    BundleManager.this.TimedCoinDetailListernal();
                    break;
                case 16:
                    BundleManager.this.TimedCoinInstantListernal();
                    break;
                case 17:
                    BundleManager.this.TimedDetailListernal();
                    break;
                case 19:
                    BundleManager.this.TimedInstantListernal();
                    break;
                case 20:
                    BundleManager.this.LanguageListenerInternal();
                    break;
                case 21:
                    BundleManager.this.GirlfriendListenerInternal();
                    break;
                case 22:
                    BundleManager.this.FNFListenerInternal();
                    break;
                case 23:
                    BundleManager.this.coinListenerInternal();
                    break;
                case 24:
                    BundleManager.this.InternationalSpeedoListerInternal();
                    break;
                case 25:
                    BundleManager.this.OffersListenerInternal();
                    break;
                default:
                    break;
            }

            // Always empty. Every outcome has already been sent through the listener. That happens
            // on the background thread, so listeners must move any UI work to the main thread
            // themselves.
            return "";
        }

    }

}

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
 * Holds the state for one package request; the static request methods read user, pin, packageId,
 * sharedWithClient, balancePack and amount from it and report back only through its listener.
 */
public final class BundleManager {
	
	ArrayList<PackageCategory> availablePackages;
	/**
	 * A null amount leaves the "amount" parameter out of both payment-gateway requests.
	 */
	public String amount = null;
	boolean balancePack=true;
	
	ArrayList<PackageInfo> items;
	PackageListener listener;
	Context context;	
	String pin;
	String packageId;
	String sharedWithClient;
	String user;

	// Two-step request: the first call returns a nonce, the second one sends the password
	// built from that nonce.
	static void subscribeSharedPackage(BundleManager manager) {
		NetworkUtil.init();
		HttpURLConnection connection = null;
		HttpURLConnection secondConnection = null;
		try {
			connection = (HttpURLConnection) new URL(BundleUrls.subscribeUrl).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			// The first request sends a password built from an empty nonce; the server answers
			// with the nonce that the second request must use.
			String password = PackageInfo.makePassword("", manager.user, manager.pin);
			HashMap<String, String> params = new HashMap<>();
			params.put("user", manager.user);
			params.put("password", password);
			params.put("nonce", "");
			params.put("type", "subscribePackage");
			params.put("packageID", manager.packageId);
			params.put("description", "Share Credit");
			params.put("sharedWithClient", manager.sharedWithClient);
			params.put("balancePack", "" + manager.balancePack);
			String query = NetworkUtil.buildQuery(params, "BundleManager");
			connection.setDoOutput(true);
			connection.setRequestMethod("GET");
			// The length is counted in bytes in the default charset, the same one the PrintWriter
			// writes with, so the declared length matches the body even for non-ASCII values.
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
				// An empty body makes the JSONObject constructor below throw, so a non-200 reply
				// ends in the generic catch with result 5.
				response = "";
			}
			connection.disconnect();
			Log.i("BundleManager", "Subscription Response".concat(String.valueOf(response)));
			JSONObject object = new JSONObject(response);
			// Both keys must be present; a reply without "nonce" throws and gives result 5 even
			// when the status alone would have meant result 3.
			String status = object.getString("status");
			String nonce = object.getString("nonce");
			// Only status 110 or 106 with a non-empty nonce starts the second request; any other
			// status is passed back raw with result 3.
			if ((status.equals("110") || status.equals("106")) && !TextUtils.isEmpty(nonce)) {
				Log.i("BundleManager", "SharePackage: First Request ->Nonce Received=" + nonce);
				secondConnection = (HttpURLConnection) new URL(BundleUrls.subscribeUrl).openConnection();
				secondConnection.setConnectTimeout(20000);
				secondConnection.setReadTimeout(20000);
				String secondPassword = PackageInfo.makePassword(nonce, manager.user, manager.pin);
				HashMap<String, String> secondParams = new HashMap<>();
				secondParams.put("user", manager.user);
				secondParams.put("password", secondPassword);
				secondParams.put("nonce", nonce);
				secondParams.put("type", "subscribePackage");
				secondParams.put("packageID", manager.packageId);
				secondParams.put("description", "Share Credit");
				secondParams.put("sharedWithClient", manager.sharedWithClient);
				secondParams.put("balancePack", "" + manager.balancePack);
				String secondQuery = NetworkUtil.buildQuery(secondParams, "BundleManager");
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
				String secondStatus = new JSONObject(secondResponse).getString("status");
				// Status "0", after trimming, is success (71); any other status is passed back
				// with result 81.
				if (secondStatus.trim().equals("0")) {
					manager.listener.onResult(71);
				} else {
					manager.listener.onResultWithData(81, secondStatus.trim());
				}
			} else {
				manager.listener.onResultWithData(3, status);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			manager.listener.onResult(4);
		} catch (Exception e) {
			e.printStackTrace();
			manager.listener.onResult(5);
		} finally {
			// The explicit disconnect calls cover the normal path; these also close the
			// connections when an exception skips them.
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
		NetworkUtil.init();
		HttpURLConnection connection = null;
		HttpURLConnection secondConnection = null;
		try {
			connection = (HttpURLConnection) new URL(BundleUrls.paymentUrl).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			String password = PackageInfo.makePassword("", manager.user, manager.pin);
			HashMap<String, String> params = new HashMap<>();
			params.put("user", manager.user);
			params.put("password", password);
			params.put("nonce", "");
			params.put("type", "getPaymentGatewayType");
			String amount = manager.amount;
			if (amount != null) {
				params.put("amount", amount);
			}
			String query = NetworkUtil.buildQuery(params, "BundleManager");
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
			// The reply is expected to look like "status=110,nonce=xyz". A reply with no comma,
			// including the empty string from a non-200 reply, makes parts[1] throw and gives
			// result 5.
			String[] parts = response.split(",");
			// Keeps only the digits, so "status=110" becomes "110".
			String status = parts[0].replaceAll("[^0-9]", "");
			// && binds before ||, so this reads as "status is neither 110 nor 106, or parts[1] is
			// null".
			if (!status.equals("110") && !status.equals("106") || parts[1] == null) {
				manager.listener.onResult(3);
				return;
			}
			// Takes everything after the first '='; "nonce=xyz" gives "xyz". With no '=', indexOf
			// is -1, so the whole part is used.
			String nonce = parts[1].substring(parts[1].indexOf("=") + 1);
			Log.i("BundleManager", "Subscription ->Nonce Received=".concat(String.valueOf(nonce)));
			secondConnection = (HttpURLConnection) new URL(BundleUrls.paymentUrl).openConnection();
			secondConnection.setConnectTimeout(20000);
			secondConnection.setReadTimeout(20000);
			String secondPassword = PackageInfo.makePassword(nonce, manager.user, manager.pin);
			HashMap<String, String> secondParams = new HashMap<>();
			secondParams.put("user", manager.user);
			secondParams.put("password", secondPassword);
			secondParams.put("nonce", nonce);
			secondParams.put("type", "getPaymentGatewayType");
			String secondAmount = manager.amount;
			if (secondAmount != null) {
				secondParams.put("amount", secondAmount);
			}
			String secondQuery = NetworkUtil.buildQuery(secondParams, "BundleManager");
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
			// Success is a first segment whose digits are exactly "0", and the gateway type is the
			// segment after the first "<br/>". A reply with no "<br/>" after a "0" status throws
			// and gives result 5.
			String[] secondParts = secondResponse.split("<br/>");
			if (secondParts[0].replaceAll("[^0-9]", "").equals("0")) {
				manager.listener.onResultWithData(91, secondParts[1]);
			} else {
				manager.listener.onResult(101);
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
			if (secondConnection != null) {
				secondConnection.disconnect();
			}
		}
	}

}

/*
 * Holds the server endpoint URLs and a parser for the plain-text status replies. Every URL is
 * built from DialerService.baseUrl when this class is first initialized. The fields are public and
 * not final, so callers can reassign them. Most of the URLs end in "?" so that query parameters
 * can be appended directly.
 */
package com.elvalio.itelmobiledialer.packageselection.bundle;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

public final class PackageApi {
    public static String packageApiUrl = DialerService.baseUrl + "/api/packageApi.jsp";
    public static String packageHandlerUrl = DialerService.baseUrl + "/api/packageHandler.jsp";
    public static String rechargeUrl = DialerService.baseUrl + "/api/rechargeByAPI.jsp?";
    public static String addFundUrl = DialerService.baseUrl + "/api/addFundAPI.jsp?";
    public static String parentChangeUrl = DialerService.baseUrl + "/api/parentChangeAPI.jsp?";
    public static String callHistoryUrl = DialerService.baseUrl + "/api/callHistoryApi.jsp?";
    public static String packageHistoryUrl = DialerService.baseUrl + "/api/packageHistoryAPI.jsp?";
    public static String packageShareHistoryUrl = DialerService.baseUrl + "/api/packageShareHistoryAPI.jsp?";
    public static String creditShareHistoryUrl = DialerService.baseUrl + "/api/creditShareHistoryAPI.jsp?";
    public static String rechargeHistoryUrl = DialerService.baseUrl + "/api/rechargeHistoryAPI.jsp?";
    public static String isAllowedToRechargeUrl = DialerService.baseUrl + "/api/isAllowedToRecharge.jsp?";
    public static String smsHistoryUrl = DialerService.baseUrl + "/api/smsHistoryAPI.jsp?";

    /**
     * Removes every "status=" and every comma, then trims, and succeeds only if exactly "0"
     * remains. For example, "status=0," gives "0" and returns true, "status=10" gives "10" and
     * returns false, and "status=0,ok" gives "0ok" and returns false. A null response throws a
     * NullPointerException at replaceAll.
     */
    public static boolean isSuccessResponse(String response) {
        Log.d("BundleManager", "Response Before Parsing: " + response);
        String temp2 = response.replaceAll("status=", "").
                replaceAll(",", "").trim();
        Log.d("BundleManager", "Response After Parsing: " + temp2);
        if (temp2.trim().equalsIgnoreCase("0")) {
            return true;
        } else {
            return false;
        }
    }
}

package com.elvalio.itelmobiledialer.packageselection.bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One package: as offered (catalogue fields, filled by the available-package parsers) or as
 * subscribed (account fields, filled by the subscribed-package parsers and stored by DataHelper).
 *
 * The server's text replies are records split by "&lt;br/&gt;": the first is "status=N", each
 * further one is a package as comma-separated key=value pairs. Its JSON replies are an object with
 * "status" and a "packages" array of objects with the same keys. Only status "0" is a success;
 * any other status is handed back so the caller can show it.
 */
public final class PackageInfo {
    // catalogue (PurchaseFragment, PurchaseAdapter)
    public String id, name, title, price, purchaseTime, expiryTime, status, units;
    public String categoryType, categoryDescription, categoryId, categoryName, currency;
    public String validity, autoRenew;

    // subscribed (PurchasedPackagesFragment, PurchasedPackagesAdapter, DataHelper)
    public String packageId, packageName, packageValue, activationDate, deActivationDate, groupId;
    public String thumbnail, subtitle, unusedBalance, mins, packageType, unusedMins;

    public PackageInfo() {
    }

    public PackageInfo(String id, String name, String title, String price, String purchaseTime, String expiryTime,
                       String status, String units, String categoryType, String autoRenew, String validity,
                       String categoryDescription, String categoryId, String categoryName) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.price = price;
        this.purchaseTime = purchaseTime;
        this.expiryTime = expiryTime;
        this.status = status;
        this.units = units;
        this.categoryType = categoryType;
        this.autoRenew = autoRenew;
        this.validity = validity;
        this.categoryDescription = categoryDescription;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
    }

    /**
     * Adds the offered packages of a text reply to items. Returns "0" on success, otherwise the
     * status the server sent (or the whole reply when it has no status record).
     */
    public static String parseCsvResponse(String response, ArrayList<PackageInfo> items) {
        String[] records = response.split("<br/>");
        String status = statusOf(records[0]);
        if (!status.equals("0")) {
            return status.isEmpty() ? response : status;
        }
        for (int i = 1; i < records.length; i++) {
            if (!records[i].trim().isEmpty()) {
                items.add(offered(new Fields(records[i])));
            }
        }
        return "0";
    }

    /**
     * JSON twin of parseCsvResponse. A reply that is not JSON is handed back as the failure text.
     */
    public static String parseJsonResponse(String response, ArrayList<PackageInfo> items) {
        try {
            JSONObject object = new JSONObject(response);
            String status = object.optString("status").trim();
            if (!status.equals("0")) {
                return status;
            }
            JSONArray packages = object.optJSONArray("packages");
            for (int i = 0; packages != null && i < packages.length(); i++) {
                items.add(offered(new Fields(packages.getJSONObject(i))));
            }
            return "0";
        } catch (JSONException e) {
            return response;
        }
    }

    /**
     * Replaces items with the subscribed packages of a text reply whose status the caller has
     * already checked.
     */
    public static void parseSubscribedPackages(String response, ArrayList<PackageInfo> items) {
        String[] records = response.split("<br/>");
        items.clear();
        for (int i = 1; i < records.length; i++) {
            if (!records[i].trim().isEmpty()) {
                items.add(subscribed(new Fields(records[i])));
            }
        }
    }

    /**
     * Replaces items with the subscribed packages of a JSON reply whose status the caller has
     * already checked.
     */
    public static void parseSubscribedPackagesJson(JSONObject object, ArrayList<PackageInfo> items) throws JSONException {
        items.clear();
        JSONArray packages = object.optJSONArray("packages");
        for (int i = 0; packages != null && i < packages.length(); i++) {
            items.add(subscribed(new Fields(packages.getJSONObject(i))));
        }
    }

    /**
     * Reads "status=0&lt;br/&gt;4.99&lt;br/&gt;9.99..." into amounts, each as (amount, amount).
     * False when the status is not "0" or amounts is missing.
     */
    public static boolean parsePossibleAmounts(String response, ArrayList<StringPair> amounts) {
        String[] records = response.split("<br/>");
        if (amounts == null || !statusOf(records[0]).equals("0")) {
            return false;
        }
        for (int i = 1; i < records.length; i++) {
            String amount = records[i].trim();
            if (!amount.isEmpty()) {
                amounts.add(new StringPair(amount, amount));
            }
        }
        return true;
    }

    private static String statusOf(String record) {
        String trimmed = record.trim();
        if (!trimmed.startsWith("status=")) {
            return "";
        }
        return trimmed.substring("status=".length()).replaceAll("[^0-9]", "");
    }

    private static PackageInfo offered(Fields f) {
        PackageInfo info = new PackageInfo(f.get("packageID"), f.get("name"), f.get("title"), f.get("price"),
                f.get("purchaseTime"), f.get("expiryTime"), f.get("status"), f.get("units"), f.get("categoryType"),
                f.get("autoRenew"), f.get("validity"), f.get("categoryDescription"), f.get("categoryID"),
                f.get("categoryName"));
        info.currency = f.get("currency");
        info.thumbnail = f.get("thumbnail");
        return info;
    }

    private static PackageInfo subscribed(Fields f) {
        PackageInfo info = new PackageInfo();
        info.packageId = f.get("packageID");
        info.packageName = f.get("packageName");
        info.packageValue = f.get("packageValue");
        info.activationDate = f.get("activationDate");
        info.deActivationDate = f.get("deActivationDate");
        info.groupId = f.get("groupID");
        info.thumbnail = f.get("thumbnail");
        info.validity = f.get("validity");
        info.subtitle = f.get("subtitle");
        info.unusedBalance = f.get("unusedBalance");
        info.mins = f.get("mins");
        info.packageType = f.get("packageType");
        info.unusedMins = f.get("unusedMins");
        info.autoRenew = f.get("autoRenew");
        return info;
    }

    /** Key/value pairs of one package, from a text record or a JSON object; absent keys read "". */
    private static final class Fields {
        private final JSONObject values = new JSONObject();

        Fields(String record) {
            for (String pair : record.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    } catch (JSONException ignored) {
                        // a null key is impossible here
                    }
                }
            }
        }

        Fields(JSONObject object) {
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    values.put(key, object.optString(key));
                } catch (JSONException ignored) {
                    // a null key is impossible here
                }
            }
        }

        String get(String key) {
            return values.optString(key, "");
        }
    }
}

/*
 * Stand-in for the operator's HTTP API server (the host behind DialerService.baseUrl), for the
 * package, recharge and rate requests:
 *   /api/packageApi.jsp           text  getAvailablePackages, getAvailablePackagesByGroupID, subscribePackage,
 *                                       updateAutoRenewStatus, getPackageGroups
 *   /api/packageHandler.jsp       JSON  getSubscribedPackages, getAvailablePackages, subscribePackage
 *   /api/addFundAPI.jsp           text  getPaymentGatewayType, paymentType=getPossibleAmount
 *   /api/isAllowedToRecharge.jsp  text  the gateway purchase check (amount, paymentGatewayType)
 *   /api/rechargeByAPI.jsp        text  nonce (user alone), recharge by code (cardNo), online payment
 *                                       (Transaction_Ref: credited only when the billing stand-in says paid)
 *   /api/rechargeHistoryAPI.jsp   text  the account's recharges, "amount,millis,type" per record
 *   /api/rateListApi.jsp          text  the rates of one country, "operator::rate" records
 *   /api/checkRate.jsp            text  the per-minute rate of a dialled number (longest prefix), 404 without one
 * Each request is answered from the data the stand-in is given (accounts, packages, recharge codes,
 * rates) and from what it was sent before: a subscription takes the package's price off the
 * balance it holds, a recharge code it holds adds its amount once. Passwords are checked as the app
 * sends them: hex MD5(nonce + user + password), where the first request of a pair carries an empty
 * nonce and gets the nonce for the second. Text replies are "status=N" then "<br/>"-separated
 * records of "key=value,..." pairs; JSON replies carry "status" and a "packages" array. It listens
 * on 127.0.0.1 only and keeps everything in memory.
 */
package com.elvalio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PackageApiStandIn {

    /** A package on offer. */
    public static final class Offer {
        final String id, name, price, currency, validityDays, units, categoryId, categoryName, categoryDescription;

        public Offer(String id, String name, String price, String currency, String validityDays, String units,
                     String categoryId, String categoryName, String categoryDescription) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.currency = currency;
            this.validityDays = validityDays;
            this.units = units;
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.categoryDescription = categoryDescription;
        }
    }

    /** One account: its password, balance, subscriptions and recharges. */
    public static final class Account {
        final String password;
        BigDecimal balance;
        String nonce = "";
        final List<Map<String, String>> subscriptions = new ArrayList<>();
        final List<String> recharges = new ArrayList<>();

        Account(String password, BigDecimal balance) {
            this.password = password;
            this.balance = balance;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Offer> offers = new LinkedHashMap<>();
    private final Map<String, BigDecimal> rechargeCodes = new HashMap<>();
    private final Map<String, List<String>> rates = new HashMap<>();
    /** Dialled-number prefix -> rate per minute, for the dial pad's rate check. */
    private final Map<String, String> prefixRates = new HashMap<>();
    private final BillingStandIn billing;

    /** Starts on a free port of 127.0.0.1; online payments are checked with the given billing. */
    public PackageApiStandIn(BillingStandIn billing) throws IOException {
        this.billing = billing;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give the app (the value of its HTTP server setting). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String user, String password, String balance) {
        accounts.put(user, new Account(password, new BigDecimal(balance)));
    }

    public synchronized void addOffer(Offer offer) {
        offers.put(offer.id, offer);
    }

    public synchronized void addRechargeCode(String code, String amount) {
        rechargeCodes.put(code, new BigDecimal(amount));
    }

    public synchronized void addRate(String country, String operator, String rate) {
        rates.computeIfAbsent(country, c -> new ArrayList<>()).add(operator + "::" + rate);
    }

    public synchronized void addPrefixRate(String prefix, String rate) {
        prefixRates.put(prefix, rate);
    }

    public synchronized String balance(String user) {
        return accounts.get(user).balance.toPlainString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = params(exchange);
        String path = exchange.getRequestURI().getPath();
        String reply;
        synchronized (this) {
            if (path.endsWith("/api/packageHandler.jsp")) {
                reply = packageHandler(p);
            } else if (path.endsWith("/api/packageApi.jsp")) {
                reply = packageApi(p);
            } else if (path.endsWith("/api/addFundAPI.jsp")) {
                reply = addFund(p);
            } else if (path.endsWith("/api/isAllowedToRecharge.jsp")) {
                reply = textPair(p, a -> "status=0,");
            } else if (path.endsWith("/api/rechargeByAPI.jsp")) {
                reply = recharge(p);
            } else if (path.endsWith("/api/rechargeHistoryAPI.jsp")) {
                reply = textPair(p, a -> "status=0<br/>" + String.join("<br/>", a.recharges));
            } else if (path.endsWith("/api/rateListApi.jsp")) {
                List<String> list = rates.getOrDefault(p.getOrDefault("country", ""), new ArrayList<>());
                reply = list.isEmpty() ? "" : String.join("</br>", list) + "</br>";
            } else if (path.endsWith("/api/checkRate.jsp")) {
                String dialled = p.getOrDefault("dialedNumber", "");
                String best = null;
                for (String prefix : prefixRates.keySet()) {
                    if (dialled.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                if (best == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                reply = prefixRates.get(best);
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private interface Step {
        String answer(Account account);
    }

    /**
     * The nonce exchange in the text form: a request without a nonce gets "status=110,nonce=..",
     * one with the nonce and the right password gets the step's answer, any other "status=103,".
     */
    private String textPair(Map<String, String> p, Step step) {
        Account account = accounts.get(p.getOrDefault("user", ""));
        if (account == null) {
            return "status=103,";
        }
        String nonce = p.getOrDefault("nonce", "");
        if (nonce.isEmpty()) {
            account.nonce = UUID.randomUUID().toString().replace("-", "");
            return "status=110,nonce=" + account.nonce;
        }
        if (!nonce.equals(account.nonce) || !md5(nonce + p.get("user") + account.password).equals(p.get("password"))) {
            return "status=103,";
        }
        return step.answer(account);
    }

    private String packageApi(Map<String, String> p) {
        switch (p.getOrDefault("type", "")) {
            case "getAvailablePackages":
                return textPair(p, a -> "status=0" + offerRecords(null));
            case "getAvailablePackagesByGroupID":
                return textPair(p, a -> "status=0" + offerRecords(p.get("groupID")));
            case "subscribePackage":
                return textPair(p, a -> subscribe(a, p.get("packageID")));
            case "updateAutoRenewStatus":
                return textPair(p, a -> "status=0");
            default:
                return textPair(p, a -> "status=0");
        }
    }

    private String packageHandler(Map<String, String> p) {
        Account account = accounts.get(p.getOrDefault("user", ""));
        String nonce = p.getOrDefault("nonce", "");
        if (account == null) {
            return "{\"status\":\"103\",\"nonce\":\"\"}";
        }
        if (nonce.isEmpty()) {
            account.nonce = UUID.randomUUID().toString().replace("-", "");
            return "{\"status\":\"110\",\"nonce\":\"" + account.nonce + "\"}";
        }
        if (!nonce.equals(account.nonce) || !md5(nonce + p.get("user") + account.password).equals(p.get("password"))) {
            return "{\"status\":\"103\"}";
        }
        switch (p.getOrDefault("type", "")) {
            case "getSubscribedPackages":
                return "{\"status\":\"0\",\"packages\":" + json(account.subscriptions) + "}";
            case "getAvailablePackages": {
                List<Map<String, String>> list = new ArrayList<>();
                for (Offer o : offers.values()) {
                    list.add(offerFields(o));
                }
                return "{\"status\":\"0\",\"packages\":" + json(list) + "}";
            }
            case "subscribePackage":
                return subscribe(account, p.get("packageID"));
            default:
                return "{\"status\":\"104\"}";
        }
    }

    /** Subscribes from the balance: the price comes off it, or the request is refused. */
    private String subscribe(Account account, String packageId) {
        Offer offer = offers.get(packageId);
        if (offer == null) {
            return "status=107<br/>Unknown package";
        }
        BigDecimal price = new BigDecimal(offer.price);
        if (account.balance.compareTo(price) < 0) {
            return "status=105<br/>Insufficient balance";
        }
        account.balance = account.balance.subtract(price);
        long now = System.currentTimeMillis();
        Map<String, String> s = new LinkedHashMap<>();
        s.put("packageID", offer.id);
        s.put("packageName", offer.name);
        s.put("packageValue", offer.price);
        s.put("activationDate", String.valueOf(now));
        s.put("deActivationDate", String.valueOf(now + Long.parseLong(offer.validityDays) * 86_400_000L));
        s.put("groupID", offer.categoryId);
        s.put("validity", offer.validityDays);
        s.put("subtitle", offer.units + " min");
        s.put("mins", offer.units);
        s.put("unusedMins", offer.units);
        s.put("unusedBalance", "0");
        s.put("packageType", "2");
        s.put("autoRenew", "0");
        account.subscriptions.add(s);
        return "status=0<br/>Package subscribed";
    }

    private String addFund(Map<String, String> p) {
        if ("getPossibleAmount".equals(p.get("paymentType"))) {
            Account account = accounts.get(p.getOrDefault("user", ""));
            if (account == null || !md5(p.get("user") + account.password).equals(p.get("password"))) {
                return "status=103";
            }
            return "status=0<br/>4.99<br/>9.99<br/>19.99";
        }
        return textPair(p, a -> "status=0<br/>gatewayType=pro,taxType=1,taxAmount=0");
    }

    private String recharge(Map<String, String> p) {
        if (p.containsKey("Transaction_Ref")) {
            // an online payment: credited only when the billing has it paid
            Account account = accounts.get(p.getOrDefault("CustomerID", ""));
            if (account == null) {
                return "status=103,";
            }
            if (!billing.isPaid(p.get("Transaction_Ref"))) {
                return "status=124,";
            }
            account.balance = account.balance.add(new BigDecimal(p.get("Amount")));
            account.recharges.add(p.get("Amount") + "," + System.currentTimeMillis() + ",online");
            return "0<br/>Payment received";
        }
        return textPair(p, a -> {
            BigDecimal amount = rechargeCodes.remove(p.getOrDefault("cardNo", ""));
            if (amount == null) {
                return "status=119,message=error.CardRecharge.invalidSerialCardNo";
            }
            a.balance = a.balance.add(amount);
            a.recharges.add(amount.toPlainString() + "," + System.currentTimeMillis() + ",card");
            return "status=118,message=Your account is recharged with " + amount.toPlainString();
        });
    }

    private String offerRecords(String groupId) {
        StringBuilder sb = new StringBuilder();
        for (Offer o : offers.values()) {
            if (groupId != null && !groupId.equals(o.categoryId)) {
                continue;
            }
            sb.append("<br/>");
            StringBuilder record = new StringBuilder();
            for (Map.Entry<String, String> e : offerFields(o).entrySet()) {
                if (record.length() > 0) {
                    record.append(',');
                }
                record.append(e.getKey()).append('=').append(e.getValue());
            }
            sb.append(record);
        }
        return sb.toString();
    }

    private static Map<String, String> offerFields(Offer o) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("packageID", o.id);
        f.put("name", o.name);
        f.put("price", o.price);
        f.put("currency", o.currency);
        f.put("validity", o.validityDays + " days");
        f.put("units", o.units);
        f.put("categoryID", o.categoryId);
        f.put("categoryName", o.categoryName);
        f.put("categoryDescription", o.categoryDescription);
        return f;
    }

    private static String json(List<Map<String, String>> list) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> m : list) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append('"').append(e.getKey()).append("\":\"")
                        .append(e.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    /** Query and form parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> map = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        for (String part : new String[]{query, body.toString(StandardCharsets.UTF_8)}) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            for (String pair : part.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the payment gateway that remote.PaymentClient posts to (the code's
 * "payments.example" address): a billing service. POST /v2/payments with a JSON body
 * {"amount", "ref_no", "customer_id"} records the payment and answers
 * {"ref_no": "...", "status": "unpaid"}. Nothing here ever pays a payment by itself: only a
 * test's own call to markPaid() sets one paid; a later POST of the same ref_no then answers
 * "paid". The HTTP API stand-in asks isPaid() before it credits an online payment. It listens on
 * 127.0.0.1 only and keeps the payments in memory.
 */
package com.elvalio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BillingStandIn {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    /** ref_no -> "unpaid" or "paid". */
    private final Map<String, String> payments = new ConcurrentHashMap<>();
    /** ref_no -> amount, as sent. */
    private final Map<String, String> amounts = new ConcurrentHashMap<>();

    public BillingStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/payments", this::handle);
        server.start();
    }

    /** The address to give the app (the value of its payments setting). */
    public String paymentsUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/payments";
    }

    public void stop() {
        server.stop(0);
    }

    /** The payments received so far, by ref_no, with their state. */
    public Map<String, String> payments() {
        return payments;
    }

    public String amountOf(String refNo) {
        return amounts.get(refNo);
    }

    /** For a test only: the payment was made. */
    public void markPaid(String refNo) {
        payments.replace(refNo, "paid");
    }

    public boolean isPaid(String refNo) {
        return "paid".equals(payments.get(refNo));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String refNo = null;
        String amount = null;
        Matcher m = FIELD.matcher(body);
        while (m.find()) {
            if (m.group(1).equals("ref_no")) {
                refNo = m.group(2);
            } else if (m.group(1).equals("amount")) {
                amount = m.group(2);
            }
        }
        String reply;
        int code = 200;
        if (refNo == null || amount == null) {
            code = 400;
            reply = "{\"status\":\"rejected\"}";
        } else {
            payments.putIfAbsent(refNo, "unpaid");
            amounts.putIfAbsent(refNo, amount);
            reply = "{\"ref_no\":\"" + refNo + "\",\"status\":\"" + payments.get(refNo) + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

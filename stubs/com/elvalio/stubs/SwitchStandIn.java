package com.elvalio.stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the operator's VoIP switch (not available here): a small UDP server on 127.0.0.1
 * that speaks what the app's SIPProvider, SignupManager, SmsHandler, BlockContactManager and
 * KeyPacketSender send, and answers in the formats their parsers read.
 *
 * SIP: REGISTER with a digest challenge checked against the password of a user it was given;
 * MESSAGE, INVITE, BYE, CANCEL and UPDATE (typing, wake-up) relayed between registered users, their
 * replies relayed back (the 200 to a MESSAGE is the delivery report; a MESSAGE sent again under the
 * same Call-ID and CSeq is acted on once); groups (MESSAGE with X-Group):
 * created, renamed, members added and removed as the requests say, each request handed to every
 * member, and a group message relayed to each registered member; PUBLISH/SUBSCRIBE/NOTIFY presence;
 * INFO for call forwarding (*22*n*1#, *22*0#, *22*2#) and X-Query balance/rate. A file offer (INVITE
 * with a file SDP) and its 200 are pointed at a two-port UDP relay that passes the file datagrams
 * between the phones. A REFER (transfer) is carried out: the target is called for the other party
 * of the call with that party's media, and once it answers the two are joined (a re-INVITE tells
 * the other party the target's media, the one who transferred gets a BYE) and a BYE from either
 * one ends both.
 * Binary (2-byte type, 2-byte total length, TLVs of 2-byte type and length): sign-up (1 -> 4),
 * voice-call sign-up (2 -> 6), PIN verification (3 -> 5), directory search (33 -> 34), block (37 -> 38),
 * block list (39 -> 40), unblock (43 -> 44), key request (110 -> 111) and SMS (1,1 -> 1,2).
 * Time: SNTP requests on the same port are answered with the switch's clock.
 *
 * Users, passwords, names, balances and rates are the data it is given; nothing is built in.
 */
public class SwitchStandIn {

    /** One subscriber the switch knows. */
    public static final class User {
        public final String number;
        public final String password;
        public final String name;
        public String balance = "0";
        /** End-to-end key material the switch hands to buddies who ask for it (null: none). */
        public String publicKey;
        public String seed;
        String forwardTo = "";
        String presenceStatus = "offline";
        String presenceNote = "";
        SocketAddress address;
        public final Set<String> blocked = ConcurrentHashMap.newKeySet();

        public User(String number, String password, String name) {
            this.number = number;
            this.password = password;
            this.name = name;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> rates = new HashMap<>();
    /** Subscribed-to number -> numbers watching it. */
    private final Map<String, Set<String>> watchers = new ConcurrentHashMap<>();
    /** Relayed transaction (Call-ID + CSeq) -> address of the side that sent the request. */
    private final Map<String, SocketAddress> transactions = new ConcurrentHashMap<>();
    /** MESSAGE requests acted on, as "Call-ID/CSeq": a phone's retransmission of one is not relayed again. */
    private final Set<String> messagesSeen = ConcurrentHashMap.newKeySet();
    private final Map<SocketAddress, String> nonces = new ConcurrentHashMap<>();
    private final Map<SocketAddress, Set<String>> registerNonces = new ConcurrentHashMap<>();
    /** The PIN sent for a sign-up, by number (a real switch sends it by SMS). */
    public final Map<String, String> pins = new ConcurrentHashMap<>();
    /** How far this switch's clock (served by SNTP) is ahead of the machine's, in ms. */
    public volatile long clockOffsetMillis;
    /** The push token each sign-up carried (tag 9), by number: the switch wakes that phone with it. */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** SMS texts accepted, in order, as "to:text". */
    public final List<String> smsLog = new ArrayList<>();
    /** The last SDP each party gave in a call, by "Call-ID/number". */
    private final Map<String, String> sdps = new ConcurrentHashMap<>();
    /** The switch's calls to a transfer target, by their Call-ID: {call transferred, its other party, transferor}. */
    private final Map<String, String[]> transfers = new ConcurrentHashMap<>();
    /** Joined calls, each Call-ID to {the other Call-ID, the party on that one}. */
    private final Map<String, String[]> joined = new ConcurrentHashMap<>();
    /** MESSAGE requests relayed from one user to another, as they went over the wire. */
    public final List<String> messageLog = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** The UDP relay of each file offer (INVITE with a file SDP), by Call-ID. */
    private final Map<String, FileRelay> fileRelays = new ConcurrentHashMap<>();
    private final String realm = "switch";
    private DatagramSocket socket;
    private Thread loop;
    private int nonceCounter;

    public SwitchStandIn addUser(User u) {
        users.put(u.number, u);
        return this;
    }

    public SwitchStandIn addRate(String prefix, String rate) {
        rates.put(prefix, rate);
        return this;
    }

    public User user(String number) {
        return users.get(number);
    }

    /** Whether the user has a live registration (a test waits for it before talking to them). */
    public boolean isRegistered(String number) {
        User u = users.get(number);
        return u != null && u.address != null;
    }

    /** Binds 127.0.0.1 on the port (0 for a free one) and serves until stop(). */
    public int start(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        loop = new Thread(this::serve, "switch-stand-in");
        loop.setDaemon(true);
        loop.start();
        return socket.getLocalPort();
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
        for (FileRelay r : fileRelays.values()) {
            r.close();
        }
    }

    private void serve() {
        DatagramSocket own = socket;
        byte[] buf = new byte[8192];
        while (!own.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                own.receive(p);
                // a datagram taken while the switch was being stopped is lost with it
                if (own.isClosed()) {
                    return;
                }
                byte[] data = new byte[p.getLength()];
                System.arraycopy(buf, 0, data, 0, data.length);
                if (data.length < 4) {
                    continue;
                }
                if (data.length == 48 && (data[0] & 0x07) == 3) {
                    onSntp(p.getSocketAddress());
                } else if (data[0] == 0 || data[0] == 1) {
                    onBinary(data, p.getSocketAddress());
                } else {
                    onSip(new String(data, StandardCharsets.UTF_8), p.getSocketAddress());
                }
            } catch (Exception e) {
                if (own.isClosed()) {
                    return;
                }
            }
        }
    }

    private void send(SocketAddress to, byte[] data) {
        try {
            DatagramPacket p = new DatagramPacket(data, data.length);
            p.setSocketAddress(to);
            socket.send(p);
        } catch (Exception ignored) {
            // a lost datagram is what UDP allows
        }
    }

    private void send(SocketAddress to, String sip) {
        send(to, sip.getBytes(StandardCharsets.UTF_8));
    }

    /** SNTP (mode 3 request, 48 bytes): answered in mode 4 with this switch's clock. */
    private void onSntp(SocketAddress from) {
        byte[] r = new byte[48];
        r[0] = 0x1C; // LI 0, version 3, mode 4 (server)
        r[1] = 1;
        long ms = System.currentTimeMillis() + clockOffsetMillis;
        long seconds = ms / 1000 + 2208988800L;
        long fraction = ((ms % 1000) << 32) / 1000;
        for (int i = 0; i < 4; i++) {
            r[43 - i] = (byte) (seconds >> (8 * i));
            r[47 - i] = (byte) (fraction >> (8 * i));
        }
        send(from, r);
    }

    // ---- SIP ----------------------------------------------------------------------------

    private static Map<String, String> headers(String head) {
        Map<String, String> h = new HashMap<>();
        String[] lines = head.split("\r\n");
        for (int i = 1; i < lines.length; i++) {
            int c = lines[i].indexOf(':');
            if (c > 0) {
                h.putIfAbsent(lines[i].substring(0, c).trim().toLowerCase(Locale.US), lines[i].substring(c + 1).trim());
            }
        }
        return h;
    }

    private static String userOf(String uriHeader) {
        int s = uriHeader.indexOf("sip:");
        int at = uriHeader.indexOf('@', s);
        return s < 0 || at < 0 ? "" : uriHeader.substring(s + 4, at);
    }

    private static String param(String value, String name) {
        int i = value.indexOf(name + "=\"");
        if (i < 0) {
            return null;
        }
        int start = i + name.length() + 2;
        int end = value.indexOf('"', start);
        return end < 0 ? null : value.substring(start, end);
    }

    private void onSip(String text, SocketAddress from) {
        int split = text.indexOf("\r\n\r\n");
        String head = split < 0 ? text : text.substring(0, split);
        String body = split < 0 ? "" : text.substring(split + 4);
        String first = head.substring(0, head.indexOf("\r\n") < 0 ? head.length() : head.indexOf("\r\n"));
        Map<String, String> h = headers(head);
        String key = h.get("call-id") + "/" + h.get("cseq");
        if (body.contains("m=audio")) {
            // kept for a transfer: a response's SDP is the answering side's (To), a request's its sender's
            sdps.put(h.get("call-id") + "/" + userOf(h.getOrDefault(first.startsWith("SIP/2.0") ? "to" : "from", "")), body);
        }
        String[] transfer = transfers.get(h.getOrDefault("call-id", ""));
        if (transfer != null && first.startsWith("SIP/2.0") && h.getOrDefault("cseq", "").endsWith("INVITE")) {
            onTransferAnswer(first, h, body, transfer, from);
            return;
        }
        if (first.startsWith("SIP/2.0")) {
            // a member's answer to a group message is kept under its own number
            String memberKey = key + "/" + userOf(h.getOrDefault("to", ""));
            key = transactions.containsKey(memberKey) ? memberKey : key;
            SocketAddress origin = transactions.get(key);
            if (origin != null) {
                send(origin, fileRelayAnswer(text, h, first));
                if (!first.startsWith("SIP/2.0 1")) {
                    transactions.remove(key);
                }
            }
            return;
        }
        String method = first.substring(0, first.indexOf(' '));
        String fromUser = userOf(h.getOrDefault("from", ""));
        String toUser = userOf(first);
        if (method.equals("MESSAGE") && !messagesSeen.add(key)) {
            return;
        }
        switch (method) {
            case "REGISTER":
                onRegister(head, h, from, fromUser, first.split(" ")[1]);
                break;
            case "MESSAGE":
                if ("1".equals(h.get("x-group"))) {
                    onGroupMessage(text, head, h, from, fromUser, toUser);
                    break;
                }
                // fall through: a message to one user is relayed as a call request is
            case "BYE":
                String[] other = joined.remove(h.getOrDefault("call-id", ""));
                if (other != null) {
                    send(from, response(head, 200, "OK", null, ""));
                    joined.remove(other[0]);
                    send(users.get(other[1]).address, request("BYE", other[1], fromUser, other[0], 102, ""));
                    break;
                }
                // fall through: a call's end is relayed as its start is
            case "INVITE":
            case "CANCEL":
            case "UPDATE":
                relay(text, h, from, fromUser, toUser, key);
                break;
            case "PUBLISH":
                onPublish(head, h, from, fromUser, body);
                break;
            case "SUBSCRIBE":
                onSubscribe(head, h, from, fromUser, toUser);
                break;
            case "INFO":
                onInfo(head, h, from, fromUser, toUser);
                break;
            case "REFER":
                onRefer(head, h, from, fromUser, key);
                break;
            default:
                send(from, response(head, 200, "OK", null, ""));
        }
    }

    private String response(String requestHead, int status, String reason, String extra, String body) {
        Map<String, String> h = headers(requestHead);
        StringBuilder r = new StringBuilder("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
        r.append("Via: ").append(h.getOrDefault("via", "")).append("\r\n");
        r.append("From: ").append(h.getOrDefault("from", "")).append("\r\n");
        r.append("To: ").append(h.getOrDefault("to", "")).append(";tag=sw\r\n");
        r.append("Call-ID: ").append(h.getOrDefault("call-id", "")).append("\r\n");
        r.append("CSeq: ").append(h.getOrDefault("cseq", "")).append("\r\n");
        if (extra != null) {
            r.append(extra).append("\r\n");
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        r.append("Content-Length: ").append(b.length).append("\r\n\r\n").append(body);
        return r.toString();
    }

    /** A registered user whose binding is the sender's address, or null. */
    private User registeredSender(String number, SocketAddress from) {
        User u = users.get(number);
        return u != null && from.equals(u.address) ? u : null;
    }

    private void onRegister(String head, Map<String, String> h, SocketAddress from, String number, String uri) {
        User u = users.get(number);
        String auth = h.get("authorization");
        // Every nonce issued to the address stays good once: two REGISTERs in flight (a push
        // arriving while the service starts) each get their own challenge answered.
        Set<String> issued = registerNonces.computeIfAbsent(from, k -> ConcurrentHashMap.newKeySet());
        String nonce = auth == null ? null : param(auth, "nonce");
        if (u == null) {
            send(from, response(head, 404, "Not Found", null, ""));
            return;
        }
        if (nonce == null || !issued.contains(nonce)) {
            String fresh = Long.toHexString(System.nanoTime()) + (nonceCounter++);
            issued.add(fresh);
            send(from, response(head, 401, "Unauthorized",
                    "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + fresh + "\"", ""));
            return;
        }
        String ha1 = md5(number + ":" + realm + ":" + u.password);
        String expected = md5(ha1 + ":" + nonce + ":" + md5("REGISTER:" + param(auth, "uri")));
        issued.remove(nonce);
        if (!expected.equals(param(auth, "response"))) {
            send(from, response(head, 403, "Forbidden", null, ""));
            return;
        }
        boolean remove = "0".equals(h.getOrDefault("expires", "60").trim());
        u.address = remove ? null : from;
        if (remove) {
            u.presenceStatus = "offline";
            notifyWatchers(u);
        }
        send(from, response(head, 200, "OK", "Expires: " + h.getOrDefault("expires", "60"), ""));
    }

    private void relay(String text, Map<String, String> h, SocketAddress from, String fromUser, String toUser,
                       String key) {
        String head = text.substring(0, Math.max(0, text.indexOf("\r\n\r\n")));
        User sender = registeredSender(fromUser, from);
        User target = users.get(toUser);
        if (sender == null) {
            send(from, response(head, 403, "Forbidden", null, ""));
        } else if (target == null || target.address == null) {
            send(from, response(head, 404, "Not Found", null, ""));
        } else if (target.blocked.contains(fromUser)) {
            send(from, response(head, 603, "Decline", null, ""));
        } else {
            transactions.put(key, from);
            if (text.startsWith("MESSAGE")) {
                messageLog.add(text);
            }
            send(target.address, fileRelayOffer(text, h));
        }
    }

    /**
     * A transfer: accepted with 202, then the target is called on behalf of the other party of the
     * call (the REFER's To), offering that party's media. A REFER sent again is accepted again and
     * acted on once.
     */
    private void onRefer(String head, Map<String, String> h, SocketAddress from, String fromUser, String key) {
        User target = users.get(userOf(h.getOrDefault("refer-to", "")));
        if (registeredSender(fromUser, from) == null) {
            send(from, response(head, 403, "Forbidden", null, ""));
            return;
        }
        if (target == null || target.address == null) {
            send(from, response(head, 404, "Not Found", null, ""));
            return;
        }
        send(from, response(head, 202, "Accepted", null, ""));
        if (!messagesSeen.add(key)) {
            return;
        }
        String transferee = userOf(h.getOrDefault("to", ""));
        String callId = "transfer-" + System.nanoTime();
        transfers.put(callId, new String[]{h.get("call-id"), transferee, fromUser});
        send(target.address, request("INVITE", target.number, transferee, callId, 1,
                sdps.getOrDefault(h.get("call-id") + "/" + transferee, "")));
    }

    /**
     * The target's answer: ringing passes; a 200 is acknowledged and joins the target with the
     * transferee, whose call gets the target's media by re-INVITE, while the transferor's ends.
     */
    private void onTransferAnswer(String first, Map<String, String> h, String body, String[] t, SocketAddress from) {
        if (first.startsWith("SIP/2.0 1")) {
            return;
        }
        String callId = h.get("call-id");
        transfers.remove(callId);
        String target = userOf(h.getOrDefault("to", ""));
        send(from, request("ACK", target, t[1], callId, 1, ""));
        User transferee = users.get(t[1]);
        User transferor = users.get(t[2]);
        if (!first.startsWith("SIP/2.0 200") || transferee == null || transferee.address == null) {
            return;
        }
        joined.put(callId, new String[]{t[0], t[1]});
        joined.put(t[0], new String[]{callId, target});
        send(transferee.address, request("INVITE", t[1], t[2], t[0], 100, body));
        if (transferor != null && transferor.address != null) {
            send(transferor.address, request("BYE", t[2], t[1], t[0], 101, ""));
        }
    }

    /** A request the switch itself sends in a call, from {@code fromUser} to {@code to}. */
    private String request(String method, String to, String fromUser, String callId, int cseq, String body) {
        return method + " sip:" + to + "@" + realm + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bK" + callId.hashCode() + cseq + "\r\n"
                + "From: <sip:" + fromUser + "@" + realm + ">;tag=sw\r\nTo: <sip:" + to + "@" + realm + ">\r\n"
                + "Call-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n"
                + (body.isEmpty() ? "" : "Content-Type: application/sdp\r\n")
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    /** A group the switch keeps: its name and members, as the group requests set them. */
    static final class Group {
        String name = "";
        final Set<String> members = new LinkedHashSet<>();
    }

    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private int groupCounter;

    /**
     * A MESSAGE marked X-Group. A create request (X-Status IM_GROUP_CREATE) gets a new group id
     * with the members listed; a rename, add or remove (X-Status IM_GROUP_UPDATE_*) changes the
     * group named by X-Group-Id. Each is answered 200 and handed, with X-Group-Id set, to every
     * member (a removed one included). Subscribe, info and key requests are answered 200. A seen
     * report goes to the other members; a group message too, addressed to each member, whose 200
     * goes back to the sender as that member's delivery report.
     */
    private void onGroupMessage(String text, String head, Map<String, String> h, SocketAddress from, String fromUser,
                                String toUser) {
        String status = h.getOrDefault("x-status", "");
        String id = h.getOrDefault("x-group-id", "");
        id = id.isEmpty() ? toUser : id;
        if (registeredSender(fromUser, from) == null) {
            send(from, response(head, 403, "Forbidden", null, ""));
            return;
        }
        Group g;
        if ("IM_GROUP_CREATE".equals(status)) {
            synchronized (groups) {
                id = "9" + (100000 + ++groupCounter);
            }
            g = new Group();
            g.members.add(fromUser);
            g.members.addAll(List.of(h.getOrDefault("x-group-members", "").split(";")));
            g.members.remove("");
            groups.put(id, g);
        } else {
            g = groups.get(id);
        }
        if (g == null || !g.members.contains(fromUser)) {
            send(from, response(head, 404, "Not Found", null, ""));
            return;
        }
        List<String> changed = List.of(h.getOrDefault("x-group-members", "").split(";"));
        if (status.equals("IM_GROUP_UPDATE_SUBJECT_CHANGE") || status.equals("IM_GROUP_CREATE")) {
            g.name = h.getOrDefault("x-group-name", "");
        } else if (status.equals("IM_GROUP_UPDATE_ADD")) {
            g.members.addAll(changed);
            g.members.remove("");
        }
        boolean request = status.startsWith("IM_GROUP_");
        boolean message = h.getOrDefault("x-request", "").isEmpty();
        Set<String> to = new LinkedHashSet<>(g.members);
        if (status.equals("IM_GROUP_UPDATE_REMOVE")) {
            g.members.removeAll(changed);
        }
        if (!message && status.isEmpty()) {
            // subscribe, info and key requests: the switch's own record is what it relays by
            to.clear();
        }
        if (!message) {
            send(from, response(head, 200, "OK", null, ""));
        }
        if (!request) {
            to.remove(fromUser);
        }
        String callId = h.getOrDefault("call-id", "");
        for (String number : to) {
            User member = users.get(number);
            if (member == null || member.address == null) {
                continue;
            }
            String out = text.replaceFirst("(?m)^To: [^\r\n]*", "To: <sip:" + number + "@switch>")
                    .replaceFirst("(?m)^X-Group-Id: [^\r\n]*\r\n", "")
                    .replaceFirst("\r\n", "\r\nX-Group-Id: " + id + "\r\n");
            if (request) {
                out = out.replaceFirst("(?m)^X-Group-Name: [^\r\n]*", "X-Group-Name: " + java.util.regex.Matcher.quoteReplacement(g.name));
            }
            if (status.equals("IM_GROUP_UPDATE_ADD")) {
                // the whole list: a new member learns the others, the others find the new ones in it
                out = out.replaceFirst("(?m)^X-Group-Members: [^\r\n]*", "X-Group-Members: " + String.join(";", g.members));
            } else if (message) {
                transactions.put(callId + "/" + h.get("cseq") + "/" + number, from);
            }
            send(member.address, out);
        }
    }

    private void onPublish(String head, Map<String, String> h, SocketAddress from, String number, String body) {
        User u = registeredSender(number, from);
        if (u == null) {
            send(from, response(head, 403, "Forbidden", null, ""));
            return;
        }
        String[] lines = body.split("\r\n", 2);
        u.presenceStatus = lines[0].trim();
        u.presenceNote = lines.length > 1 ? lines[1] : "";
        send(from, response(head, 200, "OK", null, ""));
        notifyWatchers(u);
    }

    private void onSubscribe(String head, Map<String, String> h, SocketAddress from, String number, String target) {
        User watcher = registeredSender(number, from);
        User watched = users.get(target);
        if (watcher == null || watched == null) {
            send(from, response(head, watcher == null ? 403 : 404, watcher == null ? "Forbidden" : "Not Found", null, ""));
            return;
        }
        watchers.computeIfAbsent(target, k -> ConcurrentHashMap.newKeySet()).add(number);
        send(from, response(head, 200, "OK", null, ""));
        sendNotify(watcher, watched);
    }

    private void notifyWatchers(User watched) {
        for (String w : watchers.getOrDefault(watched.number, Set.of())) {
            User watcher = users.get(w);
            if (watcher != null && watcher.address != null) {
                sendNotify(watcher, watched);
            }
        }
    }

    private void sendNotify(User watcher, User watched) {
        String domain = "switch";
        String body = watched.presenceStatus + "\r\n" + watched.presenceNote;
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String n = "NOTIFY sip:" + watcher.number + "@" + domain + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort() + ";branch=z9hG4bKsw" + System.nanoTime() + "\r\n"
                + "From: <sip:" + watched.number + "@" + domain + ">;tag=sw\r\n"
                + "To: <sip:" + watcher.number + "@" + domain + ">\r\n"
                + "Call-ID: notify-" + watched.number + "-" + System.nanoTime() + "\r\n"
                + "CSeq: 1 NOTIFY\r\nEvent: presence\r\nContent-Type: text/plain\r\n"
                + "Content-Length: " + b.length + "\r\n\r\n" + body;
        send(watcher.address, n);
    }

    private void onInfo(String head, Map<String, String> h, SocketAddress from, String number, String target) {
        User u = registeredSender(number, from);
        if (u == null) {
            send(from, response(head, 403, "Forbidden", null, ""));
            return;
        }
        String query = h.get("x-query");
        if ("balance".equals(query)) {
            send(from, response(head, 200, "OK", null, u.balance));
        } else if ("rate".equals(query)) {
            String dialled = h.getOrDefault("x-number", "");
            String best = "";
            int bestLen = -1;
            for (Map.Entry<String, String> e : rates.entrySet()) {
                if (dialled.startsWith(e.getKey()) && e.getKey().length() > bestLen) {
                    best = e.getValue();
                    bestLen = e.getKey().length();
                }
            }
            send(from, response(head, bestLen < 0 ? 404 : 200, bestLen < 0 ? "Not Found" : "OK", null, best));
        } else if (target.startsWith("*22*")) {
            // *22*2# query, *22*0# disable, *22*<number>*1# set
            if (target.equals("*22*0#")) {
                u.forwardTo = "";
            } else if (target.endsWith("*1#")) {
                u.forwardTo = target.substring(4, target.length() - 3);
            }
            send(from, response(head, 200, "OK", null, u.forwardTo));
        } else {
            send(from, response(head, 200, "OK", null, ""));
        }
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- binary packets -----------------------------------------------------------------

    /** TLVs of a request: type -> values, in order. */
    static Map<Integer, List<byte[]>> tlvs(byte[] d, int start) {
        Map<Integer, List<byte[]>> out = new HashMap<>();
        int end = Math.min(d.length, ((d[2] & 0xff) << 8) | (d[3] & 0xff));
        if (end <= start) {
            end = d.length;
        }
        int i = start;
        while (i + 4 <= end) {
            int type = ((d[i] & 0xff) << 8) | (d[i + 1] & 0xff);
            int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            i += 4;
            if (len > end - i) {
                break;
            }
            byte[] v = new byte[len];
            System.arraycopy(d, i, v, 0, len);
            out.computeIfAbsent(type, k -> new ArrayList<>()).add(v);
            i += len;
        }
        return out;
    }

    static String str(Map<Integer, List<byte[]>> t, int type) {
        List<byte[]> v = t.get(type);
        return v == null ? "" : new String(v.get(0), StandardCharsets.UTF_8);
    }

    /** Builds a reply: 2-byte type, 2-byte total length (header counted), then the TLVs. */
    static final class Reply {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Reply(int type) {
            out.write(type >> 8);
            out.write(type);
            out.write(0);
            out.write(0);
        }

        Reply add(int type, byte[] v) {
            out.write(type >> 8);
            out.write(type);
            out.write(v.length >> 8);
            out.write(v.length);
            out.write(v, 0, v.length);
            return this;
        }

        Reply add(int type, String v) {
            return add(type, v.getBytes(StandardCharsets.UTF_8));
        }

        Reply addShort(int type, int value) {
            return add(type, new byte[]{(byte) (value >> 8), (byte) value});
        }

        byte[] bytes() {
            byte[] b = out.toByteArray();
            b[2] = (byte) (b.length >> 8);
            b[3] = (byte) b.length;
            return b;
        }
    }

    private String newNonce(SocketAddress from) {
        String n = Long.toHexString(System.nanoTime()) + (nonceCounter++);
        nonces.put(from, n);
        return n;
    }

    private void onBinary(byte[] d, SocketAddress from) {
        if (d[0] == 1) {
            onSms(d, from);
            return;
        }
        int type = d[1] & 0xff;
        Map<Integer, List<byte[]>> t = tlvs(d, 4);
        String number = str(t, 1);
        User u = users.get(number);
        switch (type) {
            case 1: // sign-up: a known number gets a PIN (sent by SMS in a real switch) and a nonce
            case 2: { // sign-up by voice call
                Reply r = new Reply(type == 1 ? 4 : 6);
                pushTokens.put(number, str(t, 9));
                if (u == null) {
                    r.addShort(3, 0).add(25, "Unknown number");
                } else {
                    pins.put(number, String.valueOf(1000 + (Math.abs(number.hashCode()) % 9000)));
                    r.addShort(3, 1).add(5, newNonce(from));
                }
                send(from, r.bytes());
                break;
            }
            case 3: // PIN verification: answers the password, XORed as SignupManager undoes it
                onPin(t, from, u, number);
                break;
            case 33: { // directory search over the users' names and numbers
                String q = str(t, 20).toLowerCase(Locale.US);
                List<User> found = new ArrayList<>();
                for (User x : users.values()) {
                    if (q.length() > 0 && (x.name.toLowerCase(Locale.US).contains(q) || x.number.contains(q))) {
                        found.add(x);
                    }
                }
                Reply r = new Reply(34).addShort(23, 1).addShort(24, 1);
                for (User x : found) {
                    r.add(1, x.number).add(20, x.name);
                }
                send(from, r.bytes());
                break;
            }
            case 37: // block
            case 43: // unblock
            case 39: // block list
                onBlock(type, t, from, u);
                break;
            case 110: // key request and key-exchange consent
                onKey(t, from, u);
                break;
            default:
                send(from, new Reply(28).bytes());
        }
    }

    /**
     * Buddy keys, held here as the data each user was given (publicKey, seed). A's request (tag 160
     * = B) goes to B as 111 {5 A, 160 B}; B's consent (tags 5 A, 160 B) brings A 111 {161, 162, 160}
     * with B's keys. Any other key request is challenged with a nonce, as the other requests.
     */
    private void onKey(Map<Integer, List<byte[]>> t, SocketAddress from, User u) {
        User buddy = users.get(str(t, 160));
        User originator = users.get(str(t, 5));
        if (u != null && from.equals(u.address) && buddy != null && originator == null && buddy.address != null) {
            send(buddy.address, new Reply(111).add(5, u.number).add(160, buddy.number).bytes());
        } else if (u != null && from.equals(u.address) && buddy != null && originator != null
                && originator.address != null && buddy.publicKey != null && buddy.seed != null) {
            send(originator.address, new Reply(111).add(161, buddy.publicKey).add(162, buddy.seed)
                    .add(160, buddy.number).bytes());
        } else {
            send(from, new Reply(111).add(5, newNonce(from)).bytes());
        }
    }

    private void onPin(Map<Integer, List<byte[]>> t, SocketAddress from, User u, String number) {
        String nonce = nonces.get(from);
        String pin = pins.get(number);
        Reply r = new Reply(5);
        byte[] digest = t.containsKey(6) ? t.get(6).get(0) : new byte[0];
        boolean ok = false;
        if (u != null && pin != null && nonce != null) {
            String material = nonce + number + pin;
            String hex = md5(material);
            ok = hex.equals(new String(digest, StandardCharsets.UTF_8)) || java.util.Arrays.equals(digest, md5raw(material));
        }
        if (!ok) {
            send(from, r.addShort(3, 0).add(25, "Wrong PIN").bytes());
            return;
        }
        // SignupManager: enc[i] ^= nonce.arr[i % 100] (phone buffer of 100) ^ phone[i % nonce.length]
        byte[] pw = u.password.getBytes(StandardCharsets.UTF_8);
        byte[] nb = nonce.getBytes(StandardCharsets.UTF_8);
        byte[] phone = number.getBytes(StandardCharsets.UTF_8);
        byte[] enc = new byte[pw.length];
        for (int i = 0; i < pw.length; i++) {
            byte n = i % 100 < nb.length ? nb[i % 100] : 0;
            int pi = i % nb.length;
            byte p = pi < phone.length ? phone[pi] : 0;
            enc[i] = (byte) (pw[i] ^ n ^ p);
        }
        pins.remove(number);
        send(from, r.addShort(3, 1).add(1, number).add(8, enc).bytes());
    }

    static byte[] md5raw(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Block, unblock and list: the first request (account id only) is challenged with a nonce;
     * the second carries the nonce and the numbers (tag 32) and gets the status (tag 3) or list.
     */
    private void onBlock(int type, Map<Integer, List<byte[]>> t, SocketAddress from, User u) {
        int replyType = type + 1;
        String nonce = str(t, 5);
        if (u == null || nonce.isEmpty() || !nonce.equals(nonces.get(from))) {
            send(from, new Reply(replyType).add(5, newNonce(from)).bytes());
            return;
        }
        Reply r = new Reply(replyType);
        List<byte[]> numbers = t.getOrDefault(32, List.of());
        if (type == 39) {
            r.addShort(23, 1).addShort(24, 1);
            for (String b : u.blocked) {
                r.add(32, b);
            }
        } else {
            for (byte[] n : numbers) {
                String s = new String(n, StandardCharsets.UTF_8);
                if (type == 37) {
                    u.blocked.add(s);
                } else {
                    u.blocked.remove(s);
                }
            }
            r.addShort(3, numbers.isEmpty() ? 0 : 1);
        }
        nonces.remove(from);
        send(from, r.bytes());
    }

    /** SMS request 1,1 with fields 1,n: 4 number, 2 request id, 3 text. Reply 1,2 sent. */
    private void onSms(byte[] d, SocketAddress from) {
        Map<Integer, String> f = new HashMap<>();
        int i = 4;
        while (i + 4 <= d.length) {
            int type = ((d[i] & 0xff) << 8) | (d[i + 1] & 0xff);
            int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
            i += 4;
            if (len > d.length - i) {
                break;
            }
            f.put(type, new String(d, i, len, StandardCharsets.UTF_8));
            i += len;
        }
        String to = f.getOrDefault(0x0102, "");
        String text = f.getOrDefault(0x0103, "");
        boolean ok = to.length() > 0;
        synchronized (smsLog) {
            if (ok) {
                smsLog.add(to + ":" + text);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(ok ? 2 : 3);
        writeField(out, 258, to);
        writeField(out, 263, f.getOrDefault(0x0107, ""));
        send(from, out.toByteArray());
    }

    private static void writeField(ByteArrayOutputStream out, int type, String v) {
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        out.write(type >> 8);
        out.write(type);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    // ---- file relay ---------------------------------------------------------------------

    /**
     * A file offer goes on with its SDP pointing at a relay port facing the receiver; the
     * receiver's 200 comes back pointing at a second port facing the sender. The app's
     * FileSender/FileReceiver then talk to those ports and the relay passes each datagram to the
     * other side's last seen address, as the real switch relays peers that can't reach each other.
     */
    private String fileRelayOffer(String text, Map<String, String> h) {
        if (!text.startsWith("INVITE ") || !text.contains("a=file-selector:")) {
            return text;
        }
        try {
            FileRelay r = new FileRelay();
            fileRelays.put(h.get("call-id"), r);
            return withSdpAddress(text, r.toReceiver.getLocalPort());
        } catch (SocketException e) {
            return text;
        }
    }

    private String fileRelayAnswer(String text, Map<String, String> h, String first) {
        FileRelay r = fileRelays.get(h.getOrDefault("call-id", ""));
        if (r == null || !h.getOrDefault("cseq", "").endsWith("INVITE") || first.startsWith("SIP/2.0 1")) {
            return text;
        }
        if (!first.startsWith("SIP/2.0 200")) {
            fileRelays.remove(h.get("call-id")).close();
            return text;
        }
        return withSdpAddress(text, r.toSender.getLocalPort());
    }

    /** The message with its SDP's connection address and application port set to the relay's. */
    private static String withSdpAddress(String text, int port) {
        int split = text.indexOf("\r\n\r\n");
        String body = text.substring(split + 4)
                .replaceAll("(?m)^c=IN IP4 .*$", "c=IN IP4 127.0.0.1")
                .replaceAll("(?m)^m=application \\d+", "m=application " + port);
        String head = text.substring(0, split).replaceAll("(?im)^Content-Length:.*$",
                "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length);
        return head + "\r\n\r\n" + body;
    }

    /** Two ports for one transfer: what arrives on one goes out of the other. */
    private static final class FileRelay {
        final DatagramSocket toReceiver = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        final DatagramSocket toSender = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        volatile SocketAddress receiver;
        volatile SocketAddress sender;

        FileRelay() throws SocketException {
            start(toReceiver, toSender, true);
            start(toSender, toReceiver, false);
        }

        private void start(DatagramSocket in, DatagramSocket out, boolean fromReceiver) {
            Thread t = new Thread(() -> {
                byte[] buf = new byte[2048];
                while (!in.isClosed()) {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    try {
                        in.receive(p);
                        if (fromReceiver) {
                            receiver = p.getSocketAddress();
                        } else {
                            sender = p.getSocketAddress();
                        }
                        SocketAddress to = fromReceiver ? sender : receiver;
                        if (to != null) {
                            out.send(new DatagramPacket(buf, p.getLength(), to));
                        }
                    } catch (Exception e) {
                        // a closed relay ends its loop; a lost datagram is what UDP allows
                    }
                }
            }, "switch-file-relay");
            t.setDaemon(true);
            t.start();
        }

        void close() {
            toReceiver.close();
            toSender.close();
        }
    }
}
